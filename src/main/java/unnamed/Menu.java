/*
 * Implements a base screen that combines a bottom option bar, a pointer soft menu, modal dialogs,
 * a timed footer, a rotating offer panel and a sliding screen transition. Key and pointer input go
 * first to any enabled dialog or focused offer panel, then to the option bar, then to the soft
 * menu or a back action. connect sends a hello through the shared AppState protocol and
 * connection. onNetworkEvent, updateScreen and processMessages turn the replies into handleResult
 * calls and popups. The static fields, including redrawPending and the slide snapshot image, are
 * shared by every Menu instance.
 */
package unnamed;

import app.ScreenManager;
import xlib.framework.DataWriter;
import xlib.framework.KeyMapper;
import xlib.framework.Layer;
import xlib.framework.Overlay;
import xlib.framework.Screen;
import xlib.framework.WidgetListener;

public class Menu extends Screen implements NetworkListener, WidgetListener
{
	/**
	 * Static, so setting it from any Menu flags a repaint shared by all screens.
	 */
	public static boolean redrawPending = true;
	public static int titleHeight = 28;
	/**
	 * Becomes true on the first pointer press. After that, setStatus prefixes "<- " and the
	 * top-left corner works as a back button.
	 */
	public static boolean initialized = false;

	public AppState game;

	private boolean quiet;
	Dialog popup;
	public Dialog messagePopup;
	private Dialog adPopup;
	public Dialog footerPopup;
	public Timer tickTimer;
	private String statusText;

	/**
	 * Screen index given to the constructor; openScreen copies it into the opened screen's
	 * pendingIndex so that screen's goBack returns here.
	 */
	int returnIndex;
	/**
	 * Return target used by goBack; the value -1 means there is no target.
	 */
	int pendingIndex;
	Timer inputTimer;
	Timer blinkTimer;
	/**
	 * Sets the 300 ms gap between key repeats; a repeatKey of 0 means no key is being repeated.
	 */
	private Timer repeatTimer = new Timer(300);
	int repeatKey = 0;

	Container softMenu = null;
	
	public OptionBar optionBar;
	private boolean finished;
	private ImageFrame background;
	private Overlay titleImage;

	public Menu(int screens)
	{
		super(AppState.getInstance().screenWidth, AppState.getInstance().screenHeight);
		this.game = AppState.getInstance();
		returnIndex = screens;
	}

	public final void onPointerMove(int x , int y)
	{
         redrawPending = true;
		if(softMenu != null)
			softMenu.onPointerMove(x, y);
	}

	/**
	 * Forwards the release position to the soft menu through its onPointerDown handler.
	 */
	public final void onPointerUp(int x , int y)
	{
		if(softMenu != null)
		{
			softMenu.onPointerDown(x, y);
		}
	}

	/**
	 * The four parallel lists stay aligned by index, one entry per item. Width is the text width
	 * plus 4, raised to at least expandedHeight. Example: a 30 px label with expandedHeight 40
	 * gives 34 < 40, so width 40, and totalWidth grows by 40.
	 */
	public final void addMenuItem(int command, String label, int keyCode)
	{
		optionBar.enable();
		optionBar.keyCodes.add(keyCode);
		optionBar.commands.add(command);
		optionBar.labels.addElement(label);
		int width;
		if ((width = optionBar.font.stringWidth(label) + 4) < optionBar.expandedHeight)
			width = optionBar.expandedHeight;
		optionBar.totalWidth += width;
		optionBar.widths.add(width);
		this.optionBar.enable();
	}


	public final void setStatus(String status)
	{
		if (initialized)
			this.statusText = new StringBuffer().append("<- ").append(status).toString();
		
		else
			this.statusText = status;
		}

	/**
	 * Returns 1 only when handlePopupEvent claims the event; otherwise returns 0.
	 */
	public int onEvent(Object target, int event, int value, Object data)
	{
		if (handlePopupEvent(target, event, value))
			return 1;

		
		return 0;
	}

	
	public static Menu getScreenByIndex(int i)
	{
		return (Menu)ScreenManager.getManager().getScreen(i);
	}

