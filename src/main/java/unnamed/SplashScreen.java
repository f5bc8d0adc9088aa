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
		clearPopups();		
		
		state = 0;
		
		Overlay logo = app.loadImage("/logo.png");
		
		logoWidget = new ImageFrame(this, logo, 0);
		logoWidget.setOffset( (getScreenWidth() - logo.getWidth())/2, (getScreenHeight() - logo.getHeight() )/2);
		
		content = new Container(this);
		content.setSize(0, 0);			
		content.setOffset(0, getStatusHeight());
		content.setWrapAround(true);
		
		content.addChild(logoWidget);		
		
		Label status = WidgetFactory.createTextBox("Connecting ...",  app.getBodyFont());
		status.setSize(getScreenWidth(), -1);
		status.setAlignment(17);
		status.setOffset(0, logoWidget.getBottom() + 8);
		content.addChild(status);
		
		statusLabel = status;
		
		// The "Connecting" label is hidden when a save folder already exists.
		if(app.hasUserPath())
			statusLabel.disable();
	}

	
	public final void stopGame()
	{			
		content = null;
		System.gc();
	}
	
	public final void updateScreen()
	{
		super.updateScreen();
		
		// The state advances one step per update. On the second tick the store is opened, and the
		// state then stays in STATE_CONNECT until handleResult acts.
		switch (state)
		{
		case STATE_INIT:
			state = STATE_LOADING;
			break;
			
		case STATE_LOADING:			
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

		f.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		
		if(content != null)
			content.paint(f);
		
		paintScreen(f);
	}
	

	public final boolean handleMenuKey(int key)
	{
		if(content != null)
			return content.handleKey(key);
		return false;
	}
	
	
	private void openStore()
	{
		DataDecoder.getInstance();
		app.getSoundPlayer();
	
		// The library is emptied before loading, so a retry from alert 2 starts from a clean
		// state.
		app.library.clear();
		app.library.reset();		

		app.library.loadStore((byte) 0);
		app.library.loadCatalog("nmusic");
		
		connect(true);	
	}
	
	protected final void handleResult(int source, DataWriter output)
	{
	
		if(statusLabel != null)
			statusLabel.disable();
		super.handleResult(source, output);
		
		// With a save folder, a pending update shows popup 14, whose dismissal opens Home;
		// otherwise Home opens directly. Without a folder, an empty library offers a retry.
		if(app.hasUserPath())
		{		
			if(app.hasNewVersion())
			{				
				showPopup(14, "New version available. To download, send SMS: " 
						+ app.updateSmsPhone + " send to " + app.updateSmsPhone + ", cost: " + app.smsCost);
				
				return;
			}
			openScreen(2);
		}
		else
		{
			if(app.library.count() <= 0)
			{
				showAlert(2, "Error! Do you want to retry?");				
			}
			else
				startSlide();							
		}		
	}
	
	public final boolean dismissPopup(Dialog menu, int action)
	{
		
		super.dismissPopup(menu, action);
		
		if(menu.getCommand() == 14)
			{
				app.pendingNotice = null;
				openScreen(2);
		}
		else if(menu.getCommand() == 1)
		{
			app.pendingNotice = null;			
			openScreen(2);
		}
			
		if(menu.getCommand() == 2)
		{
			// Accepting the retry reloads the store; declining goes to Home.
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
			app.pendingNotice = null;			
			openScreen(2);
		}
		
		return 1;
	}

	
	public final boolean tryClose()
	{
		// Back skips the rest of loading and goes straight to Home.
		app.getSoundPlayer().update();
		openScreen(2);		
		return true;
	}
	
	private static final int STATE_INIT		=	0;
	private static final int STATE_LOADING	=	2;
	private static final int STATE_CONNECT	=	3;
	private static final int STATE_DATA		=	4;
	
	private int state;
	
	private ImageFrame logoWidget = null;
	
	private Label statusLabel = null;

}
