package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

import xlib.framework.DataReader;
import xlib.framework.StorageFile;

public class PlayTest {
	/** What the server has logged (it logs each MP3 it serves on System.err). */
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	static int served() throws Exception {
		return log.toString("UTF-8").split("/a/101.mp3 -> 200", -1).length - 1;
	}

	static int waitServed(int n) throws Exception {
		for (int i = 0; i < 200 && served() < n; i++)
			Emu.sleep(50);
		return served();
	}

	static String footer(Menu s) {
		return s.footerPopup == null ? null : ((Label) s.footerPopup.children.elementAt(0)).getText();
	}

	@Test
	public void pickTrackPlayAndControl() throws Exception {
		final PrintStream err = System.err;
		System.setErr(new PrintStream(new FilterOutputStream(err) {
			public void write(int b) throws IOException {
				super.write(b);
				log.write(b);
			}
		}, true));
		Phone.wipe(new File("target/phones/play"));
		Phone p = new Phone("play");
		p.waitFor(HomeScreen.class);
		p.waitForMessage();
		p.press("SELECT", "RIGHT", "SELECT");
		CategoryScreen c = p.waitFor(CategoryScreen.class);
		BrowseTest.waitRows(c, "1. Nhạc Việt - Nhạc trẻ và trữ tình");
		p.press("SELECT");
		BrowseTest.waitRows(c, "1. Nhạc trẻ - Những bài hát mới");
		p.press("SELECT");
		BrowseTest.waitRows(c, "1. Tình yêu màu nắng - Hoàng Minh +");
		p.press("1");   // made a favourite from the list before it was ever opened: picked, it is still fetched
		assertEquals("Thêm vào danh sách yêu thích thành công!", p.waitForMessage());
		p.press("SELECT");
		AppState.getInstance().userPath = "file:///c/";   // with a save folder set, Play still streams
		p.press("SELECT");   // 503, then the player
		SongPlayerScreen s = p.waitFor(SongPlayerScreen.class);
		List<String> shown = new ArrayList<String>();
		for (Object w : ((TextScroller) s.softMenu.children.elementAt(0)).getListContainer().children)
			if (w instanceof Label) shown.add(((Label) w).getText());
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Tình yêu màu nắng", "Trình bày: Hoàng Minh",
				"Nắng lên trên phố nhỏ\nEm cười như ngày xưa\nTình yêu màu nắng ấm\nTheo ta qua bốn mùa")));
		assertEquals(Arrays.asList("2. Play", "0. Pause", "*: Help"), s.optionBar.labels);
		int barY = s.optionBar.getAbsY();

		p.press("2");   // streams the MP3 once and plays it: the time counts up with the song, the cursor moves
		Field status = Menu.class.getDeclaredField("statusText");
		status.setAccessible(true);
		PlaybackScreen bar = (PlaybackScreen) SaveFolderTest.get(s, "volumeBar");
		for (int i = 0; i < 100 && !((String) status.get(s)).matches("NMuzik - 0:00:0[12]"); i++)
			Emu.sleep(50);
		String time = (String) status.get(s);
		assertTrue(time, time.matches("NMuzik - 0:00:0[12]"));   // 1 or 2 s into the 4 s song
		assertTrue(bar.progress > 0);
		assertEquals(1, served());
		assertNull(new File(p.dir, "card/c/audio_nt").list());
		p.press("0");   // pause: the time stands still
		assertEquals("0. Resume", s.optionBar.labels.elementAt(1));
		Emu.sleep(1100);   // the 1 s refresh shows where it paused
		int at = bar.progress;
		time = (String) status.get(s);
		Emu.sleep(1500);
		assertEquals(at, bar.progress);
		assertEquals(time, status.get(s));
		p.press("0");   // resume: on from there; repeat is on, so after the end the MP3 is fetched again
		Emu.sleep(700);
		assertTrue(bar.progress > at);
		assertEquals(1, served());
		assertEquals(2, waitServed(2));
		for (int i = 0; i < 100 && !s.game.audioPlayer.isPlaying(); i++)
			Emu.sleep(20);
		Emu.sleep(1100);   // the second round's time starts again from 0
		assertTrue(bar.progress + " " + status.get(s), bar.progress < 400);
		File shot = new File(p.dir, "player.png");
		p.emu.screenshot(shot);
		assertEquals("the status bar is drawn", 0xFF7000, ImageIO.read(shot).getRGB(2, 5) & 0xFFFFFF);

		// 3 turns repeat off; while "Bufferring..." is up the key goes to that popup, so wait for the play
		for (int i = 0; i < 10 && s.game.repeat; i++) {
			for (int j = 0; j < 100 && s.messagePopup != null && s.messagePopup.isEnabled(); j++)
				Emu.sleep(20);
			p.press("3");
		}
		assertEquals("Tắt Repeat", footer(s));
		Emu.sleep(4500);   // the song ends and stays stopped
		int n = served();
		Emu.sleep(2000);
		assertEquals(n, served());

		p.press("9", "9", "9", "9", "9");   // 60 -> 100, not beyond
		assertEquals("Âm lượng: 100", footer(s));
		p.press("7");
		assertEquals(90, s.game.volume);
		DataReader saved = StorageFile.open("settings");
		saved.readInt();
		saved.readUTF();
		assertEquals(90, saved.readInt());

		p.press("ASTERISK");
		assertTrue(footer(s), footer(s).startsWith("0: Dừng chơi\n3: Bật/tắt Repeat"));
		Field player = AudioStreamPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		Player pl = (Player) player.get(s.game.audioPlayer);
		assertEquals(Player.PREFETCHED, pl.getState());   // the song is over, its player is kept
		final List<String> events = new Vector<String>();
		pl.addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player pl, String event, Object data) {
				events.add(event);
			}
		});
		p.press("0");
		assertEquals("0. Resume", s.optionBar.labels.elementAt(1));
		p.press("0");
		assertEquals("0. Pause", s.optionBar.labels.elementAt(1));
		for (int i = 0; i < 200 && events.size() < 2; i++)   // resumed at the end, the song plays again to its end
			Emu.sleep(50);
		assertEquals(Arrays.asList(PlayerListener.STARTED, PlayerListener.END_OF_MEDIA), events);
		assertTrue(s.game.audioPlayer.isPlaying());

		for (int i = 0; i < 200 && s.optionBar.getAbsY() <= barY; i++)   // 8 s after play the controls slide down
			Emu.sleep(50);
		assertTrue(s.optionBar.getAbsY() > barY);
		p.stop();
	}

	/** The lyrics pane cuts a word longer than its width: no read before the text's start, no endless loop. */
	@Test(timeout = 10000)
	public void lyricsCutLongWords() {
		TextRenderer font = BrowseTest.sixPixelFont();
		TextScroller pane = new TextScroller(null);
		pane.setSize(34, 100);   // 30 px inside the margins
		pane.addText(0, "HoàngMinh", font);   // the first word
		assertEquals(2 + 1, pane.getListContainer().children.size());   // two lines and the spacer
		pane.addText(0, "a verylongword", font);   // a word after a space
		assertEquals(3 + 4 + 1, pane.getListContainer().children.size());
	}
}
