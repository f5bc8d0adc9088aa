package unnamed;

import xlib.framework.DataReader;

public final class TextItem2 extends Painter {
    /**
     * Only reads the text from the stream. Nothing is drawn.
     */
    public final void paint(DataReader src)
    {
        text = src.readString();
    }

    public String text;
}
