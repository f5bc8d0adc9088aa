/*
 * Draws a string, or a column slice of it, with a TextRenderer, either on one line or wrapped into
 * several lines. Sizing is lazy: setters clear layoutValid, and getWidth, getHeight and paint call
 * layoutText to recompute it. In single-line mode the size grows to fit the text only while width
 * or height is zero. In multiline mode the text wraps to lineWidth. paint clips to the bounds,
 * fills an optional background, and places the text by the alignment bits. 0x010101 serves as the
 * "no colour" value throughout.
 */
package unnamed;

import java.util.Vector;

import xlib.framework.Host;
import xlib.framework.Layer;

public final class Label extends Widget {
	private int defaultColor = 0x010101;
	private int baseColor = 0x010101;
	protected String text = null;
	private char chars[] = null;
	/**
	 * -1 draws the whole text; otherwise this is the start index of a slice of columnWidth
	 * characters.
	 */
	private int column = -1;
	private int columnWidth;
	private TextRenderer font;
	private int mode = MODE_SINGLE_LINE;
	private Vector lines;
	
	private boolean layoutValid = false;
	// bit 1: horizontally centred, bit 2: vertically centred, bit 8: right aligned
	private int alignment = 20;
	private int rightMargin = 0;
	private int currentColor = 0x010101;
	
	// Text layout modes
	public static final int MODE_SINGLE_LINE = 0, MODE_MULTILINE = 1;

	private short textWidth = 0;
	private int lineWidth = 0;
	
	/**
	 * Simple text renderer.
	 */
	public Label(Host host) {
		super(host);
		
		setFocusable(false);
	}
	
	public final void setText(String text) {
		this.text = text;
		layoutValid = false;
		// Resetting column makes paint and countSpaces use the whole text again.
		column = -1;
	}
	
	public final void setTextWithFont(String text, TextRenderer font) {
		this.text = text;
		this.font = font;
		layoutValid = false;
		column = -1;
	}
	
	/**
	 * Display substring of the given string.
	 */
	public final void setSubstring(String text, int column, int columnWidth, TextRenderer font) {
		this.text = text;
		this.font = font;
		this.column = column;
		this.columnWidth = columnWidth;
		layoutValid = false;
	}

	public final void setFont(TextRenderer font) {
		this.font = font;
		layoutValid = false;
	}
	
	public final TextRenderer getFont() {
		return font;
	}
	
	public final void setMode(int mode) {
		this.mode = mode;
		layoutValid = false;
	}
	
	public final int getWidth() {
		if (!layoutValid) {
			layoutText();
		}
		return width;
	}
	
	public final int getHeight() {
		if (!layoutValid) {
			layoutText();
		}
		return height;
	}
	
	public final void layoutText() {
		if (layoutValid) {
			return;
		}

		layoutValid = true;

		if (mode == MODE_SINGLE_LINE) {
			// calculate width of the string
			if (column >= 0) {
				textWidth = (short) font.substringWidth(text, column, column + columnWidth);
			} else {
				textWidth = (short) font.stringWidth(text);
			}
			
			// Example: with width and height both 0, a text 50 pixels wide and a font 12 pixels
			// high give a 50 by 14 label. Once both are non-zero, new text no longer resizes the
			// label.
			if (width == 0 || height == 0) {
				if (width < textWidth) {
					width = textWidth;
				}
				
				int minHeight = font.getHeight() + 2;
				if (height < minHeight) {
					height = minHeight;
				}
			}
		}
		
		if (mode == MODE_MULTILINE) {
			if (lineWidth == 0) {
				// lineWidth is taken from the width on the first multiline layout and kept
				// afterwards.
				lineWidth = width;
			}
			
			lines = font.wrapText(text, lineWidth);
			
			if (height == 0) {
				// Example: 3 wrapped lines with a 12-pixel font give a height of 36.
				height = lines.size() * font.getHeight();
			}
		}
	}
	
	public final void setRightMargin(int margin) {
		this.rightMargin = margin;
	}
	
	public final int getRightMargin() {
		return rightMargin;
	}
	
	public final void setAlignment(int align) {
		alignment = align;
	}
	
	/**
	 * Set colors of the background plane.
	 */
	public final void setColor(int clr) {
		// set default color
		baseColor = clr;
		currentColor = clr;
	}
	
	public final void release() {
		super.release();
		
		if (defaultColor != 0x010101) {
			// Switches the background back to the colour set by setColor.
			currentColor = baseColor;
		}
	}
	
	public final void press() {
		super.press();
		
		if (defaultColor != 0x010101) {
			currentColor = defaultColor;
		}
	}
	
	public final int getKind() {
		return 4;
	}
	
	public final String getText() {
		return text;
	}

	public final void paint(Layer g) {
		g.setClip(absX, absY, width, height, true);
		
		if (!layoutValid) {
			layoutText();
		}
		
		int dx = absX, dy = absY;
		
		// fill the background plane
		if (currentColor != 0x010101 && visible) {
			g.setColor(currentColor);
			g.fillRect(absX, absY, width, height);
		}
		
		if (mode == MODE_SINGLE_LINE) {
			if ((alignment & 1) != 0) {
				// Example: width 100 and textWidth 60 give absX + 20 when centred. With a right
				// margin of 4, right alignment gives absX + 36.
				dx = absX + (width - textWidth) / 2;
			} else if ((alignment & 8) != 0) {
				dx = absX + width - rightMargin - textWidth;
			}
			
			if ((alignment & 2) != 0) {
				dy = absY + (height - font.getHeight()) / 2;
			}
			
			if (column == -1) {
				font.drawString(g, text, dx, dy );
			} else {
				font.drawStringAt(g, this.text, this.column, this.columnWidth, dx, dy);
			}
		} else if (lines != null) {
			int th = font.getHeight() * lines.size();
			
			// Centres the block vertically: height 50 with 3 lines of 12 pixels gives th 36 and
			// add 7.
			int add = (height - th) / 2;

			dy = absY + add;
			
			// Horizontal inset of the wrapped block when the label is wider than lineWidth.
			int xa = (width - lineWidth) / 2;
			
			
			for (int i = 0; i < lines.size(); i++) {
				String s = (String) lines.elementAt(i);
				
				if ((alignment & 1) != 0) {
					dx = absX + ((width - font.stringWidth(s)) / 2);
				} else if ((alignment & 8) != 0) {
					dx = absX + width - rightMargin - font.stringWidth(s) - xa;
				} else {
					dx = absX + xa;
				}
				
				font.drawString(g, s, dx, dy);
				dy += font.getHeight();
			}
			
		}
		
		g.resetClip();
	}

	public final int getOffsetCount() {
		return 0;
	}
	
	/**
	 * Counts spaces only within the part that is displayed: the whole text, or the column slice.
	 */
	public final int countSpaces() {
		int n = 0;
		
		if (text != null) {
			if (column == -1) {
				for (int i = 0; i < text.length(); i++) {
					if (text.charAt(i) == ' ') {
						n++;
					}
				}
			} else {
				for (int i = column, l = column + columnWidth; i < l; i++) {
					if (text.charAt(i) == ' ') {
						n++;
					}
				}
			}
		}
		
		return n;
	}
}
