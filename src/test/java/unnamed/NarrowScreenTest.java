/*
 * Starts the app on a 176x220 phone and checks that Home is a list of five entries with buttons,
 * then opens About and checks that DOWN scrolls its text before SOFT2 returns Home.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Home and About on a 176 px wide phone: Home is a button list, and About scrolls. */
public class NarrowScreenTest {
	@Test
	public void homeButtonsAndScrollingAbout() throws Exception {
		// Wiping first gives a first launch, with no RMS or card data left from earlier runs.
		Phone.wipe("narrow");
		Phone p = new Phone("narrow", "176x220", new File("stubs/data"));
		p.waitFor(HomeScreen.class);
		Container list = (Container) p.screen().softMenu.children.elementAt(0);
		assertTrue(list instanceof ItemList);
		assertEquals(5, list.children.size());
		assertTrue(list.children.elementAt(3) instanceof Button);
		StartTest.open(p, 4);
		AboutScreen about = p.waitFor(AboutScreen.class);
		ItemList text = ((ScrollPane) about.softMenu.children.elementAt(0)).getListContainer();
		// A smaller offset after the DOWN presses means the text moved up, so the pane scrolled.
		int top = text.getOffsetY();
		p.press("DOWN", "DOWN", "DOWN");
		assertTrue(text.getOffsetY() < top);
		p.press("SOFT2");
		p.waitFor(HomeScreen.class);
		p.stop();
	}
}
