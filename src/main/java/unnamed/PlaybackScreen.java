package unnamed;

/**
 * Player bar widget: background, progress bar with cursor, plus Loop/Strait toggle.
 */
public final class PlaybackScreen extends Widget {

    /** Background frame. */
    private ImageFrame bgPanel;

    /** Loop toggle button image (when loop is active). */
    private xlib.framework.Overlay loopImage;

    /** Strait toggle button image (when strait is active). */
    private xlib.framework.Overlay straitImage;

    /** Progress bar background frame. */
    private ImageFrame progressBar;

    /** Cursor image for progress bar. */
    private xlib.framework.Overlay cursorImage;

    /** Progress 0-1000. */
    int progress;

    /**
     * Layout waits for the first paint because the constructor sets no width; later setSize calls
     * change width but do not lay the parts out again.
     */
    private boolean initialized = false;

    /** Loop/strait toggle state. */
    boolean useLoop = false;

    /** X position of the progress bar area. */
    private int barX = 0;

    /** Width of the progress bar area. */
    private int barWidth = 0;

    public PlaybackScreen(xlib.framework.EventListener screen) {
        super(screen);
        AppState app = AppState.getInstance();
        xlib.framework.Overlay bg = app.loadImage("/mp_bg.png");
        bgPanel = new ImageFrame();
        bgPanel.setImage(bg, 1);
        bgPanel.attachTo(this);

        // The widget's height starts as the background image height; paint only raises it, never
        // lowers it.
        height = bgPanel.getHeight();
    }

    /**
     * Set bar position offset; re-anchors panels accordingly.
     */
    public final void setOffset(int x, int y) {
        super.setOffset(x, y);
        if (bgPanel != null) {
            bgPanel.layout();
        }
        if (progressBar != null) {
            progressBar.layout();
        }
    }

    /** Only the width is taken; the height stays as it is. */
    public final void setSize(int w, int h) {
        // The width is read by the one-time layout in paint, so it must be set before the first
        // paint.
        width = w;
    }

    /** Lays the parts out on first use, then draws background, toggle, bar and cursor. */
    public final void paint(xlib.framework.Layer canvas) {
        if (!initialized) {
            initialized = true;
            AppState app = AppState.getInstance();

            loopImage = app.loadImage("/mp_loop.png");
            straitImage = app.loadImage("/mp_strait.png");

            // Create progressBar panel
            progressBar = new ImageFrame();
            progressBar.attachTo(this);
            progressBar.setImage(app.loadImage("/mp_bar.png"), 1);

            cursorImage = app.loadImage("/mp_cursor.png");

            bgPanel.setSize(width, height);
            bgPanel.setOffset(0, 0);

            // Position progressBar: left of loop button
            barX = 5;
            int loopW = loopImage.getWidth();
            // Leaves 5 px on the left, the toggle width plus margins on the right; e.g. width 240
            // and a 30 px toggle give a bar of 240 - 10 - 30 - 8 = 192 px.
            barWidth = width - 10 - loopW - 8;
            progressBar.setOffset(barX, (height - progressBar.getHeight()) / 2);
            progressBar.setSize(barWidth, -1);

            // Adjust height to fit content
            int bgH = bgPanel.getHeight();
            if (height < bgH) {
                height = bgH;
            }
        }

        // Draw bgPanel
        bgPanel.paint(canvas);

        // Vertical centre of the bar
        int barCy = absY + height / 2;

        // Draw loop/strait toggle button on the right
        xlib.framework.Overlay btnImg = useLoop ? loopImage : straitImage;
        // Both toggle states are placed using the loop image's width, so the button's left edge
        // stays put when the state flips.
        int btnX = absX + width - 4 - loopImage.getWidth();
        int btnY = barCy - btnImg.getHeight() / 2;
        canvas.drawImage(btnImg, btnX, btnY, 20);

        // Draw progressBar panel
        progressBar.paint(canvas);

        // Draw cursor at current progress position
        int cursorX = absX + barX + progress * barWidth / 1000;
        int cursorY = barCy - cursorImage.getHeight() / 2;
        canvas.drawImage(cursorImage, cursorX, cursorY - 1, 20);
    }

    /** Pointer press; a press in the right-hand 50 pixels reports the toggle event 100. */
    public final boolean handleClick(int px, int py) {
        // Presses outside the widget return false so other widgets can take them.
        if (!contains(px, py)) return false;

        // Hit test the right-hand area holding the toggle button
        if (px >= absX + width - 50) {
            host.onEvent(this, 1, 100, null);
        }
        // Any press inside the widget is consumed, even one on the bar, which does not seek.
        return true;
    }

    public final boolean isSelectable() { return true; }

}
