package com.garnelix.gaming.arxcontrolapp;

public final class R {
    public static final class anim {
        public static final int hide = 2130968576;
        public static final int show_bottom = 2130968577;
        public static final int top_hide = 2130968578;
        public static final int top_show_bottom = 2130968579;
    }

    public static final class attr {
        public static final int dotCount = 2130771972;
        public static final int dotRadius = 2130771973;
        public static final int fillColor = 2130771974;
        public static final int gravity = 2130771976;
        public static final int overscroll_animation_duration = 2130771970;
        public static final int overscroll_translation = 2130771969;
        public static final int pageCount = 2130771971;
        public static final int strokeColor = 2130771975;
        public static final int trackDrawable = 2130771968;
    }

    public static final class color {
        public static final int dim_layer = 2131034114;
        public static final int dot_fill = 2131034112;
        public static final int dot_stroke = 2131034113;
        public static final int transparent_applet_container = 2131034115;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099648;
        public static final int activity_vertical_margin = 2131099649;
        public static final int bounce_distance = 2131099651;
        public static final int setting_fragment_margin = 2131099650;
    }

    public static final class drawable {
        public static final int app_menu_icon = 2130837504;
        public static final int applets_applet_led_lit_ipad = 2130837505;
        public static final int applets_appletled_lit_ipad_2x = 2130837506;
        public static final int applets_bar_background_ipad = 2130837507;
        public static final int applets_bar_background_ipad_2x = 2130837508;
        public static final int applets_bar_background_ipad_2x_r180 = 2130837509;
        public static final int arrow = 2130837510;
        public static final int background_g = 2130837511;
        public static final int background_gradient = 2130837512;
        public static final int barbackground_iphone_landscape = 2130837513;
        public static final int barbackground_iphone_landscape3x = 2130837514;
        public static final int barbackground_iphone_landscape_r180 = 2130837515;
        public static final int barbackground_iphone_portrait = 2130837516;
        public static final int barbackground_iphone_portrait3x = 2130837517;
        public static final int barbackground_iphone_portrait_r180 = 2130837518;
        public static final int box_bottom_gradient = 2130837519;
        public static final int box_top_gradient = 2130837520;
        public static final int box_vertical_divider = 2130837521;
        public static final int check = 2130837522;
        public static final int connection_background_portrait_iphone = 2130837523;
        public static final int connection_background_portrait_iphone2x = 2130837524;
        public static final int connection_background_portrait_iphone_2x = 2130837525;
        public static final int connection_circle = 2130837526;
        public static final int connection_circle_dim = 2130837527;
        public static final int connection_device_dim = 2130837528;
        public static final int connection_device_glow = 2130837529;
        public static final int connection_device_lit = 2130837530;
        public static final int connection_lgs_dim = 2130837531;
        public static final int connection_lgs_glow = 2130837532;
        public static final int connection_lgs_lit = 2130837533;
        public static final int connection_logo = 2130837534;
        public static final int connection_logo2x = 2130837535;
        public static final int connection_wifi_dim = 2130837536;
        public static final int connection_wifi_glow = 2130837537;
        public static final int connection_wifi_lit = 2130837538;
        public static final int full_active_applet_indicator = 2130837539;
        public static final int games_background_landscape_ipad = 2130837540;
        public static final int games_background_landscape_ipad_2x = 2130837541;
        public static final int games_background_portrait_ipad = 2130837542;
        public static final int games_background_portrait_ipad_2x = 2130837543;
        public static final int games_gamebox = 2130837544;
        public static final int games_gamebox_2x = 2130837545;
        public static final int games_gamebox_glow = 2130837546;
        public static final int games_gamebox_glow_2x = 2130837547;
        public static final int games_glogo = 2130837548;
        public static final int games_glogo_2x = 2130837549;
        public static final int games_glogo_badge = 2130837550;
        public static final int games_glogo_badge_2x = 2130837551;
        public static final int games_glogo_lit = 2130837552;
        public static final int games_glogo_lit_2x = 2130837553;
        public static final int games_my_games = 2130837554;
        public static final int games_pic_quake4 = 2130837555;
        public static final int games_settings = 2130837556;
        public static final int games_settings_2x = 2130837557;
        public static final int games_settings_lit = 2130837558;
        public static final int games_settings_lit_2x = 2130837559;
        public static final int games_sort_alpha = 2130837560;
        public static final int games_sort_alpha_2x = 2130837561;
        public static final int games_sort_alpha_2x_toggle_button = 2130837562;
        public static final int games_sort_lastplayed = 2130837563;
        public static final int games_sort_lastplayed_2x = 2130837564;
        public static final int games_sort_lastplayed_2x_toggle_button = 2130837565;
        public static final int games_supported_games = 2130837566;
        public static final int games_supported_games_2x = 2130837567;
        public static final int games_supported_games_lit = 2130837568;
        public static final int games_supported_games_lit_2x = 2130837569;
        public static final int games_switch_thumb = 2130837570;
        public static final int games_switch_track = 2130837571;
        public static final int games_switch_track_cyan = 2130837572;
        public static final int ic_launcher = 2130837573;
        public static final int icon_powersaver3 = 2130837574;
        public static final int latency_good = 2130837575;
        public static final int latency_low = 2130837576;
        public static final int latency_medium = 2130837577;
        public static final int latency_perfect = 2130837578;
        public static final int settings_icon_applets = 2130837579;
        public static final int swipe_pointer_up = 2130837580;
        public static final int swipe_pointer_up2x = 2130837581;
        public static final int swipe_pointer_up3x = 2130837582;
        public static final int triangle_dim = 2130837583;
        public static final int triangle_lit = 2130837584;
    }

