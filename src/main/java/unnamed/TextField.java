/*
 * Editing goes through the phone's native TextBox rather than the canvas. edit builds a new
 * TextBox pre-filled with the current text and makes it the current display. commandAction then
 * copies the string back only for OK and always restores the game canvas. A key or tap reaches
 * edit only after the field is focused.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import xlib.framework.GameLoop;
import xlib.framework.Host;
import xlib.framework.Layer;

/**
 * A one-line input box. Fire, or a tap on the focused field, opens the phone's native TextBox
 * (mode 0 phone number, mode 1 any text); OK writes the text back, and either command returns to
 * the game canvas.
 */
public final class TextField extends Widget implements CommandListener {
	private String text = "";
	private TextRenderer font;
	private int mode, rightMargin;
	private TextBox box;
	private Command ok;

	public TextField(Host host) {
		super(host);
		focusable = true;
	}

	public String getText() {
		return text;
	}

	public void setText(String text, TextRenderer font) {
		this.text = text;
		this.font = font;
	}

	public void setFont(TextRenderer font) {
		this.font = font;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setRightMargin(int margin) {
		rightMargin = margin;
	}

	public void paint(Layer g) {
		g.setColor(pressed ? 0xFF11759B : 0xFF808080);
		g.fillRect(absX, absY, width, height);
		g.setColor(-1);
		g.fillRect(absX + 1, absY + 1, width - 2, height - 2);
		// The clip stops 2 pixels plus rightMargin short of the right edge, so long text is cut
		// off before the margin area.
		g.setClip(absX + 2, absY, width - 2 - rightMargin, height, true);
		int y = absY + (height - font.getHeight()) / 2;
		font.drawString(g, text, absX + 2, y);
		if (pressed) {
			g.setColor(0xFF000000);
			// The caret is a vertical line one pixel past the end of the text, drawn only while
			// the field is focused.
			int x = absX + 3 + font.stringWidth(text);
			g.drawLine(x, y, x, y + font.getHeight() - 1);
		}
		g.resetClip();
	}

	private void edit() {
		// Each edit makes a new box limited to 160 characters; mode 0 allows phone-number input
		// only.
		box = new TextBox("", text, 160, mode == 0 ? javax.microedition.lcdui.TextField.PHONENUMBER
				: javax.microedition.lcdui.TextField.ANY);
		ok = new Command("OK", Command.OK, 1);
		box.addCommand(ok);
		box.addCommand(new Command("Hủy", Command.CANCEL, 1));
		box.setCommandListener(this);
		Display.getDisplay(GameLoop.getInstance().getMidlet()).setCurrent(box);
	}

	public void commandAction(Command c, Displayable d) {
		// Only the OK command of the latest box copies its text; cancel keeps the old text.
		if (c == ok) text = box.getString();
		Display.getDisplay(GameLoop.getInstance().getMidlet()).setCurrent(GameLoop.getInstance().getCanvas());
	}

	public boolean handleKey(int k) {
		if (pressed && k == -16) {
			edit();
			return true;
		}
		return false;
	}

	public boolean handleClick(int x, int y) {
		if (!contains(x, y)) return false;
		// The first tap only focuses the field through armed; the next one opens the editor, and
		// both taps are consumed.
		if (armed()) edit();
		return true;
	}
}
