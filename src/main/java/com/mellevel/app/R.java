package com.mellevel.app;

public final class R {

    private R() {}

    public static final class layout {
        public static int activity_comments = 2131558428;
        public static int activity_compose = 2131558429;
        public static int activity_login = 2131558430;
        public static int activity_main = 2131558431;
        public static int activity_player = 2131558432;
        public static int activity_search = 2131558433;
        public static int activity_splash = 2131558434;
        public static int fragment_catalog = 2131558461;
        public static int item_catalog = 2131558464;
        public static int item_comment = 2131558465;
        public static int item_match = 2131558466;
        public static int item_post = 2131558467;
        public static int item_search_result = 2131558468;
        public static int view_feed_composer = 2131558539;

        private layout() {}
    }

    public static final class id {
        public static int bottom_nav = 2131361887;
        public static int btn_eye = 2131361892;
        public static int btn_login = 2131361893;
        public static int c_add_feeling = 2131361895;
        public static int c_add_photo = 2131361896;
        public static int c_add_video = 2131361897;
        public static int c_audience = 2131361898;
        public static int c_audience_label = 2131361899;
        public static int c_avatar_emoji = 2131361900;
        public static int c_avatar_wrap = 2131361901;
        public static int c_cat_general = 2131361902;
        public static int c_cat_movie = 2131361903;
        public static int c_cat_sport = 2131361904;
        public static int c_close = 2131361905;
        public static int c_media_img = 2131361906;
        public static int c_media_remove = 2131361907;
        public static int c_media_video = 2131361908;
        public static int c_media_wrap = 2131361909;
        public static int c_name = 2131361910;
        public static int c_post = 2131361911;
        public static int c_text = 2131361912;
        public static int cat_empty = 2131361918;
        public static int cat_list = 2131361919;
        public static int cat_loading = 2131361920;
        public static int cat_meta = 2131361921;
        public static int cat_sort_new = 2131361922;
        public static int cat_sort_recommend = 2131361923;
        public static int cat_tabs = 2131361924;
        public static int ci_badge = 2131361936;
        public static int ci_img = 2131361937;
        public static int ci_title = 2131361938;
        public static int cm_back = 2131361945;
        public static int cm_count = 2131361946;
        public static int cm_empty = 2131361947;
        public static int cm_input = 2131361948;
        public static int cm_list = 2131361949;
        public static int cm_loading = 2131361950;
        public static int cm_my_av = 2131361951;
        public static int cm_my_av_emoji = 2131361952;
        public static int cm_my_av_img = 2131361953;
        public static int cm_post_av = 2131361954;
        public static int cm_post_av_emoji = 2131361955;
        public static int cm_post_av_img = 2131361956;
        public static int cm_post_box = 2131361957;
        public static int cm_post_divider = 2131361958;
        public static int cm_post_name = 2131361959;
        public static int cm_post_text = 2131361960;
        public static int cm_post_time = 2131361961;
        public static int cm_reply_cancel = 2131361962;
        public static int cm_reply_chip = 2131361963;
        public static int cm_reply_label = 2131361964;
        public static int cm_send = 2131361965;
        public static int container = 2131361970;
        public static int fh_av = 2131362081;
        public static int fh_av_emoji = 2131362082;
        public static int fh_av_img = 2131362083;
        public static int fh_feeling = 2131362084;
        public static int fh_photo = 2131362085;
        public static int fh_prompt = 2131362086;
        public static int fh_video = 2131362087;
        public static int ic_av = 2131362123;
        public static int ic_av_emoji = 2131362124;
        public static int ic_av_img = 2131362125;
        public static int ic_bubble = 2131362126;
        public static int ic_like = 2131362127;
        public static int ic_name = 2131362128;
        public static int ic_reply = 2131362129;
        public static int ic_row = 2131362130;
        public static int ic_text = 2131362131;
        public static int ic_time = 2131362132;
        public static int in_pass = 2131362140;
        public static int in_phone = 2131362141;
        public static int login_progress = 2131362162;
        public static int login_status = 2131362163;
        public static int login_version = 2131362164;
        public static int m_away = 2131362166;
        public static int m_away_logo = 2131362167;
        public static int m_compose = 2131362168;
        public static int m_hlogo = 2131362169;
        public static int m_home = 2131362170;
        public static int m_league = 2131362171;
        public static int m_like = 2131362172;
        public static int m_logout = 2131362173;
        public static int m_play = 2131362174;
        public static int m_profile = 2131362175;
        public static int m_search = 2131362176;
        public static int m_share = 2131362177;
        public static int m_state = 2131362178;
        public static int m_vs = 2131362179;
        public static int nav_catalog = 2131362241;
        public static int nav_feed = 2131362242;
        public static int nav_noti = 2131362243;
        public static int nav_shorts = 2131362244;
        public static int nav_sport = 2131362245;
        public static int p_av = 2131362285;
        public static int p_av_img = 2131362286;
        public static int p_cmt = 2131362287;
        public static int p_like = 2131362288;
        public static int p_media = 2131362289;
        public static int p_media_wrap = 2131362290;
        public static int p_name = 2131362291;
        public static int p_play_badge = 2131362292;
        public static int p_quote = 2131362293;
        public static int p_quote_play = 2131362294;
        public static int p_quote_title = 2131362295;
        public static int p_stats = 2131362296;
        public static int p_text = 2131362297;
        public static int p_time = 2131362298;
        public static int player_progress = 2131362311;
        public static int player_view = 2131362312;
        public static int r_img = 2131362319;
        public static int r_sub = 2131362320;
        public static int r_title = 2131362321;
        public static int s_back = 2131362333;
        public static int s_clear = 2131362334;
        public static int s_hint = 2131362335;
        public static int s_hint_sub = 2131362336;
        public static int s_hint_title = 2131362337;
        public static int s_list = 2131362338;
        public static int s_loading = 2131362339;
        public static int s_query = 2131362340;
        public static int sp_icon = 2131362379;
        public static int sp_progress = 2131362380;
        public static int sp_retry = 2131362381;
        public static int sp_status = 2131362382;
        public static int sp_version = 2131362383;
        public static int toolbar = 2131362446;
        public static int txt_err = 2131362461;

