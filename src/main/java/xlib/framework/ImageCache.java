package xlib.framework;

import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/** Loads resource images once and keeps them by path. */
public final class ImageCache {
    private static ImageCache instance;
    private final Hashtable images = new Hashtable();

    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /** The image at a resource path, or null if it cannot be loaded. */
    public Overlay load(String path) {
        Overlay o = (Overlay) images.get(path);
        if (o == null) {
            try {
                o = new Overlay(Image.createImage(path));
                images.put(path, o);
            } catch (Exception e) {
                System.err.println("image " + path + ": " + e);
            }
        }
        return o;
    }
}
