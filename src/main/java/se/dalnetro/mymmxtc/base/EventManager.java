/*
 * Holds one static listener list for the whole process, so a listener stays registered until it is
 * removed. fire calls the matching listeners one after another on the caller's thread, in the
 * order they were added.
 */
package se.dalnetro.mymmxtc.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers named events to the listeners added for that name. A listener is held once however
 * often it is added.
 */
public class EventManager {
	private static List<EventListener> listeners = new ArrayList<EventListener>();

	public static void addListener(EventListener listener) {
		// contains uses equals, which EventListener does not override, so only the same instance
		// counts as a duplicate.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public static void removeListener(EventListener listener) {
		listeners.remove(listener);
	}

	public static void fire(String eventName) {
		// A copy, so a listener may add or remove listeners from onEvent.
		for (EventListener listener : new ArrayList<EventListener>(listeners)) {
			// Several listeners may share a name; each one is called.
			if (listener.getEventName().equals(eventName))
				listener.onEvent();
		}
	}
}
