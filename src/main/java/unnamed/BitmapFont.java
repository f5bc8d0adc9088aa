/*
 * Loads a bitmap font from a block-structured binary stream, then measures and draws text by
 * copying each glyph's rectangle from one atlas image onto a Layer. The reading constructor fills
 * parallel per-glyph arrays (atlas position, size, draw offsets, advance) and two lookup tables.
 * indexOf uses those tables to turn a character code into a glyph index. The measuring and drawing
 * methods go through that lookup and read the glyph's xAdvance. Drawing also needs the atlas
 * image, which is loaded at the end of reading or given through setImage.
 */
package unnamed;

import xlib.framework.DataReader;
import xlib.framework.ImageCache;
import xlib.framework.Layer;
import xlib.framework.Overlay;

public final class BitmapFont extends TextRenderer
{

    /**
     * Builds a font with no tables. copy uses it and then shares the arrays of a font that is
     * already loaded.
     */
    public BitmapFont()
    {
        asciiIndex = null;
        extIds = null;
        extIndexes = null;
        extCount = 0;
    }

    /**
     * Reads blocks until a zero type byte. Each block is a type byte followed by a little-endian
     * int size. Once the loop ends, the atlas is loaded only if a page-name block was seen.
     */
    public BitmapFont(DataReader src)
    {
        asciiIndex = null;
        extIds = null;
        extIndexes = null;
        extCount = 0;
        // If any of the four header bytes does not match, reading stops before the first block and
        // every table stays null.
        if (src.readByte() != 66 || src.readByte() != 77 || src.readByte() != 70 || src.readByte() != 3)
            return;
        do
        {
            byte blockType = src.readByte();
            if (blockType == 0)
            {
                break;
            }

            // Each case must consume exactly blockSize bytes so that the next type byte lines up.
            int blockSize = src.readLittleEndianInt();
            switch (blockType)
            {
            case 1:
                src.skip(blockSize);
                break;

            case 2:
                lineHeight = src.readLittleEndianShort();
                base = src.readLittleEndianShort();
                scaleW = src.readLittleEndianShort();
                scaleH = src.readLittleEndianShort();
                pages = src.readLittleEndianShort();
                // The five shorts take 10 bytes, so the rest of the block is skipped.
                src.skip(blockSize - 10);
                break;

            case 3:
                // Only the first page name is kept. Bytes are taken as single-byte chars up to the
                // zero terminator, and the rest of the block is skipped.
                StringBuffer nameBuffer = new StringBuffer();
                for (int k = 0; k < blockSize; k++)
                {
                    byte ch = src.readByte();
                    if (ch == 0)
                    {
                        src.skip(blockSize - k - 1);
                        break;
                    }
                    nameBuffer.append((char)ch);
                }

                imageName = nameBuffer.toString();
                break;

            case 4:
                // Each glyph record is 20 bytes: a 4-byte code, seven 2-byte shorts and two
                // ignored bytes. A 200-byte block therefore gives 10 glyphs.
                int count = blockSize / 20;
                charCount = count;
                charIds = new int[count];
                // There are 512 slots. Codes 0 to 254 index directly, and codes 7801 to 7999 land
                // in slots 256 to 454. Slots that no glyph fills keep Java's default of 0.
                asciiIndex = new short[512];
                srcX = new short[count];
                srcY = new short[count];
                srcWidth = new short[count];
                srcHeight = new short[count];
                xOffset = new short[count];
                yOffset = new short[count];
                xAdvance = new short[count];
                try
                {
                    for (int i = 0; i < count; i++)
                    {
                        charIds[i] = src.readLittleEndianInt();
                        srcX[i] = src.readLittleEndianShort();
                        srcY[i] = src.readLittleEndianShort();
                        srcWidth[i] = src.readLittleEndianShort();
                        srcHeight[i] = src.readLittleEndianShort();
                        xOffset[i] = src.readLittleEndianShort();
                        yOffset[i] = src.readLittleEndianShort();
                        xAdvance[i] = src.readLittleEndianShort();
                        src.readByte();
                        src.readByte();
                        // Examples: code 65 goes to slot 65, and code 7810 goes to slot 265 (7810
                        // - 7800 + 255). Codes 255 and 300 fall through to the overflow table.
                        if (charIds[i] < 255)
                            asciiIndex[charIds[i]] = (short)i;
                        else
                        {
                            // codes just above 7800 go into the upper part of the direct table
                            int mapped = charIds[i] - 7800;
                            if (mapped > 0 && mapped < 200)
                                asciiIndex[mapped + 255] = (short)i;
                            else
                            {
                                // The overflow table has a slot for every glyph of the block, and
                                // holds the codes as shorts, which indexOf reads back unsigned.
                                if (extIds == null)
                                {
                                    extIds = new short[count];
                                    extIndexes = new short[count];
                                }
                                extIds[extCount] = (short)charIds[i];
                                extIndexes[extCount] = (short)i;
                                extCount++;
                            }
                        }
                    }

                }
                catch (Throwable t) {
                    // keep the glyphs read so far
                }
                break;

            case 5:
                src.skip(blockSize);
                break;

            // An unknown block type ends reading here, so the atlas image is not loaded either.
            default:
                return;
            }
        } while (true);
        // The page name is prefixed with "/" to form the path handed to ImageCache.
        if (imageName != null)
            image = ImageCache.getInstance().load((new StringBuffer().append("/").append(imageName).toString()));
    }

