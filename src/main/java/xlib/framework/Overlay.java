package xlib.framework;

import javax.microedition.lcdui.Image;

/** An lcdui Image; images from create are mutable and can be drawn into through getLayer. */
public final class Overlay {
    private final Image image;
    private Layer layer;

    public Overlay(Image image) {
        this.image = image;
    }

    public static Overlay create(int w, int h) {
        return new Overlay(Image.createImage(w, h));
    }

    public Image getImage() {
        return image;
    }

    /** The layer over this (mutable) image, with its clip stack reset to the whole image. */
    public Layer getLayer() {
        if (layer == null) {
            layer = new Layer(image.getGraphics());
        }
        layer.setBounds(0, 0, image.getWidth(), image.getHeight(), false);
        return layer;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /** Keeps the pixels: the image is still drawn afterwards. */
    public void clear() {
    }
}
