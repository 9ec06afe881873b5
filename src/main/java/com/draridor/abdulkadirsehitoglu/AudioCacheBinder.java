package com.draridor.abdulkadirsehitoglu;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local Binder that hands a bound client the service itself. The reference is weak so the
 * binder does not keep a destroyed service alive.
 */
public class AudioCacheBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public AudioCacheBinder(T service)
    {
        this.serviceReference = new WeakReference<T>(service);
    }
}
