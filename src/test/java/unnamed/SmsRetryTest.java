package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** The SMS send's failure path: a send that fails offers a retry; declining it leaves the screen. */
public class SmsRetryTest {
	@Test
	public void failedSendOffersRetry() throws Exception {
		Phone.wipe("smsretry");
		File data = Phone.copyData(new File("target/phones/smsretry-data"));
		FileOutputStream out = new FileOutputStream(new File(data, "settings.properties"), true);
		out.write("\nsms.phone=\n".getBytes("UTF-8"));   // the server names no number to send to
		out.close();
		Phone p = new Phone("smsretry", "devices/phone240x320/device.xml", data);
		p.waitFor(HomeScreen.class);
		p.waitForMessage();
		p.press("SELECT", "RIGHT", "SELECT");
		CategoryScreen c = p.waitFor(CategoryScreen.class);
		BrowseTest.waitRows(c, "1. Nhạc Việt - Nhạc trẻ và trữ tình");
		p.press("DOWN", "DOWN", "SELECT");
		p.waitFor(SmsConfirmScreen.class);
		p.press("DOWN", "SELECT");   // "Đồng ý"
		for (int i = 0; i < 100 && !p.waitForMessage().startsWith("Lỗi!"); i++)
			Emu.sleep(50);
		assertEquals("Lỗi! Không gửi được SMS, bạn có muốn gửi lại không?", p.waitForMessage());
		assertFalse(new File(p.dir, "outbox.txt").exists());
		p.press("RIGHT", "SELECT");   // "Không"
		p.waitFor(CategoryScreen.class);
		p.stop();
	}
}
