/*
 * Runs one HttpDownloader thread at a time and stamps each with a request id that goes up by one,
 * so events from a replaced or stopped download are dropped. While buffering is on, incoming data
 * chunks are appended to dataBuffer. After stopBuffering they are passed straight to the listener
 * instead. On the finish event the buffered bytes are copied into the response holder, which
 * getData exposes. The static paused flag is shared with the download thread, which polls it while
 * reading. Set the listener before startRequest, because every event except data chunks is passed
 * on to it.
 */
package unnamed;

import xlib.framework.DataWriter;

/**
 * Manages HTTP connection requests, limiting to a single outstanding request.
 * Provides pause and cancel functionality.
 */
public final class ConnectionManager implements NetworkListener {

    private boolean closing = false;

    // State machine constants
    private final static int STATE_OPENING = 1;
    private final static int STATE_OPENED = 2;
    private final static int STATE_CONNECTING = 3;
    private final static int STATE_RECEIVING = 4;
    private final static int STATE_CLOSED = 5;
    private final static int STATE_IDLE = 6;

    /**
     * Polled by each running HttpDownloader inside its read loops. startRequest clears it, so a
     * new request always begins unpaused.
     */
    public static boolean paused = false;

    private HttpDownloader downloader;
    private NetworkListener listener;
    private DataWriter smallBuffer = new DataWriter(2048);
    /**
     * Collects the data chunks of the current request while buffering is true. startRequest
     * empties it, and the finish event copies its contents into response.
     */
    private DataWriter dataBuffer = new DataWriter(60 * 1024);
    /**
     * Only isIdle compares this, and only against STATE_IDLE. The other values just record the
     * last event seen: a data chunk sets STATE_CONNECTING, and both errors and the finish event
     * set STATE_RECEIVING.
     */
    private int state;
    private ResponseHolder response = new ResponseHolder();
    /**
     * Raised by both startRequest and stop. onNetworkEvent ignores any event whose id differs,
     * which cuts off callbacks still arriving from a cancelled or replaced thread.
     */
    private int requestId = 0;

    private boolean buffering = true;

    private Timer requestTimer = new Timer(40000);

    public ConnectionManager() {
        state = ConnectionManager.STATE_IDLE;

        // Set buffer capacity
        dataBuffer.setCapacityHint(5 * 1024);
    }

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    /** Byte offset the next download resumes from; set before its thread starts. */
    private int resumeOffset;

    public void startRequestAt(String url, byte[] data, int offset, int length, int resumeOffset) {
        // startRequest reads resumeOffset when it configures the downloader. Clearing it
        // afterwards makes a later plain startRequest begin at byte 0.
        this.resumeOffset = resumeOffset;
        startRequest(url, data, offset, length);
        this.resumeOffset = 0;
    }

    public void startRequest(String url, byte[] data, int offset, int length) {
        // Emptying the buffer first keeps data from an earlier request out of this one.
        this.dataBuffer.reset();
        requestTimer.reset();
        paused = false;
        // Raising the id before the new downloader exists makes every event the previous thread
        // may still post stale.
        ++requestId;
        downloader = new HttpDownloader(requestId, this);
        downloader.offset = resumeOffset;
        downloader.launch(url, data, offset, length);
        state = ConnectionManager.STATE_OPENING;
    }

    public static void noop() {}

    /**
     * The downloader's cancel only sets flags, so its thread ends at its next check. Anything it
     * posts before then is dropped because requestId has already moved on.
     */
    public void stop() {
        ++requestId;
        state = STATE_IDLE;
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }
    }

    public boolean isIdle() {
        final boolean idle = state == ConnectionManager.STATE_IDLE;
        // Idle needs two things: no active request here, and HttpDownloader's static running flag
        // cleared, which the download thread does in its finally block.
        if (idle && !HttpDownloader.isRunning()) {
            return true;
        }
        return false;
    }

    /**
     * Handles network events for HTTP requests.
     */
    @Override
    public void onNetworkEvent(int seq, int event, Object data, int bytesRead) {
        if (seq != requestId) {
            System.out.println("========receive old socket event");
            return;
        }

        switch (event) {
            case 0:
                state = STATE_OPENING;
                break;
            case 1:
                state = STATE_OPENED;
                break;
            case 2: // data chunk
                state = STATE_CONNECTING;
                // While buffering, a non-empty chunk is appended and not forwarded. A null or
                // empty chunk, such as the -1 end-of-stream read, returns without reaching the
                // listener either.
                if (buffering) {
                    if (data != null && bytesRead > 0) {
                        this.dataBuffer.writeBytes((byte[]) data, 0, bytesRead);
                        return;
                    }
                } else if (listener != null) {
                    listener.onNetworkEvent(seq, event, data, bytesRead);
                }
                return;
            case 3:
                state = STATE_CLOSED;
                break;
            case 4:
            case 6:
            case 7: // errors
                state = STATE_RECEIVING;
                // Error events reach the listener with sequence 0 instead of the request id.
                listener.onNetworkEvent(0, event, data, 0);
                return;
            case 5:
                state = STATE_CLOSED;
                break;
            case 8: // finished; move buffered data into the response
                state = STATE_RECEIVING;
                // The bytes are copied into the holder's own buffer, not handed over as
                // dataBuffer. A later startRequest can then reset dataBuffer without disturbing
                // data the listener reads through getData.
                if (this.dataBuffer.getSize() > 0) {
                    final ResponseHolder holder = this.response;
                    final byte[] received = dataBuffer.getBuffer();
                    final int size = dataBuffer.getSize();
                    final DataWriter buffer = holder.buffer;
                    buffer.reset();
                    buffer.writeBytes(received, 0, size);
                } else {
                    // an empty reply leaves no data of the request before
                    this.response.buffer.reset();
                }
                break;
            default:
                break;
        }
        // Events 0, 1, 3, 5 and 8, and any unknown code, arrive here and are passed on unchanged.
        listener.onNetworkEvent(seq, event, data, bytesRead);
    }

    public DataWriter getData() {
        return response.buffer;
    }

    public void stopBuffering() {
        buffering = false;
    }
}
