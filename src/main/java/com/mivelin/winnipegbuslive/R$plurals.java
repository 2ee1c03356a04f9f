package com.mivelin.winnipegbuslive;

/**
 * Plural ids, each formatted with the count as its argument.
 */
public abstract class R$plurals
{
    public static int hrs = 2131755008;
    public static int hrs_min = 2131755009;
    public static int location_from_day_ago = 2131755010;
    public static int location_from_hour_ago = 2131755011;
    public static int location_from_min_ago = 2131755012;
    public static int map_stops_no_location = 2131755013;
    public static int map_stops_with_location = 2131755014;
}
