package unnamed;

/**
 * Interface for network event callbacks.
 * Implementers define how to handle network events.
 */
public interface NetworkListener {

    /**
     * Called when a network event occurs.
     *
     * @param seq        Sequence number
     * @param event      Event type
     * @param data       Event data
     * @param bytesRead  Number of bytes read
     */
    void onNetworkEvent(int seq, int event, Object data, int bytesRead);
}
