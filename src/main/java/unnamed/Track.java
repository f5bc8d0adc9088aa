package unnamed;

import xlib.framework.DataReader;
import xlib.framework.DataWriter;

public class Track extends Message
{
    public String artist;

    public String title;

    public String album;

    public String path;

    public int duration = 0;

    public int fileSize = 0;

    /**
     * Reads kind, artist, title, album and path. writeTo also writes duration and fileSize, which
     * are not read here.
     */
    public final void parse(DataReader dr)
    {
        this.kind = dr.readInt();
        this.artist = dr.readString();
        this.title = dr.readString();
        this.album = dr.readString();
        this.path = dr.readString();
    }

    /**
     * Writes this track to the passed DataWriter.
     *
     * @param dw    the DataWriter stream to write to
     * @return number of bytes written
     */
    public final int writeTo(DataWriter dw)
    {
        // Written to a scratch writer first so the byte count can be returned.
        final DataWriter dw2 = new DataWriter(1024);
        dw2.writeInt(this.kind);
        dw2.writeUTF(this.artist);
        dw2.writeUTF(this.title);
        dw2.writeUTF(this.album);
        dw2.writeUTF(this.path);
        dw2.writeInt(this.duration);
        dw2.writeInt(this.fileSize);

        final byte[] bb = dw2.getBuffer();
        final int len = dw2.getLength();
        dw.writeBytes(bb, 0, len);
        return len;
    }

    // file name part of the path, at most 22 chars, '%' shown as a space
    public final String getDisplayName()
    {
        if (this.path == null) return null;
        final String in = this.path;
        final int length = in.length();
        Formatter.buffer.setLength(0);
        int i = length - 1;
        for (; i >= 0; i--)
        {
            final char ch = in.charAt(i);
            if ((ch == '/') || (ch == '\\')) break;
        }
        i++;
        // Example: a 30-character file name keeps its last 22 characters.
        if ((length - i) > 22) i = length - 22;
        if ((i >= 0) && (i < length)) for (; i < length; i++)
        {
            char ch;
            if ((ch = in.charAt(i)) == '%') ch = ' ';
            Formatter.buffer.append(ch);
        }
        // Trimming also removes spaces produced from a leading or trailing '%'.
        return Formatter.buffer.toString().trim();
    }
}
