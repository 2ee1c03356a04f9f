package com.mivelin.winnipegbuslive;

/**
 * Layout ids; MapActivity inflates activity_map.
 */
public abstract class R$layout
{
    public static int activity_about = 2131492892;
    public static int activity_map = 2131492893;
    public static int activity_starred_stops = 2131492894;
    public static int activity_stop_schedule = 2131492895;
    public static int activity_stops = 2131492897;
    public static int activity_stops_search = 2131492898;
    public static int activity_trip_overview = 2131492899;
    public static int activity_trip_planner = 2131492900;
    public static int dialog_contrast_mode = 2131492920;
    public static int list_item_starred_stop = 2131492924;
    public static int list_item_stop = 2131492925;
    public static int list_item_trip_summary = 2131492926;
}
