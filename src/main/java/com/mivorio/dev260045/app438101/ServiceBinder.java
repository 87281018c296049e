package com.mivorio.dev260045.app438101;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to the screens that bind to it. It only holds a weak reference
 * to the service, so a connection kept by a screen does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
	/**
	 * get() returns null once the service has been collected, so callers must check it.
	 */
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		this.serviceRef = new WeakReference<S>(service);
	}
}
