package com.fenlania.unitybridge;

public final class R {
    public static final class attr {
        public static final int adSize = 2130772001;
        public static final int adSizes = 2130772002;
        public static final int adUnitId = 2130772003;
    }

    public static final class id {
        public static final int progress_bar = 2131427438;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492867;
    }

    public static final class layout {
        public static final int progress_dialog = 2130903094;
    }

    public static final class string {
        public static final int abandon_alert_title = 2131099721;
        public static final int abandon_message = 2131099722;
        public static final int abandon_url_not_found = 2131099723;
        public static final int abdandon = 2131099736;
        public static final int actionbar_title = 2131099737;
        public static final int app_name = 2131099718;
        public static final int cancel = 2131099738;
        public static final int close = 2131099739;
        public static final int common_google_play_services_unknown_issue = 2131099697;
        public static final int continue_text = 2131099740;
        public static final int default_mesaage_offer_entry = 2131099741;
        public static final int message_no_offer = 2131099749;
        public static final int ok_caps = 2131099751;
        public static final int orientation_landscape = 2131099752;
        public static final int orientation_portrait = 2131099753;
        public static final int reload = 2131099754;
        public static final int unknown = 2131099755;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131231014;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {2130772001, 2130772002, 2130772003};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
    }
}
