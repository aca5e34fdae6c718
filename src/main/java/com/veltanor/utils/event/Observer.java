/*
 * Receives one change notification with an untyped argument. ObservableSource keeps lists of
 * these.
 */
package com.veltanor.utils.event;

public interface Observer {
	void onObserverChange(Object arg);
}
