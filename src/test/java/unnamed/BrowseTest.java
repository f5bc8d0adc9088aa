package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import stubs.MusicServer;
import xlib.framework.Layer;

public class BrowseTest {
	/** The rows the category list shows: their text (wrapped lines joined), "+" when a play/star icon is drawn. */
	static List<String> rows(CategoryScreen c) throws Exception {
		Field pane = CategoryScreen.class.getDeclaredField("scrollBar"), lines = TextItem.class.getDeclaredField("lines");
		pane.setAccessible(true);
		lines.setAccessible(true);
		List<String> out = new ArrayList<String>();
		for (Object w : ((ScrollPane) pane.get(c)).getListContainer().children)
			if (w instanceof TextItem) {
				StringBuilder b = new StringBuilder();
				for (Object l : (Vector) lines.get(w)) b.append(b.length() > 0 ? " " : "").append(l);
				out.add(b + (((TextItem) w).icon != null ? " +" : ""));
			}
		return out;
	}

	static List<String> waitRows(CategoryScreen c, String first) throws Exception {
		for (int i = 0; i < 100 && (rows(c).isEmpty() || !rows(c).get(0).equals(first)); i++)
			Emu.sleep(50);
		return rows(c);
	}

	@Test
	public void browseTreeTracksBackAndErrors() throws Exception {
		File dir = new File("target/phones/browse");
		Phone.wipe(dir);
		File data = Phone.copyData(new File(dir, "data"));
		Phone p = new Phone("browse", "devices/phone240x320/device.xml", data);
		p.waitFor(HomeScreen.class);
		p.waitForMessage();
		p.press("SELECT", "RIGHT", "SELECT");   // close the hint, focus the first entry, open it
		CategoryScreen c = p.waitFor(CategoryScreen.class);
		assertEquals(Arrays.asList("1. Nhạc Việt - Nhạc trẻ và trữ tình", "2. Nhạc quốc tế - Pop, ballad",
				"3. Nhạc VIP - Nghe sau khi gửi tin nhắn", "4. Tuyển tập tình ca - Mười hai bài tình ca"), waitRows(c, "1. Nhạc Việt - Nhạc trẻ và trữ tình"));

		p.press("SELECT");   // sub-categories of 1
		assertEquals(Arrays.asList("1. Nhạc trẻ - Những bài hát mới", "2. Trữ tình - Quê hương, bolero"), waitRows(c, "1. Nhạc trẻ - Những bài hát mới"));

		p.press("SELECT");   // leaf 11: its tracks come from the server (505)
		assertEquals(Arrays.asList("1. Tình yêu màu nắng - Hoàng Minh +", "2. Tình đầu ngây thơ - Thanh Trúc +",
				"3. Chuyện tình mùa hạ - Đức Anh +", "4. Tình bạn - Nhóm Mây Trắng +"), waitRows(c, "1. Tình yêu màu nắng - Hoàng Minh +"));

		// A list that holds tracks and a sub-category (as a server may send): 1 on the sub-category adds no favourite
		Category sub = new Category();
		sub.id = 12;
		sub.name = "Trữ tình";
		sub.description = "Quê hương, bolero";
		sub.type = 1;
		sub.parentId = 11;
		Vector items = MusicCache.getInstance().contents.items;
		items.addElement(sub);
		p.press("SOFT2", "SELECT");   // back to 1 and into 11 again, from the cache
		assertEquals("5. Trữ tình - Quê hương, bolero", waitRows(c, "1. Tình yêu màu nắng - Hoàng Minh +").get(4));
		p.press("DOWN", "DOWN", "DOWN", "DOWN");
		SaveSongTest.focused(p, "Trữ tình");
		p.press("1");
		Emu.sleep(300);
		assertFalse(AppState.getInstance().isFavorite(12));
		assertEquals("5. Trữ tình - Quê hương, bolero", rows(c).get(4));
		items.removeElement(sub);
		p.press("SOFT2", "SELECT");
		assertEquals(4, waitRows(c, "1. Tình yêu màu nắng - Hoàng Minh +").size());

		// A track the server no longer knows (503 finds nothing)
		File tracks = new File(data, "tracks.txt");
		String t = new String(Files.readAllBytes(tracks.toPath()), StandardCharsets.UTF_8);
		Files.write(tracks.toPath(), t.replaceAll("(?m)^102 \\|.*\\n", "").getBytes(StandardCharsets.UTF_8));
		p.press("DOWN", "SELECT");
		assertEquals("Error. Could not locate the article, please try with another.", p.waitForMessage());
		p.press("SELECT");
		assertSame(c, p.screen());

		p.press("SOFT2");   // back to the parent, then to the root
		assertEquals("1. Nhạc trẻ - Những bài hát mới", waitRows(c, "1. Nhạc trẻ - Những bài hát mới").get(0));
		p.press("SOFT2");
		assertEquals(4, waitRows(c, "1. Nhạc Việt - Nhạc trẻ và trữ tình").size());

		int port = p.server.getPort();
		p.server.stop();   // the server goes away before the tracks of 2 are fetched
		p.press("DOWN", "SELECT");
		assertEquals("Lỗi mạng, Bạn hãy thử lại lần nữa!", p.waitForMessage());
		// The first press goes to the "Connecting..." dialog, still enabled though no longer drawn.
		p.press("SELECT", "SELECT", "SOFT2");   // then "Đóng" closes the message; back to the root
		assertEquals(4, waitRows(c, "1. Nhạc Việt - Nhạc trẻ và trữ tình").size());
		MusicServer again = MusicServer.start(port, data);   // the server is back: opening 2 again fetches its tracks
		p.press("DOWN", "SELECT");
		assertEquals("1. Summer Rain - Lily Brook +", waitRows(c, "1. Summer Rain - Lily Brook +").get(0));
		p.press("SOFT2");
		assertEquals(4, waitRows(c, "1. Nhạc Việt - Nhạc trẻ và trữ tình").size());
		again.stop();
		java.net.ServerSocket mute = new java.net.ServerSocket(port);   // takes the request and never answers
		p.press("DOWN", "DOWN", "DOWN", "SELECT");
		Emu.sleep(500);
		p.press("SELECT", "SOFT2");   // cancels "Connecting..."; back to the root
		mute.close();
		again = MusicServer.start(port, data);   // opening 4 again asks the server again
		p.press("DOWN", "DOWN", "DOWN", "SELECT");
		assertEquals("1. Tình trong gió - Hoàng Minh +", waitRows(c, "1. Tình trong gió - Hoàng Minh +").get(0));
		p.press("SOFT2");
		assertEquals(4, waitRows(c, "1. Nhạc Việt - Nhạc trẻ và trữ tình").size());
		again.stop();
		p.press("SOFT2");   // at the root back goes Home
		p.waitFor(HomeScreen.class);
		p.emu.stop();
	}

