/*
 * Carries a weak reference to a service so that clients bound in the same process can reach it;
 * serviceRef.get() returns null once the service has been collected.
 */
package com.bradator.jordansandhupunjabisongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. Clients get the service itself through
 * serviceRef; the reference is weak so a binder kept by a client does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