	/**
	 * Does nothing while a finished reply still waits for updateScreen. It stops any running
	 * request and resets the protocol before the hello, so the outgoing buffer holds only the
	 * hello. Unless silent, it opens a connecting dialog with command 1, which handlePopupEvent
	 * treats as cancellable.
	 */
	public final void connect(boolean silent)
	{
		if (finished)
			return;
		ConnectionManager connection;
		(connection = game.getConnection()).setListener(this);
		connection.stop();
		quiet = silent;

		if (!quiet)
		{
			popup = WidgetFactory.createDialog(this, "Connecting...", 2, 0);
			popup.setCommand(1);
		}
		game.protocol.reset();
		game.protocol.sendHello();
		DataWriter data = game.protocol.getOutgoing();
		connection.startRequest(game.serverUrl, data.getBuffer(), 0, data.getSize());
	}

	public final void paintPopups(Layer layer)
	{
		game.getConnection();
		ConnectionManager connection = game.getConnection();
		boolean nothingToDraw;
		// Drawing is skipped only when the connection is idle, no reply is pending and input is
		// unlocked; a locked input keeps the spinner area painted.
		if ((nothingToDraw = (connection.isIdle()) && !finished))
			if (nothingToDraw && game.inputLocked)
				nothingToDraw = false;

		if (nothingToDraw)
			return;
		
		boolean busy;
		if ((busy = (!this.game.getConnection().isIdle())))
			this.game.loadingSpinner.paint(layer);
		

		if (!quiet && popup != null)
			popup.paint(layer);
	}

	public final boolean handlePopupEvent(Object source, int event, int arg)
	{
		// Cancelling the connecting dialog stops the request. The reported result has null data;
		// only a category list waiting for its page acts on it.
		if(source == this.popup &&  event == 1 && arg == 2)
		{
			game.getConnection().stop();
			handleResult( 5, null);
			popup = null;
			return true;
		}
		 // The message dialog is disabled on event 1, but the event still reports false to
		 // onEvent.
		 if((source == this.messagePopup) &&   event == 1)
			dismissPopup(messagePopup, arg);

		if (source == this.optionBar)
		{

			// Value 500 from the option bar is the close request.
			if (arg == 500)
				tryClose();
		}
		return false;
	}

	/**
	 * Disables the dialog and reports false; subclasses can override it to react to a dismissal.
	 */
	public boolean dismissPopup(Dialog dialog, int arg)
	{
		dialog.disable();
		return false;
	}

	/**
	 * Only code matters. Codes 4, 6 and 7 stop the connection and report to handleResult with null
	 * data. Code 8 marks the reply finished and drops the connecting dialog so the next
	 * updateScreen delivers the data. All other codes are ignored.
	 */
	public final void onNetworkEvent(int status, int code, Object data, int milliSeconds)
	{
		switch(code)
		{
         case 5:
			 break;
          case 3:
			 break;
         case 1:
        	 break;
         case 0:
			 break;
         case 7:
			 handleAction(7);
			 break;
         case 4:
        	 handleAction(4);
			 break;
         case 6:
        	 handleAction(6);
			 break;
         case 8:
        	 finished = true;
        	 popup = null;
        	 break;
         default:
        	 break;
			}
	}
	
   protected void handleAction(int type)
   {
	  
      stopMusic();
     
      handleResult(type, null);
   }

 
	/**
	 * Null data is ignored. For code 8, the reply bytes are fed to the protocol and input is
	 * unlocked; subclasses override this to act on other codes.
	 */
	protected void handleResult(int code, DataWriter data)
	{
		
          if(data == null)
			return;
		
	else if (code == 8)
		{
			game.protocol.receive(data.getBuffer(), data.getSize());
			game.inputLocked = false;
		}
	}

	final void stopMusic()
	{
		game.getConnection().stop();
	}

	
	protected final boolean handleKey(int softKey)
	{
		repeatKey = 0;
		redrawPending = true;

		// While a focusable offer panel is shown, every key is consumed; only -256, -128 and -16
		// dismiss it.
		if (adPopup != null && adPopup.isEnabled() && adPopup.canFocus())
		{
				if ((softKey == -256)||(softKey == -128)||(softKey == -16))
				adPopup = null;
				return true;
			
		}

		// -32 presses the option bar even when a dialog is open, because it is checked before the
		// dialogs.
		if (softKey == -32)
		{
			if (optionBar != null)
				optionBar.press();
			return true;
		}

			if (popup != null && popup.isEnabled())
		{
			popup.handleKey(softKey);
			return true;
		}


		if (messagePopup != null && messagePopup.isEnabled())
		{
			messagePopup.handleKey(softKey);
			return true;
		}

		if (optionBar != null)
		{
			return this.optionBar.handleKey(softKey);
		}
		
		return false;
	}
	
