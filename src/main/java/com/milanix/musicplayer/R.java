package com.milanix.musicplayer;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 2131099708;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131230894;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131755036;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_MickMusicPlayer = 2131820852;

    private style() {
    }
  }
}
