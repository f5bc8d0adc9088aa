package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

import xlib.framework.DataReader;
import xlib.framework.StorageFile;

/** the folder picker lists the card, marks MP3s, refuses a folder it cannot write, deletes a file, saves the folder. */
public class SaveFolderTest {
	@Test
	public void pickDeleteAndSaveFolder() throws Exception {
		Phone.wipe(new File("target/phones/savefolder"));
		Phone p = new Phone("savefolder");
		File c = new File(p.dir, "card/c");
		new File(c, "bad/test").mkdirs();   // the write test's file name is taken by a folder
		new File(c, "music").mkdirs();
		new FileOutputStream(new File(c, "music/song.mp3")).close();
		new FileOutputStream(new File(c, "music/notes.txt")).close();
		p.waitFor(HomeScreen.class);
		p.waitForMessage();
		p.press("SELECT", "RIGHT", "RIGHT", "SELECT");   // Yêu thích without a save folder
		FolderPickerScreen picker = p.waitFor(FolderPickerScreen.class);
		assertEquals("Chọn thư mục lưu bài hát (nên sử dụng SDCard).", p.waitForMessage());
		p.press("SELECT");
		FileBrowser fb = (FileBrowser) picker.softMenu.children.elementAt(2);
		Label path = (Label) picker.softMenu.children.elementAt(0);
		assertNull(fb.getCurrentDirectory());
		assertTrue("fire with no entry marked opens nothing", fb.handleKey(-16));
		open(p, fb, "c/");
		assertEquals("file:///c/", path.getText());
		open(p, fb, "bad/");
		p.press("1");
		assertEquals("Lỗi! Không thể lưu vào thư mục đã chọn, Chọn thư mục khác.", p.waitForMessage());
		assertNull(picker.game.userPath);
		p.press("SELECT");
		open(p, fb, "..");
		open(p, fb, "music/");
		assertEquals("file:///c/music/", path.getText());
		assertSame(picker.game.loadImage(AppState.ICON_MUSIC), icon(p, fb, "song.mp3/"));
		assertSame(picker.game.loadImage(AppState.ICON_FILE), icon(p, fb, "notes.txt/"));
		p.press("2");
		assertEquals("Xóa file: <notes.txt/> ?", p.waitForMessage());
		p.press("SELECT");   // Có
		assertFalse(new File(c, "music/notes.txt").exists());
		assertTrue(new File(c, "music/song.mp3").exists());
		p.press("SOFT2");   // back with a changed folder
		assertEquals("Bạn có muốn sử dụng thư mục này để lưu bài hát?", p.waitForMessage());
		p.press("SELECT");
		p.waitFor(HomeScreen.class);
		assertEquals("file:///c/music/", picker.game.userPath);
		DataReader saved = StorageFile.open("settings");
		saved.readInt();
		assertEquals("file:///c/music/", saved.readUTF());
		p.stop();
	}

	/** In the folder picker that has just opened: close its hint, open c/ and choose it ("1"). */
	static void chooseCard(Phone p) {
		FolderPickerScreen picker = p.waitFor(FolderPickerScreen.class);
		p.waitForMessage();
		p.press("SELECT");
		open(p, (FileBrowser) picker.softMenu.children.elementAt(2), "c/");
		p.press("1");
	}

	/** Moves the focus down to the entry and opens it. */
	static void open(Phone p, FileBrowser fb, String name) {
		focus(p, fb, name);
		p.press("SELECT");
	}

	static void focus(Phone p, FileBrowser fb, String name) {
		for (int i = 0; i < 6 && !(name + "/").replace("//", "/").equals(fb.getCurrentDirectory()); i++)
			p.press("DOWN");
		assertEquals((name + "/").replace("//", "/"), fb.getCurrentDirectory());
	}

	static Object icon(Phone p, FileBrowser fb, String name) throws Exception {
		focus(p, fb, name);
		Field f = FileEntry.class.getDeclaredField("icon");
		f.setAccessible(true);
		return f.get(((ScrollPane) get(fb, "scrollPane")).getListContainer().previousChild());
	}

	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
