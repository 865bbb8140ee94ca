/*
 * Wraps a bound service in a WeakReference, so clients call serviceReference.get() and must handle
 * null once the service has been collected.
 */
package com.dratatec.mcdavomusicas;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it. The reference is weak, so a client that
 * keeps the binder doesn't keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
