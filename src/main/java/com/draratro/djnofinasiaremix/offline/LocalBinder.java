/*
 * Wraps a service instance so that a client in the same process can call it directly after
 * binding.
 */
package com.draratro.djnofinasiaremix.offline;

import android.os.Binder;

/**
 * Hands a bound client of a local service that service, as T.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
