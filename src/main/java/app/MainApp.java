package app;

import xlib.framework.GameLoop;
import xlib.framework.xMidlet;

/**
 * The MIDlet the phone starts: it runs the screen loop and builds the screens.
 */
public final class MainApp extends xMidlet
{
	private static MainApp instance;

	public MainApp()
	{
		instance = this;
	}

	public static MainApp getInstance()
	{
		return instance;
	}

	protected final GameLoop createLoop()
	{
		return new ScreenManager(this);
	}

	protected final void loopReady()
	{
		((ScreenManager) loop).createScreens();
	}

	public final void showScreen(int index)
	{
		ScreenManager.getManager().showScreen(index);
	}
}
