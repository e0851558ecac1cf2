package com.ixronia.HumoodAlKhudher;

/**
 * Tables that map an enum constant's ordinal to a fixed case number starting at 1. The numbers
 * stay the same if the constants are reordered.
 */
final class EnumSwitchMaps
{

    static final int[] $SwitchMap$com$ixronia$HumoodAlKhudher$ShuffleMode;
    static final int[] $SwitchMap$com$ixronia$HumoodAlKhudher$ErrorType;
    static final int[] $SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState;
    static final int[] $SwitchMap$com$ixronia$HumoodAlKhudher$RepeatMode;

    static 
    {
        // Sized from values(), so every constant has a slot. Unlisted constants keep 0, which
        // matches no case.
        $SwitchMap$com$ixronia$HumoodAlKhudher$ShuffleMode = new int[PlayOrder.values().length];
        // A constant missing at run time throws NoSuchFieldError. It is swallowed, so only that
        // slot stays 0 and the rest of the table still fills.
        try
        {
            $SwitchMap$com$ixronia$HumoodAlKhudher$ShuffleMode[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$ixronia$HumoodAlKhudher$ShuffleMode[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror1) { }
        // ERROR_SAVING maps to 1, ERROR_LOADING to 2 and ERROR_EXPANDING to 3, whatever their
        // ordinals.
        $SwitchMap$com$ixronia$HumoodAlKhudher$ErrorType = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$ixronia$HumoodAlKhudher$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror2) { }
        try
        {
            $SwitchMap$com$ixronia$HumoodAlKhudher$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror3) { }
        try
        {
            $SwitchMap$com$ixronia$HumoodAlKhudher$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror4) { }
        // Preparing maps to 1, Stopped to 2, Playing to 3 and Paused to 4.
        $SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState = new int[PlayerState.values().length];
        try
        {
            $SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror5) { }
        try
        {
            $SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror6) { }
        try
        {
            $SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror7) { }
        try
        {
            $SwitchMap$com$ixronia$HumoodAlKhudher$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError nosuchfielderror8) { }
        // OFF maps to 1, ONE_TRACK to 2 and ALL_TRACKS to 3.
        $SwitchMap$com$ixronia$HumoodAlKhudher$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$ixronia$HumoodAlKhudher$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror9) { }
        try
        {
            $SwitchMap$com$ixronia$HumoodAlKhudher$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror10) { }
        try
        {
            $SwitchMap$com$ixronia$HumoodAlKhudher$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror11) { }
    }
}
