package unnamed;

import xlib.framework.DataReader;

/** A binary offers entry: an int length, then that many bytes. */
public final class BinaryChunk extends Painter {
	public byte[] data;

	public final void paint(DataReader src) {
		data = new byte[src.readInt()];
		src.readBytes(data, 0, data.length);
	}
}
