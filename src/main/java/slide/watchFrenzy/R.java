package slide.watchFrenzy;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int app_name                       = 2131820576;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820599;
        public static int default_web_client_id          = 2131820621;
        public static int firebase_database_url          = 2131820647;
        public static int gcm_defaultSenderId            = 2131820648;
        public static int google_api_key                 = 2131820649;
        public static int google_app_id                  = 2131820650;
        public static int google_crash_reporting_api_key = 2131820651;
        public static int google_storage_bucket          = 2131820652;
        public static int project_id                     = 2131820841;

        public static int activate_subtitle               = 2131820571;
        public static int activate_title                  = 2131820572;
        public static int all_set_subtitle                = 2131820573;
        public static int all_set_title                   = 2131820574;
        public static int cant_find_in_play               = 2131820592;
        public static int got_it                          = 2131820653;
        public static int install_button                  = 2131820658;
        public static int install_subtitle                = 2131820659;
        public static int install_title                   = 2131820660;
        public static int installing_button               = 2131820661;
        public static int sync_main                       = 2131820865;
        public static int sync_subtitle                   = 2131820866;
        public static int waiting_active                  = 2131820873;
        public static int waiting_for_watchmaker          = 2131820874;
    }

    public static final class drawable {
        private drawable() {}

        public static int featured_backdrop         = 2131230877;
        public static int featured_stand            = 2131230878;
        public static int hand                      = 2131230881;
        public static int ic_launcher               = 2131231077;
        public static int ic_launcher_background    = 2131230892;
        public static int ic_launcher_foreground    = 2131230893;
        public static int icon_collection           = 2131231078;
        public static int icon_notification         = 2131230902;
        public static int preview_frame_apple_leather        = 2131230978;
        public static int preview_frame_apple_leather_rim    = 2131230979;
        public static int preview_frame_apple_leather_strap  = 2131230980;
        public static int preview_frame_apple_link           = 2131230981;
        public static int preview_frame_apple_link_rim       = 2131230982;
        public static int preview_frame_apple_link_strap     = 2131230983;
        public static int preview_frame_apple_sport          = 2131230984;
        public static int preview_frame_apple_sport_rim      = 2131230985;
        public static int preview_frame_apple_sport_strap    = 2131230986;
        public static int preview_frame_apple_woven          = 2131230987;
        public static int preview_frame_apple_woven_rim      = 2131230988;
        public static int preview_frame_apple_woven_strap    = 2131230989;
        public static int preview_frame_wear_leather         = 2131230990;
        public static int preview_frame_wear_leather_rim     = 2131230991;
        public static int preview_frame_wear_leather_strap   = 2131230992;
        public static int preview_frame_wear_link            = 2131230993;
        public static int preview_frame_wear_link_rim        = 2131230994;
        public static int preview_frame_wear_link_strap      = 2131230995;
        public static int preview_frame_wear_sport           = 2131230996;
        public static int preview_frame_wear_sport_rim       = 2131230997;
        public static int preview_frame_wear_sport_strap     = 2131230998;
        public static int preview_frame_wear_woven           = 2131230999;
        public static int preview_frame_wear_woven_rim       = 2131231000;
        public static int preview_frame_wear_woven_strap     = 2131231001;
        public static int splash_blank              = 2131231002;
        public static int splash_letter0            = 2131231003;
        public static int splash_letter1            = 2131231004;
        public static int splash_letter2            = 2131231005;
        public static int splash_letter3            = 2131231006;
        public static int splash_letter4            = 2131231007;
        public static int splash_letter5            = 2131231008;
        public static int splash_letter6            = 2131231009;
        public static int splash_letter7            = 2131231010;
        public static int splash_letter8            = 2131231011;
        public static int splash_letter9            = 2131231012;
        public static int studio_insert_background               = 2131231013;
        public static int studio_insert_bar_chart                = 2131231014;
        public static int studio_insert_bar_segments             = 2131231015;
        public static int studio_insert_battery_icon             = 2131231016;
        public static int studio_insert_calendar                 = 2131231017;
        public static int studio_insert_complication_circle      = 2131231018;
        public static int studio_insert_complication_mini        = 2131231019;
        public static int studio_insert_complication_rectangle   = 2131231020;
        public static int studio_insert_complication_square      = 2131231021;
        public static int studio_insert_component                = 2131231022;
        public static int studio_insert_date                     = 2131231023;
        public static int studio_insert_daylight_map             = 2131231024;
        public static int studio_insert_digital_time             = 2131231025;
        public static int studio_insert_gif                      = 2131231026;
        public static int studio_insert_group                    = 2131231027;
        public static int studio_insert_hand_h                   = 2131231028;
        public static int studio_insert_hand_m                   = 2131231029;
        public static int studio_insert_hand_s                   = 2131231030;
        public static int studio_insert_heart                    = 2131231031;
        public static int studio_insert_hr_chart                 = 2131231032;
        public static int studio_insert_hr_zone                  = 2131231033;
        public static int studio_insert_icon                     = 2131231034;
        public static int studio_insert_image                    = 2131231035;
        public static int studio_insert_image_tap                = 2131231036;
        public static int studio_insert_line_chart               = 2131231037;
        public static int studio_insert_markers                  = 2131231038;
        public static int studio_insert_markers_hm               = 2131231039;
        public static int studio_insert_moon_phase               = 2131231040;
        public static int studio_insert_photo_slot               = 2131231041;
        public static int studio_insert_profile_link             = 2131231042;
        public static int studio_insert_progress                 = 2131231043;
        public static int studio_insert_progress_image           = 2131231044;
        public static int studio_insert_reveal_segments          = 2131231045;
        public static int studio_insert_ring                     = 2131231046;
        public static int studio_insert_ring_image               = 2131231047;
        public static int studio_insert_ring_segments            = 2131231048;
        public static int studio_insert_rounded                  = 2131231049;
        public static int studio_insert_series                   = 2131231050;
        public static int studio_insert_shape                    = 2131231051;
        public static int studio_insert_sport_clock              = 2131231052;
        public static int studio_insert_sport_fav_image          = 2131231053;
        public static int studio_insert_sport_match_title        = 2131231054;
        public static int studio_insert_sport_opp_image          = 2131231055;
        public static int studio_insert_sport_score              = 2131231056;
        public static int studio_insert_steps                    = 2131231057;
        public static int studio_insert_sun_arc                  = 2131231058;
        public static int studio_insert_svg                      = 2131231059;
        public static int studio_insert_text                     = 2131231060;
        public static int studio_insert_text_bitmap              = 2131231061;
        public static int studio_insert_text_curved              = 2131231062;
        public static int studio_insert_text_ring                = 2131231063;
        public static int studio_insert_timezone                 = 2131231064;
        public static int studio_insert_watchface_link           = 2131231065;
        public static int studio_insert_weather_icon             = 2131231066;
        public static int studio_insert_weather_text             = 2131231067;
        public static int watch1                    = 2131231071;
        public static int watch2                    = 2131231072;
        public static int watch3                    = 2131231073;
        public static int watch4                    = 2131231074;
        public static int watch_connect             = 2131231075;
        public static int watch_frame               = 2131231076;
    }

    public static final class color {
        private color() {}

        public static int black          = 2131099681;
        public static int purple_200     = 2131100423;
        public static int purple_500     = 2131100424;
        public static int purple_700     = 2131100425;
        public static int splash_top     = 2131100432;
        public static int teal_200       = 2131100439;
        public static int teal_700       = 2131100440;
        public static int white          = 2131100445;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules            = 2132017152;
        public static int data_extraction_rules   = 2132017154;
        public static int file_paths              = 2132017155;
        public static int network_security_config = 2132017158;
    }

    public static final class array {
        private array() {}

        public static int android_wear_capabilities = 2130903040;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher            = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round      = 2131623938;
    }

    public static final class style {
        private style() {}

        public static int Theme_WatchMaker                  = 2131886715;
        public static int ShapeAppearance_WatchMaker_BottomSheet = 2131886468;
        public static int Widget_WatchMaker_BottomSheet     = 2131887216;
        public static int Theme_WatchMaker_BottomSheet      = 2131886716;
        public static int Theme_WatchMaker_Shell            = 2131886717;
    }

    public static final class id {
        private id() {}

        public static int game_gl_surfaceview = 2131361792;
        public static int m_ivAction          = 2131361793;
        public static int m_llBrowseMore      = 2131361794;
        public static int m_llFaces           = 2131361795;
        public static int m_llSettings        = 2131361796;
        public static int m_llSpecial         = 2131361797;
        public static int m_recyclerView      = 2131361798;
        public static int m_rlParent          = 2131361799;
        public static int m_tvName            = 2131361800;
    }

    public static final class layout {
        private layout() {}

        public static int main                = 2131492864;
        public static int tap_action          = 2131492865;
        public static int tap_actions         = 2131492866;
        public static int watch_activity      = 2131492867;
    }
}
