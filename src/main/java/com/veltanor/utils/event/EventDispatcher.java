/*
 * Lazily creates one shared dispatcher and, while holding its lock, passes each event to every
 * observer from getObservers().toArray(), last entry first.
 */
package com.veltanor.utils.event;

public class EventDispatcher extends ObservableSource {

	private static EventDispatcher instance;
	
	public static EventDispatcher getInstance(){
		if (instance == null){
			instance = new EventDispatcher();
		}
		return instance;
	}

	public void dispatch(Object event){
		synchronized(this){
			Object[] observers = super.getObservers().toArray();
			for(int i = observers.length-1; i>=0; i--) {
				((Observer) observers[i]).onObserverChange(event);
			}
		}
	}
}
