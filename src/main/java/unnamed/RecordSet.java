package unnamed;

import java.util.Vector;
import xlib.framework.DataReader;

public final class RecordSet {
    public Vector items;
    public int version = 0;
    public byte format = 0;
    /** The offer the panel shows next, in turn. */
    public int offerIndex;

    /**
     * Lazily created shared instance. Creation is not synchronized.
     */
    public static RecordSet getInstance()
    {
        if(instance == null)
            instance = new RecordSet();
        return instance;
    }

    public final void read(DataReader src)
    {
        if(items != null)
        {
            items.removeAllElements();
            items = null;
        }
        items = new Vector(10);
        // Format 0 means no entries follow, and items stays empty.
        format = src.readByte();

        if(format == 0)
            return;
        int count = src.readInt();
        for(int i = 0; i < count; i++)
        {
            Chunk entry = null;

            byte entryType;
            // Type 1 is text and type 2 is a binary chunk. Any other type leaves entry null, and
            // the read call throws NullPointerException.
            if((entryType = src.readByte()) == 1)
                entry = new TextChunk();
            else
            if(entryType == 2)
                entry = new BinaryChunk();
            entry.read(src);
            items.addElement(entry);
        }

    }

    private static RecordSet instance;
}
