package xlib.framework;

import javax.microedition.rms.RecordStore;

/** Byte blobs kept one per RMS record store (record 1); write stores under name + "0". */
public final class RecordFiles {

    /**
     * Copies the blob stored under name into buf at off, as far as buf reaches; -1 if missing. A
     * missing store clears the first int at off, so a shared buffer shows no earlier store's data.
     */
    public static int read(String name, byte[] buf, int off) {
        byte[] d = load(name);
        if (d == null) {
            for (int i = off; i < off + 4 && i < buf.length; i++) {
                buf[i] = 0;
            }
            return -1;
        }
        int n = Math.max(0, Math.min(d.length, buf.length - off));
        if (n > 0) {
            System.arraycopy(d, 0, buf, off, n);
        }
        return n;
    }

    public static void write(byte[] data, int len, String name) {
        store(name + "0", data, len);
    }

    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /** The blob stored under name (empty if the store holds no data), or null if there is none. */
    static byte[] load(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            byte[] d = rs.getRecord(1);
            return d == null ? new byte[0] : d;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** Replaces the store name with one holding data[0..len). */
    static void store(String name, byte[] data, int len) {
        delete(name);
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(data, 0, len);
        } catch (Exception e) {
            System.err.println("rms " + name + ": " + e);
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
