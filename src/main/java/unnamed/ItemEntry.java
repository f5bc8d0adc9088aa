package unnamed;

public final class ItemEntry
{
	public ItemEntry(ItemList2 items)
	{
	}
}
