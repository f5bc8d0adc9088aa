/*
 * A category record read field by field from a DataReader; MusicCache matches parentId to list
 * children and to move up a level.
 */
package unnamed;

import xlib.framework.DataReader;

public final class Category
{
    public int id;
    public String name;
    public String description;

    public byte type;

    public int parentId;

    public final void readFrom(DataReader dr)
    {
        this.id = dr.readInt();
        this.name = dr.readString();
        this.description = dr.readString();
        this.type = dr.readByte();
        this.parentId = dr.readInt();
    }
}
