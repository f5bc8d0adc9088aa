package xlib.framework;

/** Listener of widget events. */
public interface WidgetListener extends Host {
}
