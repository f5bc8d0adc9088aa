package xlib.framework;

import javax.microedition.lcdui.Canvas;

/**
 * Turns raw key codes into the app's codes: characters (positive codes) unchanged, UP -1, DOWN -2,
 * LEFT -4, RIGHT -8, FIRE -16, left soft -32, right soft -64, clear -128, 0 for anything else.
 * Soft and clear keys use MicroEmulator's default codes (-6, -7, -8), which has no end key (-256).
 */
public final class KeyMapper {
    private static final String MAP = "-6:-32 -7:-64 -8:-128 UP:-1 DOWN:-2 LEFT:-4 RIGHT:-8 FIRE:-16";
    private final Canvas canvas;

    public KeyMapper(Canvas canvas) {
        this.canvas = canvas;
    }

    public int translate(int keyCode) {
        if (keyCode > 0) {
            return keyCode;
        }
        switch (keyCode) {
            case -6: return -32;
            case -7: return -64;
            case -8: return -128;
        }
        try {
            switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP: return -1;
                case Canvas.DOWN: return -2;
                case Canvas.LEFT: return -4;
                case Canvas.RIGHT: return -8;
                case Canvas.FIRE: return -16;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /** A description of the raw-to-app key map. */
    public static String getMap() {
        return MAP;
    }
}
