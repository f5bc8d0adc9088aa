/*
 * Defines the measuring and drawing contract that fonts implement, and word-wraps text to a pixel
 * width using charAdvance. wrapText builds lines through extractLine, which reuses the shared
 * Formatter.buffer.
 */
package unnamed;

import java.util.Vector;
import xlib.framework.Layer;

public abstract class TextRenderer
{

    public TextRenderer()
    {
    }

    public abstract int charWidth(char c);

    public int charAdvance(char c)
    {
        // By default the wrapping advance is the glyph width. BitmapFont overrides it.
        return charWidth(c);
    }

    public abstract int stringWidth(String s);

    public abstract int substringWidth(String text, int startIdx, int endIdx);

    public abstract int getHeight();

    public abstract void drawString(Layer layer, String text, int x, int y);

    /**
     * Draws nothing unless a subclass overrides it.
     */
    public void drawStringAt(Layer layer, String text, int offset, int length, int x, int y)
    {
    }

    public abstract void drawStringAligned(Layer layer, String text, int x, int y, int anchor);

    /**
     * Example: with 3-pixel chars and maxWidth 10, "abcd" overflows at 'd' with no space in reach.
     * "ab" is emitted and the next line starts at 'c'.
     */
    public static Vector wrapText(String text, TextRenderer fontRenderer, int maxWidth)
    {
        Vector lines = new Vector();

        if (text == null || text.length() == 0)
            return lines;
        char chars[] = text.toCharArray();
        int length = chars.length;
        int currentWidth = 0;
        int lineStart = 0;
        for (int i = 0; i < length; i++)
        {
            char currentChar = chars[i];
            currentWidth += fontRenderer.charAdvance(currentChar);
            if (currentWidth > maxWidth || currentChar == '\n')
            {
                if (currentChar == '\n' || currentChar == '\r' || currentChar == ' ' || currentChar == '\t')
                {
                    // Only a single leading space is dropped.
                    if (text.charAt(lineStart) == ' ')
                        lineStart++;
                    if (lineStart < i)
                        lines.addElement(extractLine(text, lineStart, i));
                    // The whitespace or newline starts the next line. extractLine removes '\n' and
                    // '\r' from that line.
                    lineStart = i;
                } else
                {
                    // look back up to 14 characters, not past the line start, for a place to
                    // break the word; with none there the word is cut before the character
                    // ahead of this one (before this one when the line holds a single character)
                    int breakPos;
                    for (breakPos = i - 1; breakPos > lineStart && breakPos >= i - 14 && chars[breakPos] != '\n' && chars[breakPos] != '\r' && chars[breakPos] != ' ' && chars[breakPos] != '\t'; breakPos--);
                    if (breakPos <= lineStart)
                        breakPos = i - 1 > lineStart ? i - 1 : i;
                    if (lineStart < breakPos)
                    {
                        if (text.charAt(lineStart) == ' ')
                            lineStart++;
                        if (lineStart < breakPos)
                            lines.addElement(extractLine(text, lineStart, breakPos));
                    }
                    // Scanning resumes after breakPos with the width reset. A whitespace at
                    // breakPos is dropped there as a leading space.
                    lineStart = breakPos;
                    i = breakPos;
                }
                currentWidth = 0;
            }
        }

        // The tail is emitted only if something was measured after the last break.
        if (currentWidth > 0)
        {
            if (text.charAt(lineStart) == ' ')
                lineStart++;
            if (lineStart < length)
                lines.addElement(extractLine(text, lineStart, length));
        }
        return lines;
    }

    private static String extractLine(String text, int startIdx, int endIdx)
    {
        // The shared buffer is cleared and refilled for each line.
        Formatter.buffer.setLength(0);
        StringBuffer sb = Formatter.buffer;
        for (int i = startIdx; i < endIdx; i++)
        {
            char ch = text.charAt(i);
            if (ch != '\n' && ch != '\r')
                sb.append(ch);
        }

        return sb.toString();
    }

    public final Vector wrapText(String text, int maxWidth)
    {
        return wrapText(text, this, maxWidth);
    }
}
