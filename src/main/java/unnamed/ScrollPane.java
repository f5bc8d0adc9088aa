package unnamed;

import xlib.framework.Host;
import xlib.framework.Layer;
import xlib.framework.Overlay;

/**
 * A scrollable and clipped region of a larger list of Widget.
 */
public class ScrollPane extends Widget {
	/** Offset of the list relative to the sides of scroller. */
	int marginTop = 2, marginBottom = 2, marginLeft = 2, marginRight = 2;
	
	// 0 - vertical list, otherwise horizontal
	private int orientation = 0;

	int scrollColor = 0x010101;
	
	/** Scrollbar thumb image. */
	Overlay thumbImage;
	
	private Widget list;
	
	public ScrollPane(Host host) {
		super(host);
	}
	
	public final int getKind() {
		return 7;
	}
	
	public final void setOrientation(int mode) {
		orientation = mode;
		if (orientation == 0) {
			getListContainer().layoutMode = ItemList.LAYOUT_VERTICAL;
		} else {
			getListContainer().layoutMode = ItemList.LAYOUT_HORIZONTAL;
		}
	}
	
	public final void setThumbImage(Overlay img) {
		thumbImage = img;
	}
	
	/**
	 * Set to non-transparent fill color.
	 */
	public final void clearScrollColor(int clr) {
		scrollColor = 0xffffffff;
	}
	
	/**
	 * Created on first use and placed inside the margins, so this never returns null.
	 */
	public final ItemList getListContainer() {
		if (list == null) {
			list = new ItemList(host);
			list.attachTo(this);
			list.setOffset(marginLeft, marginTop); // margin is added by default
			
			((ItemList) list).setAutoSize(true);
		}
		
		return (ItemList) list;
	}
	
	private boolean laidOut;
	
	public final void setSize(int w, int h)	{	
		if (h == -1) h = height;
		if (w == -1) w = width;
		
		super.setSize(w, h);
	}
	
	private boolean painted = false;
	
	public void paint(Layer g) {
		if (list == null) {
			return;
		}
		
		if (!enabled) return;
		
		// The list is laid out only on the first paint; laidOut stays true afterwards.
		if (!laidOut) {
			laidOut = true;
			
			list.layout();
		}
		
		g.setClip(absX, absY, width, height, true);
		
		if (scrollColor != 0x010101) {
			g.setColor(scrollColor);
			g.fillRect(absX, absY, width, height);
		}
		
		g.resetClip();
		
		// translate clipping based on the margins
		g.setClip(absX + marginLeft,
				absY + marginTop,
				width - marginLeft - marginRight,
				height - marginTop - marginBottom, true);
		
		list.paint(g);
		
		// thumb size and position
		int[] sc = new int[2];
		
		// calculate size and position of scrollbar
		getScrollParameters(sc);
		
		int x, y;
		
		// The thumb is drawn only for vertical orientation, with an image set and a non-zero size.
		if (sc[0] > 0 && thumbImage != null && orientation == 0) {
			int sw = thumbImage.getWidth();
			
			y = absY + sc[1];
			x = absX + width - marginRight - sw; // width of the image is left unchanged
			
			int h = sc[0];
			g.drawOverlayTiled(thumbImage, x, y, h);
		}
		
		g.resetClip();
	}
			
	/**
	 * Calculate scrollbar thumb size (sc[0]), and
	 * scrollbar thumb position (sc[1]).
	 */
	private void getScrollParameters(int[] params) {
		params[0] = 0;
		int dimA, dimB;
		int offset;
		int cursor = 0;
		
		if (orientation == 0) {
			dimA = (height - (marginTop + marginBottom));
			dimB = list.getHeight();
			offset = list.getOffsetY();
		} else {
			dimA = (width - (marginRight + marginLeft));
			dimB = list.getWidth();
			offset = list.getOffsetX();
		}
		
		if (dimB == 0) {
			params[0] = 0;
			params[1] = 0;
			return;
		}
		
		// this many pixels will be scrolled
		cursor = -(offset * 100 / dimB * dimA) / 100;
		params[0] = (dimA * 100 / dimB) * dimA / 100;
		
		// The thumb is at least 10 px; when it would nearly fill the track, the list fits and no
		// thumb is shown.
		if (params[0] < 10) {
			params[0] = 10;
		}
		
		if (params[0] >= dimA - 1) {
			// don't display the thumb
			params[0] = 0;
		}
		
		params[1] = cursor;
	}
	
