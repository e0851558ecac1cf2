/*
 * Two constants, MANUAL and COMPLETED, for tagging a track advance.
 */
package com.ixronia.HumoodAlKhudher;

public enum TrackAdvanceReason { MANUAL, COMPLETED }
