package xlib.framework;

/** Listener of the audio player's events. */
public interface EventListener extends Host {
}
