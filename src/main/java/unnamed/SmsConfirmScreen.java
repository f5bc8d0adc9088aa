package unnamed;

import xlib.framework.Layer;

/**
 * Confirmation screen before sending an SMS.
 * Shows the prompt text and an "Đồng ý" button; when the user confirms,
 * the SMS is sent.
 */
public final class SmsConfirmScreen extends Menu
{	
	
	
	public SmsConfirmScreen(int id)
	{
		super(16);				
	}
	
	public final void startGame()
	{
		
		repeatKey = 0;	
		
		softMenu = new Container(this);	
		softMenu.setWrapAround(true);
		softMenu.setOffset(0, 40);
	
		BitmapFont font = game.getBodyFont();		
				
		String tips = game.promptText;
		
		int y = 0;		

		int maxWidth = getWidth();		
		
		Label label;		
		
		// On wide screens the prompt appears in a popup; otherwise it is added to the softMenu as a
		// label.
		boolean showFooter = isWide();
		
		if(showFooter)
			showPopup(0, tips);
		else
		{
			label = WidgetFactory.createTextBox(tips, font, maxWidth - 8);				
			label.setOffset(4, y);
			softMenu.addChild(label);
		}
										
		// Each widget is placed at the softMenu's current height, so they stack vertically.
		y = softMenu.getHeight();		
		
		label = WidgetFactory.createTextBox("Nếu Bạn đồng ý gửi tin, hãy chọn \'Đồng ý\'!", font, maxWidth - 8);				
		label.setOffset(4, y);
		softMenu.addChild(label);
				
		y = softMenu.getHeight();

		Spinner sp = WidgetFactory.createSpinner(10);
		sp.setOffset(0, y);
		softMenu.addChild(sp);		
		
		y = softMenu.getHeight();

		Button b = WidgetFactory.createButton(333, "Đồng ý", 150, this);
		b.setOffset( (maxWidth - b.getWidth())/2, y);
		softMenu.addChild(b);
		
		
	}
	
	public final void stopGame()
	{			
		softMenu = null;
		
		// Leaving the screen always resets the SMS state.
		game.pendingAction = 0;
		repeatKey = 0;
	}
	
	
	public final void paint(Layer f)
	{						
		paintTitle(f);
		paintStatus(f);					
		softMenu.paint(f);
		paintScreen(f);
	}
	
	public final boolean handleMenuKey(int c)
	{		
		if(super.handleMenuKey(c))
			return true;

		if(softMenu != null)
			return softMenu.handleKey(c);
		return false;
	}
	
	public final int onEvent(Object source, int code, int event, Object obj)
	{
		if(super.handlePopupEvent(source, code, event))
			return 1;
		
		// 5557 means sending failed and offers a retry through alert 12; 5556 shows a wait notice.
		// The "sending" message is closed in both cases.
		if (code == 5557 || code == 5556)
		{
			messagePopup.disable();
			
			if(code == 5557)
				showAlert(12, "Lỗi! Không gửi được SMS, bạn có muốn gửi lại không?");
			else
				showPopup(0, "Bạn hãy chờ khoảng 10 giây rồi tiếp tục!");
			return 0;
		}
		else if(code != 1 )
			return 0;
		

		
		switch (event)
		{
		
		case 333:			
			String num = game.smsPhone;		
			String msg = game.smsMessage;

			try
			{					
				SmsSender.send(this, msg, num);
				showFooter("Đang gửi SMS...");
			}
			catch (Throwable e) {}
			break;
		default:
			break;
		}		
		
		return 0;
	}

	
	public final boolean dismissPopup(Dialog menu, int action)
	{
		
		menu.disable();
		
		if(menu.getCommand() == 12)
		{
			// Declining the retry closes the screen; accepting only dismisses the alert.
			if(action != 4)
				tryClose();
		}	
		
		return true;
	}	
}
