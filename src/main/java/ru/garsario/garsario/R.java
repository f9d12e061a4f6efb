package ru.garsario.garsario;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f06004c;

    public static int window_background = 0x7f060079;
  }

  public static final class drawable {
    private drawable() {}

    public static int autumn_bird_flight = 0x7f0800ac;

    public static int autumn_bird_perched = 0x7f0800ad;

    public static int autumn_landscape = 0x7f0800ae;

    public static int autumn_leaf_0 = 0x7f0800af;

    public static int autumn_leaf_1 = 0x7f0800b0;

    public static int autumn_leaf_2 = 0x7f0800b1;

    public static int autumn_leaf_3 = 0x7f0800b2;

    public static int autumn_leaf_4 = 0x7f0800b3;

    public static int autumn_leaf_5 = 0x7f0800b4;

    public static int backgammon_black = 0x7f0800b5;

    public static int backgammon_checker = 0x7f0800ba;

    public static int backgammon_dice = 0x7f0800bb;

    public static int backgammon_die = 0x7f0800b6;

    public static int backgammon_ivory = 0x7f0800b7;

    public static int backgammon_malachite = 0x7f0800b8;

    public static int backgammon_palette = 0x7f0800bc;

    public static int backgammon_smoke = 0x7f0800b9;

    public static int call_ic_ongoing = 0x7f0800c2;

    public static int chat_wallpaper_doodles = 0x7f0800c3;

    public static int chat_wallpaper_doodles_dense = 0x7f0800c4;

    public static int chat_wallpaper_mountains = 0x7f0800c5;

    public static int chat_wallpaper_mountains_dense = 0x7f0800c6;

    public static int game_court_jack = 0x7f080133;

    public static int game_court_king = 0x7f080134;

    public static int game_court_queen = 0x7f080135;

    public static int game_linen_card = 0x7f080136;

    public static int game_notebook_fiber = 0x7f080137;

    public static int game_smoked_walnut = 0x7f080138;

    public static int game_wool_baize = 0x7f080139;

    public static int glass_droplet_texture088 = 0x7f08013a;

    public static int ic_launcher_background = 0x7f080156;

    public static int ic_launcher_foreground = 0x7f080157;

    public static int sticker116_flower = 0x7f0801be;

    public static int sticker116_heart = 0x7f0801bf;

    public static int sticker116_moon = 0x7f0801c0;

    public static int sticker116_smile = 0x7f0801c1;

    public static int sticker116_star = 0x7f0801c2;

    public static int sticker116_sun = 0x7f0801c3;

    public static int sticker116_tea = 0x7f0801c4;

    public static int sticker116_yes = 0x7f0801c5;

    public static int tree_foliage = 0x7f0801ca;
  }

  public static final class id {
    private id() {}

    public static int screen_awake_118_leases = 0x7f0a00f2;
  }

  public static final class layout {
    private layout() {}

    public static int heon_video_surface = 0x7f0d0030;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class raw {
    private raw() {}

    public static int call_busy = 0x7f100000;

    public static int call_connect = 0x7f100001;

    public static int call_end = 0x7f100002;

    public static int call_ringback = 0x7f100003;

    public static int msg_received = 0x7f10001f;

    public static int msg_sent = 0x7f100020;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001e;

    public static int gcm_defaultSenderId = 0x7f11009f;

    public static int google_api_key = 0x7f1100a0;

    public static int google_app_id = 0x7f1100a1;

    public static int google_crash_reporting_api_key = 0x7f1100a2;

    public static int google_storage_bucket = 0x7f1100a3;

    public static int project_id = 0x7f1100f0;
  }

  public static final class style {
    private style() {}

    public static int Theme_Xion = 0x7f120138;

    public static int media_EmojiPickerDark = 0x7f12018e;

    public static int media_EmojiPickerLight = 0x7f12018f;
  }

  public static final class xml {
    private xml() {}

    public static int shortcuts = 0x7f140001;

    public static int update_paths = 0x7f140002;
  }
}
