package xlib.framework;

/** Read access to a named RMS record, as StorageFile.open. */
public final class PublicStorage {

    /** The bytes stored under name, or null when missing or empty. */
    public static DataReader readRecord(String name) {
        return StorageFile.open(name);
    }
}
