/*
 * Base for a callback that is bound to one event name, fixed when it is made, which EventManager
 * compares before calling onEvent.
 */
package se.dalnetro.mymmxtc.base;

/**
 * Listens, through EventManager, to the app's own named events.
 */
public abstract class EventListener {
	private String eventName;

	public EventListener(String eventName) {
		this.eventName = eventName;
	}

	public String getEventName() {
		return eventName;
	}

	public abstract void onEvent();
}
