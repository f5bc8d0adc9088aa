/*
 * Shows the logo and a connecting label, then drives startup through a state field advanced by
 * updateScreen. The first update only moves to loading; the second opens the store connection and
 * then waits. handleResult picks the next step. With a session key it shows update popup 14 or
 * opens screen 2. Without a key it raises retry alert 2 when the protocol count is zero or less,
 * and otherwise sets the state that opens screen 2 on the next update. Closing popup 1 or 14,
 * declining alert 2, event 3 or back also lead to screen 2.
 */
package unnamed;

import xlib.framework.Layer;
import xlib.framework.DataWriter;
import xlib.framework.Overlay;

/**
 * Initial splash/loading screen with logo and startup text.
 * Displays branding while initializing the music library:
 *   0 = Initializing, 2 = Loading store data, 3 = Waiting for network,
 *   4 = Ready (transition to Home).
 */
public final class SplashScreen extends Menu
{
	
	public SplashScreen(int id)
	{
		super(1);				
	}
	
	public final void startGame()
	{
		super.startGame();		
		showMenu();		
		
		state = STATE_INIT;
		
		Overlay logo = game.loadImage("/logo.png");
		
		logoWidget = new ImageFrame(this, logo, 0);
		// The logo is centred from screen and logo sizes; a 240x320 screen and a 100x60 logo give
		// (70, 130).
		logoWidget.setOffset( (getWidth() - logo.getWidth())/2, (getHeight() - logo.getHeight() )/2);
		
		softMenu = new Container(this);
		softMenu.setSize(0, 0);			
		softMenu.setOffset(0, getStatusHeight());
		softMenu.setWrapAround(true);
		
		softMenu.addChild(logoWidget);		
		
		Label status = WidgetFactory.createTextBox("Connecting ...",  game.getBodyFont());
		status.setSize(getWidth(), -1);
		status.setAlignment(17);
		status.setOffset(0, logoWidget.getBottom() + 8);
		softMenu.addChild(status);
		
		statusLabel = status;
		
		// The "Connecting" label is hidden when the server key is already known.
		if(game.hasSessionKey())
			statusLabel.disable();
	}

	
	public final void stopGame()
	{			
		softMenu = null;
		// After the container is dropped, the VM is asked to collect garbage so the splash widgets
		// can be reclaimed.
		System.gc();
	}
	
	public final void updateScreen()
	{
		super.updateScreen();
		
		switch (state)
		{
		case STATE_INIT:
			// Connection work starts only on the second update after startGame.
			state = STATE_LOADING;
			break;
			
		case STATE_LOADING:			
			// The state is set before openStore, so later updates stay idle until handleResult
			// moves it on.
			state = STATE_CONNECT;
			openStore();
			break;
		
		case STATE_CONNECT:
			break;
		case STATE_DATA:
			openScreen(2);
			break;
		default:
			break;		
		}		
	}	
		
	public final void paint(Layer f)
	{		
		f.setColor(0xff001000);

		f.fillRect(0, 0, getWidth(), getHeight());
		
		if(softMenu != null)
			softMenu.paint(f);
		
		paintScreen(f);
	}
	

	public final boolean handleMenuKey(int key)
	{
		if(softMenu != null)
			return softMenu.handleKey(key);
		return false;
	}
	
	
	private void openStore()
	{
		MusicCache.getInstance();
		game.getConnection();
	
		// Buffers and request are cleared before the poll and name messages are queued, so a retry
		// from alert 2 starts from an empty request.
		game.protocol.resetBuffers();
		game.protocol.resetRequest();		

		game.protocol.sendPoll((byte) 0);
		game.protocol.sendName("nmusic");
		
		connect(true);	
	}
	
	protected final void handleResult(int resultCode, DataWriter data)
	{
	
		// The connecting label is hidden on every result, success or failure.
		if(statusLabel != null)
			statusLabel.disable();
		super.handleResult(resultCode, data);
		
		// Once the server gave its key, a pending update shows popup 14, whose dismissal opens Home;
		// otherwise Home opens directly. Without the key, an empty library offers a retry.
		if(game.hasSessionKey())
		{		
			if(game.hasNewVersion())
			{				
				showPopup(14, "New version available. To download, send SMS: " 
						+ game.updateSmsPhone + " send to " + game.updateSmsPhone + ", cost: " + game.smsCost);
				
				// Returning keeps the state at STATE_CONNECT, so screen 2 is reached only when
				// popup 14 is dismissed.
				return;
			}
			openScreen(2);
		}
		else
		{
			// Without a key, a count of zero or less asks whether to retry; otherwise startSlide
			// lets the next update open screen 2.
			if(game.protocol.count() <= 0)
			{
				showAlert(2, "Error! Do you want to retry?");				
			}
			else
				startSlide();							
		}		
	}
	
	public final boolean dismissPopup(Dialog menu, int action)
	{
		
		// The base handler runs first for every popup; its result is ignored and true is returned
		// every time.
		super.dismissPopup(menu, action);
		
		if(menu.getCommand() == 14)
			{
				game.pendingNotice = null;
				openScreen(2);
		}
		else if(menu.getCommand() == 1)
		{
			game.pendingNotice = null;			
			openScreen(2);
		}
			
		if(menu.getCommand() == 2)
		{
			if(action == 4)				
				openStore();
			else
				openScreen(2);
		}		
		
		return true;
	}
		
	public final int onEvent(Object source, int code, int event, Object obj)
	{					
		if(super.handlePopupEvent(source, code, event))
			return 1;
		
		if(code == 1 && event == 3)
		{
			game.pendingNotice = null;			
			openScreen(2);
		}
		
		return 1;
	}

	
	public final boolean tryClose()
	{
		// Back sends a no-op on the connection and opens screen 2 whatever the startup state.
		game.getConnection().noop();
		openScreen(2);		
		return true;
	}
	
	/** Moves on to Home on the next update. */
	private void startSlide()
	{
		state = STATE_DATA;
	}

	private static final int STATE_INIT		=	0;
	private static final int STATE_LOADING	=	2;
	private static final int STATE_CONNECT	=	3;
	private static final int STATE_DATA		=	4;
	
	/**
	 * Starts at STATE_INIT, both as the field default and through startGame.
	 */
	private int state;
	
	private ImageFrame logoWidget = null;
	
	private Label statusLabel = null;

}
