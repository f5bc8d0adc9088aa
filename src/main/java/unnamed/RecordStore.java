/*
 * Keeps a list of track entries and a list of pages in memory, loads both from an index file and
 * writes them back when something has changed. Each entry records the page that was current when
 * it was added, and reading the entry back reopens that page before a Track copy is returned. Page
 * and index files pass through one static 51200-byte buffer shared by every instance, so reading a
 * page overwrites index bytes and saving the index overwrites page bytes.
 */
package unnamed;

import java.util.Vector;
import xlib.framework.DataReader;
import xlib.framework.DataWriter;
import xlib.framework.RecordFiles;

public final class RecordStore extends MessageQueue {
    private String indexName = MusicCache.storeNames[2];
    private String baseName = MusicCache.storeNames[1];
    /**
     * Page number stored in flags of newly written entries; -1 until openPage runs.
     */
    private byte currentPage = -1;

    private static byte[] buffer = new byte[51200];
    private boolean closed = false;
    /**
     * Set by addRecord and hasRecord; clearRecords writes the index only while this is true, then
     * clears it.
     */
    private boolean dirty = false;
    private Vector records = new Vector();
    private Vector pages = new Vector();
    private int errorCount;

    /**
     * Takes the store names from name, reads the index, then makes page 1 current. Run load
     * first: openPage checks the pages that load fills in.
     */
    public final void putSetting(String name, int maxCount) {
        this.indexName = new StringBuffer().append(name).append("_index").toString();
        this.baseName = name;
        this.load();
        this.openPage(1);
    }

    private void load() {
        RecordFiles.read(new StringBuffer().append(this.indexName).append("0").toString(), buffer, 0);
        DataReader dataReader;
        // 34 marks a valid index file
        if ((dataReader = new DataReader(buffer, 0, buffer.length)).readInt() == 34) {
            // Fields are read in the order clearRecords writes them, so a change on one side needs
            // the same change on the other. Without the magic number both lists keep what they
            // held, which is nothing in a fresh store.
            int recordCount = dataReader.readInt();
            int pageCount = dataReader.readInt();
            for (int i = 0; i < recordCount; ++i) {
                RangeTask rangeTask = new RangeTask();
                rangeTask.kind = dataReader.readInt();
                rangeTask.flags = dataReader.readByte();
                rangeTask.offset = dataReader.readInt();
                rangeTask.length = dataReader.readInt();
                rangeTask.artist = dataReader.readString();
                rangeTask.title = dataReader.readString();
                rangeTask.path = dataReader.readString();
                rangeTask.duration = dataReader.readInt();
                rangeTask.fileSize = dataReader.readInt();
                this.records.addElement(rangeTask);
            }
            for (int i = 0; i < pageCount; ++i) {
                PageInfo pageInfo = new PageInfo();
                pageInfo.page = dataReader.readInt();
                pageInfo.free = dataReader.readInt();
                pageInfo.count = dataReader.readInt();
                pageInfo.size = dataReader.readInt();
                this.pages.addElement(pageInfo);
            }
        }
    }

    public final Message getRecord(int kind) {
        RangeTask rangeTask;
        // Only an entry with a positive length becomes a Track; otherwise the found entry itself,
        // or null when none matches, is returned.
        if ((rangeTask = this.findRecord(kind)) != null && rangeTask.length > 0) {
            // flags holds the page stored by addRecord, so that page's file is loaded into the
            // shared buffer first.
            this.openPage(rangeTask.flags);
            Track track;
            (track = new Track()).kind = rangeTask.kind;
            track.fileSize = rangeTask.fileSize;
            track.path = rangeTask.path;
            track.title = rangeTask.title;
            track.duration = rangeTask.duration;
            track.artist = rangeTask.artist;
            return track;
        }
        return rangeTask;
    }

