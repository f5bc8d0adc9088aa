/*
 * Vertical list of labels, each paired with a value, where one row can be chosen. addOption stacks
 * each label below the previous one and stores its value at the same index in a parallel vector,
 * so child i and option i describe the same row. Keys move a cursor that skips the chosen row, and
 * confirm keys or clicks commit the cursor as the selection. Every commit reports the chosen value
 * to the host with code 2. paint draws a marker frame beside each row showing whether it is
 * chosen, under the focused cursor, or plain.
 */
package unnamed;

import java.util.Vector;
import xlib.framework.Host;
import xlib.framework.Layer;
import xlib.framework.Overlay;

public final class SelectionList extends Container {

    /**
     * Values in row order, parallel to the children; notifyHost sends the selected one.
     */
    private Vector  options;
    private int     leftMargin;
    private int     spacing;
    /**
     * Index of the committed row, -1 until one is chosen; cursor is the highlighted row that keys
     * move.
     */
    private int     selected;
    private int     cursor;
    private Overlay cursorImage;

    public SelectionList(final Host host) {
        super(host);
        this.leftMargin = 5;
        this.spacing = 5;
        this.options = new Vector();
        this.selected = -1;
        this.cursor = 0;
        this.focusable = true;
    }

    public final void setCursorImage(final TextRenderer textRenderer, final Overlay cursorImage) {
        this.cursorImage = cursorImage;
    }

    /**
     * Commits the cursor row and notifies the host; it returns true every time, so key and click
     * handlers report the event as consumed.
     */
    private boolean select() {
        this.selected = this.cursor;
        this.notifyHost(2);
        return true;
    }

    /**
     * Options must hold Integer values here or the cast throws. The first row whose value is 0
     * becomes both cursor and selection and is reported to the host.
     */
    public final boolean selectFirstZero(final int n) {
        if (this.options != null) {
            for (int size = this.options.size(), i = 0; i < size; ++i) {
                if (((Integer) this.options.elementAt(i)).intValue() == 0) {
                    this.selected = i;
                    this.cursor = this.selected;
                    this.select();
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean handleKey(final int key) {
        if (!this.isEnabled()) {
            return false;
        }
        switch (key) {
            default: {
                return false;
            }
            case -16:
            case 55: {
                return this.select();
            }
            // Moving up skips the committed row and wraps from the top to the last row. With three
            // rows, selected 2 and cursor 0, the cursor goes to 2, then past the selection to 1,
            // and false is returned because it wrapped.
            case -1:
            case -4: {
                --this.cursor;
                boolean wrapped = false;
                if (this.cursor < 0) {
                    this.cursor = this.options.size() - 1;
                    wrapped = true;
                }
                if (this.cursor == this.selected) {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = this.options.size() - 1;
                        wrapped = true;
                    }
                }
                return !wrapped;
            }
            // Mirror of the upward move: wraps from the last row to 0 and steps once more if it
            // lands on the selection.
            case -2:
            case -8: {
                ++this.cursor;
                boolean wrapped = false;
                if (this.cursor >= this.options.size()) {
                    this.cursor = 0;
                    wrapped = true;
                }
                if (this.cursor == this.selected) {
                    ++this.cursor;
                    if (this.cursor >= this.options.size()) {
                        this.cursor = 0;
                        wrapped = true;
                    }
                }
                return !wrapped;
            }
        }
    }

    public final int notifyHost(final int code) {
        if (this.host != null) {
            Object element = null;
            // Sends null instead of a value while nothing is selected or the index lies outside
            // the options; returns 0 when there is no host.
            if (this.options != null && !this.options.isEmpty() && this.selected >= 0 && this.selected <= this.options.size() - 1) {
                element = this.options.elementAt(this.selected);
            }
            return host.dispatch(this, code, command, element);
        }
        return 0;
    }

    public final boolean isFocusScope() {
        return true;
    }

    public final void paint(final Layer layer) {
        super.paint(layer);
        if (this.options == null) {
            return;
        }
        final int size = this.options.size();
        final int frameSize = this.cursorImage.getHeight();
        final int height = this.cursorImage.getHeight();

        // the cursor image holds three square frames: plain, selected, focused
        for (int i = 0; i < size; ++i) {
            final Widget widget = (Widget) this.children.elementAt(i);
            widget.paint(layer);
            // Marker frames are squares whose side is the cursor image height, so source x of
            // height picks the second frame and height << 1 the third; a 48x16 image uses x 0, 16
            // and 32.
            if (i == this.selected) {
                layer.drawRegion(this.cursorImage, this.absX, widget.absY, frameSize, frameSize, height, 0);
            }
            else if (i == this.cursor && this.hasFocus()) {
                layer.drawRegion(this.cursorImage, this.absX, widget.absY, frameSize, frameSize, height << 1, 0);
            }
            else {
                layer.drawRegion(this.cursorImage, this.absX, widget.absY, frameSize, frameSize, 0, 0);
            }
        }
    }

    public final void layout() {
        super.layout();
    }

    /**
     * The first label goes at x = frame width + leftMargin, y = spacing; later ones keep that x
     * and start spacing pixels below the previous label. With a 48x16 cursor image the frame width
     * is 16, so the first label sits at (21, 5) and, if it is 16 high, the second at y 26.
     */
    public final void addOption(final Label label, final Object o) {
        final int frameWidth = this.cursorImage.getWidth() / 3;
        Widget last = null;
        if (this.children.size() > 0) {
            last = (Widget) this.children.lastElement();
        }
        // Adding a label that is already a child returns before anything changes, so options gains
        // no extra value and stays aligned with the children.
        if (this.children.contains(label)) {
            return;
        }
        int offsetY;
        int offsetX;
        if (last != null) {
            offsetY = last.getOffsetY() + last.getHeight() + this.spacing;
            offsetX = last.getOffsetX();
        }
        else {
            offsetX = frameWidth + this.leftMargin;
            offsetY = this.spacing;
        }
        super.addChild(label);
        label.setOffset(offsetX, offsetY);
        this.options.addElement(o);
        // Rows are made at least as tall as the marker; the list height grows by label heights
        // only, not by spacing.
        if (label.getHeight() < this.cursorImage.getHeight()) {
            label.setSize(label.getWidth(), this.cursorImage.getHeight());
        }
        final int rowWidth = label.getWidth() + frameWidth;
        if (this.width < rowWidth) {
            this.width = rowWidth;
        }
        this.height += label.getHeight();
    }

    public final boolean isInteractive() {
        return this.focusable;
    }

    /**
     * A row's hit area runs from the list's left edge, marker included, to the label's right edge,
     * inclusive on all sides; the first matching row is committed.
     */
    public final boolean handleClick(final int x, final int y) {
        if (this.contains(x, y)) {
            this.cursorImage.getHeight();
            this.cursorImage.getHeight();
            for (int size = this.children.size(), i = 0; i < size; ++i) {
                final Widget widget = (Widget) this.children.elementAt(i);
                final int top = widget.getAbsY();
                final int left = this.absX;
                final int right = widget.getAbsX() + widget.getWidth();
                final int bottom = widget.getAbsY() + widget.getHeight();
                if (x >= left && x <= right && y >= top && y <= bottom) {
                    this.cursor = i;
                    this.selected = i;
                    this.select();
                    return true;
                }
            }
        }
        return false;
    }
}
