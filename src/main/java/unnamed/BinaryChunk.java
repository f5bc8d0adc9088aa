package unnamed;

import xlib.framework.DataReader;

/** A binary offers entry: an int length, then that many bytes. */
public final class BinaryChunk extends Chunk {
	public byte[] data;

	public final void read(DataReader src) {
		data = new byte[src.readInt()];
		src.readBytes(data, 0, data.length);
	}
}
