package com.eldatec.libs.remoteconfig;

public final class R {

  public static final class attr {
    public static final int circleCrop = 0x7f0100d1;
    public static final int imageAspectRatio = 0x7f0100d0;
    public static final int imageAspectRatioAdjust = 0x7f0100cf;
  }
  public static final class drawable {
    public static final int ic_launcher = 0x7f0200b0;
  }
  public static final class id {
    public static final int adjust_height = 0x7f0d002d;
    public static final int adjust_width = 0x7f0d002e;
    public static final int none = 0x7f0d0010;
  }
  public static final class integer {
    public static final int google_play_services_version = 0x7f0e0003;
  }
  public static final class raw {
    public static final int gtm_analytics = 0x7f070000;
  }
  public static final class string {
    public static final int app_name = 0x7f0800a2;
    public static final int common_google_play_services_unknown_issue = 0x7f080026;
  }
  public static final class styleable {
    public static final int LoadingImageView_circleCrop = 2;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    public static final int[] LoadingImageView = { 0x7f0100cf, 0x7f0100d0, 0x7f0100d1 };
  }
}
