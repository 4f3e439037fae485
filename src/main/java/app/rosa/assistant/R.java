package app.rosa.assistant;

public final class R {
  private R() {}

  public static final class color {
    public static int rosa_accent=0x7f020006;
    public static int rosa_background=0x7f020007;
    public static int rosa_ink=0x7f020008;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background=0x7f040006;
    public static int ic_launcher_foreground=0x7f040007;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f080000;
    public static int ic_launcher_foreground=0x7f080001;
    public static int ic_launcher_round=0x7f080002;
    private mipmap() {}
  }

  public static final class string {
    public static int action_back=0x7f090000;
    public static int action_cancel=0x7f090001;
    public static int action_continue=0x7f090002;
    public static int action_done=0x7f090003;
    public static int action_save=0x7f090004;
    public static int action_start=0x7f090005;
    public static int app_name=0x7f090007;
    public static int cd_close_keyboard=0x7f09000f;
    public static int cd_help_tile=0x7f090010;
    public static int cd_message_from_rosa=0x7f090011;
    public static int cd_message_from_you=0x7f090012;
    public static int cd_mic_busy=0x7f090013;
    public static int cd_mic_idle=0x7f090014;
    public static int cd_mic_listening=0x7f090015;
    public static int cd_open_settings=0x7f090016;
    public static int cd_rosa_logo=0x7f090017;
    public static int cd_send=0x7f090018;
    public static int cd_stop_speaking=0x7f090019;
    public static int home_empty_hint=0x7f09001f;
    public static int home_error_generic=0x7f090020;
    public static int home_help_tiles_title=0x7f090021;
    public static int home_mock_notice=0x7f090022;
    public static int home_new_conversation=0x7f090023;
    public static int home_offline=0x7f090024;
    public static int home_preset_active=0x7f090025;
    public static int home_preset_clear=0x7f090026;
    public static int home_read_aloud=0x7f090027;
    public static int home_repeat=0x7f090028;
    public static int home_retry=0x7f090029;
    public static int home_rosa=0x7f09002a;
    public static int home_send=0x7f09002b;
    public static int home_settings=0x7f09002c;
    public static int home_stop_reading=0x7f09002d;
    public static int home_talk_button=0x7f09002e;
    public static int home_talk_button_listening=0x7f09002f;
    public static int home_talk_button_speaking=0x7f090030;
    public static int home_talk_button_thinking=0x7f090031;
    public static int home_type_hint=0x7f090032;
    public static int home_type_instead=0x7f090033;
    public static int home_you=0x7f090034;
    public static int language_de=0x7f090037;
    public static int language_en=0x7f090038;
    public static int onboarding_family_hint=0x7f090074;
    public static int onboarding_language_body=0x7f090075;
    public static int onboarding_language_title=0x7f090076;
    public static int onboarding_ready_body=0x7f090077;
    public static int onboarding_ready_title=0x7f090078;
    public static int onboarding_textsize_body=0x7f090079;
    public static int onboarding_textsize_sample=0x7f09007a;
    public static int onboarding_textsize_title=0x7f09007b;
    public static int onboarding_welcome_body=0x7f09007c;
    public static int onboarding_welcome_title=0x7f09007d;
    public static int settings_about=0x7f090081;
    public static int settings_auto_speak=0x7f090082;
    public static int settings_contrast=0x7f090083;
    public static int settings_contrast_desc=0x7f090084;
    public static int settings_delete_confirm_body=0x7f090085;
    public static int settings_delete_confirm_title=0x7f090086;
    public static int settings_delete_data=0x7f090087;
    public static int settings_delete_no=0x7f090088;
    public static int settings_delete_yes=0x7f090089;
    public static int settings_deleted=0x7f09008a;
    public static int settings_language=0x7f09008b;
    public static int settings_privacy_body=0x7f09008c;
    public static int settings_reset_setup=0x7f09008d;
    public static int settings_section_connection=0x7f09008e;
    public static int settings_section_display=0x7f09008f;
    public static int settings_section_privacy=0x7f090090;
    public static int settings_section_voice=0x7f090091;
    public static int settings_server_fail=0x7f090092;
    public static int settings_server_ok=0x7f090093;
    public static int settings_server_ok_mock=0x7f090094;
    public static int settings_server_test=0x7f090095;
    public static int settings_server_url=0x7f090096;
    public static int settings_server_url_desc=0x7f090097;
    public static int settings_show_tiles=0x7f090098;
    public static int settings_textsize=0x7f090099;
    public static int settings_title=0x7f09009a;
    public static int speech_listening_hint=0x7f09009b;
    public static int speech_no_match=0x7f09009c;
    public static int speech_not_available=0x7f09009d;
    public static int speech_permission_allow=0x7f09009e;
    public static int speech_permission_body=0x7f09009f;
    public static int speech_permission_denied=0x7f0900a0;
    public static int speech_permission_title=0x7f0900a1;
    public static int textsize_large=0x7f0900a9;
    public static int textsize_normal=0x7f0900aa;
    public static int textsize_xlarge=0x7f0900ab;
    public static int tts_not_available=0x7f0900ae;
    private string() {}
  }

  public static final class style {
    public static int Theme_Rosa=0x7f0a000a;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config=0x7f0c0000;
    private xml() {}
  }
}
