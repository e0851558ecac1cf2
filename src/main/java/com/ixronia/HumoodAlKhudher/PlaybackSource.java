/*
 * An enum with one constant, so a PlaybackSource value is either STREAM or null.
 */
package com.ixronia.HumoodAlKhudher;

public enum PlaybackSource { STREAM }