	public boolean handleMenuKey(int softKey)
	{
		if (softMenu != null)
			return softMenu.handleKey(softKey);
		return false;
	}
	
	protected final boolean handleSoftKey(int softKey)
	{
		if (this.optionBar != null && optionBar.handleKey(softKey))
			return true;
		// Keys the bar does not take fall back to these three close keys.
		if (softKey == -64||softKey == -256||softKey == -128)
			return tryClose();

		return false;
	}

	/**
	 * Acts as a toggle: an existing bar is emptied, reset to item 0 and disabled, while a missing
	 * bar is created, docked at the bottom edge and disabled.
	 */
	public final void showMenu()
	{
		if (this.optionBar != null)
		{
			OptionBar bar;
					(bar = this.optionBar).keyCodes.clear();
					bar.commands.clear();
					bar.labels.removeAllElements();
					bar.widths.clear();
					bar.totalWidth = 0;
					bar.selectedIndex = 0;
					this.optionBar.disable();
					return;
				
			}
			
			
			this.optionBar = new OptionBar(this, game.getCommandFont());
			this.optionBar.setOffset(0, (getHeight() -  optionBar.getHeight()));
			  this.optionBar.disable();
	}

	public final void paintFill(Layer layer)
	{
		layer.setColor(-1);
		layer.fillRect(0, 0, getWidth(), getHeight());
	}

	/**
	 * Images load once, on the first call. The background is stretched to the screen width.
	 */
	public final void paintTitle(Layer layer)
	{
		if (this.background == null)
		{
			Overlay image = game.loadImage("/bg.png");
			this.background = new ImageFrame(image, 1);
			
			this.background.setSize(getWidth(), image.getHeight());
			titleImage = game.loadImage("/voa_title.png");
		}


		
		int top;
		// Fills the strip below a short background. Example: screen 320 high, background 200 gives
		// top 120, filling rows 200 to 319.
		if ((top = this.getHeight() - background.getHeight()) > 0)
		{
		     layer.setColor(-14313260);
		     layer.fillRect(0, (getHeight() - (top)), getWidth(), top);
		     }
		
		this.background.paint(layer);
		// draw title bar
		{
    layer.setColor(-16304532);
	layer.fillRect(0, 0, this.getWidth(), titleImage.getHeight()-1);
	layer.setColor(-986896);
	layer.drawLine(0, titleImage.getHeight(), this.getWidth(), titleImage.getHeight());
	// Centres the title. Example: screen 240 wide, title 200 wide gives tx 20.
	final int tx = (this.getWidth()-titleImage.getWidth())/2;
	layer.drawImage(titleImage, tx, 0, 20);



		}
	}
	
	

	/**
	 * Replaces any current message dialog; type becomes the dialog's command.
	 */
	public final void showPopup(int type, String message)
	{
		messagePopup = WidgetFactory.createDialog(this, message, 1, 0);
		messagePopup.setCommand(type);
	}

	/**
	 * Like showPopup, but first disables the connecting dialog and uses a different dialog style.
	 */
	public final void showAlert(int type, String message)
	{
		if (popup != null)
			popup.disable();

		
		messagePopup = WidgetFactory.createDialog(this, message, 4, 5);
		
		messagePopup.setCommand(type);
	}

	final int getStatusHeight()
	{
		if(statusText == null)
			return 0;
		else return titleHeight;
	}

	final int getMenuHeight()
	{
		if(optionBar != null)
		{
			return this.optionBar.getHeight();
		}
		else
				return 0;
			
		
	}

	final void paintStatus(Layer layer)
	{	
		int y;

	   if(statusText == null)
		{
		   return;
		}
	 		
		// Example: a bar 28 high and a font 16 high give y 6, so the text is vertically centred
		// with a 3 px left margin.
		final int barH = titleHeight;
		layer.setColor(-36864);
		layer.fillRect(0, 0, this.getWidth(), barH-1);
		layer.setColor(-12895429);
		layer.drawLine(0, barH-1, this.getWidth(), barH-1);

		final BitmapFont font  = game.getLargeFont();
		y = (barH - font.getHeight())/2 ;
		font.drawString(layer, statusText, 3, y);
	}

