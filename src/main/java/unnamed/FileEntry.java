/*
 * One list row: a single-line label with the entry name, placed after an optional icon. Pointer
 * down selects the row and marks it pressed; a later click on a pressed row asks the owning
 * FileBrowser to open the marked entry.
 */
package unnamed;

import xlib.framework.GameLoop;
import xlib.framework.Layer;
import xlib.framework.Overlay;

public final class FileEntry extends Container {
	private FileBrowser owner;
	private Overlay icon;
	
	public FileEntry(FileBrowser owner, String name, TextRenderer font, Overlay icon) {
		super(null);
		
		this.owner = owner;
		autoSize = true;
		
		Label label = new Label(host);
		label.setMode(Label.MODE_SINGLE_LINE);
		label.setTextWithFont(name, font);
		label.layoutText();
		
		if (icon != null) {
			// Shifts the text right by the icon width plus 2 pixels so it clears the icon.
			label.setOffset(icon.getWidth() + 2, 0);
		}
		this.icon = icon;
		
		addChild(label);
		setFocusable(true);
		
		if (GameLoop.touchActive) {
			setSize(-1, 40);
			
			// On touch devices the label is centred vertically in the 40-pixel row.
			label.setOffset(label.getOffsetX(), (height - label.getHeight()) / 2);
		}
	}
	
	public final void paint(Layer g) {
		int x = absX, w = width;
		
		if (icon != null) {
			g.drawOverlay(icon, absX, absY + (height - icon.getHeight()) / 2, 20);
			x += icon.getWidth() + 1;
			w -= icon.getWidth() + 1;
		}
		
		// The highlight covers only the area to the right of the icon.
		if (isPressed()) {
			g.setColor(0xffc0c055);
			g.fillRect(x, absY, w, height);
		}
		super.paint(g);
	}
	
	public final boolean canFocus() {
		return true;
	}
	
	public final boolean onPointerDown(int x, int y) {
		if (contains(x, y)) {
			parent.selectChild(this);
			
			pressed = true;
			return true;
		}
		return false;
	}
	
	public final boolean handleClick(int x, int y) {
		if (contains(x, y)) {
			// A click opens the entry only after a pointer down on this row; otherwise it just
			// selects the row.
			if (pressed) {
				owner.openSelected();
			} else {
				parent.selectChild(this);
			}
			
			return true;
		}
		return false;
	}
}
