/*
 * SHUFFLE makes Playlist step through its shuffled order list instead of the track indexes.
 */
package com.ixronia.HumoodAlKhudher;

public enum PlayOrder { SEQUENTIAL, SHUFFLE }
