package io.dcloud.feature.gallerydmc;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {}

        public static final int dcloud_gallery_file_dmc_paths = 2131755008;
    }

    public static final class string {
        private string() {}

        public static final int dcloud_gallery_count_string         = 2131558443;
        public static final int dcloud_gallery_library_name         = 2131558445;
        public static final int dcloud_gallery_read_external_storage= 2131558449;
        public static final int dcloud_gallery_select               = 2131558450;
        public static final int dcloud_gallery_video                = 2131558455;

        public static final int dcloud_gallery_all_dir_name         = 2131558438;
        public static final int dcloud_gallery_all_image            = 2131558439;
        public static final int dcloud_gallery_all_video            = 2131558440;
        public static final int dcloud_gallery_cant_play_video      = 2131558442;
        public static final int dcloud_gallery_done                 = 2131558444;

        public static final int dcloud_gallery_msg_amount_limit     = 2131558446;
        public static final int dcloud_gallery_msg_size_limit       = 2131558447;
        public static final int dcloud_gallery_preview              = 2131558448;
        public static final int dcloud_gallery_select_image_title   = 2131558451;
        public static final int dcloud_gallery_select_null          = 2131558452;
        public static final int dcloud_gallery_select_title         = 2131558453;
        public static final int dcloud_gallery_select_video_title   = 2131558454;
        public static final int dcloud_gallery_video_dir_name       = 2131558456;
    }

    public static final class layout {
        private layout() {}

        public static final int dcloud_gallery_folders_view_item    = 2131361841;
        public static final int dcloud_gallery_media_view_item      = 2131361842;
        public static final int dcloud_gallery_picker_actionbar     = 2131361843;
        public static final int dcloud_gallery_picker_main          = 2131361844;
        public static final int dcloud_gallery_preview_actionbar    = 2131361845;
        public static final int dcloud_gallery_preview_bottombar    = 2131361846;
        public static final int dcloud_gallery_preview_fragment_item= 2131361847;
        public static final int dcloud_gallery_preview_main         = 2131361848;
    }

    public static final class id {
        private id() {}

        public static final int btn_back            = 2131230761;

        public static final int bottom              = 2131230759;

        public static final int name                = 2131230960;
        public static final int cover               = 2131230783;
        public static final int size                = 2131231033;
        public static final int path                = 2131230977;

        public static final int media_image         = 2131230956;
        public static final int check_layout        = 2131230774;
        public static final int check_image         = 2131230773;
        public static final int video_info          = 2131231092;

        public static final int top                 = 2131231063;

        public static final int recycler_view       = 2131230987;

        public static final int textView_size       = 2131231056;
        public static final int textView_gif        = 2131231055;

        public static final int footer              = 2131230861;
        public static final int category_btn        = 2131230767;
        public static final int done                = 2131230820;
        public static final int photoview           = 2131230979;
        public static final int viewpager           = 2131231093;
        public static final int indicator           = 2131230878;
        public static final int page                = 2131230974;
        public static final int gif_info            = 2131230865;
        public static final int bar_title           = 2131230756;
        public static final int play_view           = 2131230980;
        public static final int preview             = 2131230981;
        public static final int mask_view           = 2131230954;
        public static final int select_text         = 2131231018;
    }


    public static final class drawable {
        private drawable() {}

        public static final int dcloud_gallery_action_btn       = 2131165291;
        public static final int dcloud_gallery_btn_selected     = 2131165292;
        public static final int dcloud_gallery_btn_unselected   = 2131165293;
        public static final int dcloud_gallery_default_check    = 2131165294;
        public static final int dcloud_gallery_default_image    = 2131165295;
        public static final int dcloud_gallery_ic_back          = 2131165296;
        public static final int dcloud_gallery_text_indicator   = 2131165297;
        public static final int dcloud_gallery_video            = 2131165298;
    }


    public static final class color {
        private color() {}

        public static final int default_text_color  = 0x7f050043;
    }
}
