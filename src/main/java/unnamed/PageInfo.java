package unnamed;

/** One page of the small-memory record store: its number, free bytes, record count and size. */
final class PageInfo
{
	int page;
	int free;
	int count;
	int size;
}
