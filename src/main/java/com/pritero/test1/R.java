package com.pritero.test1;

public final class R {
    private R() {}

    public static final class color {
        public static int black        = 2131034145;
        public static int brand_purple = 2131034146;
        public static int brand_stroke = 2131034147;
        public static int brand_surface= 2131034148;
        public static int brand_text_dark = 2131034149;

        public static int btn_nav_left_icon_tint  = 2131034156;
        public static int btn_nav_left_ripple     = 2131034157;
        public static int btn_nav_left_tint       = 2131034158;
        public static int btn_nav_right_icon_tint = 2131034159;
        public static int btn_nav_right_ripple    = 2131034160;
        public static int btn_nav_right_tint      = 2131034161;

        public static int white        = 2131034896;

        private color() {}
    }

    public static final class dimen {
        public static int finish_btn_width   = 2131099795;
        public static int nav_btn_size       = 2131100429;
        public static int nav_icon_size      = 2131100430;
        public static int pill_height        = 2131100446;
        public static int pill_radius        = 2131100447;
        public static int pill_stroke        = 2131100448;

        private dimen() {}
    }

    public static final class drawable {
        public static int bg_chip_amber      = 2131165306;
        public static int bg_chip_green      = 2131165307;
        public static int bg_chip_grey       = 2131165308;
        public static int bg_field_filled    = 2131165309;
        public static int bg_field_locked    = 2131165310;
        public static int ic_chevron_left    = 2131165331;
        public static int ic_chevron_right   = 2131165332;
        public static int ic_dot_16          = 2131165335;
        public static int ic_glass_0         = 2131165336;
        public static int ic_glass_1         = 2131165337;
        public static int ic_glass_2         = 2131165338;
        public static int ic_glass_3         = 2131165339;
        public static int ic_glass_4         = 2131165340;
        public static int ic_launcher_background = 2131165342;
        public static int ic_launcher_foreground = 2131165343;
        public static int ic_lock_24         = 2131165344;

        private drawable() {}
    }

    public static final class id {
        public static int CheckboxContainer   = 2131230724;
        public static int Qfinish             = 2131230728;
        public static int Qnext               = 2131230729;
        public static int Qprev               = 2131230730;
        public static int RadioGroup          = 2131230731;
        public static int backButton                   = 2131230814;
        public static int backButtonClient             = 2131230815;
        public static int backButtonQA                 = 2131230816;
        public static int btnDownloadHeader            = 2131230829;
        public static int buttonContainer              = 2131230830;
        public static int client_code                  = 2131230849;
        public static int coachEditText                = 2131230854;
        public static int coach_code                   = 2131230855;
        public static int databaseButton               = 2131230873;
        public static int date_spinner_day             = 2131230875;
        public static int date_spinner_month           = 2131230876;
        public static int date_spinner_year            = 2131230877;
        public static int downloadButton               = 2131230897;
        public static int editButton                   = 2131230912;
        public static int editText                     = 2131230913;
        public static int emptyView                    = 2131230918;
        public static int emptyViewClient              = 2131230919;
        public static int emptyViewQA                  = 2131230920;
        public static int gTop                         = 2131230946;
        public static int glassScroll                  = 2131230949;
        public static int glass_header                 = 2131230950;
        public static int glass_table                  = 2131230951;
        public static int headerCard                   = 2131230958;
        public static int headerLabel                  = 2131230959;
        public static int loadButton                   = 2131230994;
        public static int main                         = 2131230996;
        public static int primaryActionsRow            = 2131231109;
        public static int progressBar                  = 2131231110;
        public static int progressBarClient            = 2131231111;
        public static int progressBarQA                = 2131231112;
        public static int qsScroll                     = 2131231115;
        public static int question                     = 2131231116;
        public static int questionnaireScroll          = 2131231117;
        public static int radioScroll                  = 2131231119;
        public static int rootClientOverview           = 2131231128;
        public static int rootDatabase                 = 2131231129;
        public static int rootQuestionnaireDetail      = 2131231130;
        public static int saveButton                   = 2131231133;
        public static int scrollView                   = 2131231142;
        public static int secondaryActionsColumn       = 2131231154;
        public static int spinner_value_day            = 2131231175;
        public static int spinner_value_month          = 2131231176;
        public static int spinner_value_year           = 2131231177;
        public static int statusOnline                 = 2131231194;
        public static int statusSession                = 2131231195;
        public static int string_spinner               = 2131231198;
        public static int string_spinner1              = 2131231199;
        public static int tableClients                 = 2131231204;
        public static int tableOrdered                 = 2131231205;
        public static int tableQA                      = 2131231206;
        public static int tableQuestionnaires          = 2131231207;
        public static int textView                     = 2131231230;
        public static int textView1                    = 2131231231;
        public static int textView2                    = 2131231232;
        public static int title                        = 2131231243;
        public static int titleClientOverview          = 2131231244;
        public static int titleQuestionnaireDetail     = 2131231246;
        public static int uploadButton                 = 2131231267;
        public static int value_spinner                = 2131231269;

        private id() {}
    }

    public static final class layout {
        public static int client_coach_code_question   = 2131427356;
        public static int client_not_signed            = 2131427357;
        public static int client_overview_screen       = 2131427358;
        public static int database_screen              = 2131427360;
        public static int date_spinner                 = 2131427361;
        public static int glass_scale_question         = 2131427377;
        public static int last_page                    = 2131427380;
        public static int multi_check_box_question     = 2131427432;
        public static int opening_screen               = 2131427439;
        public static int questionnaire_detail_screen  = 2131427440;
        public static int radio_question               = 2131427441;
        public static int string_spinner               = 2131427445;
        public static int value_spinner                = 2131427447;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher           = 2131558400;
        public static int ic_launcher_round     = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Test1 = 2131755128;
        public static int Theme_Test1      = 2131755637;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules                  = 2131886080;
        public static int data_extraction_rules         = 2131886081;
        public static int file_paths                    = 2131886082;
        public static int network_security_config       = 2131886083;

        private xml() {}
    }
}
