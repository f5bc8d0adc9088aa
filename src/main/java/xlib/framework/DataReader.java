/*
 * Reads primitive values and length-prefixed strings from a byte array, moving a read position
 * toward a limit. The bytes are either a private copy made in the constructor or a caller's array
 * attached through setData or setDataRange, which also reset the read position. Numeric readers
 * return 0 and readUTF returns null when too few bytes remain, instead of throwing. String
 * decoding uses two static buffers, scratch here and Formatter.chars, which every reader shares.
 */
package xlib.framework;

import unnamed.Formatter;

public final class DataReader {
    private byte[] data;
    private int readPos = 0;
    private int limit;
    private int capacity;
    /**
     * Shared by every DataReader: readUTF fills it for strings shorter than 512 bytes, so the next
     * such call on any reader overwrites it.
     */
    private static byte[] scratch = new byte[512];

    /**
     * Allocates a buffer with limit 0, so available() is 0 and each read returns its empty result
     * until setData or setDataRange supplies bytes. A capacity of 0 or less leaves data null.
     */
    public DataReader(int capacity) {
        this.capacity = capacity;
        readPos = 0;
        limit = 0;
        if (this.capacity > 0) {
            this.data = new byte[this.capacity];
        }
    }

    /**
     * Copies length bytes from offset into a private array, so later changes to the source do not
     * show here. A length of 0 or less leaves no array and limit 0.
     */
    public DataReader(byte[] data, int offset, int length) {
        if (length <= 0) {
            return;
        }
        this.data = new byte[length];
        capacity = length;
        limit = length;
        System.arraycopy(data, offset, this.data, 0, length);
    }

    public final int available() {
        return limit - readPos;
    }

    public final boolean readBoolean() {
        byte b;
        // Only byte values 1 to 127 give true; a byte of 0x80 or above is negative as a Java byte
        // and gives false.
        if ((b = readByte()) > 0) {
            return true;
        }
        return false;
    }

    public final byte readByte() {
        // At the limit it returns 0 and leaves readPos unchanged.
        if (available() <= 0) {
            return 0;
        }
        int b;
        if ((b = this.data[this.readPos++]) < 0) {
            b += 256;
        }
        return (byte) b;
    }

    public final String readString() {
        return readUTF();
    }

    public final String readUTF() {
        if (available() < 2) {
            return null;
        }
        // The two-byte big-endian prefix counts encoded bytes, not characters. Too few prefix or
        // body bytes give null, while any later failure gives an empty string.
        short length = readUnsignedShort();
        if (available() < length) {
            return null;
        }
        String result = null;
        try {
            byte[] bytes;
            if (length < scratch.length) {
                bytes = scratch;
            } else {
                bytes = new byte[length];
            }
            int pos = 0;
            while (pos < length) {
                bytes[pos] = readByte();
                ++pos;
            }
            if (bytes == null || length == 0) {
                result = "";
            } else {
                // The shared char buffer only grows and is kept for later calls. length chars are
                // enough because UTF-8 never yields more chars than bytes.
                if (Formatter.chars == null) {
                    Formatter.chars = new char[length];
                } else {
                    if (Formatter.chars.length < length) {
                        Formatter.chars = new char[length];
                    }
                }
                char[] c = Formatter.chars;
                int len = 0;
                // UTF-8 byte sequence lengths (compare unsigned values):
                // 192-223 → 2 bytes (5+6=11 bits), 224-239 → 3 bytes (4+6+6)
                // 240-247 → 4 bytes (3+6+6+6), 248-251/252-253 → 5-6 bytes
                for (int i = 0; i < length; ++i) {
                    int b;
                    if ((b = bytes[i]) < 0) {
                        b += 256;
                    }
                    if (b <= 127) {
                        c[len++] = (char) b;
                    } else {
                        char ch = 0;
                        // Two-byte form: C3 A9 gives (195-192)*64 + (169-128) = 233, the char é.
                        if (b >= 192 && b <= 223) {
                            int b2;
                            if ((b2 = bytes[i + 1]) < 0) b2 += 256;
                            ch = (char) ((b - 192) * 64 + (b2 - 128));
                            ++i;
                        } else if (b >= 224 && b <= 239) {
                            int b2;
                            if ((b2 = bytes[i + 1]) < 0) b2 += 256;
                            int b3;
                            if ((b3 = bytes[i + 2]) < 0) b3 += 256;
                            ch = (char) ((b - 224) * 4096 + (b2 - 128) * 64 + (b3 - 128));
                            i += 2;
                        } else if (b >= 240 && b <= 247) {
                            int b2;
                            if ((b2 = bytes[i + 1]) < 0) b2 += 256;
                            int b3;
                            if ((b3 = bytes[i + 2]) < 0) b3 += 256;
                            int b4;
                            if ((b4 = bytes[i + 3]) < 0) b4 += 256;
                            int cp = (b - 240) * 64 * 4096 + (b2 - 128) * 4096 + (b3 - 128) * 64 + (b4 - 128);
                            // beyond 16 bits: a surrogate pair, e.g. F0 9F 8E B5 gives D83C DFB5
                            c[len++] = (char) (0xD7C0 + (cp >> 10));
                            ch = (char) (0xDC00 + (cp & 1023));
                            i += 3;
                        } else if (b >= 248 && b <= 251) {
                            int b2;
                            if ((b2 = bytes[i + 1]) < 0) b2 += 256;
                            int b3;
                            if ((b3 = bytes[i + 2]) < 0) b3 += 256;
                            int b4;
                            if ((b4 = bytes[i + 3]) < 0) b4 += 256;
                            int b5 = bytes[i + 4];
                            if (b5 < 0) b5 += 256;
                            ch = (char) ((b - 248) * 4096 * 64 * 64 + 0 + (b2 - 128) * 64 * 4096 + (b3 - 128) * 4096 + (b4 - 128) * 64 + (b5 - 128));
                            i += 4;
                        } else if (b >= 252 && b <= 253) {
                            int b2;
                            if ((b2 = bytes[i + 1]) < 0) b2 += 256;
                            int b3;
                            if ((b3 = bytes[i + 2]) < 0) b3 += 256;
                            int b4;
                            if ((b4 = bytes[i + 3]) < 0) b4 += 256;
                            int b5;
                            if ((b5 = bytes[i + 4]) < 0) b5 += 256;
                            int b6;
                            if ((b6 = bytes[i + 5]) < 0) b6 += 256;
                            ch = (char) ((b - 252) * 64 * 64 * 4096 * 64 + 0 + (b2 - 128) * 64 * 64 * 64 * 64 + (b3 - 128) * 4096 * 64 + (b4 - 128) * 4096 + (b5 - 128) * 64 + (b6 - 128));
                            i += 5;
                        }
                        // Lead bytes 128 to 191, 254 and 255 match no branch, so ch stays 0 and a
                        // NUL char is appended.
                        c[len++] = ch;
                    }
                }
                result = String.valueOf(c, 0, len);
            }
        } catch (Throwable t) {
        }
        // Also reached when decoding throws, because the empty catch leaves result null.
        if (result == null) {
            result = "";
        }
        return result;
    }

