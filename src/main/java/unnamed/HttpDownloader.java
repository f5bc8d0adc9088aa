/*
 * Performs one HTTP POST on its own thread and reports progress through NetworkListener callbacks
 * tagged with the request id given at construction. launch stores the URL and body, sets the
 * static running flag and starts the thread. run then opens the connection, optionally asks for a
 * byte range starting at offset, writes the body and reads the response. It posts event 1 once the
 * connection is open, event 9 with the Content-Length header, event 2 for each data chunk, event 8
 * on completion and event 4 on any exception. The read loops poll cancel and
 * ConnectionManager.paused; running is static, so it reflects whichever downloader last started or
 * finished.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Asynchronous HTTP downloader that fetches data and notifies a listener.
 */
public final class HttpDownloader extends Thread {

    private NetworkListener listener;
    private int requestId;
    /**
     * Every chunk event receives this same array, and the next read overwrites it. A listener must
     * copy any bytes it keeps before returning from the callback.
     */
    private byte[] buffer = new byte[2048];
    private boolean cancelled;
    private String url;
    private byte[] body;
    private int bodyOffset;
    private int bodyLength;
    /**
     * Shared by all instances: launch sets it, while cancel and the end of run clear it.
     */
    private static boolean running;
    /**
     * When positive, run sends a Range header starting at this byte. It must be set after
     * construction and before launch, because the constructor resets it to 0.
     */
    public int offset = 0;

    public HttpDownloader(int requestId, NetworkListener listener) {
        this.listener = listener;
        this.requestId = requestId;
        this.offset = 0;
    }

    public void launch(String url, byte[] body, int offset, int length) {
        this.url = url;
        running = true;
        this.body = body;
        this.bodyOffset = offset;
        this.bodyLength = length;
        // Starts run on the new thread. Call launch only once per instance, since starting a
        // Thread a second time throws IllegalThreadStateException.
        super.start();
    }

    /**
     * Clears the shared running flag at once, even though the thread may still be running. The
     * thread itself stops only when a read loop next checks cancelled.
     */
    public void cancel() {
        if (running) {
            running = false;
        }
        cancelled = true;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        HttpConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            System.out.println("network running....");
            String requestUrl = url + "";
            if (!url.endsWith("Mp3")) {
                url.endsWith("mp3");
            }
            connection = (HttpConnection) Connector.open(requestUrl);

            if (offset > 0) {
                // For example, an offset of 5000 requests "bytes=5000-", which means everything
                // from that byte to the end.
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");
            connection.setRequestProperty("DNT", "1");

            // Event 1 is posted before the method is set and the body is written, so it means the
            // connection was opened, not that the request was sent.
            listener.onNetworkEvent(requestId, 1, null, -1);

            connection.setRequestMethod("POST");

            if (!url.endsWith("Mp3")) {
                url.endsWith("mp3");
            }

            // A failed body write is swallowed, and the response is still requested and read.
            if (bodyLength > 0) {
                try {
                    connection.setRequestProperty("Content-Length", "" + bodyLength);
                    outputStream = connection.openOutputStream();
                    outputStream.write(body, bodyOffset, bodyLength);
                } catch (Throwable t) {
                    // Ignore write errors
                }
            } else {
                connection.setRequestProperty("Content-Length", "0");
            }

            try {
                Thread.sleep(100L);
            } catch (Throwable t) {
                // Ignore sleep interruption
            }
            try {
                Thread.sleep(100L);
            } catch (Throwable t) {
                // Ignore sleep interruption
            }

            final int responseCode = connection.getResponseCode();
            inputStream = connection.openInputStream();
            connection.getHeaderField("Content-Length");

            // A 416 reply to a resumed request counts as already complete, for example when
            // resuming exactly at the end of the file. Event 8 is sent and no data is read.
            if (responseCode == 416 && offset > 0) { // Range not satisfiable
                listener.onNetworkEvent(requestId, 8, null, 0);
                return;
            }

            if (responseCode != 200 && responseCode != 206) { // OK or Partial Content
                throw new IOException("HTTP response code: " + responseCode);
            }

            try {
                int headerLength = Integer.parseInt(connection.getHeaderField("Content-Length"));
                // If the header is absent, parseInt receives null and throws
                // NumberFormatException. That is caught, so event 9 is simply not sent.
                listener.onNetworkEvent(requestId, 9, null, headerLength);
            } catch (Throwable t) {
                // Ignore parsing errors
            }

            // HttpConnection.getLength returns -1 when the length is unknown, which selects the
            // byte-by-byte loop below.
            int totalLength = (int) connection.getLength();
            int bytesRead = 0, totalRead = 0;
            byte[] chunk = this.buffer;
            int value = 0, pauseTicks = 0;

            if (totalLength > 0) {
                Thread.sleep(500L);
                // The loop stops when totalRead reaches the expected length or a read returns -1.
                // That final -1 is still posted as event 2 and added to totalRead before the loop
                // exits.
                while (totalRead != totalLength && bytesRead != -1) {
                    int readSize = chunk.length;
                    Thread.sleep(1L);
                    // While paused, read only a single byte every 3000 iterations
                    if (ConnectionManager.paused) {
                        ++pauseTicks;
                        // Each pass sleeps at least 1 ms, so 3000 skipped passes mean a paused
                        // download advances by one byte roughly every three seconds or more.
                        if (pauseTicks <= 3000) {
                            continue;
                        }
                        pauseTicks = 0;
                        readSize = 1;
                    }
                    // While paused, cancellation is noticed only on the pass that performs the
                    // one-byte read.
                    if (cancelled) {
                        break;
                    }
                    bytesRead = inputStream.read(chunk, 0, readSize);
                    listener.onNetworkEvent(requestId, 2, buffer, bytesRead);
                    totalRead += bytesRead;
                    new StringBuffer().append("receive:").append(totalRead / 1024).toString();
                }
            } else {
                // With an unknown length, bytes are read singly into the buffer and posted each
                // time it fills, then any remainder is posted. For example, 5000 bytes arrive as
                // chunks of 2048, 2048 and 904.
                while (true) {
                    value = inputStream.read();
                    if (value == -1) break;
                    // Pausing here waits in 10 ms steps and stops as soon as cancel is called.
                    while (ConnectionManager.paused && !cancelled) {
                        Thread.sleep(10L);
                    }
                    if (cancelled) break;
                    chunk[totalRead++] = (byte) value;
                    if (totalRead >= chunk.length) {
                        listener.onNetworkEvent(requestId, 2, buffer, totalRead);
                        totalRead = 0;
                    }
                    new StringBuffer().append("receive:").append(totalRead / 1024).toString();
                }
                if (totalRead > 0) {
                    listener.onNetworkEvent(requestId, 2, buffer, totalRead);
                }
            }
            // A cancelled download ends without event 8, so no finish is reported.
            if (!cancelled) {
                listener.onNetworkEvent(requestId, 8, null, 0);
            }
        } catch (Throwable t) {
            System.out.println("==========HTTP exception");
            t.printStackTrace();
            // Event 4 carries the exception message as its data; the message may be null.
            listener.onNetworkEvent(requestId, 4, t.getMessage(), 0);
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (Throwable t) {
                // Ignore close errors
            }
            try {
                if (outputStream != null) outputStream.close();
            } catch (Throwable t) {
                // Ignore close errors
            }
            try {
                if (connection != null) connection.close();
            } catch (Throwable t) {
                // Ignore close errors
            }
            // Cleared in finally so that every exit path, including the early 416 return, releases
            // the flag.
            running = false;
        }
    }
}
