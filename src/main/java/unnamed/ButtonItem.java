package unnamed;

import xlib.framework.Host;
import xlib.framework.Layer;
import xlib.framework.Overlay;

/**
 * An icon of the home grid with its title under it, highlighted while focused. Fire, or a tap on
 * the focused item, sends (this, 1, command, null) to the host.
 */
public final class ButtonItem extends Widget {
	private final Overlay image;
	private final String title;
	private final TextRenderer font;

	public ButtonItem(Host host, int command, String title, String imagePath) {
		super(host);
		AppState a = AppState.getInstance();
		this.command = command;
		this.title = title;
		image = a.loadImage(imagePath);
		font = a.getSmallFont();
		focusable = true;
		width = Math.max(image.getWidth(), font.stringWidth(title)) + 4;
		height = image.getHeight() + font.getHeight() + 4;
	}

	public void paint(Layer g) {
		if (pressed) {
			g.setColor(0xFFC0C055);
			g.fillRect(absX, absY, width, height);
		}
		g.drawImage(image, absX + width / 2, absY + 2, 17);
		font.drawStringAligned(g, title, absX + width / 2, absY + 2 + image.getHeight(), 1);
	}

	public boolean handleKey(int k) {
		return fireKey(k);
	}

	public boolean handleClick(int x, int y) {
		return fireClick(x, y);
	}
}
