package unnamed;

import java.util.Vector;

import xlib.framework.DataReader;

public final class Pager
{
	public byte mode;
	private static Pager instance;
	public String query;
	public int windowEnd;
	public int windowStart;
	public static int pageSize;
	private int totalCount;

	public Vector items;

	static
	{
		instance = null;
		pageSize = 20;
	}

	public Pager()
	{
		this.mode = 0;
	}

	public static Pager getInstance()
	{
		if (instance == null)
			instance = new Pager();
		return instance;
	}

	public final void readFrom(final DataReader rd)
	{
		this.totalCount = rd.readInt();
		this.windowStart = rd.readInt();
		this.windowEnd = rd.readInt();

		int count = rd.readInt();
		if (count > 0)
		{
			if (this.items != null)
			{
				this.items.removeAllElements();
				this.items = null;
			}

			this.items = new Vector();
			for (int i = 0; i < count; ++i)
			{
				Category item = new Category();
				item.readFrom(rd);
				this.items.addElement(item);
			}
		}
	}

	public final void reset()
	{
		this.query = null;
		this.mode = 0;
		this.windowStart = -1;
		this.windowEnd = -1;
		this.totalCount = 0;
		if (this.items != null)
		{
			this.items.removeAllElements();
			this.items = null;
		}
	}

	public final boolean isEnd()
	{
		if (this.windowEnd >= this.totalCount)
			return true;
		return false;
	}

	public final boolean isAtStart()
	{
		if (this.windowStart <= 0)
			return true;
		return false;
	}

	public final boolean nextPage()
	{
		if (this.windowEnd >= this.totalCount)
			return false;

		this.windowStart += pageSize;
		this.windowEnd = this.windowStart + pageSize;

		return true;
	}

	public final boolean previousPage()
	{
		if (this.windowStart <= 0)
			return false;

		this.windowStart -= pageSize;
		this.windowEnd = this.windowStart + pageSize;

		return true;
	}
}