    /**
     * Resolves a code through the same three tiers the constructor filled, checked in the same
     * order. Only a miss in the overflow table gives -1. A code below 255 with no glyph returns
     * whatever its slot holds.
     */
    private int indexOf(int code)
    {
        if (code < 255)
            return asciiIndex[code];
        int direct = code - 7800;
        if (direct > 0 && direct < 200)
            return asciiIndex[direct + 255];
        int i = 0;
        // Scans only the first extCount entries. The unsigned mask lets stored codes from 32768 to
        // 65535 compare equal to the int code.
        for (; i < extCount && (extIds[i] & 0xFFFF) != code; i++);
        return i >= extCount ? -1 : extIndexes[i];
    }

    /**
     * Uses the full lookup, and a code reported as -1 counts as width 1.
     */
    public final int charWidth(char c)
    {
        int idx = indexOf(c);
        if (idx == -1)
            return 1;
        return xAdvance[idx];
    }

    /**
     * Uses only the direct table. Combining marks U+0300 to U+0323 take no space. Any char from
     * U+00FF up is measured as 'O', so it never reaches the upper slots or the overflow table.
     */
    public final int charAdvance(char c)
    {
        if (c >= '\u0300' && c <= '\u0323')
            return 0;
        if (c >= '\377')
            c = 'O';
        short idx = asciiIndex[c];
        if (idx == -1)
            return 1;
        return xAdvance[idx];
    }

    /**
     * Sums glyph advances, and a null or empty text gives 0.
     */
    public final int stringWidth(String text)
    {

        int width = 0;
        if (text == null || text.length() == 0)
        {
            return 0;
        }

        int len = text.length();
        for (int i = 0; i < len; i++)
        {
            char ch = text.charAt(i);
            // Every char above U+00FF is measured by the glyph found for code 87, not by its own
            // glyph. A positive index adds that advance plus 1, and -1 adds nothing. Index 0 adds
            // twice the width of '0', but only for the three listed symbols.
            if (ch > '\377')
            {
                int idx = indexOf(87);
                if (idx > 0)
                {
                    width += xAdvance[idx] + 1;
                    continue;
                }
                if (idx != 0)
                    continue;
                ch = text.charAt(i);
                if (ch == '\u25BC' || ch == '\u25B2' || ch == '\u25A0')
                    width += 2 * charWidth('0');
            } else
            {
                // A char up to U+00FF uses its own glyph, and a -1 lookup adds nothing.
                int idx = indexOf(ch);
                if (idx >= 0)
                    width += xAdvance[idx];
            }
        }

        return width;
    }

    /**
     * endIdx is inclusive and capped at the string's end. For example, "abcd" with 1 and 9 sums
     * the advances of b, c and d.
     */
    public final int substringWidth(String text, int startIdx, int endIdx)
    {
        if (text == null || text.length() == 0)
            return 0;
        int width = 0;
        int len = text.length();
        for (int i = startIdx; i < len && i <= endIdx; i++)
        {
            int idx = indexOf(text.charAt(i));
            if (idx >= 0)
                width += xAdvance[idx];
        }

        return width;
    }

