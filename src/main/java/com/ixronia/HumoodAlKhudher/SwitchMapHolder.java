/*
 * Each array is sized to its enum's values() and indexed by ordinal. The listed constants get case
 * numbers from 1 in the order shown, and every other slot stays 0; for example,
 * playerStateMap[PlayerState.Paused.ordinal()] is 4. A constant missing at run time raises
 * NoSuchFieldError, which is caught, so that slot stays 0 and class loading still succeeds.
 */
package com.ixronia.HumoodAlKhudher;

// Ordinal lookup tables used by switch statements over the enums below.
final class SwitchMapHolder {
	/**
	 * Allocated by its own field initializer, which runs before the static block allocates the
	 * other three.
	 */
	static final int[] playOrderMap = new int[PlayOrder.values().length];
	static final int[] playlistStatusMap;
	static final int[] playerStateMap;
	static final int[] repeatModeMap;
	static {
		try {playOrderMap[PlayOrder.SEQUENTIAL.ordinal()] = 1; } catch (NoSuchFieldError e) { }
		try {playOrderMap[PlayOrder.SHUFFLE.ordinal()] = 2; } catch (NoSuchFieldError e) { }
		playlistStatusMap = new int[PlaylistStatus.values().length];
		try {playlistStatusMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1; } catch (NoSuchFieldError e) { }
		try {playlistStatusMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2; } catch (NoSuchFieldError e) { }
		try {playlistStatusMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3; } catch (NoSuchFieldError e) { }
		playerStateMap = new int[PlayerState.values().length];
		try {playerStateMap[PlayerState.Preparing.ordinal()] = 1; } catch (NoSuchFieldError e) { }
		try {playerStateMap[PlayerState.Stopped.ordinal()] = 2; } catch (NoSuchFieldError e) { }
		try {playerStateMap[PlayerState.Playing.ordinal()] = 3; } catch (NoSuchFieldError e) { }
		try {playerStateMap[PlayerState.Paused.ordinal()] = 4; } catch (NoSuchFieldError e) { }
		repeatModeMap = new int[RepeatMode.values().length];
		try {repeatModeMap[RepeatMode.OFF.ordinal()] = 1; } catch (NoSuchFieldError e) { }
		try {repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2; } catch (NoSuchFieldError e) { }
		try {repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3; } catch (NoSuchFieldError e) { }
	}


}
