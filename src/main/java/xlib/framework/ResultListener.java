package xlib.framework;

/** Receives the result of a background task (an SMS send), on that task's thread. */
public interface ResultListener {
    void onResult(Object source, int code, int value, Object data);
}
