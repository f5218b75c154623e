/*
 * Groups integer resource ids into nested classes for layouts, strings and views so code can refer
 * to them by name. Every value is a fixed integer literal except gavideo, which is read from the
 * generated R class.
 */
package gr.quavevan.android.geoads;

public final class ResourceIds 
{
    /**
     * Layout ids: activity_main is a literal, while gavideo follows R.layout.
     */
    public static final class LayoutIds {
        public static final int activity_main=0x7f03001c;
        /**
         * Takes whatever id R assigns to the gavideo layout, whereas the literals in these classes
         * keep their written values even if the resource table changes.
         */
        public static final int gavideo=R.layout.gavideo;
    }

    /**
     * String ids, one constant per named string, all given as literals.
     */
    public static final class StringIds {

        public static final int action_settings=0x7f0701b5;
        public static final int app_name=0x7f070068;
        public static final int common_google_play_services_enable_button=0x7f070013;
        public static final int common_google_play_services_enable_text=0x7f070014;
        public static final int common_google_play_services_enable_title=0x7f070015;
        public static final int common_google_play_services_install_button=0x7f070016;
        public static final int common_google_play_services_install_text=0x7f070017;
        public static final int common_google_play_services_install_title=0x7f070018;
        public static final int common_google_play_services_notification_ticker=0x7f070019;
        public static final int common_google_play_services_unknown_issue=0x7f07001a;
        public static final int common_google_play_services_unsupported_text=0x7f07001b;
        public static final int common_google_play_services_update_button=0x7f07001c;
        public static final int common_google_play_services_update_text=0x7f07001d;
        public static final int common_google_play_services_update_title=0x7f07001e;
        public static final int common_google_play_services_updating_text=0x7f07001f;
        public static final int common_google_play_services_wear_update_text=0x7f070020;
        public static final int common_open_on_phone=0x7f070021;
        public static final int common_signin_button_text=0x7f070022;
        public static final int common_signin_button_text_long=0x7f070023;
        public static final int gavideoErrorMsg=0x7f0701c1;
        public static final int hello_world=0x7f0701c6;
    }

    /**
     * View ids by name, written as literals in the same way as the string ids, so they must stay
     * in step with the resource table by hand.
     */
    public static final class ViewIds 
    {
        public static final int action_settings=0x7f0e026a;
        public static final int adjust_height=0x7f0e0034;
        public static final int adjust_width=0x7f0e0035;
        public static final int auto=0x7f0e004c;
        public static final int dark=0x7f0e004d;
        public static final int hybrid=0x7f0e0036;
        public static final int icon_only=0x7f0e0049;
        public static final int light=0x7f0e004e;
        public static final int none=0x7f0e0014;
        public static final int normal=0x7f0e0010;
        public static final int satellite=0x7f0e0037;
        public static final int standard=0x7f0e004a;
        public static final int terrain=0x7f0e0038;
        public static final int videoProgressBar=0x7f0e01fd;
        public static final int videoView=0x7f0e01fc;
        public static final int videoViewLL=0x7f0e01fa;
        public static final int videoViewRL=0x7f0e01fb;
        public static final int wide=0x7f0e004b;
    }
}
