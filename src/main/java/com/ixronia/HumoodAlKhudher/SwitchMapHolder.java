package com.ixronia.HumoodAlKhudher;

// Ordinal lookup tables used by switch statements over the enums below.
final class SwitchMapHolder {
	/**
	 * Each table maps an enum ordinal to a fixed case number from 1; ordinals not listed stay 0.
	 */
	static final int[] $SwitchMap$com$ixronia$HumoodAlKhudher$PlaybackOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$com$ixronia$HumoodAlKhudher$PlaylistStatus;
	static final int[] $SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState;
	static final int[] $SwitchMap$com$ixronia$HumoodAlKhudher$RepeatMode;
	static {
		// A missing constant raises NoSuchFieldError, which is swallowed so the remaining entries
		// still load.
		try {$SwitchMap$com$ixronia$HumoodAlKhudher$PlaybackOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1; } catch (NoSuchFieldError e) { }
		try {$SwitchMap$com$ixronia$HumoodAlKhudher$PlaybackOrder[PlayOrder.SHUFFLE.ordinal()] = 2; } catch (NoSuchFieldError e) { }
		// Each table is sized from values().length so every ordinal has a slot, and is created
		// just before its entries are set.
		$SwitchMap$com$ixronia$HumoodAlKhudher$PlaylistStatus = new int[PlaylistStatus.values().length];
		try {$SwitchMap$com$ixronia$HumoodAlKhudher$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1; } catch (NoSuchFieldError e) { }
		try {$SwitchMap$com$ixronia$HumoodAlKhudher$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2; } catch (NoSuchFieldError e) { }
		try {$SwitchMap$com$ixronia$HumoodAlKhudher$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3; } catch (NoSuchFieldError e) { }
		$SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState = new int[PlayerState.values().length];
		try {$SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState[PlayerState.Preparing.ordinal()] = 1; } catch (NoSuchFieldError e) { }
		try {$SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState[PlayerState.Stopped.ordinal()] = 2; } catch (NoSuchFieldError e) { }
		try {$SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState[PlayerState.Playing.ordinal()] = 3; } catch (NoSuchFieldError e) { }
		try {$SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState[PlayerState.Paused.ordinal()] = 4; } catch (NoSuchFieldError e) { }
		$SwitchMap$com$ixronia$HumoodAlKhudher$RepeatMode = new int[RepeatMode.values().length];
		try {$SwitchMap$com$ixronia$HumoodAlKhudher$RepeatMode[RepeatMode.OFF.ordinal()] = 1; } catch (NoSuchFieldError e) { }
		try {$SwitchMap$com$ixronia$HumoodAlKhudher$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2; } catch (NoSuchFieldError e) { }
		try {$SwitchMap$com$ixronia$HumoodAlKhudher$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3; } catch (NoSuchFieldError e) { }
	}


}
