/*
 * Called once a DeleteTask finishes. On success it marks the entry not complete and READY before
 * broadcasting. On failure it only broadcasts an error naming the path and leaves the entry as it
 * was.
 */
package com.ixronia.HumoodAlKhudher;

/**
 * Ends a delete of a cached file: the entry is reset and DELETED (or ERROR) is broadcast.
 */
class DeleteCallback {
	final AudioCacheService service;
	final String fromUri;
	final String path;

	DeleteCallback(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setItemComplete(fromUri, false);
			service.setItemStatus(fromUri, CacheState.READY);
			service.broadcastDeleted(fromUri, path);
		} else {
			service.broadcastErrorMessage(fromUri, "Cannot delete " + path);
		}
	}
}
