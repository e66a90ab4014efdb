package com.eldatec.analytics;

public final class R
{
    public final static class attr
    {
        public static final int circleCrop = 2130772177;
        public static final int imageAspectRatio = 2130772176;
        public static final int imageAspectRatioAdjust = 2130772175;
    }

    public final static class drawable
    {
        public static final int ic_launcher = 2130837680;
    }

    public final static class id
    {
        public static final int adjust_height = 2131558445;
        public static final int adjust_width = 2131558446;
        public static final int none = 2131558416;
    }

    public final static class integer
    {
        public static final int google_play_services_version = 2131623939;
    }

    public final static class raw
    {
        public static final int gtm_analytics = 2131165184;
    }

    public final static class string
    {
        public static final int app_name = 2131230882;
        public static final int common_google_play_services_unknown_issue = 2131230758;
    }

    public final static class styleable
    {
        public static final int[] LoadingImageView = { 2130772175, 2130772176, 2130772177 };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }
}
