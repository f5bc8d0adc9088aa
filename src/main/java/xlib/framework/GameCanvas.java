/*
 * Full-screen canvas that forwards platform events to the GameLoop. Each paint rebinds the root
 * layer to the current Graphics and full screen size, then lets the loop draw, while key and
 * pointer events are translated and queued for the loop thread. Visibility changes pause and
 * resume screen painting.
 */
package xlib.framework;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    private boolean visible = true;
    private GameLoop loop;
    private Layer rootLayer;
    private KeyMapper keyMapper;

    public GameCanvas(GameLoop loop) {
        this.loop = loop;
        setFullScreenMode(true);
        rootLayer = new Layer(null);
        keyMapper = new KeyMapper(this);
    }

    /**
     * Exceptions are printed and swallowed, so one failed frame does not stop later repaints.
     */
    protected final void paint(Graphics g) {
        try {
            loop.beforePaint();
            rootLayer.setGraphics(g);
            rootLayer.depth = 0;
            rootLayer.setBounds(0, 0, loop.getScreenWidth(), loop.getScreenHeight(), false);
            loop.paintLayer(rootLayer);
            rootLayer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void keyPressed(int keyCode) {
        int translatedKey;
        // Translated codes 97-122 and 65-90 are the ASCII letter ranges, and any press in them
        // sets the shared alphaKeyPressed flag. Presses are queued even while hidden, unlike
        // releases and repeats.
        if ((translatedKey = keyMapper.translate(keyCode)) >= 97 && translatedKey <= 122 || translatedKey >= 65 && translatedKey <= 90) {
            GameLoop.alphaKeyPressed = true;
        }
        
        loop.queueKeyPress(translatedKey);
    }
    
    protected final void keyReleased(int keyCode) {
       
        if (!visible) {
            return;
        }
        
        int translatedKey = keyMapper.translate(keyCode);
        loop.queueKeyRelease(translatedKey);
    }
    
    protected final void keyRepeated(int keyCode) {
        if (!visible) {
            return;
        }
        int translatedKey = keyMapper.translate(keyCode);
        loop.queueKeyRepeat(translatedKey);
    }
    
    /**
     * The flag keeps pause and resume calls paired when the platform repeats a notification.
     */
    protected final void hideNotify() {
        if (visible) {
            visible = false;
            loop.pauseScreen();
        }
    }
    
    protected final void showNotify() {
        if (!visible) {
            visible = true;
            loop.resumeScreen();
        }
    }
  
    protected final void pointerDragged(int x, int y) {
        loop.queuePointerDrag(x, y);
    }
    
    protected final void pointerPressed(int x, int y) {
        loop.queuePointerPress(x, y);
    }
    
    protected final void pointerReleased(int x, int y) {
        loop.queuePointerRelease(x, y);
    }
    
    protected final void sizeChanged(int width, int height) {
        loop.onSizeChanged(width, height);
    }
    
}
