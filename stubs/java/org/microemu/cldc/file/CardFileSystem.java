/*
 * MicroEmulator's file system (org.microemu.cldc.file.FileSystem, the phone's memory card) with the
 * rename that JSR-75 specifies: after FileConnection.rename the connection refers to the file by its
 * new name. MicroEmulator 2.0.4 keeps the old name, so reading or deleting through the connection
 * after a rename misses the file. Host-side code, not part of the MIDlet.
 */
package org.microemu.cldc.file;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import org.microemu.microedition.ImplFactory;

public class CardFileSystem extends FileSystem
{
	public void registerImplementation(Map parameters)
	{
		super.registerImplementation(parameters);
		final String fsRoot = (String) parameters.get(fsRootConfigProperty);
		ImplFactory.unregistedGCF("file", ImplFactory.getCGFImplementation(Connection.PROTOCOL + "/"));
		ImplFactory.registerGCF("file", new FileSystemConnectorImpl(fsRoot)
		{
			public javax.microedition.io.Connection open(String name, int mode, boolean timeouts) throws IOException
			{
				return new FileSystemFileConnection(fsRoot, name.substring(PROTOCOL.length()), this)
				{
					public void rename(String newName) throws IOException
					{
						super.rename(newName);
						try
						{
							Field f = FileSystemFileConnection.class.getDeclaredField("file");
							f.setAccessible(true);
							f.set(this, new File(((File) f.get(this)).getParentFile(), newName));
						}
						catch (ReflectiveOperationException e)
						{
							throw new IOException(e.toString());
						}
					}
				};
			}
		});
	}
}
