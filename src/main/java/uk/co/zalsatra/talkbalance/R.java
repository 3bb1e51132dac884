package uk.co.zalsatra.talkbalance;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130837508;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2130968582;

    public static int ic_mic = 2130968583;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;
  }

  public static final class style {
    private style() {}

    public static int Theme_TalkBalance = 2131361802;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131492864;
  }
}
