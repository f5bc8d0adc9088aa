/*
 * Takes a fresh phone into the VIP category, whose track reply carries an SMS prompt, and checks
 * the confirm text. The first send is made to fail by putting a folder where the outbox file goes.
 * The folder is then removed and the send retried. Finally the test checks the one recorded
 * message and the tracks the category lists.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class SmsConfirmTest {
	@Test
	public void smsCategoryAsksAndSends() throws Exception {
		Phone.wipe(new File("target/phones/smsconfirm"));
		Phone p = new Phone("smsconfirm");
		p.waitFor(HomeScreen.class);
		p.waitForMessage();
		p.press("SELECT", "RIGHT", "SELECT");
		CategoryScreen c = p.waitFor(CategoryScreen.class);
		BrowseTest.waitRows(c, "1. Nhạc Việt - Nhạc trẻ và trữ tình");
		// The third row.
		p.press("DOWN", "DOWN", "SELECT");   // 3 "Nhạc VIP": its 505 reply carries a 506
		SmsConfirmScreen s = p.waitFor(SmsConfirmScreen.class);
		assertEquals("Mục \"Nhạc VIP\" dành cho thành viên VIP. Gửi tin nhắn đến 8779 (1.000đ) để nghe nhạc.",
				((Label) s.softMenu.children.elementAt(0)).getText());

		File outbox = new File(p.dir, "outbox.txt");
		// The stub radio appends to this path, so opening a folder there fails.
		outbox.mkdirs();   // the radio fails: a folder where the outbox file should be
		p.press("DOWN", "SELECT");   // "Đồng ý"
		for (int i = 0; i < 100 && !p.waitForMessage().startsWith("Lỗi!"); i++)
			Emu.sleep(50);
		assertEquals("Lỗi! Không gửi được SMS, bạn có muốn gửi lại không?", p.waitForMessage());
		// Removing the empty folder lets the retry create the file.
		outbox.delete();
		p.press("SELECT", "SELECT");   // "Có", then "Đồng ý" again
		for (int i = 0; i < 100 && !p.waitForMessage().startsWith("Bạn hãy chờ"); i++)
			Emu.sleep(50);
		assertEquals("Bạn hãy chờ khoảng 10 giây rồi tiếp tục!", p.waitForMessage());
		// A single line: the failed attempt recorded nothing.
		assertEquals("sms://8779\tNM VIP 3\n",
				new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8));

		p.press("SELECT", "SOFT2");   // back to the category, which lists its tracks
		assertEquals("1. Tình ca đêm trăng - Bảo Ngọc +", BrowseTest.waitRows(c, "1. Tình ca đêm trăng - Bảo Ngọc +").get(0));
		p.stop();
	}
}
