/*
 * Fills four int tables that turn an enum constant's ordinal into a case number from 1 upward,
 * with 0 for constants not listed. Each store has its own try, so a NoSuchFieldError from a
 * missing constant skips just that entry and the remaining entries are still set.
 */
package com.ixronia.HumoodAlKhudher;

final class SwitchMaps58857 {
	/**
	 * The length comes from values() at class load, so any ordinal is a valid index.
	 */
	static final int[] playOrderMap = new int[PlayOrder.values().length];
	static final int[] playlistStatusMap;
	static final int[] playerStateMap;
	static final int[] repeatModeMap;

	static {
		try {
			playOrderMap[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {}

		try {
			playOrderMap[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {}

		playlistStatusMap = new int[PlaylistStatus.values().length];

		try {
			playlistStatusMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {}

		try {
			playlistStatusMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {}

		try {
			playlistStatusMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {}

		playerStateMap = new int[PlayerState.values().length];

		try {
			playerStateMap[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {}

		try {
			playerStateMap[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {}

		try {
			playerStateMap[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {}

		try {
			playerStateMap[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {}

		// The OFF, ONE_TRACK and ALL_TRACKS constants map to 1, 2 and 3; any further constant
		// stays 0.
		repeatModeMap = new int[RepeatMode.values().length];

		try {
			repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {}

		try {
			repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {}

		try {
			repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {}
	}
}
