/*
 * Browses the local file system through FileConnection, holding each listing as two parallel
 * collections: names in a Vector and type codes in an IntQueue. navigateTo and refresh fill these
 * through listDirectory or showRoots, then rebuildItems turns them into FileEntry rows inside the
 * ScrollPane. openSelected reads the marked row's tag. It either descends by navigating to the
 * current URL plus that name, or, for "..", strips the last path segment. Key and pointer input is
 * passed to the scroll pane, except one key code that opens the marked entry.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import xlib.framework.Host;
import xlib.framework.IntQueue;
import xlib.framework.Layer;
import xlib.framework.Overlay;

public final class FileBrowser extends Widget {
	
	// icons
	private Overlay folderIcon;
	private Overlay fileIcon;

	// font
	private TextRenderer font;
	
	// url
	private String url;

	private ScrollPane scrollPane;
	
	/**
	 * Parallel to entryTypes: index i in both describes the same entry, and every path that clears
	 * one clears the other.
	 */
	private Vector entries = new Vector();
	
	// 0 - file, 1 - folder, 2 - music file
	private IntQueue entryTypes = new IntQueue(20);
	
	/**
	 * Used for type 2 rows; if null, FileEntry draws no icon and does not shift the label.
	 */
	private Overlay musicIcon;
	
	/**
	 * File browser, only supports local file system access.
	 */
	public FileBrowser(Host host, TextRenderer font) {
		super(host);
		
		// scrollable item list
		scrollPane = new ScrollPane(host);
		scrollPane.attachTo(this);

		this.font = font;
		
		// Only the starting URL; nothing is listed until navigateTo or refresh runs.
		url = "file:///";
	}
	
	/**
	 * Current URL.
	 */
	public final String getPath() {
		return url;
	}
	
	/**
	 * Retrieves name of the currently marked file or folder,
	 * ending with a slash.
	 */
	public final String getCurrentDirectory() {
		// retrieve currently marked item
		Widget w;
		// ItemList.paint sets this to the pressed row, so the result is null while no row is
		// pressed.
		if ((w = scrollPane.getListContainer().previousChild()) == null) {
			return null;
		}
		
		String name = (String) w.getTag();
		// Example: "Music" becomes "Music/", while "Music/" is returned unchanged.
		if (name.charAt(name.length() - 1) != '/') {
			name += "/";
		}
		
		return name;
	}
	
	/**
	 * Display list of file system roots.
	 */
	private void showRoots() {
		// Resetting the URL makes a following ".." or child navigation start from the root; rows
		// are not rebuilt here, so callers follow with rebuildItems.
		url = "file:///";
		entries.removeAllElements();
		entryTypes.clear();
		Enumeration e = FileSystemRegistry.listRoots();
		while (e.hasMoreElements()) {
			String p = (String) e.nextElement();
			entries.addElement(p);
			// Roots are marked type 1, so they get the folder icon.
			entryTypes.add(1);
			System.out.println("\t" + p);
		}
	}
	
	/**
	 * Open URL display its contents.
	 */
	private boolean listDirectory(String url) {
		FileConnection fc = null;
		try {
			// The URL must end with '/', because child URLs are formed as url + p below.
			fc = (FileConnection) Connector.open(url);
			if (!fc.isDirectory()) {
				fc.close();
				// For a file, the current listing and this.url are left untouched.
				return false;
			}

			Enumeration e = fc.list("*", true);
			// The old listing is cleared only after the list call has succeeded.
			entries.removeAllElements();
			entryTypes.clear();
			
			// ".." always sits at index 0 and is typed as a folder.
			entries.addElement(new String(".."));
			entryTypes.add(1);
			
			while (e.hasMoreElements()) {
				String p = (String) e.nextElement();
				int type = 0;
				
				try {
					FileConnection entryConnection;
					// Each entry is opened separately to test for a directory; any failure leaves
					// it typed as a plain file.
					if ((entryConnection = (FileConnection) Connector.open(url + p)).isDirectory()) {
						type = 1;
					}
					entryConnection.close();
				} catch (Throwable t) {					
				}
				
				if (type == 0) {
					// check filename for music file type
					boolean musicFile = false;
					
					// Example: "song.MP3" has length 8, so pos is 5. 'M' and 'P' fall below 'a'
					// and get 32 added, becoming 'm' and 'p'. The third character is compared as
					// it is, so the entry becomes type 2.
					if (p != null && p.length() > 4) {
						// first character of the extension
						int pos = p.length() - 3;
						if (pos > 0) {
							char a = p.charAt(pos);
							if (a < 'a') a += 32;
							char b = p.charAt(pos + 1);
							if (b < 'a') b += 32;
							char c = p.charAt(pos + 2);
							
							// crude check, just ends with "mp3"
							if (a == 'm' && b == 'p' && c == '3') {
								musicFile = true;
							}
						}
					}
					
					if (musicFile) {
						type = 2;
					}
				}
				
				entries.addElement(p);
				entryTypes.add(type);
			}
			
			fc.close();
			
			// The URL is committed only once a listing has fully succeeded.
			this.url = url;
			
			return true;			
		} catch (Throwable t) {
			System.out.println(t.getMessage());
			try {
				if (fc != null) fc.close();
			} catch (Throwable t2) {
			}
			// On any failure the roots are shown instead, which also resets the URL.
			showRoots();
			
			return false;
		}
	}
	
	public final void setSize(int w, int h) {
		super.setSize(w, h);
		scrollPane.setSize(w, h);
	}

	public final void paint(Layer g) {
		scrollPane.paint(g);
	}
	
	public final boolean handleKey(int code) {
		switch (code) {
		case -16:
			// open the marked entry
			openSelected();
			break;
		case -2:
		case -1:
			// pass navigation keys to the list
			scrollPane.handleKey(code);
			break;
		default:
			// Unhandled codes return false so the caller can handle them.
			return false;
		}
		
		return true;
	}

	final void openSelected() {
		// retrieve currently marked item
		Widget w = scrollPane.getListContainer().previousChild();
		if (w == null) {
			return;
		}
		
		String name = (String) w.getTag();
		
		if (name.compareTo("..") == 0) {
			// go back
			if (url.compareTo("file:///") == 0) {
				showRoots();
			} else {
				// strip last part of URL
				int len = url.length();
				int p1 = len - 2; // last one is delimiter
				
				// scan for the last slash
				boolean slash = false;
				while (p1 > 0) {
					char c = url.charAt(p1);
					if (c == '/') {
						slash = true;
						break;
					}
					--p1;
				}
				
				// If no slash is found, the listing is left unchanged.
				if (slash) {
					String mpath = url.substring(0, p1);
					mpath = mpath + "/";
					if (listDirectory(mpath)) {
						url = mpath;
					}
					
					rebuildItems();
				}
				
			}
			
			return;
		}
		
		// Directory names already end with '/', so appending the name keeps the URL in directory
		// form.
		if (url.charAt(url.length() - 1) != '/') {
			url += "/";
		}

		// A file name reaches navigateTo as well; listDirectory rejects it and the current listing
		// is simply rebuilt.
		navigateTo(url + name);
	}
	
	/**
	 * Change URL and display its contents.
	 */
	public final void navigateTo(String url) {
		// make sure we always have a valid URL
		if (url == null || url.length() == 0) {
			showRoots();
		} else {
			listDirectory(url);
		}
		
		// update UI
		rebuildItems();
	}

	/**
	 * Each row is tagged with its name, which openSelected and getCurrentDirectory read back.
	 */
	private void rebuildItems() {
		scrollPane.resetList();
		for (int i = 0; i < entries.size(); i++) {
			String p = (String) entries.elementAt(i);
			
			Overlay icon;
			int type;
			
			// Type 1 selects the folder icon, 2 the music icon, and anything else the file icon.
			if ((type = entryTypes.get(i)) == 1) {
				icon = folderIcon;
			} else if (type == 2) {
				icon = musicIcon;
			} else {
				icon = fileIcon;
			}
			
			FileEntry fe = new FileEntry(this, p, font, icon);
			fe.setTag(p);

			scrollPane.getListContainer().addChild(fe);
		}
	}

	public final void setMusicIcon(Overlay icon) {
		musicIcon = icon;
	}
	
	public final void setIcons(Overlay dir, Overlay file) {
		folderIcon = dir;
		fileIcon = file;
	}

	public final void layout() {
		super.layout();
		scrollPane.layout();
	}

	public final void refresh() {
		navigateTo(url);
		rebuildItems();
	}

	public final boolean handleClick(int x, int y) {
		boolean h;
		if ((h = scrollPane.handleClick(x, y))) {
			return h;
		}
		
		return false;
	}

	public final boolean onPointerMove(int x, int y) {
		return scrollPane.onPointerMove(x, y);
	}

	public final boolean onPointerDown(int x, int y) {
		return scrollPane.onPointerDown(x, y);
	}
}
