package com.ixronia.HumoodAlKhudher;

/**
 * Tables indexed by enum ordinal. Each listed constant gets a case number starting at 1, and any
 * constant not listed keeps the default 0.
 */
final class EnumSwitchMaps2 {

    static final int[] SWITCH_MAP_1;
    static final int[] SWITCH_MAP_2;
    static final int[] SWITCH_MAP_3;
    static final int[] SWITCH_MAP_4;

    static
    {
        // Sized from values() so that every ordinal has a slot, including constants that are not
        // listed below.
        SWITCH_MAP_1 = new int[PlayOrder.values().length];
        try
        {
            SWITCH_MAP_1[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            SWITCH_MAP_1[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError ignored) { }
        SWITCH_MAP_2 = new int[PlaylistStatus.values().length];
        try
        {
            SWITCH_MAP_2[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            SWITCH_MAP_2[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            SWITCH_MAP_2[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError ignored) { }
        SWITCH_MAP_3 = new int[PlayerState.values().length];
        try
        {
            SWITCH_MAP_3[PlayerState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            SWITCH_MAP_3[PlayerState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            SWITCH_MAP_3[PlayerState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            SWITCH_MAP_3[PlayerState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError ignored) { }
        SWITCH_MAP_4 = new int[RepeatMode.values().length];
        try
        {
            SWITCH_MAP_4[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            SWITCH_MAP_4[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            SWITCH_MAP_4[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError ignored) { }
    }
}
