/*
 * Runs the game on its own thread. Each pass swaps in a pending screen, hands queued input to the
 * current screen or else updates it, then repaints the canvas synchronously and sleeps. Canvas
 * callbacks on the UI thread fill key and pointer queues, each guarded by its own lock, and
 * processEvents drains them on this thread. The last constructed loop is kept in a static field
 * used by startLoop, run and isLargeScreen, and the constructor also sets a static memory tier
 * from free heap.
 */
package xlib.framework;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Game loop thread: switches screens, hands queued key and pointer input to the
 * current screen, repaints the canvas and picks a memory tier from the free heap.
 */
public class GameLoop extends Thread {
    private xMidlet midlet;

    /**
     * Memory tier chosen at start-up from free heap (bytes):
     *   < 1024000  → Tier 0
     *   < 2048000  → Tier 1
     *   < 3145728  → Tier 2
     *   otherwise  → Tier 3
     *
     * One tier is added when neither screen side exceeds 320 pixels.
     */
    private static int memoryTier = 1;

    public static boolean touchActive = false;
    public static boolean alphaKeyPressed = false;

    /**
     * Set by the constructor; startLoop, run and isLargeScreen read it, so a GameLoop must be
     * built before they are used.
     */
    private static GameLoop instance = null;
    protected GameCanvas canvas;
    protected int screenWidth;
    protected int screenHeight;
    private boolean suspended;
    private Screen nextScreen;
    private Screen currentScreen = null;
    /**
     * Milliseconds slept after each repaint; run raises anything below 20 to 20.
     */
    private int frameDelay = 30;
    private Overlay overlay = null;
    private Layer layer = null;
    private boolean idle = false;
    /**
     * Holds the last queued press; a press equal to it is dropped until a release resets it.
     */
    private int lastKey = 999; // no-key sentinel
    private IntQueue keyPressQueue = new IntQueue();
    private IntQueue keyReleaseQueue = new IntQueue();
    private IntQueue keyRepeatQueue = new IntQueue();

    public static boolean isHighMemory() {
        if (memoryTier == 3) {
            return true;
        }
        return false;
        
    }
    public static boolean isTouchActive() {
        return touchActive;
    }

    /** Pointer coordinates are queued packed as (x << 16) | y. */
    private IntQueue pointerDragQueue = new IntQueue();
    private IntQueue pointerPressQueue = new IntQueue();
    private IntQueue pointerReleaseQueue = new IntQueue();
    private boolean stopped = false;

    public GameLoop(xMidlet midlet) {
        this.midlet = midlet;

        long freeRam;

        // Worked example: 1,500,000 free bytes is below 2048000, so the tier is 1 before the
        // screen-size step.
        if ((freeRam = Runtime.getRuntime().freeMemory()) < 1024000L) {
            memoryTier = 0;
        } else {
            if (freeRam < 2048000L) {
                memoryTier = 1;
            } else {
                if (freeRam < 3145728L) {
                    memoryTier = 2;
                } else {
                    memoryTier = 3;
                }
            }
        }
        if (screenWidth > 320 || screenHeight > 320) {
        } else {
            ++memoryTier;
        }

        this.canvas = new GameCanvas(this);

        String model = System.getProperty("microedition.platform");
        System.out.print("MODEL: " + model);

        instance = this;

    }
   
