package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import xlib.framework.DataReader;
import xlib.framework.GameLoop;
import xlib.framework.StorageFile;

/** Jobs 1, 2 and 9: the start, Home's entries, About, and exit. */
public class StartTest {
	@Test
	public void startHomeAboutAndExit() throws Exception {
		Phone.wipe("start");
		Phone p = new Phone("start");
		p.waitFor(HomeScreen.class);
		AppState app = AppState.getInstance();
		// one request brought the hello key, the category tree and the offers
		assertEquals("nmusic-session", app.notice);
		assertEquals(6, MusicCache.getInstance().categories.items.size());
		assertEquals(2, RecordSet.getInstance().items.size());
		// first launch: the permission hint, and the launch count is saved
		assertTrue(p.waitForMessage().startsWith("Để nghe nhạc tốt nhất"));
		DataReader settings = StorageFile.open("settings");
		assertEquals(1, settings.readInt());
		p.press("SELECT");
		// a wide screen gets the icon grid of five entries
		Container grid = (Container) p.screen().softMenu.children.elementAt(0);
		assertEquals(5, grid.children.size());
		assertTrue(grid.children.elementAt(0) instanceof ButtonItem);

		open(p, 1);
		p.waitFor(CategoryScreen.class);
		p.press("SOFT2");
		// the hint shows on the first two visits only
		assertTrue(p.waitForMessage().startsWith("Để nghe nhạc tốt nhất"));
		assertEquals(2, app.launchCount);
		open(p, 2);
		p.waitFor(FolderPickerScreen.class);
		// close its hint, go back, and decline to use the shown folder
		p.press("SELECT", "SOFT2", "RIGHT", "SELECT");
		open(p, 3);
		p.waitFor(SearchScreen.class);
		p.press("SOFT2");
		open(p, 4);
		AboutScreen about = p.waitFor(AboutScreen.class);
		ScrollPane pane = (ScrollPane) about.softMenu.children.elementAt(0);
		assertEquals("-NMuzik-", ((Label) pane.getListContainer().getItem(0)).getText());
		p.press("SOFT2");
		p.waitFor(HomeScreen.class);
		// back keeps Home
		p.press("SOFT2");
		Emu.sleep(500);
		assertTrue(p.screen() instanceof HomeScreen);
		open(p, 5);
		Emu.sleep(500);
		assertNotSame(GameLoop.getInstance().getCanvas(), Emu.current());
		p.server.stop();
	}

	/** Focuses the n-th Home entry and fires it. */
	static void open(Phone p, int n) {
		p.waitFor(HomeScreen.class);
		Emu.sleep(300);
		if (p.screen().messagePopup != null && p.screen().messagePopup.isEnabled())
			p.press("SELECT");
		for (int i = 0; i < n; i++)
			p.press("DOWN");
		p.press("SELECT");
	}
}
