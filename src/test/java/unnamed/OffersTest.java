package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** from the third launch Home shows the server's offers in turn; keys or a tap dismiss them. */
public class OffersTest {
	/** The offers panel Home shows now, or null. */
	static Dialog panel(Phone p) throws Exception {
		Field f = Menu.class.getDeclaredField("adPopup");
		f.setAccessible(true);
		for (int i = 0; i < 20 && f.get(p.screen()) == null; i++)
			Emu.sleep(50);
		return (Dialog) f.get(p.screen());
	}

	static String text(Dialog d) {
		return ((Label) d.children.elementAt(0)).getText();
	}

	@Test
	public void offersFromTheThirdLaunchInTurn() throws Exception {
		File data = new File("target/phones/offers-data");
		Phone.wipe(data);
		Phone.copyData(data);
		Phone.wipe(new File("target/phones/offers"));
		// 176x220: the panel takes the keys on screens 220 wide or less
		Phone p = new Phone("offers", "176x220", data);
		for (int launch = 1; launch <= 2; launch++) {
			p.waitFor(HomeScreen.class);
			p.waitForMessage();   // the permission hint, no offers
			assertNull(panel(p));
			p.emu.restart();
		}
		p.waitFor(HomeScreen.class);
		Dialog d = panel(p);
		assertEquals("Nghe nhạc miễn phí mỗi ngày cùng NMuzik!", text(d));
		p.press("SELECT");
		assertNull(panel(p));

		p.press("DOWN", "DOWN", "DOWN", "DOWN", "SELECT");   // Giới thiệu, and back
		p.waitFor(AboutScreen.class);
		p.press("SOFT2");
		p.waitFor(HomeScreen.class);
		d = panel(p);
		assertEquals("Tải nhạc chờ: gửi NM VIP đến 8779", text(d));
		p.emu.tap(d.absX + 5, d.absY + 5);
		Emu.sleep(150);
		assertNull(panel(p));

		new FileOutputStream(new File(data, "offers.txt")).close();   // the server has no offers now
		p.emu.restart();
		p.waitFor(HomeScreen.class);
		assertNull(panel(p));
		p.stop();
	}
}
