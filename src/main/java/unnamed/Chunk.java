package unnamed;

import xlib.framework.DataReader;

/** An entry of the offers list (RecordSet), read from the server's reply. */
public abstract class Chunk {
	public abstract void read(DataReader src);
}
