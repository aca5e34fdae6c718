/*
 * Holds a list of observers in which each one appears at most once. register and unregister
 * synchronize on the source. getObservers returns the live list, not a copy, and takes no lock.
 */
package com.veltanor.utils.event;

import java.util.ArrayList;
import java.util.List;

public class ObservableSource {
	private final List<Observer> observers = new ArrayList<Observer>();

	public synchronized void register(Observer observer) {
		// Registering an observer that is already present does nothing.
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public synchronized void unregister(Observer observer) {
		observers.remove(observer);
	}

	protected List<Observer> getObservers() {
		return observers;
	}
}
