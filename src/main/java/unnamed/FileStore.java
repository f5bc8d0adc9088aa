package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileStore
{
	String basePath = null;
	
	public final FileReader openFile(String path)
	{
	    if (exists(path))
	    {
	        FileReader file = new FileReader();
	        file.open(basePath + path);
	        return file;
	    }
		return null;
	}
	
	public final FileWriter openWriter(String path, boolean append)
	{
		FileWriter file = new FileWriter();
		if (file.open(basePath + path, append))
		{
			return file;
		}
		return null;
	}
	
	public final boolean selfTest()
	{
		String testPath = "test";

		FileWriter tmp = openWriter(testPath, false);
		boolean passed = false;
		if (tmp != null)
		{
			byte[] data = new byte[1024];
			tmp.write(data, 0, data.length);
			if (tmp.flush())
			{
				passed = true;
			}
			tmp.close(); 
			deleteFile(testPath);
		}
		return passed;
	}
	
	public final boolean exists(String path)
	{
		path = basePath + path;
		boolean ok = false;
		try
		{
			FileConnection fu = (FileConnection) Connector.open(path, Connector.READ); 
			ok = fu.exists();
			fu.close();
		}
		catch (Throwable t)
		{
			System.err.println(t.getMessage());
		}
		return ok;
	}
	
	public final void setBasePath(String basepath, boolean create)
	{
		basePath = basepath;
		if (create)
		{
			try
			{
				FileConnection fu = (FileConnection) Connector.open(basePath); 
				if (!fu.exists())
				{
					fu.mkdir();
				}
				fu.close();
			}
			catch (Throwable t)
			{
				System.err.println(t.getMessage());
			}
		}
	}
	
	public static boolean deleteAbsolute(String fn)
	{
		try
		{
			FileConnection fu = (FileConnection) Connector.open(fn, Connector.WRITE);
			fu.delete();
			fu.close();
		}
		catch (Throwable t)
		{
			return false;
		}

		return true;
	}

	public final void deleteFile(String filename)
	{
		filename = basePath + filename;
		
		try
		{
			FileConnection fu = (FileConnection) Connector.open(filename, Connector.WRITE);
			fu.delete();
			fu.close();
		}
		catch (Throwable t)
		{
			return;
		}
	}
}
