package com.mivelin.winnipegbuslive;

/**
 * Colour ids; accent sets the circle stroke drawn around the user in MapActivity.
 */
public abstract class R$color
{
    public static int accent = 2131034137;
    public static int black = 2131034146;
    public static int busTable = 2131034157;
    public static int route_express = 2131034907;
    public static int route_feeder = 2131034908;
    public static int route_peak_feeder = 2131034909;
    public static int route_rapid = 2131034910;
    public static int route_regular = 2131034911;
    public static int route_spirit = 2131034912;
    public static int route_super_express = 2131034913;
    public static int route_text_dark = 2131034914;
    public static int route_text_light = 2131034915;
    public static int schedule_screen_bg = 2131034916;
    public static int white = 2131034931;
}
