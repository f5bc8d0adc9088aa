package unnamed;

import java.util.Vector;

import xlib.framework.DataWriter;

/**
 * Holds an HTTP response buffer.
 */
public final class ResponseHolder {

    /**
     * Buffer for the HTTP response data.
     */
    DataWriter buffer;

    /**
     * Initializes a new ResponseHolder instance.
     */
    public ResponseHolder() {
        new Vector();
        new Vector();
        this.buffer = new DataWriter(1024);
    }
}
