package com.garvario.hakim2016;

/**
 * After a cached file was to be deleted: a file gone leaves its entry without a copy and
 * broadcasts DELETED; a file still there broadcasts ERROR.
 */
final class FileExistsCallback {

	private final AudioCacheService service;
	private final String uri;
	private final String path;

	FileExistsCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void onFileChecked(boolean exists) {
		if (exists) {
			service.broadcastErrorMessage(path, "could not delete " + path);
		} else {
			service.setAvailable(uri, false);
			service.setStatus(uri, CacheState.READY);
			service.broadcastDeleted(uri, path);
		}
	}
}
