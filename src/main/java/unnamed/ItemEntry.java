package unnamed;

public final class ItemEntry
{
	public ItemEntry(ItemEntryList items)
	{
	}
}
