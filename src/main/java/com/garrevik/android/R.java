package com.garrevik.android;

public final class R {
  private R() {
  }

  public static final class color {
    public static int cdv_splashscreen_background = 0x7f060033;

    private color() {
    }
  }

  public static final class drawable {
    public static int dummy_my_location_button = 0x7f080080;
    public static int dummy_mylocation_button_shadow = 0x7f080081;
    public static int ic_action_next_item = 0x7f080085;
    public static int ic_action_previous_item = 0x7f080086;
    public static int ic_action_remove = 0x7f080087;
    public static int ic_cdv_splashscreen = 0x7f08008e;
    public static int ic_failed = 0x7f08008f;
    public static int ic_logo = 0x7f080090;
    public static int ic_menu_setting = 0x7f080091;
    public static int ic_menu_stop = 0x7f080092;
    public static int ic_stat_onesignal_default = 0x7f080097;
    public static int ic_success = 0x7f080098;

    private drawable() {
    }
  }

  public static final class id {
    public static int btnSetting = 0x7f090050;
    public static int btnStop = 0x7f090051;
    public static int graphicOverlay = 0x7f09008a;
    public static int label = 0x7f09009c;
    public static int overlay = 0x7f0900c6;
    public static int overlayImage = 0x7f0900c7;
    public static int preview = 0x7f0900cd;
    public static int progressBar = 0x7f0900cf;
    public static int textView = 0x7f090126;
    public static int topLayout = 0x7f090131;

    private id() {
    }
  }

  public static final class layout {
    public static int barcode_capture = 0x7f0c001d;
    public static int dummy_infowindow = 0x7f0c0033;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    private mipmap() {
    }
  }

  public static final class string {
    public static int activity_name = 0x7f10001b;
    public static int app_name = 0x7f10001d;
    public static int launcher_name = 0x7f10006e;
    public static int pgm_api_key_error = 0x7f10009e;
    public static int pgm_can_not_get_location = 0x7f10009f;
    public static int pgm_google_close_button = 0x7f1000a0;
    public static int pgm_google_play_developer_error = 0x7f1000a1;
    public static int pgm_google_play_error = 0x7f1000a2;
    public static int pgm_google_play_internal_error = 0x7f1000a3;
    public static int pgm_google_play_invalid_account = 0x7f1000a4;
    public static int pgm_google_play_license_check_failed = 0x7f1000a5;
    public static int pgm_google_play_network_error = 0x7f1000a6;
    public static int pgm_google_play_service_disabled = 0x7f1000a7;
    public static int pgm_google_play_service_invalid = 0x7f1000a8;
    public static int pgm_google_play_service_missing = 0x7f1000a9;
    public static int pgm_google_play_service_update_required = 0x7f1000aa;
    public static int pgm_google_play_sign_in_required = 0x7f1000ab;
    public static int pgm_location_rejected_by_user = 0x7f1000ac;
    public static int pgm_no_location_providers = 0x7f1000ad;
    public static int pgm_no_location_service_is_disabled = 0x7f1000ae;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_App_SplashScreen = 0x7f11014c;

    private style() {
    }
  }

  public static final class xml {
    public static int camera_provider_paths = 0x7f130000;
    public static int cdv_core_file_provider_paths = 0x7f130001;
    public static int config = 0x7f130002;
    public static int opener_paths = 0x7f130004;
    public static int sharing_paths = 0x7f130006;

    private xml() {
    }
  }
}
