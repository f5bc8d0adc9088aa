package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import xlib.framework.DataReader;
import xlib.framework.GameLoop;
import xlib.framework.StorageFile;

/** The start, Home's entries, About, and exit. */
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

	/** The font reader keeps every block: a second page name, more than 100 codes off the direct table, codes above 32767. */
	@Test
	public void fontBlocksAllRead() throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(new byte[] { 'B', 'M', 'F', 3 });
		block(out, 3, "a.png\0b.png\0".getBytes("ISO-8859-1"));
		java.io.ByteArrayOutputStream chars = new java.io.ByteArrayOutputStream();
		glyph(chars, 'A', 5);
		glyph(chars, 0xAC00, 9);   // 가
		for (int i = 0; i < 101; i++)
			glyph(chars, 1000 + i, 7);
		block(out, 4, chars.toByteArray());
		block(out, 2, new byte[] { 17, 0, 14, 0, 0, 1, (byte) 128, 0, 1, 0, 0, 0, 0, 0, 0 });
		out.write(0);
		BitmapFont f = new BitmapFont(new DataReader(out.toByteArray(), 0, out.size()));
		assertEquals(5, f.charWidth('A'));
		assertEquals(9, f.charWidth('\uAC00'));
		assertEquals(7, f.charWidth((char) 1100));
		assertEquals(17, f.getHeight());
	}

	/** A font block: type, little-endian size, data. */
	static void block(java.io.ByteArrayOutputStream out, int type, byte[] data) {
		out.write(type);
		for (int i = 0; i < 4; i++)
			out.write(data.length >> (8 * i));
		out.write(data, 0, data.length);
	}

	/** A 20-byte glyph record: int id, seven shorts (x, y, width, height, xOffset, yOffset, xAdvance), two bytes. */
	static void glyph(java.io.ByteArrayOutputStream out, int id, int advance) {
		for (int i = 0; i < 4; i++)
			out.write(id >> (8 * i));
		out.write(new byte[12], 0, 12);
		out.write(advance);
		out.write(0);
		out.write(new byte[2], 0, 2);
	}

	/**
	 * A compressed reply (compFlag 1) whose dynamic block codes its lengths in one run: a repeat of
	 * the length code 2 crosses from literal/length lengths into distance lengths. It inflates to "abba".
	 */
	@Test
	public void compressedReplyWithLengthsRunningIntoDistances() throws Exception {
		bits = new java.io.ByteArrayOutputStream();
		bits.write(new byte[] { 0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 255 });
		put(1, 1); put(2, 2); put(0, 5); put(3, 5); put(12, 4);   // last, dynamic, 257 + 4 codes, 16 length codes
		for (int i = 0; i < 16; i++)                             // length code lengths: 16 -> 1, 2 and 18 -> 2
			put(i == 0 ? 1 : i == 2 || i == 15 ? 2 : 0, 3);
		code(3, 2); put(86, 7); code(2, 2); code(2, 2);          // 97 zeros, 'a' 2, 'b' 2
		code(3, 2); put(127, 7); code(3, 2); put(7, 7);         // 156 zeros
		code(2, 2); code(0, 1); put(2, 2);                       // 255: 2, then 2 again for 256 and distances 0-3
		code(0, 2); code(1, 2); code(1, 2); code(0, 2); code(3, 2); put(0, 7);   // a b b a, end
		bits.write(new byte[] { (byte) 0xdf, 8, (byte) 0xf3, (byte) 0x84, 4, 0, 0, 0 });   // CRC-32, size
		byte[] z = bits.toByteArray();
		assertEquals("abba", new String(Inflater.inflate(z, 0, z.length), 0, Inflater.outputLength));
	}

	static java.io.ByteArrayOutputStream bits;
	static int acc, count;

	static void put(int v, int n) {
		for (acc |= v << count, count += n; count >= 8; acc >>>= 8, count -= 8)
			bits.write(acc);
	}

	/** A Huffman code goes out from its first bit. */
	static void code(int c, int n) {
		for (int i = n - 1; i >= 0; i--)
			put(c >> i & 1, 1);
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
