package xlib.framework;

/** Owner of button items. */
public interface ItemSource extends Host {
}
