package com.ralbevia.main;

public final class R {
    public static final class anim {
        public static final int cu_dialog_enter = 2130968576;
        public static final int cu_dialog_exit = 2130968577;
        public static final int cu_loading_xz = 2130968578;
        public static final int cu_update_loading_progressbar_anim = 2130968579;
    }

    public static final class array {
        public static final int cu_month_name = 2131361792;
    }

    public static final class attr {
        public static final int cu_animationDuration = 2130771971;
        public static final int cu_entries = 2130771968;
        public static final int cu_galleryStyle = 2130771970;
        public static final int cu_gravity = 2130771969;
        public static final int cu_spacing = 2130771972;
        public static final int cu_unselectedAlpha = 2130771973;
    }

    public static final class color {
        public static final int cr_grey1 = 2131099658;
        public static final int cu_actionsheet_blue = 2131099657;
        public static final int cu_cr_black = 2131099653;
        public static final int cu_cr_black1 = 2131099654;
        public static final int cu_cr_blue1 = 2131099655;
        public static final int cu_cr_gray = 2131099648;
        public static final int cu_cr_gray2 = 2131099649;
        public static final int cu_cr_gray3 = 2131099650;
        public static final int cu_cr_green = 2131099651;
        public static final int cu_cr_white = 2131099652;
        public static final int cu_o_grey = 2131099656;
    }

    public static final class dimen {
        public static final int cu_pciture_view_pager_margin = 2131230720;
        public static final int cu_picture_action_bar_button_margin = 2131230721;
        public static final int cu_picture_action_bar_height = 2131230722;
        public static final int cu_picture_action_bar_page_index_text_size = 2131230732;
        public static final int cu_picture_album_column_margin = 2131230729;
        public static final int cu_picture_album_item_title_height = 2131230731;
        public static final int cu_picture_album_text_margin = 2131230728;
        public static final int cu_picture_album_title_text_size = 2131230724;
        public static final int cu_picture_album_top_margin = 2131230730;
        public static final int cu_picture_album_view_margin = 2131230726;
        public static final int cu_picture_album_view_margin_bottom = 2131230727;
        public static final int cu_picture_count_text_size = 2131230725;
        public static final int cu_picture_loading_text_top_margin = 2131230734;
        public static final int cu_picture_pull_to_refresh_footer_height = 2131230738;
        public static final int cu_picture_pull_to_refresh_last_update_time_text_size = 2131230736;
        public static final int cu_picture_pull_to_refresh_last_update_time_top_margin = 2131230737;
        public static final int cu_picture_pull_to_refresh_loading_text_size = 2131230735;
        public static final int cu_picture_reload_text_size = 2131230723;
        public static final int cu_picture_user_guide_margin = 2131230733;
    }

    public static final class drawable {
        public static final int cu_barcode_local_pic_bg_normal = 2130837522;
        public static final int cu_bg_green = 2130837523;
        public static final int cu_capture = 2130837524;
        public static final int cu_default_ptr_rotate = 2130837525;
        public static final int cu_empty_photo = 2130837526;
        public static final int cu_icon_background = 2130837527;
        public static final int cu_icon_code_cancel = 2130837528;
        public static final int cu_icon_code_torch_off = 2130837529;
        public static final int cu_icon_code_torch_on = 2130837530;
        public static final int cu_icon_dot_selected = 2130837531;
        public static final int cu_icon_dot_unselected = 2130837532;
        public static final int cu_icon_left = 2130837533;
        public static final int cu_icon_map_selected = 2130837534;
        public static final int cu_icon_map_unselected = 2130837535;
        public static final int cu_icon_ncountbg = 2130837536;
        public static final int cu_icon_ncountbg_green = 2130837537;
        public static final int cu_icon_tk_photo = 2130837538;
        public static final int cu_ll_bg = 2130837539;
        public static final int cu_loading = 2130837540;
        public static final int cu_scan_line = 2130837541;
        public static final int cu_scan_mask = 2130837542;
        public static final int cu_tv_bg = 2130837543;
        public static final int cu_tv_bg2 = 2130837544;
        public static final int cu_xsearch_loading = 2130837545;
        public static final int cu_xsearch_msg_pull_arrow_down = 2130837546;
        public static final int ic_launcher = 2130837550;
    }