	/** A row's text wraps a word longer than the row: it is cut, not read before the text's start or looped on. */
	@Test(timeout = 10000)
	public void longWordsWrap() {
		TextRenderer font = sixPixelFont();
		assertEquals(Arrays.asList("Hoàn", "gMinh"), TextRenderer.wrapText("HoàngMinh", font, 30));   // the first word
		assertEquals(Arrays.asList("a", "very", "longw", "ord"), TextRenderer.wrapText("a verylongword", font, 30));   // a word after a space
	}

	/** A name sent as plain UTF-8 with a character beyond 16 bits, read from a slice of a larger buffer. */
	@Test
	public void readsANameFromASliceWithAFourByteCharacter() {
		byte[] reply = { 9, 9, 0, 6, 'A', ' ', (byte) 0xF0, (byte) 0x9F, (byte) 0x8E, (byte) 0xB5 };
		assertEquals("A \uD83C\uDFB5", new xlib.framework.DataReader(reply, 2, 8).readUTF());
	}

	/** A font of 6 px a character that draws nothing. */
	static TextRenderer sixPixelFont() {
		return new TextRenderer() {
			public int charWidth(char ch) { return 6; }
			public int stringWidth(String s) { return 6 * s.length(); }
			public int substringWidth(String s, int i, int j) { return 6 * (j - i + 1); }
			public int getHeight() { return 10; }
			public void drawString(Layer g, String t, int x, int y) {}
			public void drawStringAligned(Layer g, String t, int x, int y, int anchor) {}
		};
	}
}
