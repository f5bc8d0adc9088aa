/*
 * Holds the music catalogue as a lazily built singleton. The first getInstance call creates two
 * track stores, sized by the device's memory class, and two ListLoader lists, then loads the
 * category list from persistent storage. getItems lists the children of categoryId and falls back
 * to the content list. getCategoryId gives a category's parent for moving up a level, and
 * selectItem sets currentItem from the temporary or the content store.
 */
package unnamed;

import java.util.Vector;

import xlib.framework.DataReader;
import xlib.framework.GameLoop;
import xlib.framework.PublicStorage;

public final class MusicCache
{
    /**
     * Record names by list type; loadStore reads only the first.
     */
    static final String[] storeNames = {"music_cate", "music_content", "music_content_index"};

    private static MusicCache instance = new MusicCache();

    public ListLoader categories;

    public ListLoader contents;

    /**
     * Searched first by selectItem, and created with the smaller setting of the two stores.
     */
    public MessageQueue tempStore;

    public MessageQueue contentStore;

    /**
     * Track chosen by selectItem; its kind lets a repeated selection of the same index return
     * early.
     */
    public Track currentItem;

    /**
     * Category whose children getItems returns; 0 at the start.
     */
    public int categoryId = 0;

    private MusicCache()
    {}

    /**
     * Only type 0 reads anything, and the record is used only when its first int is 34; otherwise
     * categories keep what they held.
     */
    private void loadStore(byte type)
    {
        DataReader reader;
        if (type == 0) if ((reader = PublicStorage.readRecord(MusicCache.storeNames[0])) != null)
        {
            final int marker = reader.readInt();
            if (marker != 34) return;

            this.categories.read(reader);
        }
    }

    public static MusicCache getInstance()
    {
        // contentStore doubles as the initialized flag: the first call builds everything, and
        // later calls return the instance as it is.
        if (MusicCache.instance.contentStore == null)
        {
            // High-memory devices get RankingList stores with settings 100 and 5; others get
            // RecordStore with 8 and 2.
            if ((GameLoop.isHighMemory()))
            {
                MusicCache.instance.contentStore = new RankingList();
                MusicCache.instance.tempStore = new RankingList();
                MusicCache.instance.contentStore.putSetting("music_content", 100);
                MusicCache.instance.tempStore.putSetting("music_content_temp", 5);
            }
            else
            {
                MusicCache.instance.contentStore = new RecordStore();
                MusicCache.instance.tempStore = new RecordStore();
                MusicCache.instance.contentStore.putSetting("music_content", 8);
                MusicCache.instance.tempStore.putSetting("music_content_temp", 2);
            }

            if (MusicCache.instance.categories == null) MusicCache.instance.categories = new ListLoader();
            if (MusicCache.instance.contents == null) MusicCache.instance.contents = new ListLoader();
            // only type 0 (the category list) is read from storage
            MusicCache.instance.loadStore((byte) 2);
            MusicCache.instance.loadStore((byte) 1);
            MusicCache.instance.loadStore((byte) 0);
        }

        return MusicCache.instance;
    }

    /**
     * For type 0, returns the categories whose parentId equals categoryId. If there are none, it
     * returns the contents list when its first element's parentId matches, and null otherwise. For
     * example, categories 1 and 2 under 0 and 3 under 1 give [1, 2] for categoryId 0 and [3] for
     * categoryId 1. Other types return null.
     */
    public final Vector getItems(byte listType)
    {
        if (listType == 0)
        {
            if ((this.categories != null) && (this.categories.items.size() > 0))
            {
                final ListLoader list = this.categories;
                final int parentId = this.categoryId;
                Vector result;
                if ((list.items != null) && (list.items.size() > 0))
                {
                    // categories below the current one
                    final int size = list.items.size();
                    final Vector matches = new Vector();
                    for (int i = 0; i < size; i++)
                    {
                        final Category cat = (Category) list.items.elementAt(i);
                        if (cat.parentId == parentId)
                        {
                            matches.addElement(cat);
                        }
                    }
                    result = matches.size() <= 0 ? null : matches;
                }
                else
                {
                    result = null;
                }
                if (result != null) return result;

                if ((this.contents != null) && (this.contents.items != null) && (this.contents.items.size() > 0))
                {
                    final int itemParent = ((Category) this.contents.items.elementAt(0)).parentId;
                    if (itemParent == this.categoryId)
                    {
                        // The contents vector itself is returned, and only its first element's
                        // parentId is checked.
                        return this.contents.items;

                    }
                    else
                    {
                        return null;
                    }

                }
                else
                {
                    return null;
                }

            }
            else
            {
                return null;
            }

        }
        else if (listType == 1)
        {
            return null;

        }
        else
        {
            return null;
        }

    }

    public final boolean selectItem(int index)
    {
        // Selecting the index that is already current succeeds without a lookup.
        if (this.currentItem != null) if (this.currentItem.kind == index)
        {
            return true;
        }

        Track t = null;
        try
        {
            // The temporary store is searched before the content store. When neither has the
            // index, currentItem stays as it was.
            // Nor is a record without a path taken (a favourite added from a list): it is fetched.
            t = (Track) MusicCache.getInstance().tempStore.getRecord(index);
            if (t == null) t = (Track) MusicCache.getInstance().contentStore.getRecord(index);
        }
        catch (Exception e)
        {
            System.err.println(e.getMessage());
        }

        if (t != null && t.path != null && t.path.length() > 0)
        {
            this.currentItem = t;
            return true;
        }
        return false;
    }

    /**
     * For type 0, returns the parentId of the category whose id equals kind, one level up; other
     * types and an empty list give -1.
     */
    public final int getCategoryId(int kind, byte type)
    {

        if (type == 0)
        {
            if ((this.categories != null) && (this.categories.items.size() > 0))
            {
                final ListLoader list = this.categories;
                Category found;
                if ((list.items != null) && (list.items.size() > 0))
                {
                    // look up the category with this id
                    final int size = list.items.size();
                    found = null;
                    for (int i = 0; i < size; i++)
                    {
                        final Category cat = (Category) list.items.elementAt(i);
                        if (cat.id == kind)
                        {
                            found = cat;
                            break;
                        }
                    }
                }
                else
                {
                    found = null;
                }
                return found.parentId;
            }
            else
            {
                return -1;
            }

        }
        else if (type == 1)
        {
            return -1;

        }
        else
        {
            return -1;
        }

    }

}
