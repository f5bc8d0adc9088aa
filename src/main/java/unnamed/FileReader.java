package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileReader
{

	private FileConnection fc;
	InputStream is;

	public static boolean exists(final String filename)
	{
		FileConnection fc = null;
		boolean exists = false;

		try
		{
			fc = (FileConnection) Connector.open(filename, Connector.READ);
			exists = fc.exists();
			fc.close();
		}
		catch (Throwable t)
		{
			System.err.println(t.getMessage());
		}

		return exists;
	}

	public final boolean open(String source)
	{
		try
		{
			if (this.fc == null)
			{
				this.fc = (FileConnection) Connector.open(source);
				if (this.fc.exists())
				{
					this.is = this.fc.openInputStream();
				}
			}
		}
		catch (Throwable t)
		{
			System.err.println(t.getMessage());
			return false;
		}

		return true;
	}

	public final void close()
	{
		try
		{
			if (this.is != null)
			{
				this.is.close();
			}
			if (this.fc != null)
			{
				this.fc.close();
			}
		}
		catch (Throwable t)
		{

		}

		this.is = null;
		this.fc = null;
	}

	public final long getSize()
	{
		if (this.fc != null)
		{
			try
			{
				return this.fc.fileSize();
			}
			catch (Throwable t)
			{
				System.err.println(t.getMessage());
			}
		}

		return 0;
	}

	public final int read(byte[] b, int off, int length)
	{
		if (this.is != null)
		{
			try
			{
				return this.is.read(b, off, length);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}

		return 0;
	}
}
