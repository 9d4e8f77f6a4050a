package com.garvario.hakim2016;

import android.app.Service;
import android.os.Binder;

/**
 * The binder AudioService and AudioCacheService hand to the screens bound to them; the screen
 * casts getService() to the service it bound.
 */
final class ServiceBinder extends Binder {

	private final Service service;

	ServiceBinder(Service service) {
		this.service = service;
	}

	Service getService() {
		return service;
	}
}
