package unnamed;

import xlib.framework.GameLoop;
import xlib.framework.Host;
import xlib.framework.Layer;

/**
 * A list of widgets, either vertical or horizontal.
 */
public final class ItemList extends Container {
	/** Layout items vertically, one below the other. */
	static final int LAYOUT_VERTICAL = 1; 

	/** Layout items horizontally, left to right. */
	static final int LAYOUT_HORIZONTAL = 0;
	
	/**
	 * Vertical or horizontal.
	 */
	int layoutMode;
	
	private int gap = 0;
	
	public ItemList(Host host) {
		super(host);
		
		layoutMode = LAYOUT_VERTICAL;
	}
	
	public final int getKind() {
		return 6;
	}

	
	/**
	 * Add a new child element to the list, layout automatically
	 * based on last element updated.
	 */
	public final void addChild(Widget w) {
		// The last child is read before adding, so the new item is placed after it. An item
		// already in the list is ignored.
		Widget prev = null;
		if (children.size() > 0) {
			prev = (Widget) children.lastElement();
		}
		
		// make sure we don't add an item multiple times
		if (children.contains(w)) {
			return;
		}
		
		super.addChild(w);
		
		int posX = 0, posY = 0;
		
		if (layoutMode == LAYOUT_VERTICAL) {
			if (prev != null) {
				// Stacks items. Example: the previous item at offsetY 40 with height 20 puts the
				// new one at 60.
				posY = (prev.getOffsetY() + prev.getHeight());
			}
			
			w.setOffset(0, posY);
			
			// Height only grows; width is taken from the first child only.
			if (height < getContentEnd()) {
				height = getContentEnd();
			}
			
			if (width == 0) {
				width = w.getWidth();
			}
		} else  {
			if (prev != null) {
				posX = (prev.getOffsetX() + prev.getWidth());
			}
			
			w.setOffset(posX, 0);
			
			if (width < getContentEnd()) {
				width = getContentEnd();
			}
			
			if (height == 0) {
				height = w.getHeight();
			}
		}
	}
	
	public final void setSize(int w, int h) {
		autoSize = true;
		// -1 keeps the current dimension.
		if (h == -1) h = height;
		if (w == -1) w = width;

		super.setSize(w, h);
	}
	
	private int getContentEnd() {
		if (children.size() == 0) {
			return 0;
		}
		
		Widget w = (Widget) children.lastElement();
		return layoutMode == LAYOUT_HORIZONTAL ? 
				w.getOffsetX() + w.getWidth() :
				w.getOffsetY() + w.getHeight();
	}

	
	// number of children in the list
	public final int previousEnabledIndex() {
		return children != null ? children.size() : 0;
	}
	
	public final Widget previousChild() {
		return selectedChild;
	}

	public final void paint(Layer g) {
		if (!isEnabled()) return;
		
		g.setClip(absX, absY, width, height, true);
		
		// fill the background
		if (tintColor != 0x010101) {
			g.setColor(tintColor);
			g.fillRect(absX, absY, width, height);
		}
		
		if (header != null) {
			header.setOffset(offsetX, offsetY); // header should always be at the top
			header.paint(g);
		}

		Widget selected = null;
		
		int size = children.size();
		
		// Lower cutoff: 4 px below the parent's bottom, or the screen height when there is no
		// parent.
		int para = GameLoop.getInstance().getScreenHeight();
		if (parent != null) {
			para = parent.getAbsY() + parent.getHeight() + 4;
		}

		Widget wc;

		// make sure all offscreen children are properly reset
		for (int i = 0; i < size; i++) {
			wc = (Widget) children.elementAt(i);
			
			// Children entirely above or below the visible range are reset through onAdded.
			if (wc.getAbsY() + wc.getHeight() < 0) {
				wc.onAdded();
			}
			
			if (wc.getAbsY() > para) {
				wc.onAdded();
			}
		}
		
		for (int i = 0; i < size; i++) {
			wc = (Widget) children.elementAt(i);
			
			if (wc.getAbsY() + wc.getHeight() < 0) {
				continue;
			}
			
			// Stopping here relies on children being ordered top to bottom.
			if (wc.getAbsY() > GameLoop.getInstance().getScreenHeight()) {
				break;
			}
			
			if (wc.isEnabled()) {
				if (wc.isPressed()) {
					selected = wc;
				} else {
					wc.paint(g);
				}
			}
		}
		
		// The pressed child is painted last so it draws over its neighbours.
		if (selected != null) {
			selected.paint(g);
		}

		// Only a pressed child counts as selected, so previousChild returns null when nothing is
		// pressed.
		selectedChild = selected;
		
		g.resetClip();
	}

	/**
	 * Retrieve list entry by index.
	 */
	public final Widget getItem(int index) {
		if (index < 0 || children == null || children.size() <= index) {
			return null;
		}
		
		return (Widget) children.elementAt(index);
	}
	
	/**
	 * Remove everything from the list.
	 */
	public final void removeAll() {
		super.removeAll();
		
		// Reset so the next addChild starts again at offset 0.
		height = 0;
		selectedChild = null;
		focusIndex = 0;
		initialIndex = 0;
		firstFocusable = null;
	}
}
