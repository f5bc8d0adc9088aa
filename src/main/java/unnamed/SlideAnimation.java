package unnamed;

import xlib.framework.Host;

/**
 * The offers panel: a strip of the given width showing one offer's text above a close button.
 * Menu places it at the bottom of the screen and dismisses it.
 */
public final class SlideAnimation extends Dialog {

	SlideAnimation(Host host, String text, int width) {
		super(host, text, 0, 2);
		boxWidth = width;
		setText(text);
	}

	/** Gives the panel's button the value n. */
	public void createButton(int n) {
		values[0] = n;
	}

	/** True once the offer text is laid out in at least one line. */
	public boolean isSnapshotReady() {
		return ((Widget) children.elementAt(0)).getHeight() > 0;
	}
}