    /**
     * message must be a Track, or the casts throw. An entry with a positive length only gets
     * fileSize and duration updated. A new entry, or one with length zero or below, gets all of its
     * text and counts overwritten and the current page in flags. dirty is set even when no value
     * changes.
     */
    public final void addRecord(Message message) {
        RangeTask rangeTask = this.findRecord(message.kind);
        this.dirty = true;
        if (rangeTask != null) {
            if (rangeTask.length > 0) {
                rangeTask.fileSize = ((Track)message).fileSize;
                rangeTask.duration = ((Track)message).duration;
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
        rangeTask.fileSize = ((Track)message).fileSize;
        rangeTask.duration = ((Track)message).duration;
        rangeTask.flags = this.currentPage;
    }

    public final void removeRecord(Message message) {
        // Has the same effect as addRecord: the entry is stored or updated, not taken out;
        // hasRecord is what removes entries.
        this.addRecord(message);
    }

    public final Vector getRecords() {
        // Returns the live list, so changes made by the caller change the store; clearRecords
        // replaces it after read errors, and a reference taken earlier then no longer matches the
        // store.
        return this.records;
    }

    public final boolean hasIndex(int kind) {
        if (this.findRecord(kind) != null) {
            return true;
        }
        return false;
    }

    private RangeTask findRecord(int kind) {
        // Linear search returning the first match; addRecord updates a found entry instead of
        // adding another.
        for (int i = 0; i < this.records.size(); ++i) {
            RangeTask rangeTask;
            if ((rangeTask = (RangeTask)this.records.elementAt(i)).kind == kind) {
                return rangeTask;
            }
        }
        return null;
    }

    /**
     * Removes the entry for message.kind: its page's count drops by one and its free space grows
     * by the entry's length, while the page file is not rewritten. Returns false and changes
     * nothing when no entry matches or its page is not listed.
     */
    public final boolean hasRecord(Message message) {
        RangeTask rangeTask;
        if ((rangeTask = this.findRecord(message.kind)) == null) {
            return false;
        }
        PageInfo pageInfo;
        if ((pageInfo = this.findPage(rangeTask.flags)) == null) {
            return false;
        }
        this.records.removeElement(rangeTask);
        --pageInfo.count;
        pageInfo.free += rangeTask.length;
        this.dirty = true;
        return true;
    }

    /**
     * The page number is cut to a byte, so only values from -128 to 127 survive. If a page of this
     * number is known with a nonzero size, its file is read into the shared buffer. A size
     * mismatch counts as an error, and the next clearRecords then drops every record. A page not
     * known yet is registered as a new empty page.
     */
    private void openPage(int page) {
        this.currentPage = (byte)page;
        PageInfo pageInfo;
        if ((pageInfo = this.findPage(page)) != null) {
            // Page files are named baseName, then the page number, then "0": baseName "s" with
            // page 3 gives "s30".
            if (pageInfo.size > 0 && RecordFiles.read(new StringBuffer().append(this.baseName).append(page).append("0").toString(), buffer, 0) != pageInfo.size) {
                ++this.errorCount;
            }
            return;
        }
        PageInfo newPage;
        (newPage = new PageInfo()).page = page;
        newPage.size = 0;
        // A new page starts with free space equal to the shared buffer's size.
        newPage.free = 51200;
        newPage.count = 0;
        this.pages.addElement(newPage);
    }

    private PageInfo findPage(int page) {
        for (int i = 0; i < this.pages.size(); ++i) {
            PageInfo pageInfo;
            if ((pageInfo = (PageInfo)this.pages.elementAt(i)).page == page) {
                return pageInfo;
            }
        }
        return null;
    }

    /**
     * Saves the index rather than clearing it, except after failed page reads: then every entry
     * and page is dropped and an empty index is saved.
     */
    public final void clearRecords() {
        if (this.dirty) {
            // after read errors, drop all records and delete the page files
            if (this.errorCount > 0) {
                this.records = new Vector();
                for (int i = 0; i < this.pages.size(); ++i) {
                    PageInfo pageInfo = (PageInfo)this.pages.elementAt(i);
                    String pageName = new StringBuffer().append(this.baseName).append(pageInfo.page).toString();
                    String fileName = new StringBuffer().append(pageName).append("0").toString();
                    RecordFiles.delete(fileName);
                }
                this.pages = new Vector();
                // Counting starts again, so a later save keeps entries unless another page read
                // fails.
                this.errorCount = 0;
            }
            DataWriter dataWriter;
            (dataWriter = new DataWriter(buffer)).writeInt(34);
            dataWriter.writeInt(this.records.size());
            dataWriter.writeInt(this.pages.size());
            for (int j = 0; j < this.records.size(); ++j) {
                RangeTask rangeTask = (RangeTask)this.records.elementAt(j);
                dataWriter.writeInt(rangeTask.kind);
                dataWriter.writeByte(rangeTask.flags);
                dataWriter.writeInt(rangeTask.offset);
                dataWriter.writeInt(rangeTask.length);
                dataWriter.writeUTF(rangeTask.artist);
                dataWriter.writeUTF(rangeTask.title);
                dataWriter.writeUTF(rangeTask.path);
                dataWriter.writeInt(rangeTask.duration);
                dataWriter.writeInt(rangeTask.fileSize);
            }
            for (int k = 0; k < this.pages.size(); ++k) {
                PageInfo pageInfo = (PageInfo)this.pages.elementAt(k);
                dataWriter.writeInt(pageInfo.page);
                dataWriter.writeInt(pageInfo.free);
                dataWriter.writeInt(pageInfo.count);
                dataWriter.writeInt(pageInfo.size);
            }
            // Only the bytes the writer filled are saved, not the whole buffer.
            RecordFiles.write(dataWriter.getBuffer(), dataWriter.getSize(), this.indexName);
            this.dirty = false;
        }
    }
}
