package com.renravel.zbi;

/**
 * Custom R class for the ZBi project
 */
public final class R {

    public static final class style {
        public static final int com_renravel_zbi_AppBaseTheme = 2131231154;
        public static final int com_renravel_zbi_AppTheme = 2131231155;
        public static final int com_renravel_zbi_Theme_Transparent = 2131231157;
    }

    public static final class id {
        public static final int com_renravel_zbi_facebook_share_layout = 2131558591;
        public static final int com_renravel_zbi_facebook_share_text = 2131558592;
        public static final int com_renravel_zbi_tweet_text = 2131558605;
        public static final int com_renravel_zbi_interstitialCloseBtn = 2131558593;
        public static final int com_renravel_zbi_interstitialLogo = 2131558594;
        public static final int com_renravel_zbi_interstitialZButton = 2131558595;
        public static final int com_renravel_zbi_micrositeWebview = 2131558597;
        public static final int com_renravel_zbi_twitter_tweet_layout = 2131558604;
        public static final int com_renravel_zbi_brandblastProgress = 2131558600;
        public static final int com_renravel_zbi_brandBlastRoot = 2131558596;
        public static final int com_renravel_zbi_loading_layout = 2131558599;
        public static final int com_renravel_zbi_tweet_text_counter = 2131558606;
        public static final int com_renravel_zbi_tweet_cancel = 2131558607;
        public static final int com_renravel_zbi_tweet_send = 2131558608;
        public static final int com_renravel_zbi_bb_chrome_layout = 2131558598;
        public static final int com_renravel_zbi_bb_close_button = 2131558601;
        public static final int com_renravel_zbi_bb_back_button = 2131558602;
        public static final int com_renravel_zbi_bb_z_button = 2131558603;
        public static final int com_renravel_zbi_videoPlayer = 2131558610;
        public static final int com_renravel_zbi_videoSpinnerLayout = 2131558611;
        public static final int com_renravel_zbi_videoProgress = 2131558612;
        public static final int com_renravel_zbi_video_layout = 2131558609;
    }

    public static final class layout {
        public static final int com_renravel_zbi_interstitial_toolbar = 2130903078;
        public static final int com_renravel_zbi_twitter_tweet_dialog = 2130903080;
        public static final int com_renravel_zbi_facebook_share_dialog = 2130903077;
        public static final int com_renravel_zbi_microsite = 2130903079;
        public static final int com_renravel_zbi_video = 2130903081;
    }

    public static final class array {
        public static final int com_renravel_zbi_photoChooserChoices = 2131492864;
        public static final int com_renravel_zbi_photoChooserChoicesNoCamera = 2131492865;
    }

    public static final class string {
        public static final int com_renravel_zbi_login_facebook = 2131099749;
        public static final int com_renravel_zbi_app_name = 2131099747;
        public static final int com_renravel_zbi_cancel = 2131099748;
        public static final int com_renravel_zbi_share = 2131099751;
        public static final int com_renravel_zbi_tweet = 2131099752;
        public static final int com_renravel_zbi_tweet_sent_conf_msg = 2131099753;
        public static final int com_renravel_zbi_sdcard_access_error = 2131099750;
        public static final int com_renravel_zbi_video_loading = 2131099754;
    }
		public static final class drawable {
		public static final int com_renravel_zbi_brandblast_left_states = 2130837666;
		public static final int com_renravel_zbi_brandblast_arrow_right_press = 2130837658;
		public static final int com_renravel_zbi_brandblast_z_press = 2130837670;
		public static final int com_renravel_zbi_brandblast_close_press = 2130837664;
		public static final int com_renravel_zbi_brandblast_arrow_left_rest = 2130837656;
		public static final int com_renravel_zbi_brandblast_back_press = 2130837661;
		public static final int com_renravel_zbi_brandblast_x_states = 2130837669;
		public static final int com_renravel_zbi_brandblast_back_rest = 2130837662;
		public static final int com_renravel_zbi_brandblast_x_rest = 2130837668;
		public static final int com_renravel_zbi_brandblast_arrow_right_rest = 2130837659;
		public static final int com_renravel_zbi_brandblast_arrow_left_press = 2130837655;
		public static final int com_renravel_zbi_brandblast_center = 2130837663;
		public static final int com_renravel_zbi_close_btn_press = 2130837673;
		public static final int com_renravel_zbi_brandblast_arrow_right_disabled = 2130837657;
		public static final int com_renravel_zbi_brandblast_arrow_left_disabled = 2130837654;
		public static final int com_renravel_zbi_brandblast_back_disabled = 2130837660;
		public static final int com_renravel_zbi_brandblast_x_press = 2130837667;
		public static final int com_renravel_zbi_brandblast_close_rest = 2130837665;
        public static final int com_renravel_zbi_brandblast_z_rest = 2130837671;
        public static final int com_renravel_zbi_brandblast_z_states = 2130837672;
		public static final int com_renravel_zbi_close_btn_rest = 2130837674;
	}
}
