package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/**
 * Restart: the first launch runs in a forked JVM (so no singleton survives), the second here, reading
 * everything back from the phone's RMS folder.
 */
public class KeptTest {
	/** The first launch: pick the save folder, add a favourite, play a track (503) and raise the volume. */
	public static void main(String[] args) throws Exception {
		try {
			firstLaunch();
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	static void firstLaunch() throws Exception {
		Phone p = new Phone("kept");
		p.waitFor(HomeScreen.class);
		p.waitForMessage();
		p.press("SELECT", "RIGHT", "RIGHT", "SELECT");   // Yêu thích without a folder -> folder picker
		p.waitFor(FolderPickerScreen.class);
		p.waitForMessage();
		p.press("SELECT", "DOWN", "SELECT", "1");        // into c/, choose it
		p.waitFor(HomeScreen.class);
		p.waitForMessage();
		p.press("SELECT", "RIGHT", "RIGHT", "RIGHT", "SELECT");
		SearchScreen s = p.waitFor(SearchScreen.class);
		SearchTest.tap(p, (Widget) s.softMenu.children.elementAt(3));
		p.emu.typeAndCommand("tình", "OK");
		SearchTest.tap(p, (Widget) s.softMenu.children.elementAt(4));
		p.waitFor(SearchResultScreen.class);
		p.press("DOWN", "2");                            // first hit to favourites
		p.waitForMessage();
		p.press("SELECT", "DOWN", "SELECT");             // second hit: fetch and play
		p.waitFor(SongPlayerScreen.class);
		p.press("2");                                    // play; "Bufferring..." holds the keys until it starts
		AppState a = AppState.getInstance();
		for (int i = 0; i < 200 && (a.audioPlayer == null || !a.audioPlayer.isPlaying()
				|| p.screen().messagePopup != null && p.screen().messagePopup.isEnabled()); i++)
			Emu.sleep(25);
		p.press("9");                                    // volume up
		for (int i = 0; i < 200 && a.volume == 60; i++)
			Emu.sleep(25);
		p.stop();
	}

	@Test
	public void settingsFavouritesAndTracksSurviveARestart() throws Exception {
		Phone.wipe(new File("target/phones/kept"));
		new File("target/phones").mkdirs();   // the first launch's log goes there, also when this test runs alone
		Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), KeptTest.class.getName())
				.redirectErrorStream(true).redirectOutput(new File("target/phones/kept-first.log")).start();
		assertEquals("first launch, see target/phones/kept-first.log", 0, first.waitFor());

		Phone p = new Phone("kept");
		HomeScreen h = p.waitFor(HomeScreen.class);
		AppState a = AppState.getInstance();
		assertEquals(2, a.launchCount);
		assertNull("no permission hint from the third launch", h.messagePopup);
		assertEquals("file:///c/", a.userPath);
		assertEquals(70, a.volume);
		MessageQueue temp = MusicCache.getInstance().tempStore;
		Track played = (Track) temp.getRecord(102);
		assertEquals("Tình đầu ngây thơ", played.title);
		assertEquals("the index read back keeps its one page", 1, ((Vector) SaveFolderTest.get(temp, "pages")).size());

		p.press("RIGHT", "RIGHT", "SELECT");             // straight to the favourites: the folder is known
		FavoriteScreen f = p.waitFor(FavoriteScreen.class);
		Vector rows = ((ScrollPane) f.softMenu.children.elementAt(0)).getListContainer().children;
		assertEquals(1, rows.size() / 2);
		assertEquals("1. Tình yêu màu nắng", ((Label) ((TrackItem) rows.elementAt(0)).children.elementAt(1)).getText());
		p.stop();
		assertTrue("the played track is on the page it was added to", temp.hasRecord(played));
	}
}
