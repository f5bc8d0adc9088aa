/*
 * Builds a read-only information page. startGame stacks the following into a ScrollPane that sits
 * inside softMenu below a 40-pixel top band: two title labels, spacers, a description, a contact
 * heading, three contact lines and a closing line. paint redraws the whole screen each frame and
 * reaches the pane through softMenu, so startGame must run before paint. Only one back menu item
 * (command 500) is added. onEvent returns 0 for every event after offering it to the popup
 * handler, and menu keys are left to the base Menu.
 */
package unnamed;

import xlib.framework.Layer;

/**
 * Info screen displaying app name, version, developer info, and contact details
 * inside a scrollable pane. Scrollable items list app info, company info,
 * and contact information. Decorated with "-NMuzik-" title and version string.
 * Accessible via "Giới thiệu" (About) option from the Home menu.
 */
public final class AboutScreen extends Menu
{

	public AboutScreen(int id)
	{
		super(7);				
	}
	
	public final void startGame()
	{
		super.startGame();
		
		showMenu();
		addMenuItem(500, "Quay lại", 48);
		
		ScrollPane bagView = new ScrollPane(this);
		bagView.setThumbImage(game.loadImage("/scroll_thumb.png"));
		// The pane is 4 pixels narrower than the screen, and its height leaves room for the
		// 40-pixel top band and the menu bar; for example a 240x320 screen with a 30-pixel menu
		// gives 236x250.
		bagView.setSize(getWidth() -4, getHeight() - 40 - getMenuHeight());
		bagView.setOffset(4, 0);
		
		softMenu = new Container(this);
		softMenu.setOffset(0, 40);		
		softMenu.addChild(bagView);
		bagView.getWidth();
		bagView.getHeight();						
		
		BitmapFont bigFont = game.getLargeFont();							
		Label appName = WidgetFactory.createTextBox("-NMuzik-",   bigFont);
		// The label keeps its measured height but is widened to the pane width minus 2, so the
		// alignment set below works across the whole pane rather than the text's own width.
		appName.setSize(bagView.getWidth() - 2, appName.getHeight());
		appName.setAlignment(1);		
		appName.setMode(0);
		bagView.addItem(appName);
		appName.getBottom();
		
		Label appVersion = WidgetFactory.createTextBox("-Version 2.0.0-", bigFont);
		appVersion.setSize(bagView.getWidth() - 2, appVersion.getHeight());
		appVersion.setAlignment(1);
		appVersion.setMode(0);
		bagView.addItem(appVersion);
		
		bagView.addItem(  WidgetFactory.createSpinner(16)  );
		
		// Like the contact lines below, the description gets the screen width minus 4 as its third
		// argument, while the two title labels are sized from the pane width instead.
		Label appInfo = WidgetFactory.createTextBox("   NMuzik được phát triển bởi Công ty phần mềm ExampleSoft.", game.getBodyFont(), getWidth() - 4);	
		bagView.addItem(appInfo);
		appInfo.setMode(1);
		
		bagView.addItem(  WidgetFactory.createSpinner(16)  );
		
		Label contactHeading = WidgetFactory.createTextBox("Liên hệ:",   game.getSecondaryFont(), getWidth() - 4);			
		bagView.addItem(contactHeading);
		
		
		BitmapFont font = game.getBodyFont();
		
		Label email = WidgetFactory.createTextBox("Email: support@examplesoft.example", font, getWidth() - 4);		
		bagView.addItem(email);
		
		Label companyWeb = WidgetFactory.createTextBox("Web: http://examplesoft.example", font, getWidth() - 4);
		bagView.addItem(companyWeb);					
		
		Label portalWeb = WidgetFactory.createTextBox("Web: http://portal.example", font, getWidth() - 4);
		bagView.addItem(portalWeb);				
		
				
		bagView.addItem(  WidgetFactory.createSpinner(6)  );		
			
		Label date = WidgetFactory.createTextBox("------2011-----",  font);
		// This closing line takes the full pane width, 2 pixels wider than the title labels.
		date.setSize(bagView.getWidth(), -1);
		date.setAlignment(17);		
		bagView.addItem(date);
		
	}
	
	public final void stopGame()
	{
		// stopGame empties and drops the container; paint dereferences softMenu without a null
		// check, so it must not run again until startGame rebuilds it.
		if(softMenu != null)
			softMenu.removeAll();
		softMenu = null;
		
		stopMusic();
	}
	
	public final void paint(Layer f)
	{
		f.repaintRegion(0, 0, getWidth(), getHeight(), false);
		paintTitle(f);
		paintStatus(f);
		softMenu.paint(f);
		paintScreen(f);	
		
		f.flush();
	}
		
	public final int onEvent(Object source, int code, int event, Object obj)
	{
		// The result is the same 0 whether or not the popup handler consumed the event.
		if(handlePopupEvent(source, code, event))
			return 0;
		
		return 0;
	}
	
	public final boolean handleMenuKey(int c)
	{	
		
		if(super.handleMenuKey(c))
			return true;
		
		return false;
	}

    
}
