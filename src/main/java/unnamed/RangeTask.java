package unnamed;

public final class RangeTask extends Track
{
	public int offset;
	public int length;
	public byte flags;
}
