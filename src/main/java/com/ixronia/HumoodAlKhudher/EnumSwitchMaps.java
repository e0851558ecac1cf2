/*
 * Holds lookup arrays, indexed by enum ordinal, that turn PlayOrder, PlaylistStatus, PlayerState
 * and RepeatMode constants into small case numbers for switch statements. Each array is sized to
 * its enum's values() and filled once in the static initializer. Numbers start at 1 in declaration
 * order, so an ordinal that is not listed reads as 0.
 */
package com.ixronia.HumoodAlKhudher;

final class EnumSwitchMaps
{

    static final int[] playOrderMap;
    static final int[] playlistStatusMap;
    static final int[] playerStateMap;
    static final int[] repeatModeMap;

    static 
    {
        // Each assignment is wrapped in its own NoSuchFieldError catch. If one constant is absent
        // at run time, only its slot stays 0 and the other mappings are still filled.
        playOrderMap = new int[PlayOrder.values().length];
        try
        {
            playOrderMap[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            playOrderMap[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError ignored) { }
        playlistStatusMap = new int[PlaylistStatus.values().length];
        try
        {
            playlistStatusMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            playlistStatusMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            playlistStatusMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError ignored) { }
        // For example, PlayerState.Playing maps to 3. Any PlayerState other than the four listed
        // here maps to 0, which matches no numbered case.
        playerStateMap = new int[PlayerState.values().length];
        try
        {
            playerStateMap[PlayerState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            playerStateMap[PlayerState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            playerStateMap[PlayerState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            playerStateMap[PlayerState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError ignored) { }
        repeatModeMap = new int[RepeatMode.values().length];
        try
        {
            repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError ignored) { }
    }
}
