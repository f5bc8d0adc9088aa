/*
 * Builds the main menu from parallel arrays of five command ids and titles. Screens 176 pixels
 * wide or less get a centred ItemList of buttons; wider screens get a grid of icon ButtonItems
 * that wraps into rows. Selections arrive in onEvent with code 1, which maps each command id to
 * openScreen or to exit. Key -256 exits directly, while other keys and pointer presses go to
 * softMenu. On the first two launches startGame increments and saves a counter and shows a
 * permissions hint. It then returns before the RecordSet format check that can set adsEnabled.
 */
package unnamed;

import app.MainApp;
import xlib.framework.ItemSource;
import xlib.framework.Layer;
import xlib.framework.Overlay;

/**
 * Main menu screen of the application.
 * Displays navigation items: Browse music, Favorites, Search, About, and Exit,
 * as a button list on narrow screens and as an icon grid otherwise.
 * Shows a read/write permission hint on the first launches.
 */
public final class HomeScreen extends Menu implements ItemSource
{
	
	public HomeScreen(int id)
	{
		super(2);				
	}
	
	public final void startGame()
	{			
		super.startGame();
		setStatus("Home");	
		
		if(getWidth() <= 176)
		{
			softMenu = new Container(this);
			softMenu.setOffset(0, getStatusHeight());
			softMenu.setSize(getWidth(), getHeight() - getStatusHeight());
			
			Container contain = new ItemList(this);
			
			int[] indexs = new int[]{100, 105, 107, 103, 104};
			String[] titles = new String[]{"NMuzik", "Yêu thích", "Tìm kiếm", "Giới thiệu", "Thoát"};
			Overlay background = AppState.getInstance().loadImage(AppState.IMG_BUTTON);			
			AppState.getInstance().loadImage(AppState.IMG_BUTTON_FOCUS);
			
			BitmapFont font = AppState.getInstance().getLargeFont();
			Button[] buttons = new Button[indexs.length];			
			
			getHeight();
			getStatusHeight();
			background.getHeight();
			
			// Buttons are 128 pixels wide, or 118 on screens 128 pixels wide or narrower.
			int buttonWidth = 128;
			
			if(getWidth() <= 128)			
				buttonWidth -= 10;
			
			for(int i=0; i<indexs.length; i++)
			{				
				buttons[i] = WidgetFactory.createButton(indexs[i], titles[i], buttonWidth, this);
				buttons[i].setText(titles[i], font);
				contain.addChild(buttons[i]);			
			}		
			
			softMenu.addChild(contain);
			// Centring uses the list's size after all buttons are added; a 176x200 area and a
			// 128x150 list give offset (24, 25).
			contain.setOffset((softMenu.getWidth() - contain.getWidth())/2, (softMenu.getHeight() - contain.getHeight())/2);				
		}
		else
		{
			softMenu = new Container(this);			
			softMenu.setOffset(0, getStatusHeight());				
						
			Container grid = new Container(this);		
			
			int btnSize = 90;
			int margin = 85;
			
			// Wide screens enlarge both the cell width and the row step by 20, to 110 and 105.
			if(isWide())
			{
				btnSize += 20;
				margin += 20;
			}
			
			getWidth();
			
			int[] items = new int[]{100, 105, 107, 103, 104};
			String[] titles = new String[]{"NMuzik", "Yêu thích", "Tìm kiếm", "Giới thiệu", "Thoát"};
			String[] images = new String[]{"/ebook.png", "/favor.png", "/search.png", "/info.png", "/exit.png"};
			
			int colIndex = 0;
			int posY = 0;

			for(int i=0; i<items.length; i++)
			{
				int index = items[i];
				String title = titles[i];
				String imgPath = images[i];
				
				ButtonItem item = new ButtonItem(this, index, title, imgPath);
				
				// wrap to the next row before placing an item that would not fit
				int posX = colIndex * btnSize;
				// With 90-pixel cells on a 240-pixel screen, items 0 and 1 sit at x 0 and 90, and
				// item 2 would end at 270, so it starts a second row at y 85. Because the test is
				// >=, an item ending exactly at the screen edge also wraps.
				if(posX + btnSize >= getWidth())
				{
					colIndex = 0;
					posX = 0;
					posY += margin;
				}				
													
				// Each item is centred horizontally within its cell.
				item.setOffset(posX + (btnSize - item.getWidth())/2, posY);
				
				colIndex ++;
				grid.addChild(item);
			}						
			
			// The grid is centred horizontally from its size after all items are placed, and sits
			// 30 pixels below the top of softMenu.
			grid.setOffset((getWidth() - grid.getWidth())/2, 30);

			softMenu.addChild(grid);
		}
		
		if(game.launchCount < 2)
		{
			game.launchCount ++;
			game.saveSettings();				
			
			showPopup(0, "Để nghe nhạc tốt nhất, hãy thiết lập quyền read/write là 'Ask First Time' or 'Allways Allowe'.");
			return;
		}
		
		RecordSet ad = RecordSet.getInstance();
		if(ad.format == 1)
			adsEnabled = true;
	}
	
	public final void paint(Layer f)
	{		
		// While a slide transition paints, nothing else is drawn this frame.
		if(paintSlide(f))
			return;
		
		f.clearLayer();	
		paintTitle(f);
		if(softMenu != null)
			softMenu.paint(f);
		 paintScreen(f);			 
	}
	
	public final boolean handleMenuKey(int c)
	{		
		switch(c)
		{
			case -16:
			case -8:
			case -4:
			case -2:
			case -1:
				// Navigation keys and all other keys go to the softMenu; only -256 exits.
				return softMenu.handleKey(c);
			case -256:
				MainApp.getInstance().exit();
				return true;
			default:		
		}
				
		return softMenu.handleKey(c);
	}

		
	public final boolean handlePointer(int x, int y)
	{				
		if(softMenu != null)
			return softMenu.onPointerDown(x, y);
		return false;
	}


	public final void setRepeatKey(int c)
	{
		// A repeated key marks the screen for redraw and moves focus in popup if one is open,
		// otherwise in messagePopup; with neither open, it only triggers the redraw.
		redrawPending = true;

		if(popup != null)
		{
			popup.nextFocus();
		}
		else if(messagePopup != null)
		{
			messagePopup.nextFocus();
		}
	}
		
	public final int onEvent(Object source, int code, int event, Object obj)
	{
		if(handlePopupEvent(source, code, event))
			return 1;
				
		// Only code 1 selections are acted on; any other code returns 1 without action.
		if(code != 1)
			return 1;
				
		switch (event)
		{
			case 105:
				// Command 105 needs a storage folder. With a non-empty userPath it opens screen
				// 13; otherwise it opens the folder picker (screen 11) and returns 0 instead of 1.
				if(game.userPath != null && game.userPath.length() != 0)
				{
					openScreen(13);
					break;
				}
				openScreen(11);
				return 0;
			case 107:
				openScreen(14);
				break;
			case 104:
				MainApp.getInstance().exit();
				break;		
			case 103:
				openScreen(7);
				break;
			case 101:
				openScreen(3);
				break;
			case 100:
				openScreen(4);			
				break;
			default:		
				break;
		}
		return 1;
	}

	
	public final boolean dismissPopup(Dialog menu, int action)
	{				
		if(super.dismissPopup(menu, action))
			return true;
		menu.getCommand();
		menu.disable();
		return true;		
	}

	
	/**
	 * Both paths return true, so the close request is reported as handled without calling the base
	 * tryClose.
	 */
	public final boolean tryClose()
	{					
		if(messagePopup != null && messagePopup.isEnabled())
			return true;
		
		return true;
	}

}
