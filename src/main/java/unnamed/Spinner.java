package unnamed;

import xlib.framework.Layer;
import xlib.framework.Overlay;

/**
 * Animated spinner widget.
 */
public final class Spinner extends Widget {

    private int frameWidth;
    private int frameCount;
    private Timer timer = new Timer(100);
    private Overlay sheet;
    private int frame;

    /**
     * Creates a spinner from a sheet of horizontally laid out frames.
     *
     * @param sheet       The image containing animation frames.
     * @param frameCount  Not used; the sheet always holds four frames.
     * @param speed       Not used.
     */
    public Spinner(Overlay sheet, int frameCount, int speed) {
        super(null);
        this.sheet = sheet;
        this.frameCount = 4; // Always 4 frames
        this.frameWidth = this.sheet.getWidth() / this.frameCount;
        this.setSize(frameWidth, this.sheet.getHeight());
    }

    @Override
    public void paint(Layer render) {
        if (!isEnabled()) {
            return;
        }

        int x = this.absX;
        int y = this.absY;
        render.pushClip(x, y, width, height, true);

        if (timer.isExpired()) {
            timer.reset();
            frame++;
            if (frame >= frameCount) {
                frame = 0;
            }
        }

        render.drawRegion(this.sheet, x, y, frameWidth, this.sheet.getHeight(), frame * frameWidth, 0);
        render.popClip();
    }
}
