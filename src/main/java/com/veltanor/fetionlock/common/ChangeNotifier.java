package com.veltanor.fetionlock.common;

import com.veltanor.utils.event.EventDispatcher;

/**
 * The lock service's own dispatcher, apart from the app-wide EventDispatcher.
 */
public class ChangeNotifier extends EventDispatcher {

    private static ChangeNotifier instance;

    public static ChangeNotifier getInstance() {
        if (instance == null) {
            instance = new ChangeNotifier();
        }
        return instance;
    }
}
