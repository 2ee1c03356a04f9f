package com.mivelin.winnipegbuslive;

/**
 * String resource ids; MapActivity uses map_title for its action bar.
 */
public abstract class R$string
{
    public static int admob_banner_ad_unit_id_1 = 2131886113;
    public static int app_settings = 2131886116;
    public static int cancel = 2131886131;
    public static int dialog_schedule_colour_theme_title = 2131886159;
    public static int enable_location_settings_dialog_message = 2131886160;
    public static int enable_location_settings_dialog_title = 2131886161;
    public static int less_than_min_walking = 2131886188;
    public static int location_from_future = 2131886189;
    public static int location_from_just_now = 2131886190;
    public static int location_from_long_ago = 2131886191;
    public static int location_settings = 2131886192;
    public static int location_text = 2131886193;
    public static int map_title = 2131886211;
    public static int min = 2131886249;
    public static int min_walking = 2131886250;
    public static int nearby_stops_title = 2131886316;
    public static int permission_allow = 2131886337;
    public static int retry = 2131886339;
    public static int saved_stops_title = 2131886347;
    public static int schedule_load_error = 2131886348;
    public static int schedule_no_Service = 2131886350;
    public static int schedule_stop_not_found = 2131886351;
    public static int schedule_title = 2131886352;
    public static int search = 2131886353;
    public static int search_title = 2131886359;
    public static int stop_number = 2131886370;
    public static int stop_number_content_description = 2131886371;
}
