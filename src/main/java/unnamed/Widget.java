package unnamed;

import xlib.framework.Host;
import xlib.framework.Layer;

/**
 * Base of every UI element: a box at an offset from its parent widget (abs = parent's abs +
 * offset), a focus state ("pressed"), an event host and a command. On its own it draws nothing,
 * so a plain Widget serves as a spacer.
 */
public class Widget {
	Host host;
	Widget parent;
	int absX, absY, width, height, offsetX, offsetY;
	boolean focusable, pressed, enabled = true, visible = true, autoSize;
	int command;
	/** Background fill; 0x010101 means none. */
	int tintColor = 0x010101;
	private Object tag;
	/** The widget the last tap landed on; see armed(). */
	private static Widget tapTarget;

	public Widget(Host host) {
		this.host = host;
	}

	public void paint(Layer g) {
	}

	public boolean handleKey(int key) {
		return false;
	}

	/** Pointer press at absolute coordinates; true if consumed. */
	public boolean handleClick(int x, int y) {
		return false;
	}

	/**
	 * Pointer release (and the press, on screens that route presses here). A focusable widget
	 * takes it as a tap.
	 */
	public boolean onPointerDown(int x, int y) {
		return focusable && handleClick(x, y);
	}

	public boolean onPointerMove(int x, int y) {
		return false;
	}

	/**
	 * Tap on a focusable leaf: the first pointer event on it focuses it, the next one (the release
	 * of the same tap, or a second tap) returns true to activate it.
	 */
	final boolean armed() {
		if (tapTarget == this) {
			tapTarget = null;
			return true;
		}
		tapTarget = this;
		if (parent != null) {
			parent.selectChild(this);
		} else {
			press();
		}
		return false;
	}

	/** Fire on this focused row, button or icon sends (this, 1, command) to the host. */
	final boolean fireKey(int k) {
		if (pressed && k == -16) {
			host.sendEvent(this, 1, command, null);
			return true;
		}
		return false;
	}

	/** A tap focuses this widget; a second tap on it sends (this, 1, command) to the host. */
	final boolean fireClick(int x, int y) {
		if (!contains(x, y)) return false;
		if (armed()) host.sendEvent(this, 1, command, null);
		return true;
	}

	public void press() {
		pressed = true;
	}

	public void release() {
		pressed = false;
	}

	public boolean isPressed() {
		return pressed;
	}

	public boolean hasFocus() {
		return pressed;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void enable() {
		enabled = true;
	}

	public void disable() {
		enabled = false;
	}

	public boolean contains(int x, int y) {
		return x >= absX && x < absX + width && y >= absY && y < absY + height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** -1 keeps that dimension. */
	public void setSize(int w, int h) {
		if (w != -1) width = w;
		if (h != -1) height = h;
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
		layout();
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public int getAbsX() {
		return absX;
	}

	public int getAbsY() {
		return absY;
	}

	/** Bottom edge relative to the parent. */
	public int getBottom() {
		return getOffsetY() + getHeight();
	}

	public void layout() {
		absX = offsetX;
		absY = offsetY;
		if (parent != null) {
			absX += parent.absX;
			absY += parent.absY;
		}
	}

	/** Sets the parent without joining its children. */
	public void attachTo(Widget p) {
		parent = p;
	}

	public void setParent(Widget p) {
		parent = p;
	}

	public void setFocusable(boolean b) {
		focusable = b;
	}

	public boolean canFocus() {
		return focusable;
	}

	public boolean isFocusScope() {
		return false;
	}

	/** Moves inner focus forward; returns the newly focused widget or null. */
	protected Widget nextFocus() {
		return null;
	}

	protected Widget prevFocus() {
		return null;
	}

	public void selectChild(Widget w) {
	}

	public void setCommand(int c) {
		command = c;
	}

	public int getCommand() {
		return command;
	}

	public void setTag(Object o) {
		tag = o;
	}

	public Object getTag() {
		return tag;
	}

	public int getKind() {
		return 0;
	}

	public void onAdded() {
	}

	public void onRemoved() {
	}

	public void setAutoSize(boolean b) {
		autoSize = b;
	}

	public void removeAll() {
	}

	/** Background colour. */
	public void setColor(int c) {
		tintColor = c;
	}
}