	/**
	 * The target snapshot slides in from the right (direction 1) and records this screen's
	 * returnIndex as its return target before it is shown.
	 */
	final void openScreen(int index)
	{
		Menu screen;
		if ((screen = getScreenByIndex(index)) != null)
		{
			screen.startSlide(1);
			int pending = this.returnIndex;
			
			screen.pendingIndex = pending;

			
		}
		ScreenManager.getManager().showScreen(index);
	}

	/**
	 * Slides the return target in from the left; returns false when there is no target, which
	 * makes tryClose fail.
	 */
	final boolean goBack()
	{
		if (this.pendingIndex != -1)
		{		
			Menu screen;
			if ((screen = getScreenByIndex(this.pendingIndex)) != null)
				screen.startSlide(-1);
			int target = this.pendingIndex;
			ScreenManager.getManager().showScreen(target);
			return true;
		}

		return false;
	}

	final void processMessages()
	{
		if (game.protocol == null)
			return;
			int type;
			// A status code of 0 or below means there is no message.
			if((type = game.protocol.getStatusCode()) <= 0)
				
			{
				return;
			}
			int peekKind = game.protocol.getStatusCode();
		
			String peekText = game.protocol.getStatusMessage();
			// Resetting after reading the code and text means each message is shown once.
			game.protocol.reset();
		// Code 4 shows a popup with command 0; codes 1, 2, 3, 5, 7 and 9 show one with command 11;
		// code 6 and unknown codes show nothing.
		switch (peekKind)
		{
         default:
  
			
            break;

         case 4:
            showPopup(0, peekText);
         case 6:
            break;

         case 9:
            showPopup(11, peekText);
            break;

         case 7:
		
         case 1:
         case 2:
         case 3:
         case 5:
        	 showPopup(11, peekText);
        

		}
	}

	public void updateScreen()
	{	
	     processMessages();

		if (finished)
		{
			finished = false;
			// Delivers the finished reply once, as code 8, and then stops the connection.
			handleResult(8, game.getConnection().getData());
			redrawPending = true;
			stopMusic();
		}
		
		
		if (repeatKey != 0 && repeatTimer.isExpired())
		{
			// Repeats are held back while a message dialog is enabled. The key is saved and
			// restored around onKeyRepeat so the repeat continues afterwards.
			boolean popupOpen = (messagePopup != null && (messagePopup.isEnabled()));

			if (!popupOpen)
			{
				{
					// no key repeat whenever there is a pending popup				
					final int key = repeatKey;
					onKeyRepeat(repeatKey);
					  repeatTimer.restart(300);
					  repeatKey = key;
					  redrawPending = true;
					  	}
			}
			
		}
		
		
		game.getConnection();
		ConnectionManager.noop();
		
		
		// Removes the footer once its 1500 ms timer runs out.
		if (tickTimer != null && tickTimer.isExpired())
		{
			footerPopup = null;
			tickTimer = null;
		}
		// Climbs to 3, where paintScreen shows the next offer and raises the counter to 4, which
		// stops further offers until startGame resets it with ads enabled.
		if (adCounter < 3)
			  adCounter++;
	}




	/**
	 * Fails while either dialog is enabled; otherwise succeeds only if goBack finds a target.
	 */
	public boolean tryClose()
	{
		if ((popup != null && popup.isEnabled())
				|| (messagePopup != null && messagePopup.isEnabled())
				|| !goBack())
			return false;
		
		return true;
	}


    /**
     * Rebuilds the option bar and the soft menu each time, so items added earlier are dropped.
     */
    public void startGame()
	{
		this.optionBar = new OptionBar(this, game.getCommandFont());
		this.optionBar.setOffset(0, (getHeight() -  optionBar.getHeight()));
		  this.optionBar.disable();
		
		this.softMenu = new Container(this);
		
		if (this.isWide())
			this.titleHeight = 28;
		
			
		repeatKey = 0;
		
		if (adsEnabled)
			adCounter = 0;
		
	}
    
