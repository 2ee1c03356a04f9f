package com.mivelin.winnipegbuslive;

public abstract class R$drawable
{
    public static int ic_directions_walk_dark_24dp = 2131165354;
    public static int ic_trip_arrow_dark_8dp = 2131165370;
    /**
     * MapActivity shows one of the four location_* dots depending on location accuracy.
     */
    public static int location_green = 2131165372;
    public static int location_mute = 2131165373;
    public static int location_red = 2131165374;
    public static int location_yellow = 2131165375;
    /**
     * This is the fallback marker for directions other than the four compass values.
     */
    public static int stop_marker_any2 = 2131165450;
    public static int stop_marker_eb2 = 2131165451;
    public static int stop_marker_nb2 = 2131165452;
    public static int stop_marker_sb2 = 2131165453;
    public static int stop_marker_wb2 = 2131165454;
}
