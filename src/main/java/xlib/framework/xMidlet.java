package xlib.framework;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it creates the loop, shows its canvas, sets the loop's screen size
 * from the canvas before the subclass builds its screens, then starts the loop.
 */
public abstract class xMidlet extends MIDlet {
    protected GameLoop loop;

    /** Returns the app's GameLoop. */
    protected abstract GameLoop createLoop();

    /** Builds and registers the screens and shows the first. */
    protected abstract void loopReady();

    protected void startApp() {
        if (loop == null) {
            loop = createLoop();
            Display.getDisplay(this).setCurrent(loop.getCanvas());
            loop.screenWidth = loop.getCanvas().getWidth();
            loop.screenHeight = loop.getCanvas().getHeight();
            loopReady();
            loop.startLoop();
        } else {
            loop.resumeScreen();
        }
    }

    protected void pauseApp() {
        if (loop != null) {
            loop.pauseScreen();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (loop != null) {
            loop.stopLoop();
        }
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
