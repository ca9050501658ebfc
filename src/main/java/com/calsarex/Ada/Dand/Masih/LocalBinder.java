package com.calsarex.Ada.Dand.Masih;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process; it gives them the service itself. The reference is
 * weak so a bound client does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
