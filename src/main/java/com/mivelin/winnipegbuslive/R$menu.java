package com.mivelin.winnipegbuslive;

/**
 * Holds the menu resource ids.
 */
public abstract class R$menu
{
    public static int main = 2131623937;
    public static int saved_stops = 2131623938;
    public static int schedule = 2131623939;
    public static int schedule_submenu = 2131623940;
    public static int search = 2131623941;
}
