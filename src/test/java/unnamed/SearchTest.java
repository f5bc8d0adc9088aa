/*
 * Drives an emulated phone through the app's search screen against a local stub music server. One
 * phone and one server are started before all the tests and shared by them. Each test first calls
 * openSearch, which walks back to Home from wherever the previous test stopped. The helpers poll
 * in bounded loops of short sleeps rather than waiting on events. The network-error test stops the
 * shared server and starts a new one on the same port.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.MusicServer;

/** search by title or singer, paging, playing and adding a hit to the favourites. */
public class SearchTest {
	static Phone p;
	/**
	 * Reassigned when the network-error test restarts the server, so stop() reads this field
	 * rather than p.server.
	 */
	static MusicServer server;

	@BeforeClass
	public static void start() throws Exception {
		Phone.wipe(new File("target/phones/search"));
		p = new Phone("search");
		server = p.server;
		p.waitFor(HomeScreen.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		p.emu.stop();
		server.stop();
	}

	/** Taps the middle of a widget. */
	static void tap(Phone p, Widget w) {
		// Taps the widget's centre: a widget at absX 10 and width 100 is tapped at x 60.
		p.emu.tap(w.absX + w.width / 2, w.absY + w.height / 2);
		Emu.sleep(120);
	}

	/** Back to Home (closing messages), then Tìm kiếm, the third icon. */
	static SearchScreen openSearch() {
		// At most 8 presses: SELECT closes an open message, SOFT2 steps back one screen, and the
		// loop ends once Home shows.
		for (int i = 0; i < 8 && !(p.screen() instanceof HomeScreen); i++)
			p.press(message() ? "SELECT" : "SOFT2");
		p.waitFor(HomeScreen.class);
		// Home can open with a message on top, which would take the RIGHT presses.
		if (message())
			p.press("SELECT");
		p.press("RIGHT", "RIGHT", "RIGHT", "SELECT");
		return p.waitFor(SearchScreen.class);
	}

	static boolean message() {
		return p.screen().messagePopup != null && p.screen().messagePopup.isEnabled();
	}

	/** The hits the result screen lists (a row and a divider per hit). */
	static Vector hits(SearchResultScreen r) {
		// The first child of the soft menu is a ScrollPane whose rows alternate hit and divider;
		// only TextItem rows are counted, each named by its Category tag.
		Vector rows = ((ScrollPane) r.softMenu.children.elementAt(0)).getListContainer().children, out = new Vector();
		for (int i = 0; i < rows.size(); i++)
			if (rows.elementAt(i) instanceof TextItem)
				out.addElement(((Category) ((Widget) rows.elementAt(i)).getTag()).name);
		return out;
	}

	/** Waits for a message past the "Đang tìm..." notice. */
	static String reply() {
		String m = p.waitForMessage();
		// Up to 100 polls of 50 ms, about 5 seconds, while the searching notice is still shown.
		for (int i = 0; i < 100 && m.equals("Đang tìm..."); i++) {
			Emu.sleep(50);
			m = p.waitForMessage();
		}
		return m;
	}

	static Vector waitForHits(int n) {
		SearchResultScreen r = p.waitFor(SearchResultScreen.class);
		// Returns whatever the list holds after about 5 seconds, so a wrong count fails in the
		// caller's assert.
		for (int i = 0; i < 100 && hits(r).size() != n; i++)
			Emu.sleep(50);
		return hits(r);
	}

	@Test
	public void titleSearchPagesPlaysAndAddsToFavourites() throws Exception {
		openSearch();
		p.press("DOWN", "DOWN", "DOWN", "SELECT");       // past the two choices to the field: native TextBox
		p.emu.typeAndCommand("tình", "OK");
		p.press("DOWN", "SELECT");                       // TÌM
		Vector page = waitForHits(20);
		assertEquals("Tình yêu màu nắng", page.elementAt(0));
		// Key 3 pages forward: the 20 hits plus 2 more make 22 for "tình".
		p.press("3");
		assertEquals(2, waitForHits(2).size());
		p.press("3");
		assertEquals("Đã hết kết quả tìm kiếm!", p.waitForMessage());
		// SELECT closes the popup and key 1 returns to the first page, which must match the first
		// fetch.
		p.press("SELECT", "1");
		assertEquals(page, waitForHits(20));

		p.press("DOWN", "2");                            // first hit to the favourites
		assertEquals("Thêm vào danh sách yêu thích thành công!", p.waitForMessage());
		assertTrue(AppState.getInstance().isFavorite(101));
		// A second add of the same hit is reported as a duplicate.
		p.press("SELECT", "2");
		assertEquals("Bài hát này đã có trong Yêu thích", p.waitForMessage());

		p.press("SELECT", "DOWN", "SELECT");             // second hit: fetched and played
		p.waitFor(SongPlayerScreen.class);
		assertEquals("Tình đầu ngây thơ", AppState.getInstance().getCurrentTrack().title);
		// The server writes the singer into the album slot of a track record.
		assertEquals("Thanh Trúc", AppState.getInstance().getCurrentTrack().album);
	}

	@Test
	public void emptyQueryUnmatchedQueryAndSingerSearch() throws Exception {
		SearchScreen s = openSearch();
		// Child 3 is the query field, child 4 the TÌM button, child 1 the mode choice list.
		Widget field = (Widget) s.softMenu.children.elementAt(3), find = (Widget) s.softMenu.children.elementAt(4);
		tap(p, find);
		assertEquals("Bạn cần tìm từ khóa tìm kiếm", p.waitForMessage());
		p.press("SELECT");
		tap(p, field);
		p.emu.typeAndCommand("không có bài này", "OK");
		tap(p, find);
		assertEquals("Không tìm thấy kết quả! Bạn hãy thử lại.", reply());
		p.press("SELECT");

		tap(p, (Widget) ((SelectionList) s.softMenu.children.elementAt(1)).children.elementAt(1));   // "Tên ca sĩ"
		tap(p, field);
		p.emu.typeAndCommand("Lily Brook", "OK");
		tap(p, find);
		Vector hits = waitForHits(2);
		assertEquals("Summer Rain", hits.elementAt(0));
		assertEquals("Hello Tomorrow", hits.elementAt(1));
	}

	@Test
	public void serverDownShowsNetworkError() throws Exception {
		SearchScreen s = openSearch();
		tap(p, (Widget) s.softMenu.children.elementAt(3));
		p.emu.typeAndCommand("tình", "OK");
		// Kept so the new server listens on the port the client already uses.
		int port = server.getPort();
		server.stop();
		try {
			tap(p, (Widget) s.softMenu.children.elementAt(4));
			assertEquals("Lỗi mạng, Bạn hãy thử lại lần nữa!", reply());
		} finally {
			// Runs even when the assert fails, so later tests and stop() still have a server.
			server = MusicServer.start(port, new File("stubs/data"));
		}
	}
}
