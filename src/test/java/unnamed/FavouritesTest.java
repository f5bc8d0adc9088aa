package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

import xlib.framework.DataReader;
import xlib.framework.StorageFile;

/** favourites added from a category list, their paths asked from the server, downloaded, deleted, played. */
public class FavouritesTest {
	@Test
	public void addFillDownloadDeleteAndPlay() throws Exception {
		Phone.wipe(new File("target/phones/favourites"));
		final Phone p = new Phone("favourites");
		final AppState app = AppState.getInstance();
		File saved = new File(p.dir, "card/c/audio_nt");
		p.waitFor(HomeScreen.class);
		p.waitForMessage();
		p.press("SELECT", "RIGHT", "SELECT");   // the first entry (the categories)
		p.waitFor(CategoryScreen.class);
		p.press("SELECT", "SELECT");   // Nhạc Việt, Nhạc trẻ
		SaveSongTest.focused(p, "Tình yêu màu nắng");
		p.press("2");
		p.waitFor(FavoriteScreen.class);
		p.press("1");
		assertEquals("Sorry! No article to play", p.waitForMessage());
		p.press("SELECT", "SOFT2");
		p.waitFor(CategoryScreen.class);
		SaveSongTest.focused(p, "Tình yêu màu nắng");
		p.press("1");
		assertEquals("Thêm vào danh sách yêu thích thành công!", p.waitForMessage());
		p.press("SELECT", "1");
		assertEquals("Bài hát này đã có trong Yêu thích", p.waitForMessage());
		p.press("SELECT", "DOWN");
		SaveSongTest.focused(p, "Tình đầu ngây thơ");
		p.press("1");
		p.waitForMessage();
		p.press("SELECT", "DOWN");
		SaveSongTest.focused(p, "Chuyện tình mùa hạ");
		p.press("1");
		p.waitForMessage();
		p.press("SELECT");

		// the favourites screen asks the server for the missing paths (502)
		final Vector favs = app.getFileList();
		assertNull(((Track) favs.elementAt(0)).path);
		p.press("2");
		final FavoriteScreen screen = p.waitFor(FavoriteScreen.class);
		SaveSongTest.until(new Callable<Boolean>() { public Boolean call() { return ((Track) favs.elementAt(2)).path != null; } });
		assertTrue(((Track) favs.elementAt(0)).path.endsWith("/a/101.mp3"));
		TrackItem row = (TrackItem) row(screen, 0);
		assertEquals("1. Tình yêu màu nắng", ((Label) row.children.elementAt(1)).getText());
		assertTrue(row.details.getText().startsWith("#Duration: "));
		assertTrue(row.details.getText().contains("; #File size: "));

		// 4 opens the folder picker; 2 then downloads the missing songs one after the other
		p.press("4");
		SaveFolderTest.chooseCard(p);
		p.waitFor(FavoriteScreen.class);
		p.press("2");
		SaveSongTest.until(new Callable<Boolean>() { public Boolean call() { return "Downloading process done.".equals(p.waitForMessage()); } });
		assertTrue(new File(saved, "101.mp3").exists());
		assertTrue(new File(saved, "102.mp3").exists());
		assertTrue(new File(saved, "103.mp3").exists());
		assertFalse(screen.optionBar.labels.contains("2.Tải"));   // nothing is left to download
		for (int i = 0; i < 3; i++)   // each row shows the saved song's duration
			assertTrue(((TrackItem) row(screen, i)).details.getText(), ((TrackItem) row(screen, i)).details.getText().matches("#Duration: 0:00:0[1-9]; .*"));
		p.press("SELECT");

		// 1 plays the list in a loop from the card: when the first saved song ends, the second plays
		p.press("1");
		SaveSongTest.until(new Callable<Boolean>() { public Boolean call() { AudioStreamPlayer a = app.audioPlayer; return app.getCurrentTrack().kind == 102 && a != null && a.isPlaying(); } });

		// 3 deletes the focused favourite (here the one playing) after a yes: list, card and store;
		// the loop goes on with the song that followed it
		assertSame(row(screen, 1), ((ScrollPane) SaveFolderTest.get(screen, "scrollBar")).getListContainer().previousChild());
		p.press("3");
		assertEquals("Remove the selected article from Favorite?", p.waitForMessage());
		p.press("SELECT");
		SaveSongTest.until(new Callable<Boolean>() { public Boolean call() { AudioStreamPlayer a = app.audioPlayer; return favs.size() == 2 && a != null && a.isPlaying(); } });
		assertEquals(103, app.getCurrentTrack().kind);
		assertEquals(101, ((Track) favs.elementAt(0)).kind);
		assertFalse(new File(saved, "102.mp3").exists());
		DataReader stored = StorageFile.open("music_content_index0");
		assertEquals(34, stored.readInt());
		assertEquals(2, stored.readInt());
		p.press("9");   // 9 raises the volume
		assertEquals(70, app.volume);
		assertEquals("Volume: 70", ((Label) screen.footerPopup.children.elementAt(0)).getText());

		// deleting a row above the one playing: the song after the playing one comes next; it is not
		// saved yet, so it is fetched in the loop, and its own record gets the duration
		p.press("SOFT2");
		p.waitFor(CategoryScreen.class);
		SaveSongTest.moveTo(p, "DOWN", "Tình bạn");
		p.press("1", "SELECT", "2");
		p.waitFor(FavoriteScreen.class);
		SaveSongTest.until(new Callable<Boolean>() { public Boolean call() { return ((Track) favs.elementAt(2)).path != null; } });
		p.press("1");
		SaveSongTest.until(new Callable<Boolean>() { public Boolean call() { AudioStreamPlayer a = app.audioPlayer; return app.getCurrentTrack().kind == 103 && a != null && a.isPlaying(); } });
		final AudioStreamPlayer before = app.audioPlayer;
		p.press("UP", "3", "SELECT");
		SaveSongTest.until(new Callable<Boolean>() { public Boolean call() { AudioStreamPlayer a = app.audioPlayer; return favs.size() == 2 && a != null && a != before && a.isPlaying(); } });
		assertEquals(104, app.getCurrentTrack().kind);
		SaveSongTest.until(new Callable<Boolean>() { public Boolean call() { return ((Track) favs.elementAt(1)).duration > 0; } });
		assertEquals(104, ((Track) favs.elementAt(1)).kind);
		p.press("3", "SELECT");   // deleting the song that plays since its download: the loop goes on
		SaveSongTest.until(new Callable<Boolean>() { public Boolean call() { AudioStreamPlayer a = app.audioPlayer; return favs.size() == 1 && a != null && a.isPlaying(); } });
		p.stop();
	}

	/** The i-th favourite's row (rows and separators alternate in the list). */
	static Widget row(FavoriteScreen s, int i) throws Exception {
		return ((ScrollPane) SaveFolderTest.get(s, "scrollBar")).getListContainer().getItem(2 * i);
	}
}
