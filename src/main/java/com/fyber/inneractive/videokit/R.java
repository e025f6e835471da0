package com.fyber.inneractive.videokit;

public final class R {
    public static final class dimen {
        public static final int ia_bg_corner_radius = 2131165328;
        public static final int ia_button_padding_lateral = 2131165329;
        public static final int ia_endcard_button_padding_vertical = 2131165330;
        public static final int ia_image_control_padding = 2131165331;
        public static final int ia_image_control_size = 2131165332;
        public static final int ia_inner_drawable_padding = 2131165333;
        public static final int ia_overlay_control_margin = 2131165334;
        public static final int ia_overlay_stroke_width = 2131165335;
        public static final int ia_play_button_size = 2131165336;
        public static final int ia_progress_bar_height = 2131165337;
        public static final int ia_round_control_padding = 2131165338;
        public static final int ia_round_control_size = 2131165339;
        public static final int ia_video_control_margin = 2131165340;
        public static final int ia_video_overlay_button_width = 2131165341;
        public static final int ia_video_overlay_text_large = 2131165342;
        public static final int ia_video_overlay_text_small = 2131165343;
        public static final int ia_video_text_padding = 2131165344;
    }

    public static final class color {
        public static final int ia_endcard_background = 2131099736;
        public static final int ia_endcard_gray = 2131099737;
        public static final int ia_fullscreen_background = 2131099738;
        public static final int ia_mraid_expanded_dimmed_bk = 2131099739;
        public static final int ia_overlay_bg_color = 2131099740;
        public static final int ia_overlay_stroke_color = 2131099741;
        public static final int ia_video_background_color = 2131099742;
        public static final int ia_video_overlay_stroke = 2131099743;
        public static final int ia_video_overlay_text = 2131099744;
        public static final int ia_video_overlay_text_background = 2131099745;
        public static final int ia_video_overlay_text_background_pressed = 2131099746;
        public static final int ia_video_overlay_text_shadow = 2131099747;
        public static final int ia_video_progressbar = 2131099748;
        public static final int ia_video_progressbar_background = 2131099749;
        public static final int ia_video_transparent_overlay = 2131099750;
    }

    public static final class drawable {
        public static final int bg_circle_overlay = 2131230817;
        public static final int bg_gray = 2131230818;
        public static final int bg_text_overlay = 2131230819;
        public static final int ia_close = 2131230832;
        public static final int ia_collapse = 2131230833;
        public static final int ia_expand = 2131230834;
        public static final int ia_heart = 2131230835;
        public static final int ia_ib_background = 2131230836;
        public static final int ia_ib_close = 2131230837;
        public static final int ia_ib_left_arrow = 2131230838;
        public static final int ia_ib_refresh = 2131230839;
        public static final int ia_ib_right_arrow = 2131230840;
        public static final int ia_ib_unleft_arrow = 2131230841;
        public static final int ia_ib_unright_arrow = 2131230842;
        public static final int ia_ic_error = 2131230843;
        public static final int ia_mute = 2131230844;
        public static final int ia_play = 2131230845;
        public static final int ia_progress_bar_drawable = 2131230846;
        public static final int ia_round_overlay_bg = 2131230847;
        public static final int ia_sel_expand_collapse = 2131230848;
        public static final int ia_sel_mute = 2131230849;
        public static final int ia_unmute = 2131230850;
    }

    public static final class id {
        public static final int ia_ad_content = 2131296367;
        public static final int ia_b_end_card_call_to_action = 2131296368;
        public static final int ia_buffering_overlay = 2131296369;
        public static final int ia_default_endcard_video_overlay = 2131296370;
        public static final int ia_endcard_video_overlay = 2131296371;
        public static final int ia_error_overlay = 2131296372;
        public static final int ia_iv_close_button = 2131296373;
        public static final int ia_iv_end_card_play_button = 2131296374;
        public static final int ia_iv_expand_collapse_button = 2131296375;
        public static final int ia_iv_last_frame = 2131296376;
        public static final int ia_iv_mute_button = 2131296377;
        public static final int ia_iv_play_button = 2131296378;
        public static final int ia_paused_video_overlay = 2131296379;
        public static final int ia_texture_view_host = 2131296380;
        public static final int ia_tv_call_to_action = 2131296381;
        public static final int ia_tv_remaining_time = 2131296382;
        public static final int ia_tv_skip = 2131296383;
        public static final int ia_video_progressbar = 2131296384;
        public static final int inn_texture_view = 2131296400;
        public static final int inneractive_vast_endcard_static = 2131296401;
        public static final int inneractive_webview_internal_browser = 2131296402;
        public static final int inneractive_webview_mraid = 2131296403;
        public static final int inneractive_webview_vast_endcard = 2131296404;
        public static final int inneractive_webview_vast_vpaid = 2131296405;
    }

    public static final class integer {
        public static final int ia_ib_button_size_dp = 2131361801;
        public static final int ia_ib_toolbar_height_dp = 2131361802;
    }

    public static final class layout {
        public static final int ia_buffering_overlay = 2131427388;
        public static final int ia_default_video_end_card = 2131427389;
        public static final int ia_error_overlay = 2131427390;
        public static final int ia_fullscreen_activity = 2131427391;
        public static final int ia_video_view = 2131427392;
    }

    public static final class string {
        public static final int ia_default_video_cta_text = 2131558469;
        public static final int ia_str_video_error = 2131558470;
        public static final int ia_video_before_skip_format = 2131558471;
        public static final int ia_video_replay_text = 2131558472;
        public static final int ia_video_skip_text = 2131558473;
    }

    public static final class style {
        public static final int InneractiveAppTheme_Home = 2131624110;
        public static final int ia_bottom_left_overlay = 2131624330;
        public static final int ia_bottom_right_overlay = 2131624331;
        public static final int ia_expand_collapse_button_style = 2131624332;
        public static final int ia_mute_button_style = 2131624333;
        public static final int ia_play_button_style = 2131624334;
        public static final int ia_top_left_overlay = 2131624335;
        public static final int ia_top_right_overlay = 2131624336;
        public static final int ia_tv_call_to_action_style = 2131624337;
        public static final int ia_tv_remaining_time_style = 2131624338;
        public static final int ia_tv_skip_style = 2131624339;
        public static final int ia_video_overlay_text_view = 2131624340;
        public static final int ia_video_progressbar_style = 2131624341;
    }
}
