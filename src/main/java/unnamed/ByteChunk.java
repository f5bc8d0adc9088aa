package unnamed;

public final class ByteChunk
{
	byte[] data;
}