    public static boolean isLargeScreen() {
        if (instance.canvas != null) {
            int w = instance.canvas.getWidth();
            int h = instance.canvas.getHeight();
            // Both conditions need a width over 320, so 360x640 counts as large and 240x400 does
            // not.
            if ((w > 320 && h >= 320) || (h > 320 && w > 320)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public void beforePaint() {
    }

    public void run() {
        while (!stopped) {
            // Any Throwable from a screen switch or repaint is printed and the loop goes on; only
            // the stopped flag ends it.
            try {
                // The old screen is deactivated before the new one gets the stored size and
                // activate. nextScreen is cleared before activate, so a switch requested inside
                // activate is kept.
                if (this.nextScreen != null) {
                    if (this.currentScreen != null) {
                        this.currentScreen.deactivate();
                    }

                    this.currentScreen = this.nextScreen;
                    this.currentScreen.width = this.screenWidth;
                    this.currentScreen.height = this.screenHeight;
                    this.nextScreen = null;
                    this.currentScreen.activate();
                }

                if (this.currentScreen != null) {
                    try {
                        // When an event was dispatched, continue skips update, repaint and sleep,
                        // so queued input is drained without the frame delay.
                        if (processEvents()) {
                            continue;
                        }
                        this.currentScreen.update();
                    } catch (Throwable t) {
                        System.err.println(t.getMessage());
                        t.printStackTrace();
                    }
                }
                instance.canvas.repaint();
                instance.canvas.serviceRepaints();
                
                if (frameDelay < 20) {
                    frameDelay = 20;
                }
                
                try {
                    sleep(frameDelay);
                } catch (Throwable t) {
                    System.err.println(t.getMessage());
                }
                yield();
            } catch (Throwable t) {
                t.printStackTrace();
            } 
        }
    }

    public static GameLoop getInstance() {
        return instance;
    }

    public void startLoop() {
        // Starts the static instance, which is the most recently constructed loop.
        instance.start();
    }

    public void stopLoop() {
        // run checks this flag only at the top of each pass, so the current pass finishes. The
        // screen is deactivated here, on the calling thread.
        this.stopped = true;
        
        if (currentScreen != null) {
            currentScreen.deactivate();
            currentScreen = null;
        }
    }

    public final void paintLayer(Layer layer) {
        // While the canvas is hidden, paint draws nothing from the screen.
        if (currentScreen == null || suspended) {
            return;
        }
        currentScreen.paint(layer);
    }

    public final void pauseScreen() {
        if (!suspended) {
            suspended = true;
        }
    }

    public final void resumeScreen() {
        if (suspended) {
            suspended = false;
        }
    }

    public final void queueKeyPress(int key) {
        // Pressing key 5 twice without a release queues one press; press, release, press queues
        // two.
        if (key == this.lastKey) {
            return;
        }
        synchronized (this.keyPressQueue) {
            this.keyPressQueue.add(key);
        }
        this.lastKey = key;
    }

    public final void queueKeyRelease(int key) {
        this.lastKey = 999;
        synchronized (this.keyReleaseQueue) {
            this.keyReleaseQueue.add(key);
        }
    }

    public final void queueKeyRepeat(int key) {
        synchronized (this.keyRepeatQueue) {
            this.keyRepeatQueue.add(key);
        }
    }

    /**
     * The switch happens on the loop thread's next pass, and a second call before then replaces
     * the pending screen.
     */
    public final void setNextScreen(Screen s) {
        if (s == currentScreen) {
            return;
        }
        this.nextScreen = s;
    }

    public void exitApp() {
        midlet.exit();
    }

    public final int getScreenWidth() {
        return this.screenWidth;
    }

    public final int getScreenHeight() {
        return this.screenHeight;
    }

    public final MIDlet getMidlet() {
        return midlet;
    }

    public final Canvas getCanvas() {
        return this.canvas;
    }

    public final void queuePointerDrag(int x, int y) {
        synchronized (pointerDragQueue) {
            // Worked example: x 100 and y 200 pack to 6553600 | 200 = 6553800, which processEvents
            // unpacks back to 100 and 200.
            pointerDragQueue.add((x << 16) | y);
        }
    }
    public final void queuePointerPress(int x, int y) {
        synchronized (pointerPressQueue) {
            pointerPressQueue.add((x << 16) | y);
        }
    }
    public final void queuePointerRelease(int x, int y) {
        // Any pointer release marks touch as in use for the whole app.
        touchActive = true;
        synchronized (pointerReleaseQueue) {
            pointerReleaseQueue.add((x << 16) | y);
        }
    }

    public void onSizeChanged(int w, int h) {
    }
    
    /** Hands queued input to the current screen; returns true if an event was handled. */
    private boolean processEvents() {
        // Each call dispatches at most one key press, one key release, one pointer press and one
        // pointer release, but every pending drag. Repeats are dequeued without being dispatched.
        boolean consumed = false;

        if (this.keyPressQueue.size > 0) {
            synchronized (this.keyPressQueue) {
                int key = this.keyPressQueue.get(0);
                this.keyPressQueue.removeAt(0);
                this.currentScreen.keyPressed(key);
                consumed = true;
            }
        }
        if (this.keyReleaseQueue.size > 0) {
            synchronized (this.keyReleaseQueue) {
                int key = this.keyReleaseQueue.get(0);
                this.keyReleaseQueue.removeAt(0);
                this.currentScreen.keyReleased(key);
                consumed = true;
            }
        }
        if (this.keyRepeatQueue.size > 0) {
            synchronized (this.keyRepeatQueue) {
                this.keyRepeatQueue.get(0);
                this.keyRepeatQueue.removeAt(0);
            }
        }
        while (this.pointerDragQueue.size > 0) {
            synchronized (this.pointerDragQueue) {
                int xy = this.pointerDragQueue.get(0);
                this.pointerDragQueue.removeAt(0);
                this.currentScreen.pointerDragged(xy >> 16, xy & 0xFFFF);
                consumed = true;
            }
        }
        if (this.pointerPressQueue.size > 0) {
            synchronized (this.pointerPressQueue) {
                int xy = this.pointerPressQueue.get(0);
                this.pointerPressQueue.removeAt(0);
                this.currentScreen.pointerPressed(xy >> 16, xy & 0xFFFF);
                // Clearing the size drops any further pending presses, so only the oldest press
                // since the last pass reaches the screen.
                this.pointerPressQueue.size = 0;
                consumed = true;
            }
        }
        if (this.pointerReleaseQueue.size > 0) {
            synchronized (this.pointerReleaseQueue) {
                int xy = this.pointerReleaseQueue.get(0);
                this.pointerReleaseQueue.removeAt(0);
                this.currentScreen.pointerReleased(xy >> 16, xy & 0xFFFF);
                // Likewise, only the oldest pending release is delivered and the rest are dropped.
                this.pointerReleaseQueue.size = 0;
                consumed = true;
            }
        }
        
        
        return consumed;
    }
}
