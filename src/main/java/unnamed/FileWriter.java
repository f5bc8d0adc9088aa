package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileWriter
{

	private FileConnection connection;
	private OutputStream stream;
	private int unflushedBytes;

	public final boolean open(String source, boolean append)
	{
		if (this.connection == null)
		{
			try
			{
				System.out.println("===============open file: " + source);

				OutputStream os = null;
				FileConnection fu = (FileConnection) Connector.open(source);
				if (fu.exists())
				{
					if (append)
					{
						// move the old file aside and copy its content into a new file
						fu.rename("tmp.tmp");
						InputStream is = fu.openInputStream();
						FileConnection copy = (FileConnection) Connector.open(source);
						copy.create();
						os = copy.openOutputStream();
						byte[] data = new byte[20480];
						int num = 0;
						int i = 0;
						while ((num = is.read(data, 0, data.length)) != -1)
						{
							os.write(data, 0, num);
							if (++i >= 20)
							{
								os.flush();
								i = 0;
							}
						}
						if (i > 0)
						{
							os.flush();
						}

						this.connection = copy;
						this.stream = os;
						is.close();
						
						fu.delete();
						fu.close();

						return true;
					}
					// written from the start: a longer old content must not stay behind
					fu.truncate(0);
				}
				else
				{
					fu.create();
				}

				os = fu.openOutputStream();
				this.connection = fu;
				this.stream = os;
			}
			catch (Throwable t)
			{
				System.err.println(t.getMessage());
				t.printStackTrace();

				return false;
			}

			return true;
		}

		return false;
	}

	public final boolean write(byte[] b, int off, int length)
	{
		if (this.stream != null)
		{
			try
			{
				this.stream.write(b, off, length);

				this.unflushedBytes += length;
				if (this.unflushedBytes > 8192 * 8)
				{
					this.stream.flush();
					this.unflushedBytes = 0;
				}
			}
			catch (Throwable t)
			{
				System.err.println(t.getMessage());
				t.printStackTrace();
				return false;
			}


			return true;
		}
		return false;
	}

	public final void close()
	{
		if (this.stream != null)
		{
			try
			{
				this.stream.flush();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			try
			{
				this.stream.close();
				this.connection.close();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			this.stream = null;
			this.connection = null;
		}
	}

	public final boolean flush()
	{
		if (this.stream != null)
		{
			try
			{
				this.stream.flush();
				this.unflushedBytes = 0;
			}
			catch (Throwable t)
			{
				System.err.println(t.getMessage());
				return false;
			}
		}

		return true;
	}
}
