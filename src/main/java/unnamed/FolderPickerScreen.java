/*
 * Lets the user pick the folder where songs are stored. startGame shows the current path in a
 * label above a FileBrowser opened at game.userPath, and each key the browser handles copies its
 * path back into that label. Command 1000 stores the browsed path in game.userPath and the file
 * store and runs the store's self test; on success it saves settings, then opens selectedIndex or
 * goes back. Command 1001 and leaving with a changed path both raise alerts. Their answers return
 * through dismissPopup, where action 4 carries out the request.
 */
package unnamed;

import app.MainApp;
import xlib.framework.Layer;

/**
 * Screen for browsing the file system and selecting a save directory.
 * Uses a FileBrowser widget with folder/file icons and path navigation,
 * asks for confirmation when leaving with a changed folder, saves the
 * selected path to settings and then opens the pending screen or goes back.
 */
public final class FolderPickerScreen extends Menu
{

	private FileBrowser fileBrowser;	

	/**
	 * Screen id to open after a successful pick; -1 means go back instead, and it is reset to -1
	 * after every successful pick.
	 */
	public int selectedIndex   = -1;

	private Label pathLabel;
	
	/**
	 * Set when tryClose raises alert 15, so dismissPopup knows that action 4 should run the pick.
	 */
	private boolean confirmPending  = false;

	public FolderPickerScreen(int id)
	{			
		super(11);
	}
	
	public final void startGame()
	{
		super.startGame();	
		
		setStatus("Chọn thư mục lưu bài hát");
		
		// With no saved folder the label shows the file URL root.
		String path = (game.userPath != null) ? game.userPath : "file:///";
		
		// Any exception while building the label, separator or browser replaces the screen's
		// content with popup 1002, whose dismissal goes back.
		try
		{ 
			pathLabel = WidgetFactory.createTextBox(path, game.getListFont(), getWidth());
			pathLabel.layoutText();  
			// The label is two list-font lines tall; the left shift by one doubles the font
			// height.
			pathLabel.setSize(-1, game.getListFont().getHeight() << 1);
			softMenu.addChild(pathLabel);
			
			Separator separators = WidgetFactory.createProgressBar(getWidth());
			separators.setOffset(0, pathLabel.getBottom());
			softMenu.addChild(separators);
			
			FileBrowser browser = new FileBrowser(this, game.getMenuFont());				
				
			browser.setIcons(game.loadImage(AppState.ICON_FOLDER), game.loadImage(AppState.ICON_FILE));
				
			browser.setMusicIcon(game.loadImage(AppState.ICON_MUSIC));			
	
			// The browser gets the height left after the status bar, menu bar, path label and
			// separator; for example 320 - 20 - 30 - 32 - 4 = 234.
			browser.setSize(getWidth(), getHeight() - getStatusHeight() - getMenuHeight() - pathLabel.getHeight() - separators.getHeight());
			
			browser.setOffset(0, separators.getBottom());
			browser.navigateTo(game.userPath);					
			fileBrowser = browser;
			
			softMenu.addChild(browser);			
			softMenu.setOffset(0, getStatusHeight());
			
			showMenu();				
			addMenuItem(1000, "1. Chọn", 49);
			
			addMenuItem(1001, "2. Xóa", 50);
			addMenuItem(500, "3. Quay lại", 51);
			
			showPopup(0, "Chọn thư mục lưu bài hát (nên sử dụng SDCard).");
		}
		catch  (Exception e){ showPopup(1002, "Điện thoại không hỗ trợ Memory stick. Bạn chỉ có thể nghe trực tuyến!");	}
	
	}	
	
	public final void stopGame()
	{
		if(softMenu != null)
			softMenu.removeAll();
		softMenu = null;
		
		stopMusic();
	}
	
	public final void paint(Layer f)
	{
		paintFill(f);
		paintStatus(f);
		softMenu.paint(f);
		paintScreen(f);
	}
	
	public final boolean handleMenuKey(int c)
	{				
		boolean handled = softMenu.handleKey(c);
		if(handled)	
			pathLabel.setText(fileBrowser.getPath());
	
		return handled;
	}	
	
	public final int onEvent(Object source, int code, int event, Object obj)
	{
				
		if(handlePopupEvent(source, code, event))
			return 1;

		if(source == optionBar)
		{						
			if(event == 1000)
			{	
				String p = fileBrowser.getPath();
				String last = game.userPath;
				game.userPath = p;			
				game.fileStore.setBasePath(p, false);
				// If the chosen folder fails the test, game.userPath returns to its previous value
				// and settings are not saved.
				if(!game.fileStore.selfTest())
				{
					showPopup(0, "Lỗi! Không thể lưu vào thư mục đã chọn, Chọn thư mục khác.");
					game.userPath = last;
					return 0;
				}
				
				game.saveSettings();			
						
				if(selectedIndex >= 0)
					MainApp.getInstance().showScreen(selectedIndex);										
				else
					goBack();
					
				selectedIndex = -1;
			}
			else if(event == 1001)
			{
				String selected = fileBrowser.getCurrentDirectory();			
				
				showAlert(10, "Xóa file: <" + selected + "> ?");
			}
		}
		return 0;
	}
	
	public final boolean dismissPopup(Dialog menu, int action)
	{
		
		menu.disable();		
		if(menu.getCommand() == 10 && action == 4)
		{
			String selected = fileBrowser.getCurrentDirectory();			
			String path = fileBrowser.getPath();
			// The delete target is the browser path joined with the current entry name. The
			// listing is refreshed whether or not the delete worked.
			boolean deleted = FileStore.deleteAbsolute(path + selected);
			
			if(!deleted)
				showPopup(0, "Lỗi! Không thể xóa file!");
			fileBrowser.refresh();
		}			
				
		if(menu.getCommand() == 15)
		{
			if(confirmPending && action == 4)
			{		
				// Confirming reuses the pick path by sending an option-bar event 1000, which also
				// saves settings and leaves the screen.
				onEvent(optionBar, 1, 1000, null);
			}
			else		
				super.tryClose();
		}	
		if(menu.getCommand() == 1002)		goBack();		
		
		return true;
	}

	
	public final boolean tryClose()
	{
		String p = fileBrowser.getPath();
		// The comparison ignores case; if game.userPath is null, equalsIgnoreCase returns false
		// and the alert is shown.
		if(!p.equalsIgnoreCase(game.userPath))
		{
			showAlert(15, "Bạn có muốn sử dụng thư mục này để lưu bài hát?");
			confirmPending  = true;
		}
		else
			super.tryClose();
		// Returns true even while the alert is pending, so the close request counts as handled.
		return true;
	}
}
