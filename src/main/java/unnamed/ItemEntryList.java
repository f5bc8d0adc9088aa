/*
 * Holds entries in a Vector with an initial capacity of six.
 */
package unnamed;

import java.util.Vector;

public final class ItemEntryList
{
	public Vector entries = new Vector(6);
}
