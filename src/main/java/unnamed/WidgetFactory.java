package unnamed;

import xlib.framework.Host;
import xlib.framework.Overlay;

/** Builds the stock widgets: buttons, dialogs, separators, spacers and text labels. */
public final class WidgetFactory {

	/** A button of the given width with the stock images and the caption in the large font. */
	public static Button createButton(int command, String title, int width, Host host) {
		AppState a = AppState.getInstance();
		Button b = new Button(host);
		b.setCommand(command);
		b.setLabels(a.loadImage(AppState.IMG_BUTTON), a.loadImage(AppState.IMG_BUTTON_FOCUS));
		b.setText(title, a.getLargeFont());
		b.setSize(width, -1);
		return b;
	}

	/** A shown dialog, sized and placed on the screen; see Dialog for kind and buttons. */
	public static Dialog createDialog(Host host, String text, int kind, int buttons) {
		return new Dialog(host, text, kind, buttons);
	}

	/** A grey one-pixel row divider. */
	public static Separator createProgressBar(int width) {
		Separator s = new Separator();
		s.setDefaultColor(0xffa0a0a0);
		s.setWidth(width);
		return s;
	}

	/** A blank spacer n pixels high (a disabled spinner over an empty sheet). */
	public static Spinner createSpinner(int n) {
		Spinner s = new Spinner(Overlay.create(4, n), 4, 0);
		s.disable();
		return s;
	}

	/** A single-line label sized to its text. */
	public static Label createTextBox(String text, TextRenderer font) {
		Label l = new Label(null);
		l.setTextWithFont(text, font);
		return l;
	}

	/** A label wrapped at width, as tall as its lines. */
	public static Label createTextBox(String text, TextRenderer font, int width) {
		Label l = new Label(null);
		l.setMode(Label.MODE_MULTILINE);
		l.setTextWithFont(text, font);
		l.setSize(width, 0);
		return l;
	}

	/** The offers panel for the offer text, width pixels wide. */
	public static Dialog createTutorialPanel(Host host, String text, int width) {
		return new SlideAnimation(host, text, width);
	}
}
