/*
 * Decompresses a complete gzip member held in a byte range into a shared static output array,
 * handling stored, fixed Huffman and dynamic Huffman deflate blocks. All decoder state is static,
 * so calls to inflate must never overlap, including across threads. inflate parses the header and
 * reads the uncompressed size from the trailer to size the output, then loops over blocks. Huffman
 * blocks build array-encoded trees with buildTree, then decodeSymbol and decodeBlock decode them.
 * Bits are pulled least-significant first through readBits and decodeSymbol, which share bitBuffer
 * and bitCount. The returned array is reused by the next call and may be longer than the data, so
 * only its first outputLength bytes count.
 */
package unnamed;

import java.io.IOException;

/**
 * Implements gzip decompression using inflate, optimized for J2ME and minimal memory usage.
 * Handles stored, fixed Huffman and dynamic Huffman blocks.
 */
public final class Inflater {
    private static byte[] input;
    private static int inputPos;
    /**
     * bitBuffer holds the current input byte, and bitCount says how many of its low bits are
     * already consumed (0 to 7). A value of 0 means the next bit read fetches a fresh byte.
     */
    private static int bitBuffer;
    private static int bitCount;
    /**
     * Kept between calls and replaced only when a larger size is needed.
     */
    private static byte[] output;
    public static int outputLength;
    private static int outputPos;
    private static byte[] lengthExtraBits;
    private static short[] lengthBase;
    private static byte[] distExtraBits;
    private static short[] distBase;
    private static byte[] codeLengthOrder;
    /**
     * Base index of the gzip data in input; inputPos counts from here, and length is the byte
     * count of the range.
     */
    private static int offset;
    private static int length;
    /**
     * Tree arrays store one int per node. An internal node holds its left child index in the upper
     * 16 bits and its right child in the lower 16. A leaf has the sign bit set and the symbol in
     * its low bits.
     */
    private static int[] codeLengthTree;
    private static int[] litLenTable;
    private static int[] distTable;
    private static byte[] codeLengthLengths;
    private static int[] lengthCounts;
    private static int[] nextCodes;

    static 
    {
        codeLengthTree = new int[52];
        // buildTree clears (maxSymbol * 2) + 16 entries. That is at most 2 * 287 + 16 = 590 for
        // literal/length trees, within 1024, and exactly 2 * 18 + 16 = 52 for the code-length
        // tree.
        litLenTable = new int[1024];
        distTable = new int[1024];
        codeLengthLengths = new byte[19];
        lengthCounts = new int[17];
        nextCodes = new int[17];
    }

