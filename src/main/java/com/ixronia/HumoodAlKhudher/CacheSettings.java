package com.ixronia.HumoodAlKhudher;

/**
 * Settings of the download cache. The storage flags read under this name are StorageUtils.isReadable() and isWritable().
 */
public final class CacheSettings {
}