    public static final class id {
        public static final int album_list = 2131165414;
        public static final int child_grid = 2131165411;
        public static final int cu_auto_focus = 2131165184;
        public static final int cu_bottom = 2131165240;
        public static final int cu_bottom_mask = 2131165433;
        public static final int cu_capture_containter = 2131165425;
        public static final int cu_capture_crop_layout = 2131165431;
        public static final int cu_capture_preview = 2131165426;
        public static final int cu_capture_scan_line = 2131165432;
        public static final int cu_center = 2131165241;
        public static final int cu_center_horizontal = 2131165242;
        public static final int cu_center_vertical = 2131165243;
        public static final int cu_clip_horizontal = 2131165244;
        public static final int cu_clip_vertical = 2131165245;
        public static final int cu_decode = 2131165185;
        public static final int cu_decode_failed = 2131165186;
        public static final int cu_decode_succeeded = 2131165187;
        public static final int cu_fill = 2131165246;
        public static final int cu_fill_horizontal = 2131165247;
        public static final int cu_fill_vertical = 2131165248;
        public static final int cu_fl_content = 2131165381;
        public static final int cu_iv_back = 2131165428;
        public static final int cu_iv_light = 2131165429;
        public static final int cu_iv_line = 2131165439;
        public static final int cu_iv_line2 = 2131165441;
        public static final int cu_iv_loading = 2131165402;
        public static final int cu_iv_logo = 2131165385;
        public static final int cu_iv_msg_id = 2131165438;
        public static final int cu_iv_tab = 2131165404;
        public static final int cu_iv_tonext = 2131165400;
        public static final int cu_left = 2131165249;
        public static final int cu_left_mask = 2131165434;
        public static final int cu_ll_bar = 2131165382;
        public static final int cu_ll_view = 2131165377;
        public static final int cu_pv_map_list = 2131165380;
        public static final int cu_quit = 2131165189;
        public static final int cu_restart_preview = 2131165188;
        public static final int cu_right = 2131165250;
        public static final int cu_right_mask = 2131165435;
        public static final int cu_rl_body = 2131165383;
        public static final int cu_rl_main_id = 2131165436;
        public static final int cu_top = 2131165251;
        public static final int cu_top_mask = 2131165427;
        public static final int cu_tv_back = 2131165392;
        public static final int cu_tv_cancel = 2131165390;
        public static final int cu_tv_complete = 2131165393;
        public static final int cu_tv_from_local = 2131165406;
        public static final int cu_tv_local_pic = 2131165430;
        public static final int cu_tv_main_id = 2131165437;
        public static final int cu_tv_message = 2131165394;
        public static final int cu_tv_photograph = 2131165405;
        public static final int cu_tv_sex_men = 2131165440;
        public static final int cu_tv_sex_women = 2131165442;
        public static final int cu_tv_time = 2131165378;
        public static final int cu_tv_title = 2131165386;
        public static final int cu_tv_tonext = 2131165401;
        public static final int cu_tv_ttitle_tab = 2131165403;
        public static final int cu_tv_yes = 2131165391;
        public static final int cu_vp_main = 2131165379;
        public static final int cu_wv_area = 2131165389;
        public static final int cu_wv_city = 2131165388;
        public static final int cu_wv_day = 2131165397;
        public static final int cu_wv_month = 2131165396;
        public static final int cu_wv_province = 2131165387;
        public static final int cu_wv_year = 2131165395;
        public static final int image = 2131165398;
        public static final int iv_amap = 2131165408;
        public static final int iv_map = 2131165301;
        public static final int iv_select = 2131165348;
        public static final int ll_head_cu = 2131165384;
        public static final int ll_item = 2131165407;
        public static final int loading = 2131165399;
        public static final int pager = 2131165294;
        public static final int pull_to_load_footer_content = 2131165415;
        public static final int pull_to_load_footer_hint_textview = 2131165417;
        public static final int pull_to_load_footer_progressbar = 2131165416;
        public static final int pull_to_refresh_header_arrow = 2131165423;
        public static final int pull_to_refresh_header_content = 2131165418;
        public static final int pull_to_refresh_header_hint_textview = 2131165420;
        public static final int pull_to_refresh_header_progressbar = 2131165424;
        public static final int pull_to_refresh_header_text = 2131165419;
        public static final int pull_to_refresh_header_time = 2131165422;
        public static final int pull_to_refresh_last_update_time_text = 2131165421;
        public static final int rl_foot = 2131165412;
        public static final int tv_album = 2131165413;
        public static final int tv_fdname = 2131165409;
        public static final int tv_images_indicator = 2131165295;
        public static final int tv_mapcount = 2131165410;
    }

