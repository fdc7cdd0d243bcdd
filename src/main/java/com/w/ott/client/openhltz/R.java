package com.w.ott.client.openhltz;


public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int gc_black=0x7f040000;
        public static final int gc_gray=0x7f040001;
        public static final int gc_green=0x7f040002;
        public static final int gc_light_green=0x7f040003;
        public static final int gc_transparent=0x7f040004;
        public static final int gc_white=0x7f040005;
        public static final int windowBackground=0x7f040006;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
    }
    public static final class drawable {
        public static final int exit=0x7f020000;
        public static final int exit_no=0x7f020001;
        public static final int exit_no1=0x7f020002;
        public static final int exit_no2=0x7f020003;
        public static final int exit_yes=0x7f020004;
        public static final int exit_yes1=0x7f020005;
        public static final int exit_yes2=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int load=0x7f020008;
        public static final int load1=0x7f020009;
        public static final int load10=0x7f02000a;
        public static final int load11=0x7f02000b;
        public static final int load12=0x7f02000c;
        public static final int load13=0x7f02000d;
        public static final int load14=0x7f02000e;
        public static final int load15=0x7f02000f;
        public static final int load16=0x7f020010;
        public static final int load17=0x7f020011;
        public static final int load18=0x7f020012;
        public static final int load19=0x7f020013;
        public static final int load2=0x7f020014;
        public static final int load20=0x7f020015;
        public static final int load21=0x7f020016;
        public static final int load22=0x7f020017;
        public static final int load23=0x7f020018;
        public static final int load24=0x7f020019;
        public static final int load25=0x7f02001a;
        public static final int load26=0x7f02001b;
        public static final int load27=0x7f02001c;
        public static final int load28=0x7f02001d;
        public static final int load3=0x7f02001e;
        public static final int load4=0x7f02001f;
        public static final int load5=0x7f020020;
        public static final int load6=0x7f020021;
        public static final int load7=0x7f020022;
        public static final int load8=0x7f020023;
        public static final int load9=0x7f020024;
        public static final int load_bg=0x7f020025;
        public static final int tm=0x7f020026;
        public static final int video_start=0x7f020027;
        public static final int video_stop=0x7f020028;
        public static final int ysten_loading_in=0x7f020029;
        public static final int ysten_loading_out=0x7f02002a;
        public static final int ysten_pay_background=0x7f02002b;
        public static final int ysten_progress=0x7f02002c;
    }
    public static final class id {
        public static final int debug=0x7f080006;
        public static final int fra_player=0x7f080004;
        public static final int initImage=0x7f080005;
        public static final int loadImage=0x7f08000e;
        public static final int no=0x7f080010;
        public static final int orderBG=0x7f080000;
        public static final int orderSpace=0x7f080003;
        public static final int progress_img=0x7f08000b;
        public static final int progress_pass=0x7f080008;
        public static final int progress_text_all=0x7f08000a;
        public static final int progress_text_pass=0x7f080009;
        public static final int progress_top=0x7f080007;
        public static final int topView=0x7f080001;
        public static final int video_name=0x7f08000d;
        public static final int video_name_top=0x7f08000c;
        public static final int web_view=0x7f080002;
        public static final int yes=0x7f08000f;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int exit=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int g_class_name=0x7f050001;
        public static final int hello_world=0x7f050002;
        public static final int title_activity_main=0x7f050003;
        public static final int wait=0x7f050004;
    }
    public static final class style {
        public static final int AppTheme=0x7f060009;
        public static final int TextViewDivision=0x7f060000;
        public static final int TextViewLarge=0x7f060001;
        public static final int TextViewLargest=0x7f060002;
        public static final int TextViewNormal=0x7f060003;
        public static final int TextViewSmall=0x7f060004;
        public static final int Transparent=0x7f060005;
        public static final int applicationTheme=0x7f060006;
        public static final int myAutoCompleteStyle=0x7f060007;
        public static final int myStyle=0x7f060008;
    }
}
