/*
 * Reads a count-prefixed list of Category entries from a DataReader into the public items vector,
 * replacing any earlier list.
 */
package unnamed;

import java.util.Vector;
import xlib.framework.DataReader;

public final class ListLoader
{

    public ListLoader()
    {
    }

    public final void read(DataReader fileData)
    {
        if(items != null)
        {
            items.removeAllElements();
            items = null;
        }
        System.gc();
        items = new Vector();
        int itemCount = fileData.readInt();

        // A zero or negative count leaves items as an empty vector.
        if(itemCount <= 0)
            return;
        for(int i = 0; i < itemCount; i++)
        {
            Category item = new Category();
            item.readFrom(fileData);
            items.addElement(item);
        }

    }

    public Vector items;
    public int count;
}
