package unnamed;

import java.util.Vector;

public final class ItemList2
{
	public Vector entries = new Vector(6);
}
