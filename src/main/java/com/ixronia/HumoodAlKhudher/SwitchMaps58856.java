package com.ixronia.HumoodAlKhudher;

/**
 * Lookup tables from an enum constant's ordinal to a case number starting at 1.
 */
final class SwitchMaps58856 {
	/**
	 * Sized by values().length, so every ordinal is a valid index.
	 */
	static final int[] $SwitchMap$com$ixronia$HumoodAlKhudher$PlayOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$com$ixronia$HumoodAlKhudher$PlaylistStatus;
	static final int[] $SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState;
	static final int[] $SwitchMap$com$ixronia$HumoodAlKhudher$RepeatMode;

	static {
		// Each entry sits in its own try so a missing constant only leaves its slot at 0, which
		// matches no case number, and the rest still fill in.
		try {
			$SwitchMap$com$ixronia$HumoodAlKhudher$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError nosuchfielderror) {}

		try {
			$SwitchMap$com$ixronia$HumoodAlKhudher$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError nosuchfielderror1) {}

		// PlaylistStatus maps only the three error constants; all others stay 0.
		$SwitchMap$com$ixronia$HumoodAlKhudher$PlaylistStatus = new int[PlaylistStatus.values().length];

		try {
			$SwitchMap$com$ixronia$HumoodAlKhudher$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError nosuchfielderror2) {}

		try {
			$SwitchMap$com$ixronia$HumoodAlKhudher$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError nosuchfielderror3) {}

		try {
			$SwitchMap$com$ixronia$HumoodAlKhudher$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError nosuchfielderror4) {}

		// Case numbers follow listing order here, not ordinal order.
		$SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState = new int[PlayerState.values().length];

		try {
			$SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError nosuchfielderror5) {}

		try {
			$SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError nosuchfielderror6) {}

		try {
			$SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError nosuchfielderror7) {}

		try {
			$SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError nosuchfielderror8) {}

		$SwitchMap$com$ixronia$HumoodAlKhudher$RepeatMode = new int[RepeatMode.values().length];

		try {
			$SwitchMap$com$ixronia$HumoodAlKhudher$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError nosuchfielderror9) {}

		try {
			$SwitchMap$com$ixronia$HumoodAlKhudher$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError nosuchfielderror10) {}

		try {
			$SwitchMap$com$ixronia$HumoodAlKhudher$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError nosuchfielderror11) {}
	}
}
