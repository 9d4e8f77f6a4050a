/*
 * Builds, once when the class loads, one lookup table per enum that turns a constant's ordinal
 * into a fixed case number starting at 1. A switch over table[value.ordinal()] therefore keeps its
 * meaning even if the enum's constants are reordered. Slots never assigned keep the int default 0,
 * which matches none of the numbered cases.
 */
package com.garvario.hakim2016;

final class EnumSwitchMaps
{

    static final int $SwitchMap$com$garvario$hakim2016$PlaylistMode[];
    static final int $SwitchMap$com$garvario$hakim2016$PlaylistStatus[];
    static final int $SwitchMap$com$garvario$hakim2016$PlayerState[];
    static final int $SwitchMap$com$garvario$hakim2016$RepeatMode[];

    static 
    {
        // Sized by values().length, so every ordinal the enum has at run time is a valid index.
        $SwitchMap$com$garvario$hakim2016$PlaylistMode = new int[PlaylistMode.values().length];
        // Each assignment is wrapped on its own. If the enum present at run time lacks a constant,
        // reading it throws NoSuchFieldError; the catch leaves that slot at 0, and the remaining
        // entries and tables are still built.
        try
        {
            $SwitchMap$com$garvario$hakim2016$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$garvario$hakim2016$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError _ex) { }
        $SwitchMap$com$garvario$hakim2016$PlaylistStatus = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$garvario$hakim2016$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$garvario$hakim2016$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$garvario$hakim2016$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError _ex) { }
        $SwitchMap$com$garvario$hakim2016$PlayerState = new int[PlayerState.values().length];
        try
        {
            // For example, if Preparing had ordinal 2, this would set the PlayerState table's slot
            // 2 to 1, whatever the declaration order.
            $SwitchMap$com$garvario$hakim2016$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$garvario$hakim2016$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$garvario$hakim2016$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$garvario$hakim2016$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError _ex) { }
        $SwitchMap$com$garvario$hakim2016$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$garvario$hakim2016$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$garvario$hakim2016$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$garvario$hakim2016$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError _ex) { }
    }
}
