package xlib.framework;

public final class DataWriter {
    byte[] buffer;
    int position;
    private int growSize = 512;

    public DataWriter(int capacity) {
        this.buffer = new byte[capacity];
        this.position = 0;
    }

    public DataWriter(byte[] data) {
        if (data != null) {
            this.buffer = data;
            this.position = 0;
        }
    }

    public final void setCapacityHint(int hint) {
        this.growSize = 5120;
    }

    private void grow(int additionalSize) {
        byte[] newBuf = new byte[additionalSize + this.growSize];
        if (this.buffer != null && this.position > 0) {
            System.arraycopy(this.buffer, 0, newBuf, 0, this.position);
        }
        this.buffer = newBuf;
    }

    public final void writeBytes(byte[] data, int offset, int count) {
        if (this.buffer.length - this.position < count) {
            byte[] newBuf = new byte[this.buffer.length + count + this.growSize];
            System.arraycopy(this.buffer, 0, newBuf, 0, this.position);
            this.buffer = newBuf;
        }
        for (int i = 0; i < count; ++i) {
            this.buffer[this.position + i] = data[offset + i];
        }
        this.position += count;
    }

    public final void writeBoolean(boolean b) {
        if (b) {
            writeByte(1);
            return;
        }
        writeByte(0);
    }

    public final void writeByte(int b) {
        if (this.position >= this.buffer.length) {
            grow(this.position + this.growSize);
        }
        this.buffer[this.position++] = (byte) b;
    }

    public final void writeShort(int s) {
        writeByte((byte) (s >> 8 & 255));
        writeByte((byte) s);
    }

    public final void writeInt(int i) {
        writeByte(i >> 24);
        writeByte((byte) (i >> 16));
        writeByte((byte) (i >> 8));
        writeByte((byte) i);
    }

    public final int writeUTF(String str) {
        if (str == null || str.equals("")) {
            writeShort(0);
            return 0;
        }
        int length = str.length();
        int charCount = 0;
        for (int i = 0; i < length; ++i) {
            char c;
            if ((c = str.charAt(i)) > '\u0000' && c <= '\u007f') {
                ++charCount;
            } else {
                if (c > '\u07ff') {
                    charCount += 3;
                } else {
                    charCount += 2;
                }
            }
        }

        if (this.buffer.length - this.position < charCount + 2) {
            grow(this.position + charCount + 100);
        }
        this.buffer[this.position++] = (byte) (charCount >>> 8);
        this.buffer[this.position++] = (byte) charCount;
        int i;
        char c;
        for (i = 0; i < length && (c = str.charAt(i)) > '\u0000' && c <= '\u007f'; ++i) {
            this.buffer[this.position++] = (byte) c;
        }
        while (i < length) {
            char c2;
            if ((c2 = str.charAt(i)) > '\u0000' && c2 <= '\u007f') {
                this.buffer[this.position++] = (byte) c2;
            } else if (c2 > '\u07ff') {
                this.buffer[this.position++] = (byte) (224 | c2 >> 12 & 15);
                this.buffer[this.position++] = (byte) (128 | c2 >> 6 & 63);
                this.buffer[this.position++] = (byte) (128 | (c2 & '?'));
            } else {
                this.buffer[this.position++] = (byte) (192 | c2 >> 6 & 31);
                this.buffer[this.position++] = (byte) (128 | (c2 & '?'));
            }
            ++i;
        }
        return charCount + 2;
    }

    public final void append(DataWriter other) {
        if (other == null) {
            return;
        }
        writeBytes(other.buffer, 0, other.position);
    }

    public final byte[] getBuffer() {
        return this.buffer;
    }

    public final int getLength() {
        return this.position;
    }

    public final int getSize() {
        return this.position;
    }

    public final void reset() {
        this.position = 0;
    }
}
