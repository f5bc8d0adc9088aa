package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class SendSmsTest {
	/** Types into the native editor, takes OK, and waits until the game canvas is back. */
	static void type(Phone p, String text) {
		p.emu.typeAndCommand(text, "OK");
		for (int i = 0; i < 100 && Emu.current() instanceof TextBox; i++)
			Emu.sleep(20);
		Emu.sleep(100);
	}

	@Test
	public void numberNeedsSevenCharsThenSends() throws Exception {
		Phone.wipe(new File("target/phones/sendsms"));
		Phone p = new Phone("sendsms");
		p.waitFor(HomeScreen.class);
		p.waitForMessage();
		p.press("SELECT");
		app.ScreenManager.getManager().showScreen(6);   // no screen of the app opens it
		SendSmsScreen s = p.waitFor(SendSmsScreen.class);

		p.press("SELECT");   // the phone field opens the native editor
		assertTrue(Emu.current() instanceof TextBox);
		type(p, "123456");
		p.press("1");   // "1.Gửi"
		assertEquals("Chưa đủ số điện thoại", p.waitForMessage());
		assertFalse(new File(p.dir, "outbox.txt").exists());

		p.press("SELECT", "SELECT");   // close the popup, edit again
		type(p, "1234567");
		p.press("1");
		for (int i = 0; i < 100 && !p.waitForMessage().startsWith("Gửi tin"); i++)
			Emu.sleep(50);
		assertEquals("Gửi tin nhắn thành công.", p.waitForMessage());
		assertEquals("sms://1234567\tXem lịch cắt điện, Nhắn tin: 8x77 gửi 8x77 phí 1.000d\n",
				new String(Files.readAllBytes(new File(p.dir, "outbox.txt").toPath()), StandardCharsets.UTF_8));
		p.stop();
	}
}
