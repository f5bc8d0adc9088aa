package unnamed;

import xlib.framework.DataReader;

public final class TextChunk extends Chunk {
    /** A text offers entry: a string (the offer's address). */
    public final void read(DataReader src)
    {
        text = src.readString();
    }

    public String text;
}
