/*
 * Builds a ServiceCacheListener for the service held by the given loader receiver, and adds
 * nothing else.
 */
package com.ixronia.HumoodAlKhudher;

/**
 * The listener of a cache map the service has loaded.
 */
class LoadedCacheListener extends ServiceCacheListener {
	LoadedCacheListener(AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
