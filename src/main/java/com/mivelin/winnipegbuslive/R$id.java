package com.mivelin.winnipegbuslive;

/**
 * View and menu item ids; MapActivity looks up toolbar, map, abarUpdating, locationDot and
 * realTimeText from here.
 */
public abstract class R$id
{
    public static int abarUpdating = 2131296272;
    public static int ad_container = 2131296334;
    public static int contrast_dark_on_light = 2131296407;
    public static int contrast_default = 2131296408;
    public static int contrast_light_on_dark = 2131296409;
    public static int duration = 2131296448;
    public static int findStopQueryText = 2131296473;
    public static int findStopsBtn = 2131296474;
    public static int foundStopsList = 2131296485;
    public static int from = 2131296487;
    public static int fromEntry = 2131296488;
    public static int leaveText = 2131296529;
    public static int linearLayout = 2131296537;
    public static int lite_mode_map = 2131296541;
    public static int loading = 2131296542;
    public static int loadingLL = 2131296543;
    public static int loading_progress = 2131296544;
    public static int loading_text = 2131296545;
    public static int locationDot = 2131296546;
    /**
     * Must name a SupportMapFragment in activity_map, because MapActivity casts it to that type.
     */
    public static int map = 2131296548;
    public static int mapViewContainer = 2131296549;
    public static int menu_about = 2131296576;
    public static int menu_feedback = 2131296578;
    public static int menu_map = 2131296580;
    public static int menu_refresh = 2131296582;
    public static int menu_remove_all = 2131296583;
    public static int menu_sched_colour_theme = 2131296584;
    public static int menu_search = 2131296585;
    public static int menu_starred = 2131296586;
    public static int menu_starred_add = 2131296587;
    public static int menu_starred_remove = 2131296588;
    public static int menu_trip_planner = 2131296590;
    public static int noResultsLL = 2131296638;
    public static int no_starred_items = 2131296642;
    public static int privacy = 2131296687;
    public static int realTimeText = 2131296696;
    public static int relativeLayoutNoConnection_ref = 2131296701;
    public static int retry_button = 2131296703;
    public static int routesGroup = 2131296710;
    public static int schedToolbar = 2131296718;
    public static int schedule_notice = 2131296719;
    public static int starredGrid = 2131296769;
    public static int starredStopCustomName = 2131296771;
    public static int starredStopName = 2131296772;
    public static int starredStopNumber = 2131296773;
    public static int stopDistance = 2131296784;
    public static int stopName = 2131296785;
    public static int stopNumber = 2131296786;
    public static int stopSchedKey = 2131296787;
    public static int stopSchedName = 2131296788;
    public static int stopsListView = 2131296789;
    public static int symbols = 2131296794;
    public static int table = 2131296796;
    public static int timeSpan = 2131296834;
    public static int to = 2131296838;
    public static int toEntry = 2131296839;
    public static int toolbar = 2131296841;
    public static int tripOverviewContainer = 2131296856;
    public static int trips_rv = 2131296857;
    public static int tvNoConnection = 2131296858;
    public static int tvNoConnectionSecondary = 2131296859;
    public static int walkingTime = 2131296876;
}
