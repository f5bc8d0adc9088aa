package unnamed;

import java.util.Vector;

public abstract class MessageQueue
{
	public abstract void clearRecords();
	public abstract void removeRecord(Message record);
	public abstract void addRecord(Message record);
	public abstract Vector getRecords();
	public abstract boolean hasRecord(Message track);
	public abstract boolean hasIndex(int i);
	public abstract Message getRecord(int i);
	public abstract void putSetting(final String key, final int value);
}
