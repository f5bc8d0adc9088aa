/*
 * Starts a freshly wiped phone, waits for the startup retry prompt, declines it and checks that
 * the Home screen follows.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** with the server unreachable, declining the retry opens Home. */
public class DeclinedRetryTest {
	@Test
	public void declinedRetryOpensHome() throws Exception {
		Phone.wipe("declined");
		Phone p = new Phone("declined", "devices/phone240x320/device.xml", new File("stubs/data"), false);
		assertEquals("Error! Do you want to retry?", p.waitForMessage());
		// RIGHT moves focus to the second button, so SELECT declines instead of retrying.
		p.press("RIGHT", "SELECT");
		p.waitFor(HomeScreen.class);
	}
}
