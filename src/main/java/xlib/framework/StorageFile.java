package xlib.framework;

/** A DataWriter's bytes saved under a name in RMS and read back as a DataReader. */
public final class StorageFile {

    /** The bytes stored under name, or null when missing or empty. */
    public static DataReader open(String name) {
        byte[] d = RecordFiles.load(name);
        return d == null || d.length == 0 ? null : new DataReader(d, 0, d.length);
    }

    /** Replaces what is stored under name with data's bytes. */
    public static void save(DataWriter data, String name) {
        RecordFiles.store(name, data.getBuffer(), data.getSize());
    }
}
