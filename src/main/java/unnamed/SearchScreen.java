/*
 * Takes a query and a search field, sends them to the server and moves to the results screen.
 * startGame builds a radio list with options 0 and 1, a text field and a search button, and resets
 * the shared Pager. Pressing the button stores the query and the first page window in the Pager;
 * when a session key exists it also sends a request and sets searchState to 1. handleResult with
 * code 8 checks Pager.items and sets searchState to 2. The next updateScreen then opens screen 15,
 * so the switch happens in the update loop rather than inside the result callback.
 */
package unnamed;

import xlib.framework.DataWriter;
import xlib.framework.Layer;
import xlib.framework.Overlay;

/**
 * Song search screen with text input and category selection.
 * User enters a search query and selects a category (song name or artist);
 * the query is stored in the Pager and the results screen opens when
 * results arrive.
 */
public final class SearchScreen extends Menu
{
	
	/**
	 * 0 idle, 1 waiting for results, 2 results ready for the next update, -1 once the results
	 * screen has been opened.
	 */
	private int searchState = 0;
	
	private TextField widget;
	
	private SelectionList mode;
	
	private Button searchItem;	
	
	private BitmapFont bodyFont;
	
	public SearchScreen(int id)
	{
		super(14);				
	}
	
	public final boolean dismissPopup(Dialog menu, int action)
	{			
		
		if(super.dismissPopup(menu, action))
			return true;		
		
		return true;
	}
	
	public final void startGame()
	{		
		// A container left from an earlier run is emptied first, because every widget is rebuilt
		// below.
		if(softMenu != null)
		{
			softMenu.removeAll();
			softMenu = null;
		}
		
		if(isWide())
			titleHeight = 28;
		
		bodyFont = AppState.getInstance().getBodyFont();
		
		pendingIndex = 2;			
		
		softMenu = new Container(this);			
		softMenu.setSize(getWidth(), getHeight() - getStatusHeight() - getMenuHeight());
		softMenu.setOffset(0, 40);			
		
		Label searchBy = WidgetFactory.createTextBox("Tìm theo:", bodyFont);
		searchBy.setOffset(0, 3);				
		softMenu.addChild(searchBy);									
		
		mode = new SelectionList(this);			
		
		mode.setCursorImage(bodyFont, AppState.getInstance().loadImage("/radio.png"));
		mode.setOffset(softMenu.getOffsetX(), searchBy.getHeight() + 3);
		// The list is sized with height 0 before its options exist; the separator is placed later
		// from mode.getBottom(), after both options are added.
		mode.setSize(softMenu.getWidth(), 0);
		softMenu.addChild(mode);
		
		
		Label item;
		item = new Label(this);		
		item.attachTo(mode);
		item.setTextWithFont("Tên bài hát", bodyFont);		
		mode.addOption(item, new Integer(0));		
		
		item = new Label(this);
		item.attachTo(mode);
		item.setTextWithFont("Tên ca sĩ", bodyFont);		
		mode.addOption(item, new Integer(1));
		
		Separator line = WidgetFactory.createProgressBar(softMenu.getWidth());
		line.setOffset(0, mode.getBottom() + 15);
		softMenu.addChild(line);
			
		widget = new TextField(this);			
		widget.setSize(softMenu.getWidth() - 20, bodyFont.getHeight());		
		// The field is 20 pixels narrower than the container and centred 20 pixels below the
		// separator; a 240-wide container gives a 220-wide field at x 10.
		widget.setOffset( (softMenu.getWidth() - widget.getWidth())/2, line.getBottom() + 20);						
		widget.setFont(AppState.getInstance().getListFont());
		widget.setMode(1);
		softMenu.addChild(widget);	
		
		Overlay bkg = AppState.getInstance().loadImage(AppState.IMG_BUTTON);
		Overlay bkgKey = AppState.getInstance().loadImage(AppState.IMG_BUTTON_FOCUS);
		BitmapFont bFont = 	AppState.getInstance().getLargeFont();
		
		searchItem = new Button(this);		
		searchItem.setLabels(bkg, bkgKey);
		searchItem.setText("TÌM", bFont);		
		searchItem.setOffset( (softMenu.getWidth() - searchItem.getWidth())/2, widget.getBottom() + 3);
		softMenu.addChild(searchItem);
			
		mode.selectFirstZero(0);
		
		Pager.getInstance().reset();
		
		searchState = 0;

	}
	
