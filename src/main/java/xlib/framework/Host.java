package xlib.framework;

/** Receives widget and player callbacks; dispatch and sendEvent are other names for onEvent. */
public interface Host {
    int onEvent(Object source, int code, int value, Object data);

    int dispatch(Object source, int code, int value, Object data);

    int sendEvent(Object source, int code, int value, Object data);
}
