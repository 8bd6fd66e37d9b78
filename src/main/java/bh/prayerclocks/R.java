package bh.prayerclocks;

public final class R {
  private R() {}

  public static final class drawable {
    public static int app_icon = 0x7f040000;
    public static int clock_face = 0x7f040001;
    public static int clock_face_dublin = 0x7f040002;
    public static int clock_face_wood = 0x7f040003;
    public static int hand_dublin_hour = 0x7f040004;
    public static int hand_dublin_minute = 0x7f040005;
    public static int legacy_tile = 0x7f04000c;
    public static int legacy_time_left = 0x7f04000d;
    public static int legacy_vrow = 0x7f04000e;
    public static int theme_hr_0 = 0x7f04001c;
    public static int theme_hr_1 = 0x7f04001d;
    public static int theme_hr_10 = 0x7f04001e;
    public static int theme_hr_11 = 0x7f04001f;
    public static int theme_hr_12 = 0x7f040020;
    public static int theme_hr_13 = 0x7f040021;
    public static int theme_hr_14 = 0x7f040022;
    public static int theme_hr_15 = 0x7f040023;
    public static int theme_hr_16 = 0x7f040024;
    public static int theme_hr_17 = 0x7f040025;
    public static int theme_hr_18 = 0x7f040026;
    public static int theme_hr_19 = 0x7f040027;
    public static int theme_hr_2 = 0x7f040028;
    public static int theme_hr_20 = 0x7f040029;
    public static int theme_hr_21 = 0x7f04002a;
    public static int theme_hr_22 = 0x7f04002b;
    public static int theme_hr_23 = 0x7f04002c;
    public static int theme_hr_24 = 0x7f04002d;
    public static int theme_hr_25 = 0x7f04002e;
    public static int theme_hr_26 = 0x7f04002f;
    public static int theme_hr_27 = 0x7f040030;
    public static int theme_hr_28 = 0x7f040031;
    public static int theme_hr_29 = 0x7f040032;
    public static int theme_hr_3 = 0x7f040033;
    public static int theme_hr_30 = 0x7f040034;
    public static int theme_hr_31 = 0x7f040035;
    public static int theme_hr_32 = 0x7f040036;
    public static int theme_hr_33 = 0x7f040037;
    public static int theme_hr_34 = 0x7f040038;
    public static int theme_hr_35 = 0x7f040039;
    public static int theme_hr_36 = 0x7f04003a;
    public static int theme_hr_37 = 0x7f04003b;
    public static int theme_hr_38 = 0x7f04003c;
    public static int theme_hr_39 = 0x7f04003d;
    public static int theme_hr_4 = 0x7f04003e;
    public static int theme_hr_5 = 0x7f04003f;
    public static int theme_hr_6 = 0x7f040040;
    public static int theme_hr_7 = 0x7f040041;
    public static int theme_hr_8 = 0x7f040042;
    public static int theme_hr_9 = 0x7f040043;
    public static int theme_vr_0 = 0x7f040044;
    public static int theme_vr_1 = 0x7f040045;
    public static int theme_vr_10 = 0x7f040046;
    public static int theme_vr_11 = 0x7f040047;
    public static int theme_vr_12 = 0x7f040048;
    public static int theme_vr_13 = 0x7f040049;
    public static int theme_vr_14 = 0x7f04004a;
    public static int theme_vr_15 = 0x7f04004b;
    public static int theme_vr_16 = 0x7f04004c;
    public static int theme_vr_17 = 0x7f04004d;
    public static int theme_vr_18 = 0x7f04004e;
    public static int theme_vr_19 = 0x7f04004f;
    public static int theme_vr_2 = 0x7f040050;
    public static int theme_vr_20 = 0x7f040051;
    public static int theme_vr_21 = 0x7f040052;
    public static int theme_vr_22 = 0x7f040053;
    public static int theme_vr_23 = 0x7f040054;
    public static int theme_vr_24 = 0x7f040055;
    public static int theme_vr_25 = 0x7f040056;
    public static int theme_vr_26 = 0x7f040057;
    public static int theme_vr_27 = 0x7f040058;
    public static int theme_vr_28 = 0x7f040059;
    public static int theme_vr_29 = 0x7f04005a;
    public static int theme_vr_3 = 0x7f04005b;
    public static int theme_vr_30 = 0x7f04005c;
    public static int theme_vr_31 = 0x7f04005d;
    public static int theme_vr_32 = 0x7f04005e;
    public static int theme_vr_33 = 0x7f04005f;
    public static int theme_vr_34 = 0x7f040060;
    public static int theme_vr_35 = 0x7f040061;
    public static int theme_vr_36 = 0x7f040062;
    public static int theme_vr_37 = 0x7f040063;
    public static int theme_vr_38 = 0x7f040064;
    public static int theme_vr_39 = 0x7f040065;
    public static int theme_vr_4 = 0x7f040066;
    public static int theme_vr_5 = 0x7f040067;
    public static int theme_vr_6 = 0x7f040068;
    public static int theme_vr_7 = 0x7f040069;
    public static int theme_vr_8 = 0x7f04006a;
    public static int theme_vr_9 = 0x7f04006b;
    public static int tv_banner = 0x7f04006c;
    public static int widget_clear = 0x7f04006d;
    public static int widget_hour_classic = 0x7f04006e;
    public static int widget_hour_dublin = 0x7f04006f;
    public static int widget_hour_wood = 0x7f040070;
    public static int widget_minute_classic = 0x7f040071;
    public static int widget_minute_dublin = 0x7f040072;
    public static int widget_minute_wood = 0x7f040073;
    public static int widget_pill_0 = 0x7f040074;
    public static int widget_pill_1 = 0x7f040075;
    public static int widget_pill_2 = 0x7f040076;
    public static int widget_pill_3 = 0x7f040077;
    public static int widget_pill_4 = 0x7f040078;
    public static int widget_second_classic = 0x7f040079;
    public static int widget_second_dublin = 0x7f04007a;
    public static int widget_second_wood = 0x7f04007b;

