package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import stubs.MusicServer;

/** The start's other branches: the server unreachable at the start, then a new-version notice. */
public class StartBranchesTest {
	@Test
	public void retryAfterNetworkErrorThenNewVersionNotice() throws Exception {
		Phone.wipe("offline");
		File data = Phone.copyData(new File("target/phones/offline-data"));
		FileOutputStream out = new FileOutputStream(new File(data, "settings.properties"), true);
		out.write("\nnewVersion=2.1\n".getBytes("UTF-8"));
		out.close();
		Phone p = new Phone("offline", "devices/phone240x320/device.xml", data, false);
		assertEquals("Error! Do you want to retry?", p.waitForMessage());
		// yes retries: with the server back the new-version notice shows, and closing it opens Home
		MusicServer server = MusicServer.start(p.server.getPort(), data);
		p.press("SELECT");
		Emu.sleep(1500);
		assertEquals(14, p.screen().messagePopup.getCommand());
		assertEquals("New version available. To download, send SMS: 8x77 send to 8x77, cost: 1.000d", p.waitForMessage());
		p.press("SELECT");
		p.waitFor(HomeScreen.class);
		assertNull(AppState.getInstance().pendingNotice);
		server.stop();
	}
}