        private id() {}
    }

    public static final class color {
        public static int bg = 2131099681;
        public static int border = 2131099682;
        public static int card = 2131099693;
        public static int card2 = 2131099694;
        public static int ic_launcher_bg = 2131099754;
        public static int muted = 2131100409;
        public static int red = 2131100421;
        public static int text = 2131100434;

        private color() {}
    }

    public static final class drawable {
        public static int bg_btn_red = 2131230841;
        public static int bg_bubble = 2131230842;
        public static int bg_card = 2131230843;
        public static int bg_chip = 2131230844;
        public static int bg_chip_on = 2131230845;
        public static int bg_compose_card = 2131230846;
        public static int bg_count_chip = 2131230847;
        public static int bg_input = 2131230848;
        public static int bg_login_card = 2131230849;
        public static int bg_media_frame = 2131230850;
        public static int bg_pill = 2131230851;
        public static int bg_pill_blue = 2131230852;
        public static int bg_pill_dark = 2131230853;
        public static int bg_send_circle = 2131230854;
        public static int ic_arrow_back = 2131230949;
        public static int ic_ball = 2131230951;
        public static int ic_bell = 2131230952;
        public static int ic_camera_badge = 2131230959;
        public static int ic_close = 2131230962;
        public static int ic_eye = 2131230963;
        public static int ic_feed = 2131230964;
        public static int ic_feeling = 2131230965;
        public static int ic_film = 2131230966;
        public static int ic_globe = 2131230967;
        public static int ic_heart = 2131230968;
        public static int ic_image = 2131230969;
        public static int ic_lock = 2131230971;
        public static int ic_phone = 2131230979;
        public static int ic_plus = 2131230980;
        public static int ic_search = 2131230981;
        public static int ic_send = 2131230983;
        public static int ic_share = 2131230984;
        public static int ic_shorts = 2131230985;
        public static int ic_video = 2131230986;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131886108;

        private string() {}
    }

    public static final class style {
        public static int KtNavIndicator = 2131951938;
        public static int Theme_MelleVel = 2131952205;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2132082688;

        private xml() {}
    }

    public static final class menu {
        public static int bottom = 2131689472;
        public static int main_menu = 2131689473;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {}
    }
}
