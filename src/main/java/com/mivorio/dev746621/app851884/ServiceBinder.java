/*
 * Wraps a service in a binder while holding it only weakly, so serviceRef.get() returns null once
 * the service has been collected.
 */
package com.mivorio.dev746621.app851884;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services hand to a bound activity. The activity reads the service from
 * serviceRef; the weak reference keeps a leaked binder from holding the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
