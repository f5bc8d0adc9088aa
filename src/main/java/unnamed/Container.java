package unnamed;

import java.util.Vector;

import xlib.framework.Host;
import xlib.framework.Layer;

/**
 * A widget holding child widgets. It paints its enabled children over an optional tint, grows to
 * enclose them while autoSize is on, routes keys to the focused (pressed) child and moves the
 * focus with the arrow keys, asking a child with inner focus (a list, a pane) first.
 */
public class Container extends Widget {
	Vector children = new Vector();
	/** The pressed (focused) child, or null. */
	Widget selectedChild;
	int focusIndex, initialIndex;
	Widget firstFocusable, header;
	private boolean wrap;

	public Container(Host host) {
		super(host);
		autoSize = true;
	}

	public void addChild(Widget w) {
		children.addElement(w);
		w.parent = this;
		w.layout();
		if (autoSize) {
			if (width < w.offsetX + w.getWidth()) width = w.offsetX + w.getWidth();
			if (height < w.offsetY + w.getHeight()) height = w.offsetY + w.getHeight();
		}
	}

	public void removeAll() {
		children.removeAllElements();
		selectedChild = null;
	}

	public void paint(Layer g) {
		if (!enabled) return;
		if (tintColor != 0x010101) {
			g.setColor(tintColor);
			g.fillRect(absX, absY, width, height);
		}
		for (int i = 0; i < children.size(); i++) {
			Widget w = (Widget) children.elementAt(i);
			if (w.enabled) w.paint(g);
		}
	}

	public void layout() {
		super.layout();
		for (int i = 0; i < children.size(); i++) {
			((Widget) children.elementAt(i)).layout();
		}
	}

	/**
	 * The focused child gets the key first; with none focused, the children that take no focus
	 * themselves (lists, panes, browsers) are offered it. Then -1/-4 and -2/-8 move the focus.
	 */
	public boolean handleKey(int k) {
		if (selectedChild != null) {
			if (selectedChild.handleKey(k)) return true;
		} else {
			for (int i = 0; i < children.size(); i++) {
				Widget w = (Widget) children.elementAt(i);
				if (w.enabled && !w.canFocus() && w.handleKey(k)) return true;
			}
		}
		if (k == -1 || k == -4) return prevFocus() != null;
		if (k == -2 || k == -8) return nextFocus() != null;
		return false;
	}

	private boolean pass(int kind, int x, int y) {
		for (int i = children.size() - 1; i >= 0; i--) {
			Widget w = (Widget) children.elementAt(i);
			if (w.enabled && w.contains(x, y)
					&& (kind == 0 ? w.handleClick(x, y) : kind == 1 ? w.onPointerDown(x, y) : w.onPointerMove(x, y)))
				return true;
		}
		return false;
	}

	public boolean handleClick(int x, int y) {
		return pass(0, x, y);
	}

	public boolean onPointerDown(int x, int y) {
		return pass(1, x, y) || super.onPointerDown(x, y);
	}

	public boolean onPointerMove(int x, int y) {
		return pass(2, x, y);
	}

	protected Widget nextFocus() {
		return moveFocus(1);
	}

	protected Widget prevFocus() {
		return moveFocus(-1);
	}

	public void focusNext() {
		nextFocus();
	}

	/** Returns the newly focused widget (possibly inside a child), or null at an end. */
	private Widget moveFocus(int d) {
		Widget cur = selectedChild;
		if (cur != null) {
			Widget w = d > 0 ? cur.nextFocus() : cur.prevFocus();
			if (w != null) return w;
		}
		int n = children.size();
		int i = cur == null ? (d > 0 ? -1 : n) : children.indexOf(cur);
		for (int k = 0; k < n; k++) {
			i += d;
			if (i < 0 || i >= n) {
				if (!wrap) return null;
				i = (i + n) % n;
			}
			Widget c = (Widget) children.elementAt(i);
			if (c == cur || !c.enabled) continue;
			if (c.canFocus()) {
				focus(c, i);
				return c;
			}
			Widget w = d > 0 ? c.nextFocus() : c.prevFocus();
			if (w != null) {
				focus(c, i);
				return w;
			}
		}
		return null;
	}

	private void focus(Widget w, int i) {
		if (selectedChild != null && selectedChild != w) selectedChild.release();
		selectedChild = w;
		focusIndex = i;
		w.press();
	}

	public void selectChild(Widget w) {
		int i = children.indexOf(w);
		if (i >= 0) focus(w, i);
	}

	/** Points focusIndex at w without pressing it. */
	public void setFocused(Widget w) {
		focusIndex = children.indexOf(w);
	}

	/** The child at focusIndex, pressed or not. */
	public Widget getFocused() {
		return focusIndex >= 0 && focusIndex < children.size() ? (Widget) children.elementAt(focusIndex) : null;
	}

	public void release() {
		super.release();
		if (selectedChild != null) selectedChild.release();
		selectedChild = null;
	}

	public void setWrapAround(boolean b) {
		wrap = b;
	}
}
