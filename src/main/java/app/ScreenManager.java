/*
 * Keeps each screen in a fixed array slot under its index and switches the loop to a screen by
 * that index. MainApp's createLoop constructs this manager, and its loopReady then calls
 * createScreens, which fills the slots and shows the splash screen at index 1.
 */
package app;

import unnamed.AboutScreen;
import unnamed.CategoryScreen;
import unnamed.FavoriteScreen;
import unnamed.FolderPickerScreen;
import unnamed.HomeScreen;
import unnamed.SearchResultScreen;
import unnamed.SearchScreen;
import unnamed.SendSmsScreen;
import unnamed.SmsConfirmScreen;
import unnamed.SongPlayerScreen;
import unnamed.SplashScreen;
import xlib.framework.GameLoop;
import xlib.framework.Screen;
import xlib.framework.xMidlet;

/**
 * The screen loop of the app: holds every screen under its index and switches between them.
 */
public final class ScreenManager extends GameLoop
{
	private static ScreenManager instance;
	/**
	 * Seventeen slots, but indexes 0, 3, 5, 8, 9 and 12 are never filled, so getScreen returns
	 * null for them.
	 */
	private final Screen[] screens = new Screen[17];

	public ScreenManager(xMidlet midlet)
	{
		super(midlet);
		// The static reference points at the last manager constructed; getManager returns null
		// before any construction.
		instance = this;
	}

	public static ScreenManager getManager()
	{
		return instance;
	}

	/** Builds every screen under the index it passes to Menu, then shows the splash. */
	final void createScreens()
	{
		screens[1] = new SplashScreen(1);
		screens[2] = new HomeScreen(2);
		screens[4] = new CategoryScreen(4);
		screens[6] = new SendSmsScreen(6);
		screens[7] = new AboutScreen(7);
		screens[10] = new SongPlayerScreen(10);
		screens[11] = new FolderPickerScreen(11);
		screens[13] = new FavoriteScreen(13);
		screens[14] = new SearchScreen(14);
		screens[15] = new SearchResultScreen(15);
		screens[16] = new SmsConfirmScreen(16);
		showScreen(1);
	}

	public final Screen getScreen(int index)
	{
		// Index 0, negative indexes and indexes of 17 or more all give null instead of throwing.
		return index > 0 && index < screens.length ? screens[index] : null;
	}

	public final void showScreen(int index)
	{
		setNextScreen(getScreen(index));
	}

	public final void onSizeChanged(int w, int h)
	{
		screenWidth = w;
		screenHeight = h;
	}
}
