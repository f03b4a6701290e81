package com.melmelix.wbg.roadsafety.groupchat.binder;

import android.os.Binder;

/**
 * Binder of a local service that hands the service itself to the bound activity.
 */
public class LocalBinder<T> extends Binder {
    /**
     * getService returns the very instance given to the constructor, never a copy.
     */
    private T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
