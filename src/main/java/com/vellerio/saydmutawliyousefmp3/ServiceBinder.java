/*
 * Wraps a local service in a Binder, so a bound client can reach it through serviceRef.get(),
 * which returns null once the service is collected.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a local service to its clients. The reference is weak, so a client may find
 * it already cleared.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