    public static final class id {
        public static final int LinearLayout1 = 2131361861;
        public static final int action_settings = 2131361903;
        public static final int applet_container_ll = 2131361843;
        public static final int applet_container_rl = 2131361840;
        public static final int applet_item_view = 2131361846;
        public static final int applet_my_games = 2131361844;
        public static final int applet_name = 2131361850;
        public static final int applet_pic = 2131361849;
        public static final int bottom = 2131361792;
        public static final int box_bottom = 2131361866;
        public static final int box_top = 2131361814;
        public static final int cb_selected = 2131361899;
        public static final int center = 2131361793;
        public static final int center_horizontal = 2131361794;
        public static final int center_vertival = 2131361795;
        public static final int connectionView = 2131361799;
        public static final int dotPageIndicator1 = 2131361822;
        public static final int dummy1 = 2131361811;
        public static final int dummy2 = 2131361813;
        public static final int fragment_container = 2131361819;
        public static final int fragment_container2 = 2131361838;
        public static final int fullWebViewRL = 2131361823;
        public static final int full_active_applet_indicator = 2131361847;
        public static final int full_loading_background = 2131361826;
        public static final int full_loading_view = 2131361825;
        public static final int full_web_view = 2131361824;
        public static final int game_list_bg = 2131361877;
        public static final int game_list_date = 2131361884;
        public static final int game_list_name = 2131361883;
        public static final int game_list_pager = 2131361820;
        public static final int game_list_pic = 2131361881;
        public static final int game_list_sta = 2131361878;
        public static final int games_item_layout_linear = 2131361879;
        public static final int games_item_view = 2131361876;
        public static final int gridView1 = 2131361821;
        public static final int gv_game_list = 2131361854;
        public static final int horizontalScrollView1 = 2131361842;
        public static final int id_games_glogo = 2131361857;
        public static final int id_games_settings = 2131361858;
        public static final int id_games_toggle_button = 2131361859;
        public static final int id_searchView = 2131361834;
        public static final int id_supported_games = 2131361856;
        public static final int id_tv_my_games = 2131361860;
        public static final int imageView_circle = 2131361801;
        public static final int imageView_device = 2131361803;
        public static final int imageView_down = 2131361806;
        public static final int imageView_left = 2131361805;
        public static final int imageView_lgs = 2131361804;
        public static final int imageView_logo = 2131361800;
        public static final int imageView_right = 2131361807;
        public static final int imageView_show_hide = 2131361845;
        public static final int imageView_wifi = 2131361802;
        public static final int iv_connection_server_latency = 2131361853;
        public static final int iv_server_latency = 2131361898;
        public static final int left = 2131361796;
        public static final int linearLayout1 = 2131361880;
        public static final int linearLayout2 = 2131361882;
        public static final int loading_spinner = 2131361827;
        public static final int loading_spinner_mini = 2131361831;
        public static final int lvAppletsList = 2131361865;
        public static final int lvGameList = 2131361870;
        public static final int lvSettingSubList = 2131361837;
        public static final int lvSettingsMainList = 2131361835;
        public static final int main_container_fl = 2131361816;
        public static final int main_ll = 2131361815;
        public static final int main_rl = 2131361833;
        public static final int miniWebViewRL = 2131361828;
        public static final int mini_active_applet_indicator = 2131361848;
        public static final int mini_loading_background = 2131361830;
        public static final int mini_loading_view = 2131361829;
        public static final int mini_web_view = 2131361832;
        public static final int myGamesContainer = 2131361817;
        public static final int my_games_container_ll = 2131361818;
        public static final int my_games_rl = 2131361855;
        public static final int popover_applet_name_item = 2131361900;
        public static final int popover_hide_item = 2131361901;
        public static final int popover_minimaxi_item = 2131361902;
        public static final int privacyLink = 2131361874;
        public static final int right = 2131361797;
        public static final int scrollView_err_mess = 2131361808;
        public static final int serverList = 2131361812;
        public static final int serverView = 2131361810;
        public static final int setting_main_name = 2131361894;
        public static final int setting_main_pic = 2131361893;
        public static final int settings_applet_name = 2131361887;
        public static final int settings_applet_pic = 2131361886;
        public static final int settings_game_name = 2131361890;
        public static final int settings_game_pic = 2131361889;
        public static final int settings_games_item_view = 2131361885;
        public static final int settings_main_view = 2131361892;
        public static final int settings_pwoptions_description = 2131361895;
        public static final int settings_server_list_view = 2131361851;
        public static final int sw_settings_applet = 2131361888;
        public static final int sw_settings_games = 2131361891;
        public static final int sw_settings_power_saver = 2131361896;
        public static final int textView1 = 2131361864;
        public static final int textView_err_msg = 2131361809;
        public static final int top = 2131361798;
        public static final int top_applet_container_fl = 2131361841;
        public static final int tvSettingSubTitle = 2131361836;
        public static final int tvSettingsApplets = 2131361867;
        public static final int tvSettingsConnections = 2131361869;
        public static final int tvSettingsGames = 2131361871;
        public static final int tvSettingsVersionNum = 2131361873;
        public static final int tv_applet_selector = 2131361862;
        public static final int tv_applets_settings = 2131361863;
        public static final int tv_connection_server_name = 2131361852;
        public static final int tv_connections_settings = 2131361868;
        public static final int tv_powoptions_settings = 2131361875;
        public static final int tv_server_name = 2131361897;
        public static final int tv_settings = 2131361872;
        public static final int vertical_divider = 2131361839;
    }