	/**
	 * Scrolls the list so that the widget is in view.
	 */
	public final void scrollToItem(Widget w) {
		if (w == null) {
			return;
		}
		
		ItemList content;
		
		// scroll element to be in view
		content = getListContainer();
		content.getHeight();
		
		// top and bottom of the element
		int y2 = w.getAbsY();
		int h = w.getHeight();
		int lastStart = y2, lastEnd = y2 + h;
		
		int filterTop = absY + marginTop;
		int filterBottom = filterTop + (height - marginBottom - marginTop);

		// Visible means the item lies entirely inside the margins.
		boolean visible = (lastStart >= filterTop && lastEnd < filterBottom);
		
		if (visible) {
			return;
		}
		
		// make sure we are not scrolling down more then necessary
		if (lastEnd > filterBottom) {
			content.setOffset(content.getOffsetX(), content.getOffsetY() - (lastEnd - filterBottom));
		}
		
		// make sure the top of the component is always in view
		if (lastStart < filterTop) {
			content.setOffset(content.getOffsetX(), content.getOffsetY() - (lastStart - filterTop));
		}
	}

	public final void addItem(Widget item) {
		getListContainer().addChild(item);
	}
	
	public final void setWrapAround(boolean wrap) {
		getListContainer().setWrapAround(wrap);
	}
	
	/**
	 * Remove all children from the container.
	 */
	public void resetList() {
		getListContainer().removeAll();
		// Back to the top, inside the margins.
		list.setOffset(marginLeft, marginTop);
	}
	
	public void onRemoved() {
		getListContainer().removeAll();
	}
	
	private int pointerState = 0;
	
	public final boolean handleClick(int x, int y) {
		// State 2 stops onPointerMove from scrolling until the next pointer down.
		pointerState = 2;
		if (this.getListContainer().handleClick(x, y)) {
			if (parent != null) {
				parent.selectChild(this);
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Default event handler.
	 */
	public boolean handleKey(int k) {
		if (getListContainer() == null) {
			return false;
		}
		
		if (getListContainer().handleKey(k)) {
			// component may have changed, scroll to make it visible!
			Widget w = getListContainer().previousChild();
			scrollToItem(w);
			
			return true;
		}
		
		// scroll to top or bottom of the list
		Widget w = null;
		// When the list doesn't take the key, -1 and -4 bring the first item into view, and -2 and
		// -8 the last.
		if (k == -1 || k == -4) {
			w = getListContainer().getItem(0);
		} else if (k == -2 || k == -8) {
			w = getListContainer().getItem(getListContainer().previousEnabledIndex() - 1);
		}
		
		if (w != null) {
			scrollToItem(w);			
		}
		
		return false;
	}
	
	private int lastY = 0;
	
	public boolean onPointerDown(int x, int y) {
		pointerState = 0;		
		lastY = y;
		
		return false;
	}
	
	public boolean onPointerMove(int x, int y ) {
		if (pointerState == 2) return false;
		
		int dy = lastY - y;
		lastY = y;
		
		ItemList e = getListContainer();
		
		// A list shorter than the pane is not drag-scrolled.
		if (e.getHeight() < height) {
			return false;
		}
		
		int ox = e.getOffsetX();
		int oy = e.getOffsetY();
		
		oy -= dy;
		
		// Clamps the drag. Example: pane height 200, list 500, margins 2 allow oy from -302 to 2.
		if (oy > marginTop) {
			oy = marginTop;
		}
		
		if (oy + e.getHeight() < getHeight() - marginBottom) {
			oy = getHeight() - marginBottom - e.getHeight();
		}
		
		e.setOffset(ox, oy);
		
		return false;
	}
	
	public final void layout() {
		super.layout();
		
		if (list != null) {
			list.layout();
		}
	}

	protected final Widget nextFocus() {
		Widget w = getListContainer().nextFocus();
		scrollToItem(w);
		
		return w;
	}
	
	public final void press() {
		super.press();
		
		Widget w = getListContainer().previousChild();
		// When nothing is selected, the list is first brought to its top and then to the focused
		// item.
		if (w == null && getListContainer().previousEnabledIndex() > 0) {
			scrollToItem(getListContainer().getItem(0));
			w = getListContainer().getFocused();
			scrollToItem(w);
		}
		
		if (w != null) {
			w.press();
		}
	}
	
	protected final Widget prevFocus() {
		Widget w = getListContainer().prevFocus();
		scrollToItem(w);
		
		return w;
	}
	
	public final void release() {
		super.release();
		
		list.release();
	}
}
