package unnamed;

import java.util.Vector;
import xlib.framework.DataReader;
import xlib.framework.DataWriter;
import xlib.framework.RecordFiles;

/**
 * Keeps a track index and page bookkeeping in memory. The index is persisted by clearRecords and
 * read back by load. The index entries are RangeTask objects matched by kind, and each entry's
 * flags holds its page number.
 */
public final class RecordStore extends MessageQueue {
    private String indexName = MusicCache.storeNames[2];
    private String baseName = MusicCache.storeNames[1];
    private byte currentPage = -1;

    /**
     * This buffer is static, so every instance shares it. load, openPage and clearRecords all
     * overwrite it. Its size matches the free space given to a new page.
     */
    private static byte[] buffer = new byte[51200];
    private boolean closed = false;
    private boolean dirty = false;
    private Vector records = new Vector();
    private Vector pages = new Vector();
    private int errorCount;

    /**
     * Takes the store names from string, reads the index, then makes page 1 current. Run load
     * first: openPage checks the pages that load fills in.
     */
    public final void putSetting(String string, int n) {
        this.indexName = new StringBuffer().append(string).append("_index").toString();
        this.baseName = string;
        this.load();
        this.openPage(1);
    }

    /**
     * Reads the index file named indexName plus "0". If the first int is not 34, records and pages
     * are left as they were. The layout is the marker, the record count, the page count, every
     * record, then every page. clearRecords must write the fields in exactly this order.
     */
    private void load() {
        RecordFiles.read(new StringBuffer().append(this.indexName).append("0").toString(), buffer, 0);
        DataReader dataReader;
        // 34 marks a valid index file
        if ((dataReader = new DataReader(buffer, 0, buffer.length)).readInt() == 34) {
            int n = dataReader.readInt();
            int n2 = dataReader.readInt();
            for (int i = 0; i < n; ++i) {
                RangeTask rangeTask = new RangeTask();
                RangeTask task = rangeTask;
                DataReader dataReader2 = dataReader;
                RangeTask task2 = rangeTask;
                task2.kind = dataReader2.readInt();
                task2.flags = dataReader2.readByte();
                task2.offset = dataReader2.readInt();
                task2.length = dataReader2.readInt();
                task2.artist = dataReader2.readString();
                task2.title = dataReader2.readString();
                task2.path = dataReader2.readString();
                task2.playCount = dataReader2.readInt();
                task2.rating = dataReader2.readInt();
                this.records.addElement(task);
            }
            for (int i = 0; i < n2; ++i) {
                PageInfo pageInfo = new PageInfo();
                PageInfo pageInfo2 = pageInfo;
                DataReader dataReader3 = dataReader;
                PageInfo pageInfo3 = pageInfo;
                pageInfo3.page = dataReader3.readInt();
                pageInfo3.free = dataReader3.readInt();
                pageInfo3.count = dataReader3.readInt();
                pageInfo3.size = dataReader3.readInt();
                this.pages.addElement(pageInfo2);
            }
        }
    }

    /**
     * A known entry with a positive length opens its page and comes back as a new Track copy.
     * Otherwise the entry itself is returned, or null when no entry has this kind.
     */
    public final Message getRecord(int n) {
        RangeTask rangeTask;
        if ((rangeTask = this.findRecord(n)) != null && rangeTask.length > 0) {
            this.openPage(rangeTask.flags);
            RangeTask rangeTask2 = rangeTask;
            Track track;
            (track = new Track()).kind = rangeTask2.kind;
            track.rating = rangeTask2.rating;
            track.path = rangeTask2.path;
            track.title = rangeTask2.title;
            track.playCount = rangeTask2.playCount;
            track.artist = rangeTask2.artist;
            Track track2 = track;
            return track;
        }
        return rangeTask;
    }

    /**
     * message must be a Track, or the casts throw. An entry with a positive length only gets
     * rating and playCount updated. A new entry, or one with length zero or below, gets all of its
     * text and counts overwritten and the current page in flags. dirty is set even when no value
     * changes.
     */
    public final void addRecord(Message message) {
        RangeTask rangeTask = this.findRecord(message.kind);
        this.dirty = true;
        if (rangeTask != null) {
            if (rangeTask.length > 0) {
                rangeTask.rating = ((Track)message).rating;
                rangeTask.playCount = ((Track)message).playCount;
                return;
            }
        } else {
            rangeTask = new RangeTask();
            this.records.addElement(rangeTask);
        }
        rangeTask.kind = message.kind;
        rangeTask.path = ((Track)message).path;
        rangeTask.artist = ((Track)message).artist;
        rangeTask.title = ((Track)message).title;
        rangeTask.rating = ((Track)message).rating;
        rangeTask.playCount = ((Track)message).playCount;
        rangeTask.flags = this.currentPage;
        RecordStore recordStore = this;
    }

    /**
     * This is the same as addRecord; nothing is taken out of records.
     */
    public final void removeRecord(Message message) {
        this.addRecord(message);
    }

    public final Vector getRecords() {
        return this.records;
    }

    public final boolean hasIndex(int n) {
        RangeTask rangeTask;
        if ((rangeTask = this.findRecord(n)) != null) {
            return true;
        }
        return false;
    }

