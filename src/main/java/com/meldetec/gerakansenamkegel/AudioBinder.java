package com.meldetec.gerakansenamkegel;

import android.os.Binder;

/**
 * The Binder that a bound service returns, so that a client in the same process gets the service.
 */
public class AudioBinder<T> extends Binder {
    private final T service;

    public AudioBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the very instance given to the constructor.
     */
    public T getService() {
        return service;
    }
}
