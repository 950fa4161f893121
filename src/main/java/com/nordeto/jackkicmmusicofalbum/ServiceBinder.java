package com.nordeto.jackkicmmusicofalbum;

import android.os.Binder;

/**
 * The binder a local service gives its clients: it hands them the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
