/*
 * Draws a row of labelled cells centred across the screen width and turns key presses or taps into
 * command events sent to the EventHost. keyCodes, commands, widths and labels are parallel lists
 * indexed by option position. totalWidth must equal the sum of widths for the centring in paint to
 * match the hit tests. Selection takes two steps: press marks the bar pressed with the first
 * option selected, then the activation key or a second tap on the same cell sends that option's
 * command and releases the bar. A key listed in keyCodes sends its matching command directly,
 * pressed or not.
 */
package unnamed;

import java.util.Vector;

import xlib.framework.EventHost;
import xlib.framework.GameLoop;
import xlib.framework.IntQueue;
import xlib.framework.Layer;

/**
 * Horizontal bar of selectable options, operated by keys or touch.
 */
public final class OptionBar extends Widget {

    /**
     * The key at each index triggers the command at the same index, so this list must be no longer
     * than commands.
     */
    IntQueue keyCodes = new IntQueue();
    IntQueue commands = new IntQueue();
    /**
     * A width of 0 hides an option in paint, but the touch hit tests step over it without
     * matching.
     */
    IntQueue widths;

    Vector labels;
    int totalWidth;
    int expandedHeight;
    TextRenderer font;
    int selectedIndex;
    private boolean shown = true;

    public OptionBar(EventHost host, TextRenderer font) {
        super(host);

        this.labels = new Vector(10);
        this.widths = new IntQueue();
        this.font = font;
        this.width = AppState.getInstance().getScreenWidth();
        // The default height fits the font. Touch screens use a fixed 30, or 40 when the screen is
        // taller than 400.
        this.height = font.getHeight() + 2;

        GameLoop.getInstance();
        if (GameLoop.touchActive) {
            if (GameLoop.getInstance().getScreenHeight() <= 400) {
                this.height = 30;
            } else {
                this.height = 40;
            }
        }

        expandedHeight = 60;
    }

    @Override
    public void paint(final Layer render) {

        if (!isEnabled() || !shown) {
            return;
        }

        final int width = this.width;
        final int height = this.height;
        final int x = this.absX;
        final int y = this.absY;
        render.pushClip(x, y, width, height, true);
        render.setColor(0xFF605450);
        render.fillRect(x, y, width, height);

        // Cells are centred as a group. For example, a width of 240 with totalWidth 180 puts the
        // first cell at x + 30.
        int itemX = x + ((width - totalWidth) / 2);
        for (int index = 0; index < commands.size(); index++) {
            final int itemWidth = this.widths.get(index);
            if (itemWidth == 0) {
                continue;
            }

            render.setColor(0xFFFF7000);
            render.fillRect(itemX, y, itemWidth, height);

            render.setColor(0xFFFFFFFF);
            render.drawLine(itemX, y, itemX, y + height - 1);

            // The selection highlight is drawn over the cell's base colour and divider line, but
            // before the label.
            if (isPressed() && index == selectedIndex) {
                render.setColor(0xFF11759B);
                render.fillRect(itemX, y, itemWidth, height);
            }

            final String label = (String) labels.elementAt(index);
            font.drawStringAligned(render, label, itemX + itemWidth / 2, y + height / 2 + 1, 3);

            itemX += itemWidth;
        }

        render.popClip();
    }

    @Override
    public boolean handleKey(int keyCode) {
        // Shortcut keys are checked first, so they work even when the bar is not pressed.
        for (int i = 0; i < keyCodes.size(); i++) {
            final int code = this.keyCodes.get(i);
            if (code == keyCode) {
                host.sendEvent(this, 1, commands.get(i), null);
                return true;
            }
        }

        if (isPressed() && commands.size() > 0) {
            boolean processed = false;

            switch (keyCode) {
                // The activation key sends the selected command only when the index is in range,
                // and always releases the bar.
                case -16:
                    if (selectedIndex >= 0 && selectedIndex < commands.size()) {
                        host.sendEvent(this, 1, commands.get(selectedIndex), null);
                    }
                    processed = true;
                    release();
                    break;

                case -8:
                case -2:
                    selectedIndex++;
                    processed = true;
                    break;

                case -4:
                case -1:
                    selectedIndex--;
                    processed = true;
                    break;
            }

            // Moving past either end releases the bar. For example, -2 on the last option makes
            // selectedIndex equal to commands.size().
            if (selectedIndex < 0 || selectedIndex >= commands.size()) {
                release();
            }

            return processed;
        }

        return false;
    }

    @Override
    public boolean onPointerDown(int x, int y) {
        if (this.contains(x, y)) {
            int itemX = (width - totalWidth) / 2;

            for (int i = 0; i < widths.size(); i++) {
                // Both cell edges are inclusive, so a point on the border between two cells
                // matches the left one.
                if (itemX <= x && itemX + widths.get(i) >= x) {
                    press();
                    // press resets selectedIndex to 0, so the tapped index has to be assigned
                    // after it.
                    selectedIndex = i;
                    return true;
                }

                itemX += widths.get(i);
            }
        }

        return false;
    }

    @Override
    public boolean handleClick(int x, int y) {
        boolean isInside = this.contains(x, y);
        if (isInside) {
            int itemX = (width - totalWidth) / 2;
            for (int index = 0; index < widths.size(); index++) {
                if (itemX <= x && itemX + widths.get(index) >= x) {
                    // A second tap on the already selected cell activates it, the same as the
                    // activation key.
                    if (isPressed() && this.selectedIndex == index) {
                        handleKey(-16);
                    } else {
                        press();
                        selectedIndex = index;
                    }

                    return true;
                }

                itemX += widths.get(index);
            }
        }

        return false;
    }

    @Override
    public void press() {
        // Every press begins with the first option selected.
        super.press();
        selectedIndex = 0;
    }
}
