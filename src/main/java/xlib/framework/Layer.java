package xlib.framework;

import javax.microedition.lcdui.Graphics;

/**
 * Draws on an lcdui Graphics through a clip stack. depth counts the pushed clips above the base
 * rectangle set by setBounds; setClip/pushClip push one intersected with the current clip,
 * clearRect/repaintRegion/markDirty/fillRect(5) push an absolute one, and flush/resetClip/popClip
 * pop one (never below the base).
 */
public final class Layer {
    private Graphics g;
    public int depth;
    private int[] clips = new int[64];
    private int bx, by, bw, bh;

    public Layer(Graphics g) {
        this.g = g;
    }

    public void setGraphics(Graphics g) {
        this.g = g;
    }

    /** Sets the base rectangle and clears the clip stack. */
    public void setBounds(int x, int y, int w, int h, boolean unused) {
        bx = x;
        by = y;
        bw = w;
        bh = h;
        depth = 0;
        applyClip();
    }

    private void applyClip() {
        if (g == null) {
            return;
        }
        if (depth == 0) {
            g.setClip(bx, by, bw, bh);
        } else {
            int i = (depth - 1) << 2;
            g.setClip(clips[i], clips[i + 1], clips[i + 2], clips[i + 3]);
        }
    }

    public void setClip(int x, int y, int w, int h, boolean intersect) {
        if (intersect) {
            int cx = bx, cy = by, cr = bx + bw, cb = by + bh;
            if (depth > 0) {
                int i = (depth - 1) << 2;
                cx = clips[i];
                cy = clips[i + 1];
                cr = cx + clips[i + 2];
                cb = cy + clips[i + 3];
            }
            int r = Math.min(x + w, cr), b = Math.min(y + h, cb);
            x = Math.max(x, cx);
            y = Math.max(y, cy);
            w = Math.max(0, r - x);
            h = Math.max(0, b - y);
        }
        int i = depth << 2;
        if (i + 4 > clips.length) {
            int[] c = new int[clips.length * 2];
            System.arraycopy(clips, 0, c, 0, clips.length);
            clips = c;
        }
        clips[i] = x;
        clips[i + 1] = y;
        clips[i + 2] = w;
        clips[i + 3] = h;
        depth++;
        applyClip();
    }

    public void pushClip(int x, int y, int w, int h, boolean intersect) {
        setClip(x, y, w, h, intersect);
    }

    /** Restores the clip before the last push. */
    public void flush() {
        if (depth > 0) {
            depth--;
        }
        applyClip();
    }

    public void resetClip() {
        flush();
    }

    public void popClip() {
        flush();
    }

    /** Not a pixel clear: limits drawing to this rectangle until the matching flush. */
    public void clearRect(int x, int y, int w, int h, boolean intersect) {
        setClip(x, y, w, h, intersect);
    }

    public void repaintRegion(int x, int y, int w, int h, boolean intersect) {
        setClip(x, y, w, h, intersect);
    }

    public void markDirty(int x, int y, int w, int h, boolean intersect) {
        setClip(x, y, w, h, intersect);
    }

    public void fillRect(int x, int y, int w, int h, boolean intersect) {
        setClip(x, y, w, h, intersect);
    }

    /** Drops every pushed clip, back to the whole layer. */
    public void clearLayer() {
        depth = 0;
        applyClip();
    }

    public void setColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawHLine(int x, int y, int w) {
        if (w > 0) {
            g.drawLine(x, y, x + w - 1, y);
        }
    }

    public void drawImage(Overlay img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img.getImage(), x, y, anchor);
        }
    }

    public void drawOverlay(Overlay img, int x, int y, int anchor) {
        drawImage(img, x, y, anchor);
    }

    /** Draws the source rectangle (sx,sy,w,h), clamped to the image, with its top-left at (dx,dy). */
    public void drawRegion(Overlay img, int dx, int dy, int w, int h, int sx, int sy) {
        if (img == null) {
            return;
        }
        if (sx < 0) {
            dx -= sx;
            w += sx;
            sx = 0;
        }
        if (sy < 0) {
            dy -= sy;
            h += sy;
            sy = 0;
        }
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (w > 0 && h > 0) {
            g.drawRegion(img.getImage(), sx, sy, w, h, 0 /* Sprite.TRANS_NONE */, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawImage(Overlay img, int dx, int dy, int w, int h, int sx, int sy) {
        drawRegion(img, dx, dy, w, h, sx, sy);
    }

    /** Repeats the image downwards from y over height h; the last tile is cut. */
    public void drawOverlayTiled(Overlay img, int x, int y, int h) {
        if (img == null || img.getHeight() <= 0) {
            return;
        }
        for (int t = 0; t < h; t += img.getHeight()) {
            drawRegion(img, x, y + t, img.getWidth(), Math.min(img.getHeight(), h - t), 0, 0);
        }
    }
}
