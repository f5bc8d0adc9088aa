/*
 * Draws one image inside a widget's bounds in a layout picked by an integer style. Style 0 centres
 * the image and sizes the widget to it, and style 1 stretches a three-column strip sideways by
 * repeating its middle column. Style 3 stretches a three-by-three grid both ways, and style 2 or
 * any other value draws nothing. setImage stores the image and style and adjusts the widget size
 * for styles 0 and 1. paint reads them each frame, skips widgets lying wholly above or below the
 * screen, clips to the widget rectangle and flushes the layer after drawing.
 */
package unnamed;

import xlib.framework.GameLoop;
import xlib.framework.Host;
import xlib.framework.Layer;
import xlib.framework.Overlay;

public final class ImageFrame extends Widget {

    /**
     * Source image read on every paint; styles 1 and 3 draw nothing while it is null.
     */
    private Overlay image;
    private byte[] data;
    /**
     * Layout mode read by paint: 0 centred, 1 horizontal three-slice, 3 nine-slice; 2 and other
     * values draw nothing.
     */
    private int style;
    private Overlay cachedImage;
    /**
     * Number of equal columns and rows the nine-slice style cuts the source image into; every
     * constructor sets both to 3, giving corner, edge and centre cells.
     */
    private int horizontalSlices;
    private int verticalSlices;

    /**
     * Defaults are assigned before setImage runs, so the call sees the 3x3 slicing it relies on.
     */
    public ImageFrame(final Host host, final Overlay overlay, final int style) {
        super(host);
        this.data = null;
        this.style = 0;
        this.cachedImage = null;
        this.horizontalSlices = 3;
        this.verticalSlices = 3;
        this.setImage(overlay, style);
    }

    /**
     * Builds a frame with no host and no image; style stays 0 until setImage supplies an image and
     * a style.
     */
    public ImageFrame() {
        super(null);
        this.data = null;
        this.style = 0;
        this.cachedImage = null;
        this.horizontalSlices = 3;
        this.verticalSlices = 3;
    }

    /**
     * Same as the host constructor but hands a null host to the widget base.
     */
    public ImageFrame(final Overlay overlay, final int style) {
        super(null);
        this.data = null;
        this.style = 0;
        this.cachedImage = null;
        this.horizontalSlices = 3;
        this.verticalSlices = 3;
        this.setImage(overlay, style);
    }

    /**
     * Style 0 copies both image dimensions onto the widget, so a 40x20 image makes a 40x20 frame.
     * Style 1 copies only the height and keeps the caller's width, which decides how far the strip
     * stretches. Style 3 leaves the size alone, so the caller chooses the frame rectangle.
     */
    public final void setImage(final Overlay image, final int style) {
        this.image = image;
        this.style = style;
        if (this.style == 0 && (this.width != image.getWidth() || this.height != image.getHeight())) {
            this.width = image.getWidth();
            this.height = image.getHeight();
        }
        if (this.style == 1) {
            this.height = image.getHeight();
        }
        if (image != null) {
            this.cachedImage = null;
        }
    }

