package unnamed;

import xlib.framework.Host;
import xlib.framework.Layer;
import xlib.framework.Overlay;

/**
 * A push button: a background image stretched to the width as a three-slice bar (the focused
 * image while pressed) with a centred caption. Fire, or a tap on the focused button, sends
 * (this, 1, command, null) to the host.
 */
public final class Button extends Widget {
	private Overlay normal, focused;
	private final ImageFrame frame = new ImageFrame();
	private String text;
	private TextRenderer font;

	public Button(Host host) {
		super(host);
		focusable = true;
	}

	/** Backgrounds; the button takes the size of the normal one. */
	public void setLabels(Overlay normal, Overlay focused) {
		this.normal = normal;
		this.focused = focused;
		width = normal.getWidth();
		height = normal.getHeight();
	}

	public void setText(String text, TextRenderer font) {
		this.text = text;
		this.font = font;
	}

	public void paint(Layer g) {
		frame.setImage(pressed ? focused : normal, 1);
		frame.width = width;
		frame.absX = absX;
		frame.absY = absY;
		frame.paint(g);
		font.drawStringAligned(g, text, absX + width / 2, absY + height / 2 + 1, 3);
	}

	public boolean handleKey(int k) {
		return fireKey(k);
	}

	public boolean handleClick(int x, int y) {
		return fireClick(x, y);
	}
}
