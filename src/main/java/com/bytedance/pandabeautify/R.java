package com.bytedance.pandabeautify;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int privacy_content = 0x7f030000;
    }

    public static final class color {
        private color() {}

        public static int black = 0x7f060021;
        public static int black_0_6 = 0x7f060022;
        public static int ic_launcher_background = 0x7f060061;
        public static int theme_color = 0x7f0602e8;
        public static int white = 0x7f0602eb;
        public static int white_80 = 0x7f0602ec;
    }

    public static final class dimen {
        private dimen() {}

        public static int fab_margin = 0x7f070090;
    }

    public static final class drawable {
        private drawable() {}

        public static int back_btn = 0x7f08007b;
        public static int btn_gradient = 0x7f080080;
        public static int btn_gradient_heavy = 0x7f080081;
        public static int btn_gradient_light = 0x7f080082;
        public static int btn_gradient_recording = 0x7f080083;
        public static int btn_gradient_skin = 0x7f080084;
        public static int btn_white_border = 0x7f080089;
        public static int dialog_rounded_background = 0x7f08008f;
        public static int face_frame_outline = 0x7f080090;
        public static int guide_bg = 0x7f080091;
        public static int guide_bg_mask = 0x7f080092;
        public static int heavy_bg = 0x7f080093;
        public static int ic_launcher_background = 0x7f08009e;
        public static int ic_launcher_foreground = 0x7f08009f;
        public static int light_bg = 0x7f0800a8;
        public static int list_view_bg = 0x7f0800a9;
        public static int logo = 0x7f0800aa;
        public static int pause = 0x7f0800f3;
        public static int play = 0x7f0800f4;
        public static int record = 0x7f0800f5;
        public static int result_bg = 0x7f0800f6;
        public static int rounded_background_black_alpha = 0x7f0800f7;
        public static int rounded_background_green_alpha = 0x7f0800f8;
        public static int skin_bg = 0x7f0800f9;
        public static int white_logo = 0x7f0800fd;
    }

    public static final class id {
        private id() {}

        public static int AnalysisResultFragment = 0x7f090001;
        public static int BeautifyFragment = 0x7f090004;
        public static int FaceDetectionFragment = 0x7f090007;
        public static int GuideFragment = 0x7f090008;
        public static int ModeChooseFragment = 0x7f09000a;
        public static int action_BeautifyFragment_to_AnalysisResultFragment = 0x7f090038;
        public static int action_BeautifyFragment_to_ModeChooseFragment = 0x7f090039;
        public static int action_FaceDetectionFragment_to_BeautifyFragment = 0x7f09003a;
        public static int action_GuideFragment_to_ModeChooseFragment = 0x7f09003b;
        public static int action_ModeChooseFragment_to_BeautifyFragment = 0x7f09003c;
        public static int action_ModeChooseFragment_to_FaceDetectionFragment = 0x7f09003d;
        public static int action_ModeChooseFragment_to_GuideFragment = 0x7f09003e;
        public static int agreeAndUse = 0x7f090053;
        public static int analysisResultRecyclerView = 0x7f090059;
        public static int analysisResultTitle = 0x7f09005a;
        public static int analysisResultTitleLayout = 0x7f09005b;
        public static int asrResultScrollView = 0x7f090063;
        public static int asrResultText = 0x7f090064;
        public static int backBtn = 0x7f09006a;
        public static int btn_agree = 0x7f090076;
        public static int btn_revoke = 0x7f090077;
        public static int camera_preview = 0x7f09007b;
        public static int captureBtn = 0x7f09007d;
        public static int capturedImageView = 0x7f09007e;
        public static int capturedImageViewSmall = 0x7f09007f;
        public static int detection_progress = 0x7f0900b0;
        public static int detection_result_text = 0x7f0900b1;
        public static int exit = 0x7f0900cf;
        public static int face_frame_indicator = 0x7f0900d3;
        public static int fragment_container = 0x7f0900e5;
        public static int guidance_text = 0x7f0900f1;
        public static int guideContent = 0x7f0900f2;
        public static int heavyBeautifyAnalysisBtn = 0x7f0900f4;
        public static int heavyBeautifyAnalysisText = 0x7f0900f5;
        public static int lightBeautifyAnalysisBtn = 0x7f090110;
        public static int lightBeautifyAnalysisText = 0x7f090111;
        public static int loadingOverlay = 0x7f090117;
        public static int loadingProgressBar = 0x7f090118;
        public static int loadingText = 0x7f090119;
        public static int nav_graph = 0x7f090159;
        public static int nav_host_fragment_content_main = 0x7f09015b;
        public static int privacyContainer = 0x7f090192;
        public static int privacyPolicy = 0x7f090193;
        public static int privacyPolicyTextView = 0x7f090194;
        public static int privacyRecyclerView = 0x7f090195;
        public static int resultBackBtn = 0x7f09019c;
        public static int resultCaptureBtn = 0x7f09019d;
        public static int resultText = 0x7f09019e;
        public static int skinAnalysisBtn = 0x7f0901c5;
        public static int skinAnalysisText = 0x7f0901c6;
        public static int startButton = 0x7f0901de;
        public static int status_text = 0x7f0901e4;
        public static int success_counter = 0x7f0901e9;
        public static int tvContent = 0x7f090219;
        public static int tvTitle = 0x7f09021a;
        public static int verticalGuideline = 0x7f090220;
        public static int voiceInteractionIcon = 0x7f09022a;
        public static int voiceInteractionLayout = 0x7f09022b;
        public static int voiceStatusIndicator = 0x7f09022c;
        public static int waveScannerView = 0x7f09022d;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
        public static int content_main = 0x7f0c001d;
        public static int dialog_privacy_revoke = 0x7f0c002e;
        public static int fragment_analysis_result = 0x7f0c002f;
        public static int fragment_beautify = 0x7f0c0030;
        public static int fragment_face_detection = 0x7f0c0031;
        public static int fragment_guide = 0x7f0c0032;
        public static int fragment_mode_choose = 0x7f0c0033;
        public static int item_analysis_result_content = 0x7f0c0034;
        public static int item_analysis_result_title = 0x7f0c0035;
        public static int item_privacy_content = 0x7f0c0036;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class navigation {
        private navigation() {}

        public static int nav_graph = 0x7f0f0000;
    }

    public static final class raw {
        private raw() {}

        public static int analysis = 0x7f110000;
        public static int begin_end_record = 0x7f110001;
        public static int begin_heavy_analysis = 0x7f110002;
        public static int begin_heavy_analysis_and_take_photo = 0x7f110003;
        public static int begin_light_analysis = 0x7f110004;
        public static int begin_light_anaylysis_and_take_photo = 0x7f110005;
        public static int begin_skin_analysis = 0x7f110006;
        public static int begin_skin_analysis_and_take_photo = 0x7f110007;
        public static int choose_mode = 0x7f110008;
        public static int phone_call = 0x7f110009;
        public static int scanning = 0x7f11000a;
        public static int switch_to_scan_mode = 0x7f11000b;
        public static int take_photo = 0x7f11000c;
        public static int thinking = 0x7f11000d;
        public static int welcome = 0x7f11000e;
        public static int welcome_and_permission = 0x7f11000f;
    }

    public static final class string {
        private string() {}

        public static int agree_and_use = 0x7f12001b;
        public static int analysis_result_fragment_label = 0x7f12001c;
        public static int app_name = 0x7f12001e;
        public static int beautify_fragment_label = 0x7f120020;
        public static int button_goto_settings = 0x7f120027;
        public static int button_grant_permission = 0x7f120028;
        public static int button_start_app = 0x7f120029;
        public static int camera_permission_required = 0x7f120031;
        public static int camera_start_failed = 0x7f120032;
        public static int exit = 0x7f12003a;
        public static int face_detection_blur = 0x7f12003e;
        public static int face_detection_complete = 0x7f12003f;
        public static int face_detection_detecting = 0x7f120040;
        public static int face_detection_fragment_label = 0x7f120041;
        public static int face_detection_guide_default = 0x7f120042;
        public static int face_detection_keep_position = 0x7f120043;
        public static int face_detection_light_poor = 0x7f120044;
        public static int face_detection_no_face = 0x7f120045;
        public static int face_detection_occluded = 0x7f120046;
        public static int face_detection_position_off = 0x7f120047;
        public static int face_detection_posture_wrong = 0x7f120048;
        public static int face_detection_quality_poor = 0x7f120049;
        public static int face_detection_success = 0x7f12004a;
        public static int face_detection_title = 0x7f12004b;
        public static int face_guide_adjust_environment = 0x7f12004c;
        public static int face_guide_avoid_bright_light = 0x7f12004d;
        public static int face_guide_center = 0x7f12004e;
        public static int face_guide_ensure_face_visible = 0x7f12004f;
        public static int face_guide_keep_straight = 0x7f120050;
        public static int face_guide_look_down = 0x7f120051;
        public static int face_guide_look_up = 0x7f120052;
        public static int face_guide_more_light = 0x7f120053;
        public static int face_guide_remove_obstruction = 0x7f120054;
        public static int face_guide_stay_still = 0x7f120055;
        public static int face_guide_turn_left = 0x7f120056;
        public static int face_guide_turn_right = 0x7f120057;
        public static int guide_fragment_label = 0x7f120058;
        public static int mode_choose_fragment_label = 0x7f120082;
        public static int permission_cancel = 0x7f1200c8;
        public static int permission_denied_permanently = 0x7f1200c9;
        public static int permission_denied_rationale = 0x7f1200ca;
        public static int permission_dialog_title = 0x7f1200cb;
        public static int permission_goto_settings = 0x7f1200cc;
        public static int permission_required_message = 0x7f1200cd;
        public static int permission_retry = 0x7f1200ce;
        public static int success_counter_format = 0x7f1200d6;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_PandaBeautify = 0x7f130078;
        public static int CustomAlertDialog = 0x7f130123;
        public static int Theme_PandaBeautify = 0x7f130273;
        public static int Widget_App_Button = 0x7f1302e6;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f150000;
        public static int data_extraction_rules = 0x7f150001;
        public static int network_security_config = 0x7f150002;
    }
}