    public final void paint(final Layer layer) {
        // Only vertical visibility is tested: the widget is skipped when its bottom is above the
        // screen top or its top is below the screen height; horizontal position is not checked.
        if (this.absY + this.height >= 0 && this.absY <= GameLoop.getInstance().getScreenHeight()) {
            // Clipping to the widget rectangle keeps tiles that overshoot inside it; flush runs
            // after every style, including those that draw nothing.
            layer.setClip(this.absX, this.absY, this.width, this.height, true);
            switch (this.style) {
                case 0: {
                    // Draws at the widget's centre point.
                    layer.drawImage(this.image, this.absX + this.width / 2, this.absY + this.height / 2, 3);
                    break;
                }
                case 1: {
                    // left cap, repeated middle slice, right cap
                    final int absx = this.absX;
                    final int absy = this.absY;
                    final int frameWidth = this.width;
                    final Overlay overlay = this.image;
                    if (overlay != null) {
                        // The source image is three equal columns: left cap, middle tile, right
                        // cap. If the frame is narrower than two caps, the slice shrinks to a
                        // third of the frame. With a 30-pixel image, slice is 10. A 95-pixel frame
                        // then gets a 75-pixel middle: 7 full tiles plus a 5-pixel partial tile.
                        // A frame under 3 pixels wide gets no slice and draws nothing.
                        int slice = overlay.getWidth() / 3;
                        if (frameWidth < slice * 2) {
                            slice = frameWidth / 3;
                        }
                        final int imageHeight;
                        if ((imageHeight = overlay.getHeight()) != 0 && slice > 0) {
                            final int middle = frameWidth - slice * 2;
                            final int count = middle / slice;
                            // Left cap comes from source x 0, middle tiles from source x slice,
                            // and the right cap from the last slice columns. Since x advances by
                            // slice plus middle, the right cap lands exactly at absx + frameWidth
                            // - slice.
                            layer.drawRegion(overlay, absx, absy, slice, imageHeight, 0, 0);
                            int x = absx + slice;
                            for (int i = 0; i < count; i++) {
                                layer.drawRegion(overlay, x, absy, slice, imageHeight, slice, 0);
                                x += slice;
                            }
                            final int rest;
                            if ((rest = middle % slice) > 0) {
                                layer.drawRegion(overlay, x, absy, rest, imageHeight, slice, 0);
                                x += rest;
                            }
                            layer.drawRegion(overlay, x, absy, slice, imageHeight, overlay.getWidth() - slice, 0);
                        }
                    }
                    break;
                }
                case 2: {
                    break;
                }
                case 3: {
                    // nine-slice: corners, edges, then the tiled center
                    final Overlay overlay = this.image;
                    if (overlay != null) {
                        // Each cell is a third of the source image, so a 30x30 image gives 10x10
                        // cells. A 45x35 frame then has a 25x15 inner area: two full edge columns
                        // plus a 5-pixel cut one, and one full edge row plus a 5-pixel cut one.
                        final int sliceWidth = overlay.getWidth() / this.horizontalSlices;
                        final int sliceHeight = overlay.getHeight() / this.verticalSlices;
                        final int innerWidth = this.width - sliceWidth * 2;
                        final int innerHeight = this.height - sliceHeight * 2;
                        final int rightSrcX = overlay.getWidth() - sliceWidth;
                        final int bottomSrcY = overlay.getHeight() - sliceHeight;
                        // The four corner cells of the source are placed flush with the frame's
                        // four corners.
                        layer.drawRegion(overlay, this.absX, this.absY, sliceWidth, sliceHeight, 0, 0);
                        layer.drawRegion(overlay, this.absX, this.absY + this.height - sliceHeight, sliceWidth, sliceHeight, 0, bottomSrcY);
                        layer.drawRegion(overlay, this.absX + this.width - sliceWidth, this.absY, sliceWidth, sliceHeight, rightSrcX, 0);
                        layer.drawRegion(overlay, this.absX + this.width - sliceWidth, this.absY + this.height - sliceHeight, sliceWidth, sliceHeight, rightSrcX, bottomSrcY);
                        // Top and bottom edges repeat the source's top-middle and bottom-middle
                        // cells across the inner width, then end with a cut tile of innerWidth %
                        // sliceWidth pixels.
                        final int columns = innerWidth / sliceWidth;
                        int x = this.absX + sliceWidth;
                        for (int i = 0; i < columns; i++) {
                            final int y = this.absY;
                            layer.drawRegion(overlay, x, y, sliceWidth, sliceHeight, sliceWidth, 0);
                            layer.drawRegion(overlay, x, y + (this.height - sliceHeight), sliceWidth, sliceHeight, sliceWidth, bottomSrcY);
                            x += sliceWidth;
                        }
                        final int restWidth;
                        if ((restWidth = innerWidth % sliceWidth) > 0) {
                            final int y = this.absY;
                            layer.drawRegion(overlay, x, y, restWidth, sliceHeight, sliceWidth, 0);
                            layer.drawRegion(overlay, x, y + (this.height - sliceHeight), restWidth, sliceHeight, sliceWidth, bottomSrcY);
                        }
                        // Left and right edges repeat the middle-left and middle-right cells down
                        // the inner height, then add a tile cut to the remaining rows.
                        final int rows = innerHeight / sliceHeight;
                        int y = this.absY + sliceHeight;
                        for (int i = 0; i < rows; i++) {
                            final int left = this.absX;
                            layer.drawRegion(overlay, left, y, sliceWidth, sliceHeight, 0, sliceHeight);
                            layer.drawRegion(overlay, left + (this.width - sliceWidth), y, sliceWidth, sliceHeight, rightSrcX, sliceHeight);
                            y += sliceHeight;
                        }
                        final int restHeight;
                        if ((restHeight = innerHeight % sliceHeight) > 0) {
                            final int left = this.absX;
                            layer.drawRegion(overlay, left, y, sliceWidth, restHeight, 0, sliceHeight);
                            layer.drawRegion(overlay, left + (this.width - sliceWidth), y, sliceWidth, restHeight, rightSrcX, sliceHeight);
                        }
                        // The centre is filled column by column: full centre cells down each
                        // column, then a height-cut cell for the leftover rows.
                        final int centerColumns = innerWidth / sliceWidth;
                        for (int column = 0; column < centerColumns; column++) {
                            final int cellX = this.absX + sliceWidth + column * sliceWidth;
                            int cellY = this.absY + sliceHeight;
                            for (int row = 0; row < rows; row++) {
                                layer.drawRegion(overlay, cellX, cellY, sliceWidth, sliceHeight, sliceWidth, sliceHeight);
                                cellY += sliceHeight;
                            }
                            if (restHeight > 0) {
                                layer.drawRegion(overlay, cellX, cellY, sliceWidth, restHeight, sliceWidth, sliceHeight);
                            }
                        }
                        // The last, width-cut column of centre cells follows the full columns. In
                        // the 45x35 example it starts 30 pixels in, is 5 pixels wide, and holds
                        // one 5x10 piece plus a 5x5 piece.
                        final int lastX = this.absX + sliceWidth + centerColumns * sliceWidth;
                        final int lastWidth = innerWidth % sliceWidth;
                        for (int row = 0; row < rows; row++) {
                            layer.drawRegion(overlay, lastX, this.absY + sliceHeight + row * sliceHeight, lastWidth, sliceHeight, sliceWidth, sliceHeight);
                        }
                        if (innerHeight % sliceHeight > 0) {
                            layer.drawRegion(overlay, lastX, this.absY + sliceHeight + rows * sliceHeight, lastWidth, innerHeight % sliceHeight, sliceWidth, sliceHeight);
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            layer.flush();
        }
    }

}