	public final void stopGame()
	{			
		if(softMenu != null)
			softMenu.removeAll();
		softMenu = null;	
	}
	
	public final void updateScreen()
	{	
		if(isSlideRunning())
			return;
		
		super.updateScreen();
		
		switch (searchState)
		{
			case 2:
				// The state moves to -1 before openScreen, so the switch fires only once; case 2
				// falls through into default, which only breaks.
				searchState = -1;
				openScreen(15);				
		default:
			break;
		}					
	}	
		
	public final void paint(Layer f)
	{
		if(paintSlide(f))
			return;
		
		// The full screen is repainted only when redrawPending is set; otherwise an empty region
		// is passed. The flag is cleared every frame.
		if(redrawPending)
			f.repaintRegion(0, 0, width, height, false);
		else
			f.repaintRegion(0, 0, 0, 0, false);
		redrawPending = false;
		
		paintTitle(f);
		paintStatus(f);
		
		if(softMenu != null)
			softMenu.paint(f);
		
		paintPopups(f);
		
		paintScreen(f);
		
		f.flush();
	}
	
	public final void setRepeatKey(int code)
	{
		softMenu.focusNext();
	}
	
	public final boolean handleMenuKey(int c)
	{		
		return softMenu.handleKey(c);
	}
	
	public final boolean handlePointer(int x, int y)
	{				
		if(softMenu != null)
			return softMenu.onPointerDown(x, y);
		return false;
	}
	
	protected final void handleResult(int resultCode, DataWriter data)
	{
		super.handleResult(resultCode, data);
		
		if(resultCode == 8 && data != null)
		{			
			clearFooter();					
			
			// Items are checked only while a search is pending; a code-8 result in any other state
			// just clears the footer.
			if(searchState == 1)
			{
				Pager pager = Pager.getInstance();				
				
				// A missing or empty item list resets the state to 0, so the user can search
				// again.
				if(pager.items == null || pager.items.size() <= 0)
				{
					showPopup(0, "Không tìm thấy kết quả! Bạn hãy thử lại.");
					
					searchState = 0;
					
					return;
				}
				else
				{
					// Both popups are dropped so that none stays open when updateScreen switches
					// screens.
					messagePopup = null;
					popup = null;					
					searchState = 2;
				}
			}
		}
		else if(resultCode == 4 || resultCode == 7 || resultCode == 6)
		{
			// Codes 4, 6 and 7 show a network error but leave searchState unchanged.
			showPopup(0, "Lỗi mạng, Bạn hãy thử lại lần nữa!");
		}
	}
		
	public final boolean tryClose()
	{					
		
		// Back first closes an open message popup, then an open footer, and only when neither is
		// open closes the screen.
		if(messagePopup != null && messagePopup.isEnabled())
		{
			messagePopup.disable();
			return true;
		}
		
		if(footerPopup != null && footerPopup.isEnabled())		
		{
			footerPopup.disable();
			return true;
		}		
		
		return super.tryClose();
	}

	
	public final int onEvent(Object source, int code, int event, Object obj)
	{	
		if(super.handlePopupEvent(source, code, event))
			return 1;
		
		if(code == 1)
		{				
			if(source == searchItem)
			{					
				// A null, empty or whitespace-only query shows a prompt and sends nothing.
				if (widget.getText() == null || widget.getText().trim().equals(""))
				{					
					showPopup(0, "Bạn cần tìm từ khóa tìm kiếm");
					return 1;
				}
				Pager pager = Pager.getInstance();	
				// Every new search asks for the first page, from 0 to Pager.pageSize.
				pager.windowStart = 0;
				pager.windowEnd = Pager.pageSize;
				
				pager.query = widget.getText();
				
				// Without the server key no request is sent, but "Đang tìm..." is still shown.
				if(game.hasSessionKey())
				{
					searchState = 1;
					
					game.protocol.resetBuffers();
					// The request carries the untrimmed text, the Pager mode last set from the
					// radio list, and the page window.
					game.protocol.sendPlaylistEntry(widget.getText(), pager.mode, pager.windowStart, pager.windowEnd);
		
					connect(false);
				}
				showPopup(0, "Đang tìm...");
			}
		}
		else if(code == 2)
		{						
			Integer value = (Integer)obj;			
			// Code 2 is treated as a choice whose obj is an Integer, such as the 0 or 1 given to
			// the radio options; that value becomes Pager.mode as a byte.
			Pager.getInstance().mode = value.byteValue();
		}		
		

		return 1;
	}
	
	

}
