/*
 * Builds one row of a track list. A spinner, a numbered title label and a details label showing
 * duration and file size are added as children, shifted right by the width of the star icon that
 * paint draws in a left-hand column. setTrack rebuilds the children from scratch and stores the
 * track as the tag, so a row can be reused for another track. When the row is pressed, the
 * activation key or a click sends its command to the host. A click on a row that is not pressed
 * asks the parent to select it instead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import xlib.framework.EventHost;
import xlib.framework.Layer;
import xlib.framework.Overlay;

/**
 * List item component
 */
public final class TrackItem extends Container {

    private TextRenderer font;
    /**
     * Tint used by paint whenever the row is not pressed.
     */
    int defaultColor = 0x010101;

    Label details;

    private int index;

    private Overlay starIcon;
    private Overlay savedIcon;

    public TrackItem(EventHost host, int index, Track track, int width) {
        super(host);
        this.width = width;
        this.index = index;
        setTrack(track);
    }

    public void setTrack(Track track) {
        // Clearing first stops repeated setTrack calls from stacking old labels.
        removeAll();

        font = AppState.getInstance().getSmallFont();
        starIcon = AppState.getInstance().loadImage("/star_icon.png");

        int iconWidth = starIcon.getWidth();
        int textWidth = this.width - iconWidth;
        Widget loader = WidgetFactory.createSpinner(4);
        addChild(loader);
        // The title is numbered from the row index and wraps within the column to the right of the
        // icon, less 2 pixels.
        Label titleLabel = WidgetFactory.createTextBox(index + ". " + track.title, font, textWidth - 2);
        titleLabel.layoutText();
        titleLabel.setOffset(iconWidth, 4);
        addChild(titleLabel);
        // The details label is placed directly under the laid-out title.
        int top = titleLabel.getBottom();

        int time = track.duration;

        savedIcon = null;
        // The saved icon is loaded only for a positive duration. Its presence also changes where
        // paint centres the icons.
        if (time > 0) {
            savedIcon = AppState.getInstance().loadImage("/saved.png");
        }

        String detailsText = "#Duration: " + Formatter.formatTime(time) + "; " + "#File size: " + Formatter.formatSize(track.fileSize);
        Label detailsLabel = WidgetFactory.createTextBox(detailsText, AppState.getInstance().getListFont());
        detailsLabel.layoutText();
        detailsLabel.setOffset(iconWidth, top);
        addChild(detailsLabel);
        details = detailsLabel;
        detailsLabel.getBottom();
        // The row's tag holds the track passed in.
        setTag(track);
    }

    @Override
    public boolean canFocus() {
        return true;
    }

    @Override
    public void paint(Layer render) {
        if (isPressed()) {
            // The tint is chosen before super.paint so the container draws with it.
            tintColor = 0xFFC0C055;
        } else {
            tintColor = defaultColor;
        }

        super.paint(render);
        if (isPressed()) {
            render.setColor(0xFF102020);
        } else {
            render.setColor(0xFF393838);
        }
        // Fills the icon column behind the icons, one pixel narrower than the star.
        render.fillRect(absX, absY, starIcon.getWidth() - 1, height);
        int y = absY + (height - starIcon.getHeight()) / 2;
        if (savedIcon != null) {
            // With both icons shown they are centred as a stack. For example, a height of 60 and
            // two 16-pixel icons put the star at absY + 14 and the saved icon at absY + 30.
            y = absY + (height - starIcon.getHeight() - savedIcon.getHeight()) / 2;
        }
        render.drawImage(starIcon, absX, y, Graphics.TOP | Graphics.LEFT);

        if (savedIcon != null) {
            render.drawImage(savedIcon, absX, y + starIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    @Override
    public boolean handleKey(int keyCode) {
        if (isPressed()) {
            // When pressed, the activation key sends the row's command. Every other key goes to
            // the container.
            if (keyCode == -16) {
                host.sendEvent(this, 1, command, null);
                return true;
            }
        }

        final boolean handled = super.handleKey(keyCode);
        return handled;
    }

    @Override
    public boolean handleClick(int x, int y) {
        final boolean isInside = this.contains(x, y);
        if (isInside) {
            // A first click selects the row through its parent, and a click while it is pressed
            // sends its command.
            if (isPressed()) {
                host.sendEvent(this, 1, command, null);
            } else {
                parent.selectChild(this);
            }
            return true;
        }
        return false;
    }
}
