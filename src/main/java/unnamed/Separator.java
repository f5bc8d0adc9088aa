/*
 * Draws a horizontal line in the set colour, with one drawHLine call per pixel row of its height;
 * setWidth also fixes that height at 1.
 */
package unnamed;

import xlib.framework.Layer;

/**
 * A UI component drawing a horizontal line.
 */
public final class Separator extends Widget {
	private int index = 0;

	private int color;

	public Separator() {
		super(null);
	}

	public final void setDefaultColor(int color) {
		this.color = color;
	}

	public final void setWidth(int w) {
		width = w;
		height = 1;
	}

	public final void paint(Layer g) {
		g.setColor(color);
		for (int i = 0; i < height; i++) {
			g.drawHLine(absX, absY + i, width);
		}
	}
}
