package unnamed;

import xlib.framework.DataReader;

/** An entry of the offers list (RecordSet), read from the server's reply. */
public abstract class Painter {
	public abstract void paint(DataReader src);
}
