package xlib.framework;

/** Host of an option bar or list item. */
public interface EventHost extends Host {
}