    /**
     * This is a linear scan that returns the first entry with this kind. If kinds repeat, later
     * entries are never found.
     */
    private RangeTask findRecord(int n) {
        for (int n2 = 0; n2 < this.records.size(); ++n2) {
            RangeTask rangeTask;
            if ((rangeTask = (RangeTask)this.records.elementAt(n2)).kind == n) {
                return rangeTask;
            }
        }
        return null;
    }

    /**
     * This removes the entry for message.kind and gives its length back to its page's free space.
     * It returns false and changes nothing if the entry or its page is not found.
     */
    public final boolean hasRecord(Message message) {
        int n = message.kind;
        RecordStore recordStore = this;
        RangeTask rangeTask;
        if ((rangeTask = this.findRecord(n)) == null) {
            return false;
        }
        PageInfo pageInfo;
        if ((pageInfo = recordStore.findPage(rangeTask.flags)) == null) {
            return false;
        }
        recordStore.records.removeElement(rangeTask);
        --pageInfo.count;
        pageInfo.free += rangeTask.length;
        recordStore.dirty = true;
        return true;
    }

    /**
     * The page number is cut to a byte, so only values from -128 to 127 survive. If a page of this
     * number is known with a nonzero size, its file is read into the shared buffer. A size
     * mismatch counts as an error, and the next clearRecords then drops every record. A page not
     * known yet is registered as a new empty page.
     */
    private void openPage(int n) {
        this.currentPage = (byte)n;
        PageInfo pageInfo;
        if ((pageInfo = this.findPage(n)) != null) {
            int read;
            if (pageInfo.size > 0 && (read = RecordFiles.read(new StringBuffer().append(this.baseName).append(n).append("0").toString(), buffer, 0)) != pageInfo.size) {
                ++this.errorCount;
            }
            return;
        }
        int n2 = n;
        RecordStore recordStore = this;
        PageInfo pageInfo2;
        (pageInfo2 = new PageInfo()).page = n2;
        pageInfo2.size = 0;
        pageInfo2.free = 51200;
        pageInfo2.count = 0;
        recordStore.pages.addElement(pageInfo2);
    }

    private PageInfo findPage(int n) {
        for (int n2 = 0; n2 < this.pages.size(); ++n2) {
            PageInfo pageInfo;
            if ((pageInfo = (PageInfo)this.pages.elementAt(n2)).page == n) {
                return pageInfo;
            }
        }
        return null;
    }

    /**
     * Writes nothing unless something changed since the last write. The index is built in the
     * shared buffer, so any page data already loaded there is overwritten.
     */
    public final void clearRecords() {
        byte b = this.currentPage;
        RecordStore recordStore = this;
        RecordStore recordStore2 = this;
        if (recordStore.dirty) {
            // after read errors, drop all records and delete the page files
            if (recordStore2.errorCount > 0) {
                RecordStore recordStore3;
                (recordStore3 = recordStore2).records = new Vector();
                for (int i = 0; i < recordStore3.pages.size(); ++i) {
                    PageInfo pageInfo = (PageInfo)recordStore3.pages.elementAt(i);
                    String string = new StringBuffer().append(recordStore3.baseName).append(pageInfo.page).toString();
                    String string2 = new StringBuffer().append(string).append("0").toString();
                    RecordFiles.delete(string2);
                }
                recordStore3.pages = new Vector();
                recordStore3.errorCount = 0;
            }
            DataWriter dataWriter;
            (dataWriter = new DataWriter(buffer)).writeInt(34);
            dataWriter.writeInt(recordStore2.records.size());
            dataWriter.writeInt(recordStore2.pages.size());
            for (int j = 0; j < recordStore2.records.size(); ++j) {
                RangeTask rangeTask;
                RangeTask rangeTask2 = rangeTask = (RangeTask)recordStore2.records.elementAt(j);
                DataWriter dataWriter2 = dataWriter;
                RangeTask rangeTask3 = rangeTask2;
                dataWriter2.writeInt(rangeTask3.kind);
                dataWriter2.writeByte(rangeTask3.flags);
                dataWriter2.writeInt(rangeTask3.offset);
                dataWriter2.writeInt(rangeTask3.length);
                dataWriter2.writeUTF(rangeTask3.artist);
                dataWriter2.writeUTF(rangeTask3.title);
                dataWriter2.writeUTF(rangeTask3.path);
                dataWriter2.writeInt(rangeTask3.playCount);
                dataWriter2.writeInt(rangeTask3.rating);
            }
            for (int k = 0; k < recordStore2.pages.size(); ++k) {
                PageInfo pageInfo2;
                PageInfo pageInfo3 = pageInfo2 = (PageInfo)recordStore2.pages.elementAt(k);
                DataWriter dataWriter3 = dataWriter;
                PageInfo pageInfo4 = pageInfo3;
                dataWriter3.writeInt(pageInfo4.page);
                dataWriter3.writeInt(pageInfo4.free);
                dataWriter3.writeInt(pageInfo4.count);
                dataWriter3.writeInt(pageInfo4.size);
            }
            String string3 = recordStore2.indexName;
            RecordFiles.write(dataWriter.getBuffer(), dataWriter.getSize(), string3);
            recordStore2.dirty = false;
        }
    }
}
