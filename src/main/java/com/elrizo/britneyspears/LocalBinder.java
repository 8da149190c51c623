/*
 * Generic binder that stores one service reference and returns it unchanged from getService, for
 * local binding.
 */
package com.elrizo.britneyspears;

import android.os.Binder;

/**
 * Hands a bound client the service itself (clients in the same process only).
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
