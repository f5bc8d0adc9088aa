/*
 * Auto-scrolling text pane that word-wraps strings into one label per line inside its list
 * container, then moves the list upward at a speed derived from the amount of text. When the
 * list's previousEnabledIndex() exceeds 20, addText and flushPending push their work onto four
 * parallel pending queues; otherwise they append children at once. Each paint moves part of the
 * front queued entry into the list, restacks children whenever flushing is false, and recomputes
 * the speed whenever sized is false. After start() has run, paint also advances the list on timer
 * ticks. Keys and pointer drags move the list by hand, clamped to the margins.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import xlib.framework.Host;
import xlib.framework.IntQueue;
import xlib.framework.Layer;

public final class TextScroller extends ScrollPane {

    /**
     * Pixels moved by one up or down key; the constructor default is 15.
     */
    private int              scrollStep;
    /**
     * Scroll speed in pixels per timer tick. scrollRemainder carries the fraction a tick could not
     * apply, so a speed of 2.4 moves 2, 2, then 3 pixels over three ticks.
     */
    private float            scrollVelocity;
    private float            scrollRemainder;
    /**
     * Set by start(); until then paint never scrolls automatically.
     */
    private boolean          started;
    private Timer            timer;
    private boolean          paused;
    /**
     * False means the next paint after start must recompute the scroll speed from the current
     * labels.
     */
    private boolean          sized;
    /**
     * Four queues kept in step, one entry per deferred item: the widget or source string, its
     * renderer (null for widgets), its packed line ranges (null for widgets), and the next line
     * index to add. Every push and pop touches all four.
     */
    private Vector           pendingItems;
    private Vector           pendingStyles;
    private Vector           pendingLines;
    private IntQueue         pendingIndexes;
    /**
     * While false, the next paint restacks every child by height and resizes the list.
     */
    private boolean          flushing;
    /**
     * Counts paint calls that consumed pending work since the last restack; reaching 5, or
     * emptying the queue, forces a restack.
     */
    private int              flushCount;
    private int              dragFrames;
    /**
     * Pointer y from the previous down or move event, used to compute drag deltas.
     */
    private int              dragY;
    /**
     * Cleared together with the list in resetList.
     */
    private Hashtable        cache;

    public TextScroller(Host host) {
        super(host);
        this.scrollStep = 15;
        this.scrollVelocity = 0.0f;
        this.scrollRemainder = 0.0f;
        this.paused = false;
        this.pendingItems = new Vector(10);
        this.pendingStyles = new Vector(10);
        this.pendingLines = new Vector(10);
        this.pendingIndexes = new IntQueue(10);
        this.flushing = false;
        this.flushCount = 0;
        this.dragFrames = 0;
        this.dragY = 0;

        // Setting size 500 and then removing all elements leaves the children vector empty but
        // with room for 500 entries, since Vector keeps its capacity.
        ItemList scrollerContent = getListContainer();
        scrollerContent.children.setSize(500);
        scrollerContent.children.removeAllElements();
        setOrientation(0);
        this.cache = new Hashtable();
        new Vector();
    }

    public final void setScrollStep(int step) {
        this.scrollStep = step;
    }

    /**
     * Adds a widget from WidgetFactory.createProgressBar, 20 pixels narrower than the list; when
     * deferred, it is queued with a null renderer and ranges so paint adds it whole.
     */
    public final void flushPending() {
        ItemList list = getListContainer();

        if (list.previousEnabledIndex() > 20) {
            this.pendingItems.addElement(WidgetFactory.createProgressBar(list.getWidth() - 20));
            this.pendingStyles.addElement(null);
            this.pendingLines.addElement(null);
            this.pendingIndexes.add(0);
            return;
        }

        list.addChild(WidgetFactory.createProgressBar(list.getWidth() - 20));
    }

    public final void addText(final int width, final String s, final TextRenderer textRenderer) {
        if (s != null) {
            final ItemList list = this.getListContainer();
            // A list with width 0 is first sized to the pane's inner area.
            if (list.getWidth() == 0) {
                list.setSize(this.width - this.marginLeft - this.marginRight, this.height - this.marginTop - this.marginBottom);
            }
            if (this.thumbImage != null) {
                this.thumbImage.clear();
            }
            final int textWidth = this.getWidth() - this.marginLeft - this.marginRight;
            final IntQueue lineRanges = new IntQueue(1000);
            // Trace with every character 10 pixels wide and textWidth 50: in "hello world" the
            // space at index 5 brings the width to 60, so the whitespace branch records "hello" as
            // (0, 5). The trailing pass then skips the space at 5 and records "world" as (6, 5).
            if (s != null && s.length() != 0) {
                final char[] array = s.toCharArray();
                final int length = array.length;
                int lineWidth = 0;
                int start = 0;
                for (int pos = 0; pos < length; pos++) {
                    final char c = array[pos];
                    if ((lineWidth += textRenderer.charAdvance(c)) > textWidth || c == '\n') {
                        // For "ab cdefg" at width 50, 'e' at index 5 overflows and the scan stops
                        // at the space at index 2, so "ab" is recorded. Scanning resumes at index
                        // 3, and the next line becomes "cdefg" once its leading space is dropped.
                        if (c != '\n' && c != '\r' && c != ' ' && c != '\t') {
                            // look back up to 14 characters for a place to break the line
                            int breakAt;
                            // Looks back at most 14 characters, not past the line start, for
                            // whitespace; with none there the line breaks before pos - 1 (before
                            // pos when the line holds a single character). The loop's pos++
                            // resumes scanning just after the break character.
                            for (breakAt = pos - 1; breakAt > start && breakAt >= pos - 14 && array[breakAt] != '\n' && array[breakAt] != '\r' && array[breakAt] != ' ' && array[breakAt] != '\t'; --breakAt) {}
                            if (breakAt <= start) {
                                breakAt = pos - 1 > start ? pos - 1 : pos;
                            }
                            // Up to two leading spaces, then one newline and one carriage return,
                            // are dropped from the start of a line before its range is stored.
                            if (start < breakAt) {
                                if (s.charAt(start) == ' ') {
                                    ++start;
                                }
                                if (s.charAt(start) == ' ') {
                                    ++start;
                                }
                                if (start < breakAt && s.charAt(start) == '\n') {
                                    ++start;
                                }
                                if (start < breakAt && s.charAt(start) == '\r') {
                                    ++start;
                                }
                                if (start < breakAt) {
                                    // start index in the low 24 bits, length in the high bits
                                    lineRanges.add(start | (breakAt - start) << 24);
                                }
                            }
                            pos = breakAt;
                        }
                        else if (start < pos) {
                            // Whitespace that overflows, or any newline, ends the line at pos
                            // without including that character; leading space, newline and return
                            // are trimmed as above.
                            if (s.charAt(start) == ' ') {
                                ++start;
                            }
                            if (start < pos && s.charAt(start) == '\n') {
                                ++start;
                            }
                            if (start < pos && s.charAt(start) == '\r') {
                                ++start;
                            }
                            if (pos - start > 0) {
                                lineRanges.add(start | (pos - start) << 24);
                            }
                        }
                        lineWidth = 0;
                        start = pos;
                    }
                }
                // Text after the last break becomes the final line, trimmed the same way.
                if (lineWidth > 0) {
                    if (s.charAt(start) == ' ') {
                        ++start;
                    }
                    if (start < length && s.charAt(start) == '\n') {
                        ++start;
                    }
                    if (start < length && s.charAt(start) == '\r') {
                        ++start;
                    }
                    if (start < length) {
                        lineRanges.add(start | (length - start) << 24);
                    }
                }
            }
            final Vector children = this.getListContainer().children;
            for (int k = 0; k < lineRanges.size(); ++k) {
                // Once previousEnabledIndex() exceeds 20, the string, renderer, full range list
                // and current index k are queued and the method returns. paint then adds lines
                // from k onward; the spacer and the flag resets below are not reached in this
                // call.
                if (list.previousEnabledIndex() > 20) {
                    this.pendingItems.addElement(s);
                    this.pendingStyles.addElement(textRenderer);
                    this.pendingLines.addElement(lineRanges);
                    this.pendingIndexes.add(k);
                    return;
                }
                final int range = lineRanges.get(k);
                final Label label = new Label(this.host);
                label.setFocusable(false);
                label.setCommand(0);
                label.setAlignment(6);
                label.setSubstring(s, range & 0xFFFFFF, range >>> 24, textRenderer);
                label.setMode(0);
                label.setSize(this.width, -1);
                label.setColor(this.scrollColor);
                children.addElement(label);
            }
            // Each text block ends with a 10-pixel blank widget that spaces it from the next
            // block.
            final Widget spacer = new Widget(null);
            spacer.setFocusable(false);
            spacer.setSize(textWidth, 10);
            children.addElement(spacer);
            // The next paint restacks the new lines and recomputes the velocity.
            this.flushing = false;
            this.sized = false;
        }
    }

    /**
     * Pausing stops automatic ticks only; keys and drags still move the list.
     */
    public final void setPaused(final boolean paused) {
        this.paused = paused;
    }

    /**
     * Clears the pause and forces a speed recomputation; the first automatic step waits until this
     * new timer, created with 12000, expires.
     */
    public final void start(final boolean b, final int width) {
        this.started = true;
        this.sized = false;
        this.paused = false;
        this.timer = new Timer(12000);
    }

    public final boolean isInteractive() {
        return true;
    }

    public final void resetList() {
        super.resetList();
        this.cache.clear();
    }

    public final void paint(final Layer layer) {
        // Restack trace: children 12, 12 and 10 pixels high get offsets 0, 12 and 24, the list
        // becomes 34 high, and the first child takes focus.
        if (!this.flushing) {
            this.flushing = true;
            final ItemList list = this.getListContainer();
            final Vector children = this.getListContainer().children;
            final int size = children.size();
            int total = 0;
            int offset = 0;
            for (int i = 0; i < size; i++) {
                final Widget widget = (Widget) children.elementAt(i);
                total += widget.getHeight();
                widget.setParent(list);
                widget.setOffset(0, offset);
                offset = total;
            }
            list.setSize(-1, total);
            if (children.size() > 0) {
                list.setFocused((Widget) children.elementAt(0));
            }
        }
        // Only the front pending entry is worked on per paint, so deferred content appears over
        // several frames.
        if (this.pendingItems.size() > 0) {
            if (!this.pendingItems.isEmpty()) {
                final Object item = this.pendingItems.elementAt(0);
                if (item instanceof Widget) {
                    this.getListContainer().addChild((Widget) item);
                    this.pendingItems.removeElementAt(0);
                    this.pendingStyles.removeElementAt(0);
                    this.pendingLines.removeElementAt(0);
                    this.pendingIndexes.removeAt(0);
                }
                else {
                    final String s = (String) item;
                    final IntQueue lineRanges = (IntQueue) this.pendingLines.elementAt(0);
                    int index = this.pendingIndexes.get(0);
                    final TextRenderer textRenderer = (TextRenderer) this.pendingStyles.elementAt(0);
                    // add at most six lines per frame
                    int end;
                    if ((end = index + 6) > lineRanges.size()) {
                        end = lineRanges.size();
                    }
                    for (int line = index; line < end; ++line) {
                        final int range = lineRanges.get(line);
                        final Label label = new Label(this.host);
                        label.setFocusable(false);
                        label.setCommand(0);
                        label.setAlignment(6);
                        label.setSubstring(s, range & 0xFFFFFF, range >>> 24, textRenderer);
                        label.setMode(0);
                        label.setSize(this.width, -1);
                        label.setColor(this.scrollColor);
                        this.getListContainer().addChild(label);
                    }
                    index += 6;
                    if (index > lineRanges.size()) {
                        this.pendingItems.removeElementAt(0);
                        this.pendingStyles.removeElementAt(0);
                        this.pendingLines.removeElementAt(0);
                        this.pendingIndexes.removeAt(0);
                    }
                    else {
                        this.pendingIndexes.set(0, index);
                    }
                }
                ++this.flushCount;
                // Clearing flushing and sized makes the next paint restack the grown list and
                // recompute the scroll speed.
                if (this.pendingItems.isEmpty() || this.flushCount >= 5) {
                    this.flushCount = 0;
                    this.flushing = false;
                    this.sized = false;
                }
            }
        }
        if (this.started) {
            if (!this.sized) {
                // Speed comes from the spaces in all labels: duration = spaces / 104 * 60 in
                // integer arithmetic, so under 104 spaces it is 0 and the previous speed is kept.
                // With 520 spaces and a 3000-pixel list, duration is 300 and the speed is 3000 /
                // 300 / 10 = 1.0 pixel per tick.
                int spaces = 0;
                final Vector children = this.getListContainer().children;
                for (int i = 0; i < children.size(); ++i) {
                    final Widget widget = (Widget) children.elementAt(i);
                    if (widget instanceof Label) {
                        spaces += ((Label) widget).countSpaces();
                    }
                }
                final int duration;
                if ((duration = spaces / 104 * 60) != 0) {
                    this.scrollVelocity = this.getListContainer().getHeight() / duration / 10.0f;
                }
                this.sized = true;
            }
            // Each expired, unpaused tick restarts the timer with 97 and moves the list up by the
            // integer part of the speed plus the carried fraction.
            if (this.timer != null && this.timer.isExpired() && !this.paused) {
                this.timer.restart(97);
                final float step = this.scrollVelocity + this.scrollRemainder;
                final ItemList list = this.getListContainer();
                list.offsetY -= (int) step;
                // Keeps the list's bottom from rising above the bottom margin, and pins a list
                // shorter than the pane to marginTop instead. With pane height 200, marginBottom
                // 10 and a 500-pixel list, offsets stop at -310.
                if (list.offsetY + list.height < this.getHeight() - this.marginBottom) {
                    list.offsetY = this.getHeight() - list.height - this.marginBottom;
                    if (list.offsetY > this.marginTop) {
                        list.offsetY = this.marginTop;
                    }
                }
                list.layout();
                this.scrollRemainder = step - (int) step;
            }
        }
        super.paint(layer);
    }

    public final boolean handleKey(final int key) {
        switch (key) {
            case -8: {
                // Scrolls right 16 pixels while the list is wider than the pane and its right edge
                // still lies beyond it; when the list is not wider, the break leads to page down
                // below.
                if (this.getListContainer().getWidth() > this.getWidth()) {
                    if (this.getListContainer().getWidth() + this.getListContainer().offsetX > this.getWidth()) {
                        this.getListContainer().offsetX -= 16;
                        this.getListContainer().layout();
                    }
                    return true;
                }
                break;
            }
            case -4: {
                if (this.getListContainer().getWidth() > this.getWidth()) {
                    // Scrolls back left 16 pixels at a time until offsetX reaches marginLeft.
                    if (this.getListContainer().offsetX < this.marginLeft) {
                        this.getListContainer().offsetX += 16;
                        this.getListContainer().layout();
                    }
                    return true;
                }
                // not scrollable sideways: page up
            }
            // Page up moves by the pane height less 16 and stops at offset 0 rather than
            // marginTop.
            case 50: {
                final ItemList list = this.getListContainer();
                list.offsetY += this.getHeight() - 16;
                if (list.offsetY > 0) {
                    list.offsetY = 0;
                }
                list.layout();
                return true;
            }
            // Line down uses the same bottom clamp as automatic scrolling.
            case -2: {
                final ItemList list = this.getListContainer();
                list.offsetY -= this.scrollStep;
                if (list.offsetY + list.height < this.getHeight() - this.marginBottom) {
                    list.offsetY = this.getHeight() - list.height - this.marginBottom;
                    if (list.offsetY > this.marginTop) {
                        list.offsetY = this.marginTop;
                    }
                }
                list.layout();
                return true;
            }
            case -1: {
                final ItemList list = this.getListContainer();
                list.offsetY += this.scrollStep;
                if (list.offsetY > this.marginTop) {
                    list.offsetY = this.marginTop;
                }
                list.layout();
                return true;
            }
            // These keys, and a right key on a list no wider than the pane, reach the page-down
            // code after the switch.
            case 53:
            case 56: {
                break;
            }
            default: {
                return false;
            }
        }
        // page down
        final ItemList list = this.getListContainer();
        // Page down moves by the pane height less 16; its clamp ignores marginBottom, so the
        // list's bottom can reach the pane's bottom edge.
        list.offsetY -= this.getHeight() - 16;
        if (list.offsetY + list.height < this.getHeight()) {
            list.offsetY = this.getHeight() - list.height;
        }
        list.layout();
        return true;
    }

    public final void onRemoved() {
        super.onRemoved();
    }

    /**
     * Returns the list to marginTop, the upper bound the scroll clamps use.
     */
    public final void scrollToBottom() {
        final ItemList list = this.getListContainer();
        list.offsetY = this.marginTop;
        list.layout();
    }

    /**
     * Records the press position as the drag origin and leaves the event unconsumed.
     */
    public final boolean onPointerDown(final int n, final int dragY) {
        this.dragFrames = 0;
        this.dragY = dragY;
        return false;
    }

    public final boolean onPointerMove(final int n, final int y) {
        // Moves outside the pane are ignored without updating dragY, so the next move inside
        // measures from the last position seen inside.
        if (!this.contains(n, y)) {
            return false;
        }
        final int delta = this.dragY - y;
        this.dragY = y;
        final ItemList list = this.getListContainer();
        final int offsetX = list.getOffsetX();
        int offsetY;
        // The top clamp runs first and the bottom clamp second, so for a list shorter than the
        // visible area the bottom rule wins: with pane height 200, marginBottom 10 and a 100-pixel
        // list the offset becomes 90.
        if ((offsetY = list.getOffsetY() - delta) > this.marginTop) {
            offsetY = this.marginTop;
        }
        if (offsetY + list.getHeight() < this.getHeight() - this.marginBottom) {
            offsetY = this.getHeight() - this.marginBottom - list.getHeight();
        }
        list.setOffset(offsetX, offsetY);
        return false;
    }
}