    private drawable() {}
  }

  public static final class font {
    public static int amiri_regular = 0x7f050000;
    public static int free_serif_bold = 0x7f050001;
    public static int monofonto = 0x7f050002;
    public static int sf_sultan_black = 0x7f050003;
    public static int stc_regular = 0x7f050004;

    private font() {}
  }

  public static final class id {
    public static int widget_box = 0x7f060059;
    public static int widget_clock = 0x7f06005a;
    public static int widget_countdown = 0x7f06005b;
    public static int widget_label = 0x7f06005c;
    public static int widget_line = 0x7f06005d;
    public static int widget_root = 0x7f06005e;
    public static int widget_seconds = 0x7f06005f;

    private id() {}
  }

  public static final class layout {
    public static int prayer_widget = 0x7f080009;

    private layout() {}
  }

  public static final class raw {
    public static int adhan_fajr_long = 0x7f090000;
    public static int adhan_fajr_short = 0x7f090001;
    public static int adhan_long = 0x7f090002;
    public static int adhan_short = 0x7f090003;
    public static int beep_adhan = 0x7f090004;
    public static int beep_iqama = 0x7f090005;
    public static int iqama_short = 0x7f090006;
    public static int isrg_root_x1 = 0x7f090007;
    public static int isrg_root_x2 = 0x7f090008;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;
    public static int section_background = 0x7f0a0050;
    public static int section_backup = 0x7f0a0051;
    public static int section_display = 0x7f0a0052;
    public static int section_mosque = 0x7f0a0053;
    public static int section_notices = 0x7f0a0054;
    public static int section_screens = 0x7f0a0055;
    public static int section_slides = 0x7f0a0056;
    public static int section_system = 0x7f0a0057;
    public static int section_times = 0x7f0a0058;
    public static int section_weather = 0x7f0a0059;
    public static int settings_close = 0x7f0a005a;
    public static int widget_description = 0x7f0a0062;
    public static int widget_name = 0x7f0a0063;

    private string() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f0d0000;
    public static int prayer_widget_info = 0x7f0d0001;
    public static int standby_admin = 0x7f0d0002;

    private xml() {}
  }
}