    /**
     * Decompresses a gzip-compressed byte array.
     *
     * @param src Source byte array containing gzip data
     * @param offs Start offset in the source array
     * @param len Length of valid data in the source array
     * @return Decompressed byte array
     * @throws IOException If the gzip format is invalid
     */
    public static byte[] inflate(byte[] src, int offs, int len) throws IOException {
        try {
            offset = offs;
            length = len;
            input = src;

            // Validate gzip magic bytes 0x1f 0x8b (read little-endian) and deflate method
            if (readBits(16) != 0x8b1f || readBits(8) != 8) {
                throw new IOException("Invalid GZIP format");
            }

            // Read gzip flags
            int flags = readBits(8);
            // Skipping by moving inputPos works only because every read so far covered whole
            // bytes, which leaves bitCount at 0.
            inputPos += 6; // Skip MTIME, XFL, OS

            // Handle optional extra field
            if ((flags & 0x04) != 0) {
                // The 16-bit value is the length of the extra field, and the whole field is
                // skipped.
                inputPos += readBits(16);
            }

            // Handle optional filename
            if ((flags & 0x08) != 0) {
                // Advances past the zero-terminated string, including its terminating zero.
                while (input[offset + inputPos++] != 0) {
                }
            }

            // Handle optional comment
            if ((flags & 0x10) != 0) {
                while (input[offset + inputPos++] != 0) {
                }
            }

            // Handle optional header CRC
            if ((flags & 0x02) != 0) {
                inputPos += 2;
            }

            // Read output size from gzip footer
            int footerPos = inputPos;
            // ISIZE sits in the last 4 bytes of the range, relative to offset. Little-endian bytes
            // 0x10 0x27 0x00 0x00, for example, give 10000.
            inputPos = length - 4; // ISIZE is last 4 bytes
            int outputSize = readBits(16) | (readBits(16) << 16);

            // Allocate output buffer if needed, with a minimum size
            int currentBufferSize = output != null ? output.length : 0;
            if (outputSize > currentBufferSize) {
                int allocSize = outputSize;
                // Small outputs still get at least 133120 bytes, so later calls of similar size
                // can reuse the array instead of reallocating.
                if (outputSize < 133120) {
                    allocSize = 133120;
                }
                output = new byte[allocSize];
            }
            outputLength = outputSize;

            // Reset to start of data
            inputPos = footerPos;

            // Initialize static arrays if needed
            if (lengthExtraBits == null) {
                // Indexed by length symbol minus 257. For example, symbol 266 gives index 9: base
                // 13 plus 1 extra bit, so lengths 13 or 14.
                lengthExtraBits = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99};
                lengthBase = new short[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};
                distExtraBits = new byte[]{0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
                distBase = new short[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
                // The order in which the 3-bit lengths of the code-length alphabet appear in a
                // dynamic block header.
                codeLengthOrder = new byte[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
            }

            int isFinal;
            do {
                // Each block begins with a final-block bit and a 2-bit type; the loop ends after
                // the block whose bit is 1.
                isFinal = readBits(1);
                int blockType = readBits(2);

                if (blockType == 0) { // Stored block
                    // Setting bitCount to 0 drops the rest of the current byte, aligning to the
                    // next one. The 16-bit length follows, then its complement, which is read
                    // past.
                    bitCount = 0;
                    int storedLength = readBits(16);
                    readBits(16); // Skip complement
                    System.arraycopy(input, offset + inputPos, output, outputPos, storedLength);
                    inputPos += storedLength;
                    outputPos += storedLength;
                } else if (blockType == 1) { // Fixed Huffman
                    decodeFixedBlock();
                } else if (blockType == 2) { // Dynamic Huffman
                    decodeDynamicBlock();
                } else {
                    throw new IOException("Invalid GZIP block");
                }
            } while (isFinal == 0);
            // The array is shared. Its valid length is outputLength, not output.length.
            return output;
        } finally {
            // Reset decoder state
            outputPos = 0;
            bitCount = 0;
            bitBuffer = 0;
            inputPos = 0;
            input = null;
        }
    }

    /**
     * Decodes a deflate block using fixed Huffman tables.
     */
    private static void decodeFixedBlock() {
        // The fixed code lengths are 8 bits for 0-143, 9 for 144-255, 7 for 256-279 and 8 for
        // 280-287. The tree is rebuilt into the shared table for every fixed block.
        byte[] litLenLengths = new byte[288];
        for (int i = 0; i < 144; i++) litLenLengths[i] = 8;
        for (int i = 144; i < 256; i++) litLenLengths[i] = 9;
        for (int i = 256; i < 280; i++) litLenLengths[i] = 7;
        for (int i = 280; i < 288; i++) litLenLengths[i] = 8;
        litLenTable = buildTree(litLenLengths, 287, litLenTable);

        byte[] distLengths = new byte[32];
        for (int i = 0; i < distLengths.length; i++) distLengths[i] = 5;
        distTable = buildTree(distLengths, 31, distTable);

        decodeBlock(litLenTable, distTable);
    }

    /**
     * Decodes a deflate block using dynamic Huffman tables.
     */
    private static void decodeDynamicBlock() {
        // The header gives three counts with a bias. For example, a 5-bit value of 29 means 286
        // literal/length codes.
        int litLenCount = readBits(5) + 257;
        int distCount = readBits(5) + 1;
        int codeLengthCount = readBits(4) + 4;

        for (int i = 0; i < 19; i++) codeLengthLengths[i] = 0;
        // Lengths arrive in codeLengthOrder's permuted order. Any entry not listed stays 0, which
        // means that code is unused.
        for (int i = 0; i < codeLengthCount; i++) {
            codeLengthLengths[codeLengthOrder[i]] = (byte) readBits(3);
        }
        codeLengthTree = buildTree(codeLengthLengths, 18, codeLengthTree);

        // One run of lengths: a repeat may cross from literal/length lengths into distance lengths.
        byte[] litLenLengths = readCodeLengths(codeLengthTree, litLenCount + distCount);
        // Only the first litLenCount entries shape this tree; the rest of the array holds the
        // distance lengths.
        litLenTable = buildTree(litLenLengths, litLenCount - 1, litLenTable);

        byte[] distLengths = new byte[distCount];
        System.arraycopy(litLenLengths, litLenCount, distLengths, 0, distCount);
        distTable = buildTree(distLengths, distCount - 1, distTable);

        decodeBlock(litLenTable, distTable);
    }

    /**
     * Decodes the compressed data of a deflate block using Huffman trees.
     */
    private static void decodeBlock(int[] litLenTree, int[] distTree) {
        int extraBits, distCode;
        int token;
        // Symbol 256 ends the block. Symbols below it are literal bytes, and symbols above it
        // start a length/distance copy.
        while ((token = decodeSymbol(litLenTree)) != 256) {
            if (token > 256) {
                token -= 257; // 0-28
                int length = lengthBase[token];
                if ((extraBits = lengthExtraBits[token]) > 0) {
                    length += readBits(extraBits);
                }

                distCode = decodeSymbol(distTree);
                int dist = distBase[distCode];
                if ((extraBits = distExtraBits[distCode]) > 0) {
                    dist += readBits(extraBits);
                }

                // The source may overlap the bytes being written when dist is smaller than length.
                // Copying forward one byte at a time repeats the pattern: dist 1 with length 5
                // writes the previous byte five more times.
                int from = outputPos - dist;
                // The length rounded down to a multiple of 4, for example 10 becomes 8, with the
                // tail loop copying the last 2. Each step stays strictly forward, so overlapping
                // copies still work.
                int copyLength = length / 4 << 2;

                // Copy optimized (4-byte blocks)
                int i;
                for (i = 0; i < copyLength; i += 4) {
                    output[outputPos++] = output[from++];
                    output[outputPos++] = output[from++];
                    output[outputPos++] = output[from++];
                    output[outputPos++] = output[from++];
                }

                // Copy remaining bytes
                for (; i < length; i++) {
                    output[outputPos++] = output[from++];
                }
            } else { // Literal
                output[outputPos++] = (byte) token;
            }
        }
    }

    /**
     * Reads a number of bits from the input stream.
     */
    private static int readBits(int count) {
        // Starts with the unread high bits of the current byte, or fetches a new byte when none
        // are left, then shifts in further bytes above them until count bits are available. For
        // example, with bitCount 5 and count 6, 3 bits come from the old byte and 3 from a new
        // one, and bitCount becomes 11 & 7 = 3.
        int bits = bitCount == 0 ? (bitBuffer = input[offset + inputPos++] & 255) : (bitBuffer >> bitCount);
        int bitInputBits = 8 - bitCount;
        while (bitInputBits < count) {
            bitBuffer = input[offset + inputPos++] & 255;
            bits |= bitBuffer << bitInputBits;
            bitInputBits += 8;
        }
        bitCount = bitCount + count & 7;
        // Masks off everything above the requested bits, since the last fetched byte may supply
        // more than needed.
        return bits & (1 << count) - 1;
    }

    /**
     * Decodes a symbol using the specified Huffman tree.
     */
    private static int decodeSymbol(int[] tree) {
        // Walks from the root at index 0, reading one bit per step: 0 follows the upper-16-bit
        // child and 1 the lower. A leaf ends the loop through its sign bit.
        int node = tree[0];
        while (node >= 0) {
            if (bitCount == 0) {
                bitBuffer = input[offset + inputPos++] & 255;
            }
            node = (bitBuffer & 1 << bitCount) == 0 ? tree[node >> 16] : tree[node & 65535];
            bitCount = bitCount + 1 & 7;
        }
        // Strips the leaf marker bit, leaving the symbol.
        return node & '\uffff';
    }

    /**
     * Builds a Huffman tree from the given bit lengths.
     */
    private static int[] buildTree(byte[] lengths, int maxSymbol, int[] tree) {
        for (int i = 0; i < lengthCounts.length; i++) lengthCounts[i] = 0;
        // Counts how many symbols use each code length. Lengths must lie between 0 and 16, the
        // bounds of lengthCounts.
        for (int i = 0; i <= maxSymbol; i++) lengthCounts[lengths[i]]++;
        int sum = 0;
        // Zeroing the count for length 0 stops unused symbols from shifting the first code of real
        // lengths.
        lengthCounts[0] = 0;
        for (int i = 0; i < nextCodes.length; i++) nextCodes[i] = 0;
        // Computes the first canonical code for each length. For lengths {2, 1, 3, 3}, the first
        // codes are 0 for length 1, 2 for length 2 and 6 for length 3, which gives codes 10, 0,
        // 110 and 111.
        for (int bits = 1; bits <= 16; bits++) {
            sum = (sum + lengthCounts[bits - 1]) << 1;
            nextCodes[bits] = sum;
        }

        // Clear the tree buffer
        int treeSize = (maxSymbol << 1) + 16;
        int i = 0;
        int alignedLimit = treeSize / 8 << 3;
        // Clears eight entries per pass, then clears the remainder singly below.
        while (i < alignedLimit) {
            tree[i] = 0;
            tree[i + 1] = 0;
            tree[i + 2] = 0;
            tree[i + 3] = 0;
            tree[i + 4] = 0;
            tree[i + 5] = 0;
            tree[i + 6] = 0;
            tree[i + 7] = 0;
            i += 8;
        }
        while (i < treeSize) {
            tree[i] = 0;
            i++;
        }

        // Index 0 is the root, so new nodes start at 1. A child field of 0 can mean "no child yet"
        // because the root is never anyone's child.
        int nextNode = 1;
        for (int symbol = 0; symbol <= maxSymbol; symbol++) {
            int bitLength;
            if ((bitLength = lengths[symbol]) != 0) {
                int code = nextCodes[bitLength]++;
                int idx = 0;
                for (int s = bitLength - 1; s >= 0; s--) {
                    int bit;
                    // Code bits are inserted most significant first, the order decodeSymbol reads
                    // them from the stream.
                    if ((bit = code & 1 << s) == 0) {
                        int leftChild;
                        if ((leftChild = tree[idx] >> 16) == 0) {
                            tree[idx] |= nextNode << 16;
                            idx = nextNode++;
                        } else {
                            idx = leftChild;
                        }
                    } else {
                        int rightChild;
                        if ((rightChild = tree[idx] & 65535) == 0) {
                            tree[idx] |= nextNode;
                            idx = nextNode++;
                        } else {
                            idx = rightChild;
                        }
                    }
                }
                // The sign bit marks a leaf, which is what ends decodeSymbol's walk.
                tree[idx] = symbol | Integer.MIN_VALUE;
            }
        }
        return tree;
    }

    /**
     * Reads code lengths for literal/length or distance tables.
     */
    private static byte[] readCodeLengths(int[] tree, int count) {
        byte[] lengths = new byte[count];
        int dst = 0;
        int rep = 0;
        int previous = 0;
        while (dst < count) {
            int value;
            // Values 0-15 are literal lengths. 16 repeats the previous length 3-6 times, 17 writes
            // 3-10 zeros, and 18 writes 11-138 zeros; for example, 18 with extra bits 127 gives
            // 138.
            if ((value = decodeSymbol(tree)) >= 16) {
                if (value == 16) {
                    rep = 3 + readBits(2);
                    value = previous;
                } else {
                    if (value == 17) {
                        rep = 3 + readBits(3);
                    } else {
                        rep = 11 + readBits(7);
                    }
                    value = 0;
                }
                while (rep-- > 0) {
                    lengths[dst++] = (byte) value;
                }
            } else {
                if (value != 0) {
                    lengths[dst++] = (byte) value;
                } else {
                    // A zero is written just by advancing, because the new array already holds
                    // zeros.
                    dst++;
                }
            }
            // After 17 or 18, value was set to 0, so a following 16 repeats a zero.
            previous = value;
        }
        return lengths;
    }
}
