package com.zenbefen.bugswallf;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int lbwp_back_codes=0x7f040001;
        public static final int lbwp_back_names=0x7f040000;
        public static final int lbwp_num_codes=0x7f040005;
        public static final int lbwp_num_names=0x7f040004;
        public static final int lbwp_refresh_codes=0x7f040003;
        public static final int lbwp_refresh_names=0x7f040002;
        public static final int lbwp_size_codes=0x7f040007;
        public static final int lbwp_size_names=0x7f040006;
        public static final int lbwp_speed_codes=0x7f040009;
        public static final int lbwp_speed_names=0x7f040008;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int font_size=0x7f050000;
    }
    public static final class drawable {
        public static final int back2=0x7f020000;
        public static final int back5=0x7f020001;
        public static final int back6=0x7f020002;
        public static final int back7=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int ladybug1=0x7f020005;
        public static final int ladybug2=0x7f020006;
        public static final int ladybug3=0x7f020007;
        public static final int ladybugblo1=0x7f020008;
        public static final int ladybugblo2=0x7f020009;
        public static final int ladybugsha=0x7f02000a;
        public static final int thumb=0x7f02000b;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int description=0x7f060002;
        public static final int lbwp_about=0x7f06001a;
        public static final int lbwp_back=0x7f060007;
        public static final int lbwp_back_desc=0x7f060008;
        public static final int lbwp_cat_ladybug=0x7f060005;
        public static final int lbwp_cat_layout=0x7f060004;
        public static final int lbwp_cat_other=0x7f060006;
        public static final int lbwp_horiz=0x7f060009;
        public static final int lbwp_horiz_desc=0x7f06000a;
        public static final int lbwp_killed=0x7f060017;
        public static final int lbwp_num=0x7f060011;
        public static final int lbwp_num_desc=0x7f060012;
        public static final int lbwp_refresh=0x7f06000b;
        public static final int lbwp_refresh_desc=0x7f06000c;
        public static final int lbwp_settings=0x7f060003;
        public static final int lbwp_shadows=0x7f06000d;
        public static final int lbwp_shadows_desc=0x7f06000e;
        public static final int lbwp_size=0x7f060013;
        public static final int lbwp_size_desc=0x7f060014;
        public static final int lbwp_speed=0x7f060015;
        public static final int lbwp_speed_desc=0x7f060016;
        public static final int lbwp_stats=0x7f060019;
        public static final int lbwp_type=0x7f06000f;
        public static final int lbwp_type_desc=0x7f060010;
        public static final int lbwp_vib=0x7f060018;
        public static final int liveWallpaperLabel=0x7f060001;
        public static final int settings_demo_msg=0x7f06001e;
        public static final int stats_demo_str=0x7f06001d;
        public static final int stats_recycled=0x7f06001b;
        public static final int stats_remaining=0x7f06001c;
    }
    public static final class xml {
        public static final int bugslivewallpaper=0x7f030000;
        public static final int bugwallpapersettings=0x7f030001;
    }
}
