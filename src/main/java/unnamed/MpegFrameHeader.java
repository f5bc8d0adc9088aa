/*
 * Parses the first MPEG audio frame header found in a byte range and derives bitrate, sample rate,
 * samples per frame and frame length from lookup tables indexed by header bit fields. open keeps a
 * file's byte size in duration and passes up to 2048 of its bytes to parseHeader. getTimeForBytes
 * then converts a byte count to whole seconds, assuming every frame has the first frame's length.
 */
package unnamed;

import unnamed.AppState;

public final class MpegFrameHeader {
    private int bitrate;
    private int mpegVersion;
    private int layer;
    private int padding;
    private int samplesPerFrame;
    private int sampleRate;
    private int channelMode;
    /**
     * Holds the file's size in bytes, set by open, not a time; getPlayTime converts it.
     */
    private int duration = 0;
    /**
     * On a fresh header this stays 0 when parseHeader fails before its last step, and
     * getTimeForBytes then returns 0.
     */
    int frameLength;

    /**
     * offset is the start and length the byte count. Both are clamped to the array's end. Returns
     * false if no sync is found, too few bytes follow it, or the sample-rate row holds 0.
     */
    public final boolean parseHeader(byte[] data, int offset, int length) {
        int[][][] bitrateTable = new int[][][]{{{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384}, {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}}, {{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256}, {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}, {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}}};
        int[][] sampleRateTable = new int[][]{{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};
        int[][] samplesPerFrameTable = new int[][]{{384, 1152, 1152}, {384, 1152, 576}};
        boolean[][] modeAllowed = new boolean[][]{{true, true}, {false, true}, {false, true}, {false, true}, {true, true}, {false, true}, {true, true}, {true, true}, {true, true}, {true, true}, {true, true}, {true, false}, {true, false}, {true, false}, {true, false}};
        int[][] frameSizeFactor = new int[][]{{12, 144, 144}, {12, 144, 72}};
        int[] slotSize = new int[]{4, 1, 1};
        int pos = offset;
        int found = 0;
        int versionRow;
        int headerByte;
        int end = Math.min(offset + length, data.length);
        if (offset < 0 || offset >= end) {
            return false;
        }
        // scan for the frame sync: 0xFF followed by a byte whose high nibble is 0xF
        do {
            if ((headerByte = Formatter.readUnsigned(data, pos++)) != 255 || pos >= end) continue;
            headerByte = Formatter.readUnsigned(data, pos++);
            int highNibble = headerByte / 16;
            if (highNibble >= 65 && highNibble <= 90) {
                highNibble = highNibble + 97 - 65;
            }
            if (highNibble != 15) continue;
            found = 1;
        } while (found == 0 && pos < end);
        // After the loop pos points just past the second sync byte, and two more bytes must follow
        // it.
        if (found == 0 || pos + 2 > end) {
            return false;
        }
        this.mpegVersion = headerByte >> 3 & 3;
        if (this.mpegVersion == 3) {
            versionRow = 0;
        } else {
            versionRow = 1;
        }
        // The index is 3 minus the two-bit layer field: field 3 gives 0, 1 gives 2, and field 0
        // gives 3, which is folded to 0 below to stay inside the three-entry tables.
        this.layer = 3 - (headerByte >> 1 & 3);
        int rateByte = Formatter.readUnsigned(data, pos++);
        int bitrateIndex;
        // Index 15 is moved to 1 so it stays inside the 15-entry bitrate rows and modeAllowed.
        if ((bitrateIndex = rateByte >> 4 & 15) == 15) {
            bitrateIndex = 1;
        }
        if (this.layer == 3) {
            this.layer = 0;
        }
        this.bitrate = bitrateTable[versionRow][this.layer][bitrateIndex] * 1000;
        int sampleRateIndex;
        if ((sampleRateIndex = rateByte >> 2 & 3) == 3) {
            sampleRateIndex = 2;
        }
        // Rows follow mpegVersion, not versionRow, and row 1 holds zeros, so mpegVersion 1 ends
        // the parse here.
        this.sampleRate = sampleRateTable[this.mpegVersion][sampleRateIndex];
        if (this.sampleRate == 0) {
            return false;
        }
        this.padding = 1 * (rateByte >> 1 & 1);
        this.samplesPerFrame = samplesPerFrameTable[versionRow][this.layer];
        this.channelMode = rateByte >> 6 & 3;
        Formatter.readUnsigned(data, pos++);
        // For this version and layer, a bitrate index and mono flag pair marked false in modeAllowed
        // is rejected.
        if (this.layer == 1 && this.mpegVersion == 3) {
            if (!modeAllowed[bitrateIndex][this.isMono()]) {
                return false;
            }
            switch (this.bitrate / 1000 / (this.isMono() == 1 ? 1 : 2)) {
                case 32: 
                case 48: {
                    if (this.sampleRate != 32000) {}
                    break;
                }
                case 56: 
                case 64: 
                case 80: {
                    if (this.sampleRate == 48000) {
                    }
                    break;
                }
                case 96: 
                case 112: 
                case 128: 
                case 160: 
                case 192: {
                    break;
                }
            }
        }
        // With versionRow 0, layer index 2, 128000 bit/s, 44100 Hz and no padding, the result is
        // 144*128000/44100 = 417 bytes.
        this.frameLength = (frameSizeFactor[versionRow][this.layer] * this.bitrate / this.sampleRate + this.padding) * slotSize[this.layer];
        return true;
    }

    /**
     * Returns 1 for channelMode 3 and 0 otherwise, so the result can index the two modeAllowed
     * columns.
     */
    private int isMono() {
        if (this.channelMode == 3) {
            return 1;
        }
        return 0;
    }

    /**
     * Truncates at each step: whole frames first, then samples over sample rate. For 4170000
     * bytes, 417-byte frames, 1152 samples and 44100 Hz: 10000 frames, 11520000 samples, 261
     * seconds.
     */
    public final int getTimeForBytes(int bytes) {
        int frameBytes;
        if ((frameBytes = this.frameLength) != 0 && this.sampleRate != 0) {
            return bytes / frameBytes * this.samplesPerFrame / this.sampleRate;
        }
        return 0;
    }

    public final int getPlayTime() {
        return this.getTimeForBytes(this.duration);
    }

    public final int getDuration() {
        return this.duration;
    }

    /**
     * Always returns a header: with no reader every field keeps its default, and because the parse
     * result is not checked, a failed parse leaves the fields it set before failing.
     */
    public static MpegFrameHeader open(String path) {
        MpegFrameHeader header = new MpegFrameHeader();
        FileReader fileReader;
        if ((fileReader =  AppState.getInstance().fileStore.openFile(path)) != null) {
            header.duration = (int)fileReader.getSize();
            byte[] buffer = new byte[2048];
            int bytesRead;
            if ((bytesRead = fileReader.read(buffer, 0, buffer.length)) > 0) {
                header.parseHeader(buffer, 0, bytesRead);
            }
            fileReader.close();
        }
        return header;
    }
}
