/*
 * Declares a public enum with exactly one constant, AUTOMATIC.
 */
package com.ixronia.HumoodAlKhudher;

/**
 * Any non-null value of this type is AUTOMATIC.
 */
public enum PlaylistExpandPolicy { AUTOMATIC }