    public static final class layout {
        public static final int activity_connection = 2130903040;
        public static final int activity_my_games = 2130903041;
        public static final int activity_settings = 2130903042;
        public static final int activity_settings_main = 2130903043;
        public static final int applet_container = 2130903044;
        public static final int applet_item_view = 2130903045;
        public static final int connection_server_list_item = 2130903046;
        public static final int fragment_game_list = 2130903047;
        public static final int fragment_my_games_header = 2130903048;
        public static final int fragment_settings_applet_selector = 2130903049;
        public static final int fragment_settings_applets = 2130903050;
        public static final int fragment_settings_connections = 2130903051;
        public static final int fragment_settings_games = 2130903052;
        public static final int fragment_settings_main = 2130903053;
        public static final int fragment_settings_power_options = 2130903054;
        public static final int fragment_supported_games_header = 2130903055;
        public static final int games_item_view = 2130903056;
        public static final int setting_applets_item_view = 2130903057;
        public static final int setting_games_item_view = 2130903058;
        public static final int setting_main_item_view = 2130903059;
        public static final int setting_poweroptions_item_view = 2130903060;
        public static final int setting_server_list_item_view = 2130903061;
        public static final int simple_list_item_1x = 2130903062;
    }

    public static final class menu {
        public static final int applet_popover_menu = 2131296256;
        public static final int connection = 2131296257;
        public static final int second = 2131296258;
    }

