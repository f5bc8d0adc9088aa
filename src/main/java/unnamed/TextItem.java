package unnamed;

import java.util.Vector;

import xlib.framework.Host;
import xlib.framework.Layer;
import xlib.framework.Overlay;

/**
 * A list row: an optional icon at the left and text wrapped to at most lineCount lines, over the
 * background colour, or highlighted in the focused font while pressed. A height of 0 means the
 * text sets it. Fire, or a tap on the focused row, sends (this, 1, command, null) to the host.
 */
public final class TextItem extends Widget {
	private TextRenderer font, focusFont;
	private Vector lines;
	private int textX;
	/** Maximum number of wrapped lines. */
	public int lineCount = 1;
	public Overlay icon;

	public TextItem(Host host) {
		super(host);
	}

	public void setFonts(TextRenderer normal, TextRenderer focused) {
		font = normal;
		focusFont = focused;
	}

	/** Sets the text (the second argument is unused) and the icon; call after setSize and setFonts. */
	public void setText(String text, String subtitle, Overlay icon) {
		this.icon = icon;
		textX = icon == null ? 2 : icon.getWidth() + 4;
		lines = font.wrapText(text, width - textX - 2);
		if (lines.size() > lineCount) lines.setSize(lineCount);
		if (height == 0) {
			height = Math.max(lines.size() * font.getHeight(), icon == null ? 0 : icon.getHeight()) + 4;
		}
	}

	public void paint(Layer g) {
		g.setClip(absX, absY, width, height, true);
		int c = pressed ? 0xFFC0C055 : tintColor;
		if (c != 0x010101) {
			g.setColor(c);
			g.fillRect(absX, absY, width, height);
		}
		if (icon != null) {
			g.drawImage(icon, absX + 2, absY + (height - icon.getHeight()) / 2, 20);
		}
		TextRenderer f = pressed ? focusFont : font;
		int y = absY + (height - lines.size() * f.getHeight()) / 2;
		for (int i = 0; i < lines.size(); i++, y += f.getHeight()) {
			f.drawString(g, (String) lines.elementAt(i), absX + textX, y);
		}
		g.resetClip();
	}

	public boolean handleKey(int k) {
		return fireKey(k);
	}

	public boolean handleClick(int x, int y) {
		return fireClick(x, y);
	}
}