	public void stopGame()
	{
		repeatKey = 0;
		game.getConnection().stop();
		if (adPopup != null)
			adPopup = null;
		
	}
	
		
	/**
	 * Painting order is option bar, spinner and connecting dialog, message dialog, footer, then
	 * offer panel, so later items draw on top.
	 */
	public final void paintScreen(Layer layer)
	{
		layer.clearRect(0, 0, getWidth(), getHeight(), false);
		if(optionBar != null)
		{
		this.optionBar.paint(layer);
		}
		
		this.paintPopups(layer);
			if (this.messagePopup != null)
				this.messagePopup.paint(layer);
		
			if (this.footerPopup != null)
				this.footerPopup.paint(layer);
			
			
		if (adsEnabled)
		{
				if (this.adPopup != null)
					adPopup.paint(layer);
			
			

			
			if (adCounter == 3)
			{	
				RecordSet items = RecordSet.getInstance();
				Chunk listItem;
				// take the next offer in turn, wrapping around
				if (items.items != null && items.items.size() > 0)
				{
					// Taking the modulo before reading keeps the index valid if the list shrank.
					// Example: 3 items and offerIndex 5 give 2; item 2 is shown and the index
					// becomes 3, which wraps to 0 next time.
					items.offerIndex %= items.items.size();
					listItem = (Chunk)items.items.elementAt(items.offerIndex);
					items.offerIndex++;
				}
				else
					listItem = null;

				String url = "http://portal.example";
			
				if (listItem != null)
					url = ((TextChunk)listItem).text;
				
				boolean shown;
				if (!(shown = (adPopup != null && adPopup.isEnabled())))
				{
					int width;
					
					width = getWidth();
					adPopup = WidgetFactory.createTutorialPanel(this, url, width - 20);
					
					adPopup.setOffset(10, (getHeight() - (adPopup.getHeight()) - 2));
					
					
					// On screens 220 px wide or narrower, the panel is focusable, so handleKey and
					// onPointerPressed route input to it.
					if (width <= 220)
						adPopup.setFocusable(true);
					
					
					( (SlideAnimation)adPopup).createButton(1);
				}
				
				adTimer.reset();
			        adCounter++;
				
			}
			

			
			// After the 5000 ms timer, the panel is removed if its snapshot is still not ready.
			if (adPopup != null && !((SlideAnimation)adPopup).isSnapshotReady() && adTimer.isExpired() )
			{
				adPopup.onRemoved();
				adPopup = null;
				
			}
			
			

		}
		layer.flush();
	}
	
	public static void collectGarbage()
	{
		long freeMemory;
		boolean low;
		// 700 << 10 is 716800 bytes, so a collection is requested below 700 KB free.
		if ((low = ((freeMemory = Runtime.getRuntime().freeMemory()) < 700 << 10)))
			System.gc();
	}	
	
	private static Timer adTimer = new Timer(5000);
	boolean adsEnabled = false;
	private int adCounter = 0;

	public void setRepeatKey(int key)
	{
		this.repeatKey = key;
		this.repeatTimer.restart(300);
		System.out.println("====================repeatkey1");
		
	}
	

	private int slideOffset = 0;
	private int slideStart;
	private int slideDirection;
	private static Timer slideTimer = new Timer(400);
	private static Overlay slideImage = null;
	private static boolean memoryOk = true;
	/**
	 * -1 means no slide, 0 means a snapshot is needed, and 1 means the slide is moving.
	 */
	private int slideState = -1;

	public final boolean paintSlide(Layer layer)
	{
		int x;
	
		redrawPending = true;
		if (slideImage != null && slideState != -1)
		{
			Layer offLayer;
			// The state is -1 while paintFrame renders into the snapshot, so isSlideRunning
			// reports false during that render; the state becomes 1 after.
			if (slideState == 0)
			{
				slideOffset = 0;
				(offLayer = slideImage.getLayer()).clearRect(0, 0, this.getWidth(), this.getHeight(), false);
				slideState = -1;
				paintFrame(offLayer);
				offLayer.flush();
				slideState = 1;
				slideTimer.reset();
			}
			
			// Multiplying by 1000 before dividing keeps integer precision. Example: width 240,
			// timeout 400 and 200 ms elapsed give 240*1000/400 = 600, times 200 = 120000, divided
			// by 1000 = 120, half the width at half the time.
			slideOffset = (getWidth() * 1000 / slideTimer.getTimeout() * slideTimer.elapsed()) / 1000;
			if (slideOffset > this.getWidth())
			{
				slideState = -1;
				slideOffset = this.getWidth();
				
				repeatKey = 0;
			}

			// With direction -1, the image starts at -width and moves right toward 0; with
			// direction 1, it starts at +width and moves left.
			if (this.slideDirection == -1)
				x = this.slideStart + slideOffset;
			else
				x = this.slideStart - slideOffset;

			layer.drawImage(slideImage, x, 0, 20);
			return true;
		}
		else
		
			return false;
	}

