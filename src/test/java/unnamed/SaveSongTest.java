package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

/** "1. ->Favor/Play" saves the song into the save folder, resumes a partial download, plays the saved file. */
public class SaveSongTest {
	@Test
	public void saveResumeAndReplay() throws Exception {
		Phone.wipe(new File("target/phones/savesong"));
		File data = Phone.copyData(new File("target/phones/savesong/data"), "tone.mp3", "scale.mp3");
		byte[] tone = Files.readAllBytes(new File(data, "mp3/tone.mp3").toPath());
		byte[] scale = Files.readAllBytes(new File(data, "mp3/scale.mp3").toPath());
		final Phone p = new Phone("savesong", "devices/phone480x800/device.xml", data);
		final AppState app = AppState.getInstance();
		final File saved = new File(p.dir, "card/c/audio_nt");
		p.waitFor(HomeScreen.class);
		p.waitForMessage();
		p.press("SELECT", "RIGHT", "SELECT");   // the first entry (the categories)
		p.waitFor(CategoryScreen.class);
		p.press("SELECT", "SELECT");   // Nhạc Việt, Nhạc trẻ
		focused(p, "Tình yêu màu nắng");
		p.press("SELECT");
		SongPlayerScreen player = p.waitFor(SongPlayerScreen.class);
		assertTrue(player.optionBar.labels.contains("1. ->Favor/Play"));

		// no save folder yet: the picker opens, and the download starts once a folder is chosen
		p.press("1");
		SaveFolderTest.chooseCard(p);
		p.waitFor(SongPlayerScreen.class);
		until(new Callable<Boolean>() { public Boolean call() { return new File(saved, "101.mp3").exists() && app.audioPlayer.isPlaying(); } });
		assertEquals("file:///c/", app.userPath);
		assertArrayEquals(tone, Files.readAllBytes(new File(saved, "101.mp3").toPath()));
		assertFalse(new File(saved, "101.mp3.tmp").exists());
		Track t = app.getCurrentTrack();
		assertEquals(101, t.kind);
		assertTrue(t.duration > 0);
		assertEquals(tone.length, t.fileSize);
		assertTrue(app.isFavorite(101));
		assertFalse(player.optionBar.labels.contains("1. ->Favor/Play"));

		// a partial download is resumed from where the .tmp file ends
		Files.write(new File(saved, "102.mp3.tmp").toPath(), Arrays.copyOf(scale, 10000));
		p.press("SOFT2");
		p.waitFor(CategoryScreen.class);
		p.press("DOWN");
		focused(p, "Tình đầu ngây thơ");
		p.press("SELECT");
		p.waitFor(SongPlayerScreen.class);
		p.press("1");
		until(new Callable<Boolean>() { public Boolean call() { return new File(saved, "102.mp3").exists() && app.audioPlayer.isPlaying(); } });
		assertArrayEquals(scale, Files.readAllBytes(new File(saved, "102.mp3").toPath()));
		assertEquals(scale.length, app.getCurrentTrack().fileSize);
		assertTrue(app.isFavorite(102));

		// the save folder can't be written (the card is gone): the song is not saved, it plays streamed
		app.userPath = "file:///nocard/";
		p.press("SOFT2");
		p.waitFor(CategoryScreen.class);
		moveTo(p, "DOWN", "Tình bạn");
		p.press("SELECT");
		p.waitFor(SongPlayerScreen.class);
		p.press("1");
		until(new Callable<Boolean>() { public Boolean call() { return app.audioPlayer.isPlaying(); } });
		assertEquals(104, app.getCurrentTrack().kind);
		Emu.sleep(1500);   // the stream's own fetch
		app.userPath = "file:///c/";

		// next time the saved song plays from the card, even with the server's file gone
		new File(data, "mp3/tone.mp3").delete();
		p.press("SOFT2");
		p.waitFor(CategoryScreen.class);
		moveTo(p, "UP", "Tình yêu màu nắng");
		p.press("SELECT");
		p.waitFor(SongPlayerScreen.class);
		until(new Callable<Boolean>() { public Boolean call() { return app.audioPlayer.isPlaying(); } });
		assertEquals(101, app.getCurrentTrack().kind);
		assertNull(p.screen().messagePopup != null && p.screen().messagePopup.isEnabled() ? p.waitForMessage() : null);

		// the server cannot give the file: a network error with a retry, nothing saved
		p.press("SOFT2");
		p.waitFor(CategoryScreen.class);
		p.press("DOWN", "DOWN");
		focused(p, "Chuyện tình mùa hạ");   // its MP3 is not in the data
		p.press("SELECT");
		p.waitFor(SongPlayerScreen.class);
		p.press("1");
		until(new Callable<Boolean>() { public Boolean call() { return p.screen().messagePopup.getKind() == 2; } });
		assertTrue(p.waitForMessage().endsWith("/a/103.mp3"));   // the failed address, with Có (retry) and Không
		assertArrayEquals(new int[] { 4, 1 }, p.screen().messagePopup.values);
		assertFalse(new File(saved, "103.mp3").exists());
		p.press("SELECT");
		assertEquals("Connecting...", p.waitForMessage());
		p.stop();
	}

	/** Waits until the category list shows its rows with this one focused. */
	static void focused(final Phone p, final String name) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Widget w = ((ScrollPane) SaveFolderTest.get(p.screen(), "scrollBar")).getListContainer().previousChild();
				return w != null && name.equals(((Category) w.getTag()).name);
			}
		});
	}

	/** Presses key until the category list has this row focused (a key may go by while the list comes back). */
	static void moveTo(Phone p, String key, String name) throws Exception {
		for (int i = 0; i < 5 && !name.equals(((Category) ((ScrollPane) SaveFolderTest.get(p.screen(), "scrollBar"))
				.getListContainer().previousChild().getTag()).name); i++)
			p.press(key);
		focused(p, name);
	}

	static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++)
			Emu.sleep(100);
		assertTrue(done.call());
	}
}
