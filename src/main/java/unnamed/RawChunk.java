package unnamed;

public final class RawChunk
{
    public byte[] data;
}
