/*
 * Progress states that PlaylistFile sets during read and write.
 */
package com.ixronia.HumoodAlKhudher;

public enum TaskState { PENDING, RUNNING, DONE, FAILED, CANCELLED }
