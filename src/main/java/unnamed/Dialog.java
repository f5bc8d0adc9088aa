package unnamed;

import xlib.framework.Host;
import xlib.framework.Layer;

/**
 * A popup box with wrapped text and a row of buttons. Kind 0 is a footer strip along the bottom of
 * the screen, the other kinds (1 message, 2 "Connecting...", 4 yes/no) a box centred on it. The
 * buttons argument is a mask of the values 4 (yes), 1 (no) and 2 (close/cancel); 0 gives kinds 1
 * and 2 a single button answering 2. Fire or a tap on a button sends (this, 1, value, null) to the
 * host. The command is the id the screen gave the popup; getKind() reports it too.
 */
public class Dialog extends Container {
	int kind;
	/** Values of the buttons, left to right. */
	int[] values;
	int focus;
	int boxWidth;
	private Timer timer;

	Dialog(Host host, String text, int kind, int buttons) {
		super(host);
		this.kind = kind;
		if (buttons == 0 && kind != 0) buttons = 2;
		int n = 0;
		values = new int[(buttons & 1) + (buttons >> 1 & 1) + (buttons >> 2 & 1)];
		if ((buttons & 4) != 0) values[n++] = 4;
		if ((buttons & 1) != 0) values[n++] = 1;
		if ((buttons & 2) != 0) values[n] = 2;
		AppState a = AppState.getInstance();
		boxWidth = kind == 0 ? a.screenWidth : a.screenWidth - 20;
		setText(text);
	}

	/** Replaces the message and lays the box out again. */
	public void setText(String text) {
		AppState a = AppState.getInstance();
		BitmapFont f = a.getBodyFont();
		removeAll();
		Label label = WidgetFactory.createTextBox(text, f, boxWidth - 12);
		label.setAlignment(1);
		label.setOffset(6, 6);
		addChild(label);
		width = boxWidth;
		height = label.getHeight() + 12 + (values.length > 0 ? f.getHeight() + 10 : 0);
		if (kind == 0) {
			setOffset(0, a.screenHeight - height);
		} else {
			setOffset((a.screenWidth - width) / 2, (a.screenHeight - height) / 2);
		}
	}

	/** Closes the dialog after n seconds. */
	public void setDuration(int n) {
		timer = new Timer(n * 1000);
	}

	public int getKind() {
		return command;
	}

	public boolean isShowing() {
		return enabled;
	}

	public boolean isVisible() {
		return enabled;
	}

	public void close() {
		disable();
	}

	private String caption(int v) {
		return v == 4 ? "Có" : kind == 4 ? "Không" : kind == 2 ? "Hủy" : "Đóng";
	}

	private int buttonWidth() {
		return Math.min(80, (width - 12) / values.length - 6);
	}

	private int buttonX(int i) {
		int bw = buttonWidth();
		return absX + (width - values.length * (bw + 6) + 6) / 2 + i * (bw + 6);
	}

	private int buttonY() {
		return absY + height - AppState.getInstance().getBodyFont().getHeight() - 12;
	}

	public void paint(Layer g) {
		if (!enabled) return;
		if (timer != null && timer.isExpired()) {
			disable();
			return;
		}
		g.setColor(0xFFF4F4F4);
		g.fillRect(absX, absY, width, height);
		g.setColor(0xFF1F4E79);
		g.fillRect(absX + 1, absY + 1, width - 2, height - 2);
		super.paint(g);
		if (values.length == 0) return;
		BitmapFont f = AppState.getInstance().getBodyFont();
		int bw = buttonWidth(), bh = f.getHeight() + 6, by = buttonY();
		for (int i = 0; i < values.length; i++) {
			int bx = buttonX(i);
			g.setColor(i == focus ? 0xFF11759B : 0xFFFF7000);
			g.fillRect(bx, by, bw, bh);
			f.drawStringAligned(g, caption(values[i]), bx + bw / 2, by + bh / 2 + 1, 3);
		}
	}

	public boolean handleKey(int k) {
		int n = values.length;
		if (n == 0) return false;
		if (k == -16) {
			host.sendEvent(this, 1, values[focus], null);
		} else if (k == -1 || k == -4) {
			focus = (focus + n - 1) % n;
		} else if (k == -2 || k == -8) {
			nextFocus();
		} else {
			return false;
		}
		return true;
	}

	protected Widget nextFocus() {
		if (values.length == 0) return null;
		focus = (focus + 1) % values.length;
		return this;
	}

	public boolean handleClick(int x, int y) {
		int by = buttonY();
		for (int i = 0; i < values.length; i++) {
			int bx = buttonX(i);
			if (x >= bx && x < bx + buttonWidth() && y >= by && y < by + AppState.getInstance().getBodyFont().getHeight() + 6) {
				focus = i;
				host.sendEvent(this, 1, values[i], null);
				return true;
			}
		}
		return contains(x, y);
	}
}
