/*
 * Forwards each cache entry's status change, with its URI, to
 * AudioCacheService.broadcastStatusChange without filtering or changing it.
 */
package com.ixronia.HumoodAlKhudher;

/**
 * Broadcasts the state changes of the service's cache entries.
 */
class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	public void onStatusChanged(String fromUri, CacheState state) {
		service.broadcastStatusChange(fromUri, state);
	}
}
