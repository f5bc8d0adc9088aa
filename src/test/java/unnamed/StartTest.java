package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashConnectsAndOpensHome() throws Exception {
		Phone p = new Phone("start");
		p.waitFor(HomeScreen.class);
		System.out.println("MSG " + p.waitForMessage());
		p.emu.screenshot(new java.io.File(p.dir, "home.png"));
		p.stop();
	}
}