    public final int getHeight()
    {
        return lineHeight;
    }

    public final void drawString(Layer layer, String text, int x, int y)
    {
        if (text == null)
            return;
        for (int i = 0; i < text.length(); i++)
        {
            int idx = indexOf(text.charAt(i));
            if (idx == -1)
                continue;
            // Places the glyph at the pen plus its offsets and copies a srcWidth by srcHeight
            // rectangle from the atlas at srcX, srcY.
            layer.drawImage(image, x + xOffset[idx], y + yOffset[idx], srcWidth[idx], srcHeight[idx], srcX[idx], srcY[idx]);
            // A glyph whose xOffset is below -3 is drawn without moving the pen, so the next glyph
            // draws over the same position.
            if (xOffset[idx] >= -3)
                x += xAdvance[idx];
        }

    }

    public final void drawStringAligned(Layer layer, String text, int x, int y, int align)
    {
        if (text == null)
            return;
        // Shifts the start point once. Bit 1 centers horizontally and wins over bit 8, which
        // right-aligns. Bit 2 centers vertically and wins over bit 0x20, which lifts by a full
        // line height. Example: with a stringWidth of 41, bit 1 moves x left by 20.
        if (align != 0)
        {
            if ((align & 1) != 0)
                x -= stringWidth(text) >> 1;
            else if ((align & 8) != 0)
                x -= stringWidth(text);
            if ((align & 2) != 0)
                y -= lineHeight >> 1;
            else if ((align & 0x20) != 0)
                y -= lineHeight;
        }
        for (int i = 0; i < text.length(); i++)
        {
            int idx = indexOf(text.charAt(i));
            if (idx == -1)
                continue;
            layer.drawImage(image, x + xOffset[idx], y + yOffset[idx], srcWidth[idx], srcHeight[idx], srcX[idx], srcY[idx]);
            // Unlike drawString, every glyph advances the pen, whatever its xOffset.
            x += xAdvance[idx];
        }

    }

    public final void drawStringAt(Layer layer, String text, int offset, int length, int x, int y)
    {
        // Draws chars offset through offset + length - 1 via drawString.
        drawString(layer, text.substring(offset, offset + length), x, y);
    }

    /**
     * The copy shares every array with this font, so both look up and measure glyphs the same way.
     * The image and page name are not carried over, so setImage must be called before the copy can
     * draw.
     */
    public final BitmapFont copy()
    {
        BitmapFont that = new BitmapFont();
        that.lineHeight = lineHeight;
        that.base = base;
        that.scaleW = scaleW;
        that.scaleH = scaleH;
        that.pages = pages;
        that.charIds = charIds;
        that.charCount = charCount;
        that.srcHeight = srcHeight;
        that.srcWidth = srcWidth;
        that.xAdvance = xAdvance;
        that.xOffset = xOffset;
        that.yOffset = yOffset;
        that.srcX = srcX;
        that.srcY = srcY;
        that.asciiIndex = asciiIndex;
        that.extIds = extIds;
        that.extCount = extCount;
        that.extIndexes = extIndexes;
        return that;
    }

    public final void setImage(Overlay img)
    {
        // Replaces the atlas that both draw methods copy from.
        image = img;
    }

    private Overlay image;
    private int lineHeight;
    private int base;
    private int scaleW;
    private int scaleH;
    private int pages;
    private String imageName;
    private int charCount;
    /**
     * Holds the 512-slot direct table that both indexOf and charAdvance read.
     */
    private short asciiIndex[];
    /**
     * Overflow codes kept as shorts, parallel to extIndexes. Only the first extCount entries are
     * valid.
     */
    private short extIds[];
    private short extIndexes[];
    private int extCount;
    /**
     * This and the arrays below are parallel, indexed by glyph index, each charCount long.
     */
    private int charIds[];
    private short srcX[];
    private short srcY[];
    private short srcWidth[];
    private short srcHeight[];
    private short xOffset[];
    private short yOffset[];
    private short xAdvance[];
}