    public static final class layout {
        public static final int cu_act_advpage = 2130903071;
        public static final int cu_act_launcher = 2130903072;
        public static final int cu_act_main = 2130903073;
        public static final int cu_act_settings = 2130903074;
        public static final int cu_act_welcome = 2130903075;
        public static final int cu_area_dialog = 2130903076;
        public static final int cu_com_header = 2130903077;
        public static final int cu_com_header2 = 2130903078;
        public static final int cu_confirm_dialog = 2130903079;
        public static final int cu_date_dialog = 2130903080;
        public static final int cu_image_detail_fragment = 2130903081;
        public static final int cu_images = 2130903082;
        public static final int cu_img_view = 2130903083;
        public static final int cu_img_view2 = 2130903084;
        public static final int cu_loading_dialog = 2130903085;
        public static final int cu_logo_dialog = 2130903086;
        public static final int cu_map_list_item = 2130903087;
        public static final int cu_pic_list_item = 2130903088;
        public static final int cu_pic_select = 2130903089;
        public static final int cu_pic_select_pop = 2130903090;
        public static final int cu_pull_to_load_footer = 2130903091;
        public static final int cu_pull_to_refresh_header = 2130903092;
        public static final int cu_pull_to_refresh_header2 = 2130903093;
        public static final int cu_qrscan = 2130903094;
        public static final int cu_relativelayout = 2130903095;
        public static final int cu_sex_dialog = 2130903096;
        public static final int cu_textview = 2130903097;
    }

    public static final class raw {
        public static final int cu_beep = 2131034112;
    }

    public static final class string {
        public static final int app_cu_path = 2131296257;
        public static final int app_name = 2131296256;
        public static final int cu_app_exit = 2131296258;
        public static final int cu_data_getting = 2131296294;
        public static final int cu_err_map_select_out_limit = 2131296262;
        public static final int cu_pull_to_refresh_footer_hint_ready = 2131296278;
        public static final int cu_pull_to_refresh_header_hint_loading = 2131296276;
        public static final int cu_pull_to_refresh_header_hint_normal = 2131296273;
        public static final int cu_pull_to_refresh_header_hint_normal2 = 2131296274;
        public static final int cu_pull_to_refresh_header_hint_ready = 2131296275;
        public static final int cu_pull_to_refresh_header_last_time = 2131296277;
        public static final int cu_pull_to_refresh_network_error = 2131296281;
        public static final int cu_pull_to_refresh_no_more_data = 2131296280;
        public static final int cu_pull_to_refresh_refreshing_label = 2131296279;
        public static final int cu_pushmsg_center_load_more_ongoing_text = 2131296271;
        public static final int cu_pushmsg_center_no_more_msg = 2131296266;
        public static final int cu_pushmsg_center_pull_down_text = 2131296268;
        public static final int cu_pushmsg_center_pull_down_update_time = 2131296270;
        public static final int cu_pushmsg_center_pull_release_text = 2131296269;
        public static final int cu_pushmsg_center_pull_up_text = 2131296267;
        public static final int cu_tv_album = 2131296290;
        public static final int cu_tv_area_tab = 2131296288;
        public static final int cu_tv_cancel = 2131296265;
        public static final int cu_tv_cancel2 = 2131296283;
        public static final int cu_tv_complete = 2131296259;
        public static final int cu_tv_date_tab = 2131296289;
        public static final int cu_tv_images_indicator = 2131296282;
        public static final int cu_tv_map = 2131296260;
        public static final int cu_tv_map_all = 2131296261;
        public static final int cu_tv_map_from_local = 2131296263;
        public static final int cu_tv_photograph = 2131296264;
        public static final int cu_tv_scan_tips = 2131296291;
        public static final int cu_tv_sex = 2131296285;
        public static final int cu_tv_sex_men = 2131296286;
        public static final int cu_tv_sex_women = 2131296287;
        public static final int cu_tv_skip = 2131296296;
        public static final int cu_tv_yes = 2131296284;
        public static final int cu_wx_share_sus = 2131296295;
        public static final int cu_wxpay_app_tip = 2131296292;
        public static final int cu_wxpay_getting_prepayid = 2131296293;
        public static final int cu_xsearch_loading = 2131296272;
    }

    public static final class style {
        public static final int cu_iDialog = 2131427328;
        public static final int cu_iDialog2 = 2131427330;
        public static final int cu_iDialogStyle = 2131427329;
        public static final int cu_launcher_tv_style = 2131427331;
    }

    public static final class styleable {
        public static final int[] cu_AbsSpinner = {2130771968};
        public static final int cu_AbsSpinner_cu_entries = 0;
        public static final int[] cu_Gallery = {2130771969, 2130771971, 2130771972, 2130771973};
        public static final int cu_Gallery_cu_animationDuration = 1;
        public static final int cu_Gallery_cu_gravity = 0;
        public static final int cu_Gallery_cu_spacing = 2;
        public static final int cu_Gallery_cu_unselectedAlpha = 3;
    }
}
