package unnamed;

import xlib.framework.DataReader;
import xlib.framework.DataWriter;

public abstract class Message
{
	public int kind;
	public int writeTo(DataWriter wtr)
	{
		return 0;
	}
	public void parse(DataReader rdr)
	{
	}
}
