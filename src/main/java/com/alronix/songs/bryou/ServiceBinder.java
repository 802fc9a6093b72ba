/*
 * Wraps any service object in a Binder, so a caller that binds can reach the service object
 * directly.
 */
package com.alronix.songs.bryou;

import android.os.Binder;

/**
 * Returned by onBind; a bound caller gets the service through it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
