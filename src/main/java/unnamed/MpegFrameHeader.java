package unnamed;

import unnamed.AppState;

/**
 * Reads one MPEG audio frame header. From it, frameLength is worked out, and a byte count can be
 * turned into whole seconds.
 */
public final class MpegFrameHeader {
    private int bitrate;
    private int mpegVersion;
    private int layer;
    private int padding;
    private int samplesPerFrame;
    private int sampleRate;
    private int channelMode;
    private int duration = 0;
    int frameLength;

    /**
     * n is the start offset and n2 the byte count. Both are clamped to the array's end. Returns
     * false if no sync is found, too few bytes follow it, or the sample-rate row holds 0.
     */
    public final boolean parseHeader(byte[] byArray, int n, int n2) {
        int[][][] arrn = new int[][][]{{{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384}, {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}}, {{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256}, {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}, {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}}};
        int[][] arrn2 = new int[][]{{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};
        int[][] arrn3 = new int[][]{{384, 1152, 1152}, {384, 1152, 576}};
        boolean[][] arrbl = new boolean[][]{{true, true}, {false, true}, {false, true}, {false, true}, {true, true}, {false, true}, {true, true}, {true, true}, {true, true}, {true, true}, {true, true}, {true, false}, {true, false}, {true, false}, {true, false}};
        int[][] arrn4 = new int[][]{{12, 144, 144}, {12, 144, 72}};
        int[] arrn5 = new int[]{4, 1, 1};
        int n3 = n;
        int n4 = 0;
        int n5;
        int n7;
        int n13 = Math.min(n + n2, byArray.length);
        if (n < 0 || n >= n13) {
            return false;
        }
        // scan for the frame sync: 0xFF followed by a byte whose high nibble is 0xF
        do {
            if ((n7 = Formatter.readUnsigned(byArray, n3++)) != 255 || n3 >= n13) continue;
            n7 = Formatter.readUnsigned(byArray, n3++);
            int n8 = n7 / 16;
            if (n8 >= 65 && n8 <= 90) {
                n8 = n8 + 97 - 65;
            }
            if (n8 != 15) continue;
            n4 = 1;
        } while (n4 == 0 && n3 < n13);
        if (n4 == 0 || n3 + 2 > n13) {
            return false;
        }
        this.mpegVersion = n7 >> 3 & 3;
        if (this.mpegVersion == 3) {
            n5 = 0;
        } else {
            n5 = 1;
        }
        // The two layer bits become an index from 0 to 3. Index 3 is folded into 0 so it stays
        // within the tables.
        this.layer = 3 - (n7 >> 1 & 3);
        int n9 = Formatter.readUnsigned(byArray, n3++);
        int n10;
        // Bitrate index 15 is treated as index 1, and sample-rate index 3 as index 2.
        if ((n10 = n9 >> 4 & 15) == 15) {
            n10 = 1;
        }
        if (this.layer == 3) {
            this.layer = 0;
        }
        this.bitrate = arrn[n5][this.layer][n10] * 1000;
        int n11;
        if ((n11 = n9 >> 2 & 3) == 3) {
            n11 = 2;
        }
        this.sampleRate = arrn2[this.mpegVersion][n11];
        if (this.sampleRate == 0) {
            return false;
        }
        this.padding = 1 * (n9 >> 1 & 1);
        this.samplesPerFrame = arrn3[n5][this.layer];
        this.channelMode = n9 >> 6 & 3;
        Formatter.readUnsigned(byArray, n3++);
        int n12 = this.channelMode;
        // For this version and layer, a bitrate index and mono flag pair marked false in arrbl is
        // rejected.
        if (this.layer == 1 && this.mpegVersion == 3) {
            if (!arrbl[n10][this.isMono()]) {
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
                        int n14 = this.sampleRate;
                    }
                    break;
                }
                case 96: 
                case 112: 
                case 128: 
                case 160: 
                case 192: {
                    int n15 = this.sampleRate;
                    break;
                }
            }
        }
        // With n5 0, layer index 2, 128000 bit/s, 44100 Hz and no padding, the result is
        // 144*128000/44100 = 417 bytes.
        this.frameLength = (arrn4[n5][this.layer] * this.bitrate / this.sampleRate + this.padding) * arrn5[this.layer];
        return true;
    }

    private int isMono() {
        if (this.channelMode == 3) {
            return 1;
        }
        return 0;
    }

    /**
     * Whole frames times samples per frame, divided by the sample rate, truncated. For example,
     * 4170000 bytes at 417-byte frames gives 10000 frames, then 11520000 samples, which is 261 s.
     * It returns 0 if no header was parsed. The product overflows an int once it passes about 2.1
     * billion samples.
     */
    public final int getTimeForBytes(int n) {
        MpegFrameHeader mpegFrameHeader = this;
        int n2;
        if ((n2 = this.frameLength) != 0 && mpegFrameHeader.sampleRate != 0) {
            int n3;
            int n4;
            int n5;
            return n5 = (n4 = (n3 = n / n2) * mpegFrameHeader.samplesPerFrame) / mpegFrameHeader.sampleRate;
        }
        return 0;
    }

    public final int getPlayTime() {
        return this.getTimeForBytes(this.duration);
    }

    /**
     * This is the file size in bytes, not a time.
     */
    public final int getDuration() {
        return this.duration;
    }

    /**
     * Only the first 2048 bytes are searched for a header. With no header, or no reader, the play
     * time is 0.
     */
    public static MpegFrameHeader open(String string) {
        MpegFrameHeader mpegFrameHeader;
        MpegFrameHeader mpegFrameHeader2 = mpegFrameHeader = new MpegFrameHeader();
        String string2 = string;
        MpegFrameHeader mpegFrameHeader3 = mpegFrameHeader2;
        AppState appState;
        FileReader fileReader;
        if ((fileReader =  (appState = AppState.getInstance()).fileStore.openFile(string2)) != null) {
            mpegFrameHeader3.duration = (int)fileReader.getSize();
            byte[] byArray = new byte[2048];
            int n;
            if ((n = fileReader.read(byArray, 0, byArray.length)) > 0) {
                mpegFrameHeader3.parseHeader(byArray, 0, n);
            }
            fileReader.close();
        }
        return mpegFrameHeader;
    }
}
