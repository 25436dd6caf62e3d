package com.velreria.flashlight;

public final class R {
    public static final class animator {
        public static final int card_flip_left_in=0x7f040000;
        public static final int card_flip_left_out=0x7f040001;
        public static final int card_flip_right_in=0x7f040002;
        public static final int card_flip_right_out=0x7f040003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int another_icon=0x7f020000;
        public static final int background_shape_blue=0x7f020001;
        public static final int background_shape_blue_thin=0x7f020002;
        public static final int background_shape_yellow=0x7f020003;
        public static final int banner_ereader=0x7f020004;
        public static final int button_background_selector=0x7f020005;
        public static final int fhc_banner=0x7f020006;
        public static final int sh_banner=0x7f020007;
        public static final int switcher_off=0x7f020008;
        public static final int switcher_on=0x7f020009;
    }
    public static final class id {
        public static final int banner_ereader=0x7f080019;
        public static final int banner_fhc=0x7f080017;
        public static final int banner_sh=0x7f080018;
        public static final int container=0x7f080000;
        public static final int container_police=0x7f08000a;
        public static final int main_flash_button=0x7f080006;
        public static final int main_screen_charge_level=0x7f080004;
        public static final int parent_main=0x7f080002;
        public static final int police_button=0x7f080008;
        public static final int preview=0x7f080001;
        public static final int seek=0x7f08000b;
        public static final int seek_status_text=0x7f08000c;
        public static final int settings_authors=0x7f080015;
        public static final int settings_brightness_value=0x7f08000f;
        public static final int settings_button=0x7f080005;
        public static final int settings_button_back=0x7f08000d;
        public static final int settings_email_us=0x7f080016;
        public static final int settings_flash_on_startup=0x7f080013;
        public static final int settings_flashlight_version=0x7f080014;
        public static final int settings_police_blink_pause=0x7f080012;
        public static final int settings_police_color1=0x7f080010;
        public static final int settings_police_color2=0x7f080011;
        public static final int settings_strobe_pulse=0x7f08000e;
        public static final int sos_button=0x7f080007;
        public static final int strobe_button=0x7f080009;
        public static final int white_screen=0x7f080003;
    }
    public static final class integer {
        public static final int card_flip_time_full=0x7f050000;
        public static final int card_flip_time_half=0x7f050001;
    }
    public static final class layout {
        public static final int main_activity=0x7f030000;
        public static final int main_screen_fragment=0x7f030001;
        public static final int police_activity=0x7f030002;
        public static final int settings_fragment=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int main_button_police_signal=0x7f060002;
        public static final int main_button_settings=0x7f060004;
        public static final int main_button_sos_signal=0x7f060001;
        public static final int main_button_strobe_signal=0x7f060003;
        public static final int main_button_white_screen=0x7f060005;
        public static final int off_state=0x7f060019;
        public static final int on_state=0x7f06001a;
        public static final int settings_author_names=0x7f060016;
        public static final int settings_author_text=0x7f060017;
        public static final int settings_back_to_main=0x7f060011;
        public static final int settings_banner_ereader_google_play=0x7f060007;
        public static final int settings_banner_fhc_google_play=0x7f060009;
        public static final int settings_banner_smarthealth_google_play=0x7f060008;
        public static final int settings_call_to_action_text=0x7f060006;
        public static final int settings_display_brightness_text=0x7f06000e;
        public static final int settings_email_us_text=0x7f060015;
        public static final int settings_flash_on_startup_text=0x7f060013;
        public static final int settings_flashlight_version=0x7f060014;
        public static final int settings_flashlight_version_text=0x7f060018;
        public static final int settings_police_blink_pause=0x7f06000c;
        public static final int settings_police_blinking_general=0x7f06000d;
        public static final int settings_police_color1=0x7f06000a;
        public static final int settings_police_color2=0x7f06000b;
        public static final int settings_police_color_1=0x7f06000f;
        public static final int settings_police_color_text_2=0x7f060010;
        public static final int settings_strobe_text=0x7f060012;
    }
    public static final class style {
        public static final int DarkActionBar=0x7f070001;
        public static final int DarkTheme=0x7f070000;
    }
}
