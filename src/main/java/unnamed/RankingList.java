/*
 * Keeps a capped list of Message records keyed by kind, loaded from and saved to a StorageFile
 * under the header value 34. putSetting appends the stored Track entries, and clearRecords writes
 * every record back through writeTo. By their code, removeRecord updates an entry, hasRecord
 * removes one, and clearRecords saves the list.
 */
package unnamed;

import java.util.Vector;
import xlib.framework.DataWriter;
import xlib.framework.DataReader;
import xlib.framework.StorageFile;

public final class RankingList extends MessageQueue
{
    private Vector records;
    private int maxSize;
    private String url;
    public RankingList()
    {
        records = new Vector();
        maxSize = 100;
        url = MusicCache.storeNames[1];
    }

    public final void putSetting(String folder, int maxcount)
    {
        url = folder;
        maxSize = maxcount;
        // Loaded entries are appended to any records already held, and maxSize is not applied to
        // them.
        DataReader src = StorageFile.open(url);

        // A missing file or a different header leaves the list unchanged.
        if(src == null || src.readInt() != 34)
            return;
        int count = src.readInt();
        for(int i = 0; i < count; i++)
        {
            Track entry = new Track();
            entry.kind = src.readInt();
            entry.artist = src.readString();
            entry.title = src.readString();
            entry.album = src.readString();
            entry.path = src.readString();
            entry.duration = src.readInt();
            entry.fileSize = src.readInt();
            records.addElement(entry);
        }

    }

    public final Message getRecord(int recIndex)
    {
        // Returns the first record whose kind matches, or null.
        for(int i = 0; i < records.size(); i++)
        {
            Message msg = (Message)records.elementAt(i);
            if(msg.kind == recIndex)
                return msg;
        }

        return null;
    }

    public final void addRecord(Message record)
    {
        records.addElement(record);
        // removeElement drops the first element equal to the last one. That element is the record
        // just added, unless it was already present, so a full list gains nothing.
        if(records.size() > maxSize)
            records.removeElement(records.lastElement());
    }

    /**
     * Requires a record with the same kind to exist. Copies the text fields from info, but keeps
     * the existing fileSize and duration unless they are zero or less.
     */
    public final void removeRecord(Message info)
    {
        // Both info and the stored record are cast to Track, so any other Message type throws
        // ClassCastException.
        Track existing = (Track)getRecord(info.kind);
        if(existing.fileSize <= 0)
            existing.fileSize = ((Track)info).fileSize;
        if(existing.duration <= 0)
            existing.duration = ((Track)info).duration;
        existing.artist = ((Track)info).artist;
        existing.title = ((Track)info).title;
        existing.album = ((Track)info).album;
        existing.path = ((Track)info).path;
    }

    public final boolean hasRecord(Message entry)
    {
        // Removes the first element equal to entry and returns true whether or not one was found.
        records.removeElement(entry);
        return true;
    }

    public final void clearRecords()
    {
        DataWriter dst = new DataWriter(5120);
        dst.writeInt(34);
        dst.writeInt(records.size());
        for(int i = 0; i < records.size(); i++)
        {
            Message msg = (Message)records.elementAt(i);
            // Each record writes its own fields, so the saved layout depends on writeTo.
            msg.writeTo(dst);
        }

        StorageFile.save(dst, url);
    }

    public final boolean hasIndex(int idx)
    {
        for(int i = 0; i < records.size(); i++)
        {
            Message msg = (Message)records.elementAt(i);
            if(msg.kind == idx)
                return true;
        }

        return false;
    }

    public final Vector getRecords()
    {
        return records;
    }
}
