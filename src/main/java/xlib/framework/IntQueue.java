package xlib.framework;

/** Growable int list, also used as a FIFO; size may be set to 0 directly to discard the contents. */
public final class IntQueue {
    private int[] data;
    public int size;

    public IntQueue() {
        this(16);
    }

    public IntQueue(int capacity) {
        data = new int[capacity > 0 ? capacity : 1];
    }

    public void add(int v) {
        if (size == data.length) {
            int[] d = new int[size * 2];
            System.arraycopy(data, 0, d, 0, size);
            data = d;
        }
        data[size++] = v;
    }

    public int get(int i) {
        return data[i];
    }

    public void set(int i, int v) {
        data[i] = v;
    }

    public void removeAt(int i) {
        System.arraycopy(data, i + 1, data, i, size - i - 1);
        size--;
    }

    public void clear() {
        size = 0;
    }

    public int size() {
        return size;
    }
}
