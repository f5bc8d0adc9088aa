package xlib.framework;

import java.util.Vector;

/**
 * A screen run by GameLoop: the loop's calls (activate, update, paint, input) are passed to the
 * hooks the app's screens override. Every callback name (dispatch, sendEvent, onResult) ends in
 * onEvent. onKeyRepeat repeats a key only while it is still held.
 */
public abstract class Screen implements EventHost, EventListener, WidgetListener, ItemSource, ResultListener {
    /** Set by GameLoop before every activate. */
    public int width;
    public int height;
    private int heldKey;
    private final Vector results = new Vector();

    public Screen(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void activate() {
        startGame();
    }

    public void deactivate() {
        heldKey = 0;
        stopGame();
    }

    /** Hands the results that other threads reported (onResult) to onEvent, then updates. */
    public void update() {
        while (results.size() > 0) {
            Object[] r = (Object[]) results.elementAt(0);
            results.removeElementAt(0);
            onEvent(r[0], ((Integer) r[1]).intValue(), ((Integer) r[2]).intValue(), r[3]);
        }
        updateScreen();
    }

    public void paint(Layer layer) {
    }

    /** Paints this screen into another layer (the slide image). */
    public void paintFrame(Layer layer) {
        paint(layer);
    }

    public void keyPressed(int key) {
        heldKey = key;
        dispatchKey(key);
    }

    public void keyReleased(int key) {
        heldKey = 0;
    }

    /** Called by the app every repeat period; repeats the key only while it is held. */
    public void onKeyRepeat(int key) {
        if (key == heldKey) {
            dispatchKey(key);
        }
    }

    /** Offers the key to the dialogs and option bar, then the content, then the soft keys. */
    private void dispatchKey(int key) {
        if (!handleKey(key) && !handleMenuKey(key)) {
            handleSoftKey(key);
        }
    }

    public void pointerPressed(int x, int y) {
        onPointerPressed(x, y);
    }

    public void pointerDragged(int x, int y) {
        onPointerMove(x, y);
    }

    public void pointerReleased(int x, int y) {
        onPointerUp(x, y);
    }

    public void startGame() {
    }

    public void stopGame() {
    }

    public void updateScreen() {
    }

    protected boolean handleKey(int key) {
        return false;
    }

    protected boolean handleSoftKey(int key) {
        return false;
    }

    public boolean handleMenuKey(int key) {
        return false;
    }

    public void setRepeatKey(int key) {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerMove(int x, int y) {
    }

    public void onPointerUp(int x, int y) {
    }

    public boolean handlePointer(int x, int y) {
        return false;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The loop that runs this screen. */
    public Object getParent() {
        return GameLoop.getInstance();
    }

    public int dispatch(Object source, int code, int value, Object data) {
        return onEvent(source, code, value, data);
    }

    public int sendEvent(Object source, int code, int value, Object data) {
        return onEvent(source, code, value, data);
    }

    /** Called on another thread (SmsSender): the result reaches onEvent in the loop's next update. */
    public void onResult(Object source, int code, int value, Object data) {
        results.addElement(new Object[] { source, new Integer(code), new Integer(value), data });
    }
}