    public final short readUnsignedShort() {
        if (available() < 2) {
            return 0;
        }
        int value = 0;
        if (this.readPos + 1 < this.data.length) {
            // Adding 256 and masking with 255 turns each signed byte into 0..255, so bytes 12 34
            // give 0x1234 = 4660. Values from 0x8000 up come back negative after the cast to
            // short.
            value = ((this.data[this.readPos] + 256) & 255) << 8 | (this.data[this.readPos + 1] + 256 & 255);
            this.readPos += 2;
        }
        return (short) value;
    }

    public final int readInt() {
        if (available() < 4) {
            return 0;
        }
        if (this.readPos + 3 < this.data.length) {
            // Big-endian: bytes 00 00 01 02 give 258.
            int value = ((this.data[this.readPos] + 256) & 255) << 24 | ((this.data[this.readPos + 1] + 256) & 255) << 16 | ((this.data[this.readPos + 2] + 256) & 255) << 8 | (this.data[this.readPos + 3] + 256 & 255);
            this.readPos += 4;
            return value;
        }
        return 0;
    }

    public final int readBytes(byte[] dest, int offset, int count) {
        int bytesToRead = count;
        // Copies at most the bytes left before the limit and returns how many it copied. dest
        // needs room for that many bytes from offset.
        if (count > available()) {
            bytesToRead = available();
        }
        System.arraycopy(this.data, this.readPos, dest, offset, bytesToRead);
        this.readPos += bytesToRead;
        return bytesToRead;
    }

    public final void skip(int count) {
        int bytesToSkip = count;
        // A count of -1 means skip to the limit; any larger count is clamped to what remains.
        if (count == -1) {
            bytesToSkip = available();
        }
        if (available() < bytesToSkip) {
            bytesToSkip = available();
        }
        this.readPos += bytesToSkip;
    }

    public final int getPosition() {
        return this.readPos;
    }

    /**
     * Returns the backing array itself, including bytes beyond the limit.
     */
    public final byte[] getData() {
        return this.data;
    }

    public final int readLittleEndianInt() {
        if (available() < 4) {
            return 0;
        }
        // Same as readInt with the byte order reversed: bytes 01 00 00 00 give 1.
        int value = ((this.data[this.readPos + 3] + 256) & 255) << 24 | ((this.data[this.readPos + 2] + 256) & 255) << 16 | ((this.data[this.readPos + 1] + 256) & 255) << 8 | (this.data[this.readPos] + 256 & 255);
        this.readPos += 4;
        return value;
    }

    public final short readLittleEndianShort() {
        if (available() < 2) {
            return 0;
        }
        int value = ((this.data[this.readPos + 1] + 256) & 255) << 8 | (this.data[this.readPos] + 256 & 255);
        this.readPos += 2;
        return (short) value;
    }

    /**
     * Reads from data directly without copying it, and clamps the limit to the array length.
     */
    public final void setData(byte[] data, int length) {
        this.data = data;
        this.readPos = 0;
        int len = length;
        if (len > this.data.length) {
            len = this.data.length;
        }
        limit = len;
        // capacity follows the clamped limit, so it reflects the attached array rather than the
        // size given to the constructor.
        capacity = limit;
    }

    public final void setDataRange(byte[] data, int pos, int limitValue) {
        // limitValue is a count from pos, clamped to the array end. For example, pos 10 and
        // limitValue 20 on a 25-byte array give limit 25 and 15 bytes available.
        this.limit = pos + limitValue;
        if (this.limit > data.length) {
            this.limit = data.length;
        }
        this.readPos = pos;
        this.data = data;
        this.capacity = this.limit;
    }
}