    public static final class string {
        public static final int LGS_new_version_msg = 2131165231;
        public static final int LGS_old_version_msg = 2131165230;
        public static final int LGS_server_not_found_msg = 2131165228;
        public static final int LGS_server_not_yet_found_msg = 2131165227;
        public static final int access_type_error_denied = 2131165235;
        public static final int access_type_error_denied_multi_choice = 2131165236;
        public static final int access_type_error_pending = 2131165237;
        public static final int access_type_error_unknown = 2131165234;
        public static final int action_settings = 2131165185;
        public static final int app_name = 2131165184;
        public static final int cancel = 2131165191;
        public static final int connect_dlg_answer1 = 2131165208;
        public static final int connect_dlg_answer2 = 2131165209;
        public static final int connect_dlg_msg = 2131165207;
        public static final int connect_to = 2131165186;
        public static final int connection_request_manual_connection = 2131165238;
        public static final int connection_request_manual_connection_multiple = 2131165239;
        public static final int connection_waiting_for_lgs = 2131165197;
        public static final int connection_waiting_for_lgs_multiple = 2131165196;
        public static final int defaultImgDesc = 2131165189;
        public static final int info_connection_lost = 2131165200;
        public static final int launch_err_dlg_answer1 = 2131165202;
        public static final int launch_err_dlg_answer2 = 2131165203;
        public static final int launch_err_dlg_msg1 = 2131165204;
        public static final int launch_err_dlg_msg2 = 2131165205;
        public static final int multiple_server_selection = 2131165198;
        public static final int ok = 2131165190;
        public static final int popover_hide_applet = 2131165224;
        public static final int popover_maxi_applet = 2131165226;
        public static final int popover_mini_applet = 2131165225;
        public static final int privacy_policy = 2131165233;
        public static final int question_start_browser = 2131165195;
        public static final int question_start_game = 2131165193;
        public static final int settings_applet_selector = 2131165240;
        public static final int settings_applet_selector_top_text = 2131165242;
        public static final int settings_applets_description = 2131165223;
        public static final int settings_connections = 2131165212;
        public static final int settings_description_powoptions = 2131165217;
        public static final int settings_games_description = 2131165222;
        public static final int settings_phone_applet_selector_title = 2131165241;
        public static final int settings_phone_applets_title = 2131165221;
        public static final int settings_phone_back = 2131165218;
        public static final int settings_phone_connection_title = 2131165219;
        public static final int settings_phone_games_title = 2131165220;
        public static final int settings_power_saver_description = 2131165216;
        public static final int settings_power_saver_title = 2131165215;
        public static final int settings_select_connection = 2131165213;
        public static final int settings_title = 2131165214;
        public static final int title_connect_to = 2131165206;
        public static final int title_connection_lost = 2131165199;
        public static final int title_fail_to_start = 2131165201;
        public static final int title_my_games = 2131165210;
        public static final int title_start_browser = 2131165194;
        public static final int title_start_game = 2131165192;
        public static final int title_supported_games = 2131165211;
        public static final int version = 2131165187;
        public static final int versionNotFound = 2131165188;
        public static final int waiting_for_other_lgs_msg = 2131165229;
        public static final int wifi_error = 2131165232;
    }

    public static final class styleable {
        public static final int BounceViewPager_overscroll_animation_duration = 1;
        public static final int BounceViewPager_overscroll_translation = 0;
        public static final int DotPageIndicator_dotCount = 1;
        public static final int DotPageIndicator_dotRadius = 2;
        public static final int DotPageIndicator_fillColor = 3;
        public static final int DotPageIndicator_gravity = 5;
        public static final int DotPageIndicator_pageCount = 0;
        public static final int DotPageIndicator_strokeColor = 4;
        public static final int NewSwitch_trackDrawable = 0;
        public static final int[] BounceViewPager = {2130771969, 2130771970};
        public static final int[] DotPageIndicator = {2130771971, 2130771972, 2130771973, 2130771974, 2130771975,
                2130771976};
        public static final int[] NewSwitch = {2130771968};
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
    }
}
