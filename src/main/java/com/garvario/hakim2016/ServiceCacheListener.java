package com.garvario.hakim2016;

/**
 * Broadcasts each change of an entry's state in AudioCacheService's map as STATUS_CHANGE.
 */
final class ServiceCacheListener implements CacheListener {

	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheState state) {
		service.broadcastStatus(uri, state);
	}
}