	/**
	 * One snapshot at 4 bytes per pixel needs w*h<<2 bytes, and three times that must be free.
	 * After one failed retry following a collection, memoryOk turns false, which disables slides
	 * for every Menu from then on.
	 */
	private void startSlide(int direction)
	{
		int bytes;
		long freeMemory;

		if (!memoryOk)
		{
			slideState = -1;
			return;
		}
		freeMemory = Runtime.getRuntime().freeMemory();
		bytes = (getWidth() * getHeight()) << 2;

		this.slideDirection = direction;
		slideState = 0;
		if (slideImage == null)
		{
			if (freeMemory < bytes * 3)
			{
				System.gc();

				if ((freeMemory = Runtime.getRuntime().freeMemory()) < bytes * 3)
				{
					memoryOk = false;
					slideState = -1;
					return;
				}
			}
			slideImage = Overlay.create(getWidth(), getHeight());

		}

		if (direction == -1)
			this.slideStart = -this.getWidth();
		else
		{
			this.slideStart = this.getWidth();
		}

		slideTimer.reset();
	}

	public final boolean isSlideRunning()
	{
		int slideRunning=0;
	   boolean running;
	   if(running = (slideState >= 0))
		   slideRunning = 1;
		if(slideRunning != 0)
			return true;
		return false;
	}

	public boolean handlePointer(int x, int y)
	{
		if (softMenu != null)
		{
			return softMenu.handleClick(x, y);
		}
		return false;
	}

	  public final void onPointerPressed(int px, int py)
	  {
		       if (!initialized)
		       {
		           initialized = true;
		           game.saveSettings();
		           KeyMapper.getMap().indexOf("intent");
		       }
		    
		       
		       final int NONE = 0;

		                // A press cancels any key repeat in progress.
		                repeatKey = 0;

		                /*
		                 * Let an open dialog handle the press first (if there is one)
		                 */
		                int result = NONE;

		                if (popup != null && popup.isEnabled()) {
		                    popup.handleClick(px, py);
		                    result = 1;
		                } else if (messagePopup != null && messagePopup.isEnabled()) {
		                    messagePopup.handleClick(px, py);
		                    result = 1;
		                } else if (adPopup != null && adPopup.isEnabled() && adPopup.canFocus()) {
		                    if (adPopup.contains(px, py)) {
		                    	adPopup = null;
		                    }
		                    result =  1;
		                } else if (optionBar != null && (optionBar.handleClick(px, py))) {
		                    result =  1;
		                } else if (initialized && px < 60 && py < 40) {
		                    tryClose();
		                    result = 1;
		                }

		                if (result != 0) {
		                    return;
		                }
		          

		          // The soft menu only gets presses that no dialog, offer panel or option bar
		          // claimed.
		          if (handlePointer(px, py))
		              return;
		  }

	
	public final boolean isWide()
	{
		boolean wide = false;
		
		// Screens 479 px wide or wider count as wide.
		if (width >= 479)
			wide = true;
		
		if(wide)
		return true;
		
		return false;
	}
	
	/**
	 * Despite its name, it sets the message dialog, with style 0 and no expiry timer.
	 */
	public final void showFooter(String message)
	{
		messagePopup = WidgetFactory.createDialog(this, message, 0, 0);
		messagePopup.setCommand(0);
	}
	
	final void clearFooter()
	{
		footerPopup = null;
		tickTimer = null;
	}

	/**
	 * Unlike showFooter, this uses footerPopup, which updateScreen clears once the 1500 ms timer
	 * expires.
	 */
	public final void showFooterPopup(String message)
	{
		footerPopup = WidgetFactory.createDialog(this, message, 0, 0);
		footerPopup.setCommand(0);
		tickTimer = new Timer(1500);
		
	}
}
