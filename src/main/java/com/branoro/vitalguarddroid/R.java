package com.branoro.vitalguarddroid;

public final class R {
    private R() {}

    public static final class array {
        public static int ecg_lead_mode_entries = 0x7f030000;
        public static int ecg_lead_mode_values = 0x7f030001;
        private array() {}
    }

    public static final class color {
        public static int black = 0x7f060021;
        public static int ic_launcher_background = 0x7f060060;
        public static int white = 0x7f060308;
        private color() {}
    }

    public static final class drawable {
        public static int admin = 0x7f080078;
        public static int admin_gray = 0x7f080079;
        public static int btn_cancel = 0x7f08007c;
        public static int btn_ok = 0x7f080081;
        public static int disconn = 0x7f08008b;
        public static int home = 0x7f08008c;
        public static int ic_launcher_background = 0x7f080098;
        public static int ic_launcher_foreground = 0x7f080099;
        public static int leadoff = 0x7f0800a3;
        public static int lock = 0x7f0800a4;
        public static int lock_gray = 0x7f0800a5;
        public static int logo = 0x7f0800a6;
        public static int logo_en = 0x7f0800a7;
        public static int menu = 0x7f0800bd;
        public static int menubkg = 0x7f0800be;
        public static int nobat_s = 0x7f0800e5;
        public static int nobat_s_black = 0x7f0800e6;
        public static int nobat_severe = 0x7f0800e7;
        public static int nobat_warning = 0x7f0800e8;
        public static int nobatfilled = 0x7f0800e9;
        public static int nscall = 0x7f0800f7;
        public static int parambt = 0x7f0800f8;
        public static int paramex = 0x7f0800f9;
        public static int paramhr = 0x7f0800fa;
        public static int paramrr = 0x7f0800fb;
        public static int print = 0x7f0800fd;
        public static int replace_dev_indicate = 0x7f0800fe;
        public static int retrieve = 0x7f0800ff;
        public static int splash = 0x7f080100;
        public static int tune_down = 0x7f080104;
        public static int tune_down_gray = 0x7f080105;
        public static int tune_up = 0x7f080106;
        public static int tune_up_gray = 0x7f080107;
        public static int unlink = 0x7f080108;
        public static int unlock = 0x7f080109;
        public static int wndclose = 0x7f08010a;
        private drawable() {}
    }

    public static final class id {
        public static int action_share = 0x7f090044;
        public static int autoSyncSwitch = 0x7f09005a;
        public static int bedNameSpinner = 0x7f09005e;
        public static int btnAddAnt = 0x7f090069;
        public static int btnAddBed = 0x7f09006a;
        public static int btnAddHopChannel = 0x7f09006b;
        public static int btnAddUser = 0x7f09006c;
        public static int btnAdmit = 0x7f09006d;
        public static int btnApplyRestart = 0x7f09006e;
        public static int btnCancel = 0x7f09006f;
        public static int btnClose = 0x7f090070;
        public static int btnDischarge = 0x7f090071;
        public static int btnLoadDatabase = 0x7f090072;
        public static int btnLogin = 0x7f090073;
        public static int btnLogout = 0x7f090074;
        public static int btnMisc = 0x7f090075;
        public static int btnOpen = 0x7f090076;
        public static int btnOpenFolder = 0x7f090077;
        public static int btnRequestPermission = 0x7f090078;
        public static int btnShowStoragePath = 0x7f090079;
        public static int btn_cancel = 0x7f09007a;
        public static int btn_dec = 0x7f09007b;
        public static int btn_inc = 0x7f09007c;
        public static int btn_ok = 0x7f09007d;
        public static int btn_open_folder = 0x7f09007e;
        public static int btn_share = 0x7f09007f;
        public static int btn_sw_off_b = 0x7f090080;
        public static int btn_sw_off_r = 0x7f090081;
        public static int btn_sw_on_b = 0x7f090082;
        public static int btn_sw_on_r = 0x7f090083;
        public static int cbBPDia = 0x7f090089;
        public static int cbBPMean = 0x7f09008a;
        public static int cbBPSys = 0x7f09008b;
        public static int cbEarTP = 0x7f09008c;
        public static int cbGlucose = 0x7f09008d;
        public static int cbHR = 0x7f09008e;
        public static int cbRR = 0x7f09008f;
        public static int cbSkinTP = 0x7f090090;
        public static int cbSpO2 = 0x7f090091;
        public static int centralMonitorSwitch = 0x7f090097;
        public static int commandPortEditText = 0x7f0900a5;
        public static int ecgLeadRadioGroup = 0x7f0900d7;
        public static int editTextUsername = 0x7f0900d9;
        public static int editor_container = 0x7f0900dc;
        public static int enableFileStorageSwitch = 0x7f0900df;
        public static int etBPDiaLower = 0x7f0900e5;
        public static int etBPDiaUpper = 0x7f0900e6;
        public static int etBPMeanLower = 0x7f0900e7;
        public static int etBPMeanUpper = 0x7f0900e8;
        public static int etBPSysLower = 0x7f0900e9;
        public static int etBPSysUpper = 0x7f0900ea;
        public static int etEarTPLower = 0x7f0900eb;
        public static int etEarTPUpper = 0x7f0900ec;
        public static int etGlucoseLower = 0x7f0900ed;
        public static int etGlucoseUpper = 0x7f0900ee;
        public static int etHRLower = 0x7f0900ef;
        public static int etHRUpper = 0x7f0900f0;
        public static int etPassword = 0x7f0900f1;
        public static int etRRLower = 0x7f0900f2;
        public static int etRRUpper = 0x7f0900f3;
        public static int etSkinTPLower = 0x7f0900f4;
        public static int etSkinTPUpper = 0x7f0900f5;
        public static int etSpO2Lower = 0x7f0900f6;
        public static int etSpO2Upper = 0x7f0900f7;
        public static int etUsername = 0x7f0900f8;
        public static int export_toolbar = 0x7f0900fc;
        public static int gain_option_0 = 0x7f09010e;
        public static int gain_option_0_canvas = 0x7f09010f;
        public static int gain_option_1 = 0x7f090110;
        public static int gain_option_1_canvas = 0x7f090111;
        public static int gain_option_2 = 0x7f090112;
        public static int gain_option_2_canvas = 0x7f090113;
        public static int gain_option_3 = 0x7f090114;
        public static int gain_option_3_canvas = 0x7f090115;
        public static int icon_zip = 0x7f090129;
        public static int indexview = 0x7f090131;
        public static int ipAddressEditText = 0x7f090135;
        public static int layout_landscape = 0x7f09013c;
        public static int layout_main = 0x7f09013d;
        public static int layout_portrait = 0x7f09013e;
        public static int listViewUsers = 0x7f090146;
        public static int loginLayout = 0x7f090149;
        public static int logoutLayout = 0x7f09014a;
        public static int main = 0x7f09014d;
        public static int mode_selector_container = 0x7f09016a;
        public static int multipatnview = 0x7f090189;
        public static int multipleLeadRadioButton = 0x7f09018a;
        public static int patnview = 0x7f0901bb;
        public static int pdf_recycler_view = 0x7f0901bc;
        public static int pdf_toolbar = 0x7f0901bd;
        public static int rbBaselineRemoval = 0x7f0901cb;
        public static int rbHighPassFilter = 0x7f0901cc;
        public static int rbLowPassFilter = 0x7f0901cd;
        public static int rbNotchFilter = 0x7f0901ce;
        public static int rbPowerlineRemoval = 0x7f0901cf;
        public static int rootPathEditText = 0x7f0901d8;
        public static int settings_container = 0x7f0901f5;
        public static int signalPortEditText = 0x7f0901fc;
        public static int signalProcRadioGroup = 0x7f0901fd;
        public static int singleLeadRadioButton = 0x7f0901ff;
        public static int standAloneSwitch = 0x7f090214;
        public static int switchHopping = 0x7f090221;
        public static int switchNotifications = 0x7f090222;
        public static int sysmenubar = 0x7f090224;
        public static int tabLayout = 0x7f090225;
        public static int tableAnts = 0x7f090227;
        public static int tableBeds = 0x7f090228;
        public static int tableHopChannels = 0x7f090229;
        public static int trendview = 0x7f090259;
        public static int tvStatus = 0x7f09025b;
        public static int tv_export_status = 0x7f09025c;
        public static int tv_file_name = 0x7f09025d;
        public static int tv_file_path = 0x7f09025e;
        public static int tv_file_size = 0x7f09025f;
        public static int txtBID = 0x7f090260;
        public static int txtNID = 0x7f090261;
        public static int txtNStationName = 0x7f090262;
        public static int txtRID = 0x7f090263;
        public static int txtVersion = 0x7f090264;
        public static int uploadIpEditText = 0x7f090269;
        public static int viewPager = 0x7f09026d;
        public static int view_splash = 0x7f09026f;
        public static int wardNameSpinner = 0x7f090277;
        private id() {}
    }

    public static final class layout {
        public static int activity_export_result = 0x7f0c001c;
        public static int activity_index = 0x7f0c001d;
        public static int activity_main = 0x7f0c001e;
        public static int activity_pdf_viewer = 0x7f0c001f;
        public static int activity_settings = 0x7f0c0020;
        public static int activity_splash_screen = 0x7f0c0021;
        public static int dialog_gain_setting = 0x7f0c0032;
        public static int dialog_login = 0x7f0c0033;
        public static int dialog_settings = 0x7f0c0034;
        public static int dialog_vital_limit = 0x7f0c0035;
        public static int fragment_about_settings = 0x7f0c0037;
        public static int fragment_central_monitor_settings = 0x7f0c0038;
        public static int fragment_ecg_lead_settings = 0x7f0c0039;
        public static int fragment_file_storage_settings = 0x7f0c003a;
        public static int fragment_general_settings = 0x7f0c003b;
        public static int fragment_home_care_remote_settings = 0x7f0c003c;
        public static int fragment_installation_settings = 0x7f0c003d;
        public static int fragment_limit_settings = 0x7f0c003e;
        public static int fragment_registration_settings = 0x7f0c003f;
        public static int fragment_signal_processing = 0x7f0c0040;
        public static int fragment_user_management = 0x7f0c0041;
        public static int layout_landscape = 0x7f0c0045;
        public static int layout_portrait = 0x7f0c0046;
        public static int layout_trend_and_menu = 0x7f0c0047;
        private layout() {}
    }

    public static final class menu {
        public static int menu_pdf_viewer = 0x7f0e0000;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_round = 0x7f0f0002;
        private mipmap() {}
    }

    public static final class raw {
        public static int cardhi = 0x7f110000;
        public static int cardmed = 0x7f110001;
        public static int powerhi = 0x7f110002;
        public static int powermed = 0x7f110003;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f12001c;
        public static int title_help = 0x7f1200ac;
        public static int title_settings = 0x7f1200ad;
        private string() {}
    }

    public static final class style {
        public static int AppTheme_Black = 0x7f13000b;
        public static int Base_Theme_VitalGuardDroid = 0x7f130079;
        public static int Theme_VitalGuardDroid = 0x7f130446;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f150000;
        public static int data_extraction_rules = 0x7f150001;
        public static int device_admin = 0x7f150002;
        public static int device_filter = 0x7f150003;
        public static int network_security_config = 0x7f150004;
        public static int persist_file_path = 0x7f150005;
        public static int pref_about = 0x7f150006;
        public static int pref_central_monitor = 0x7f150007;
        public static int pref_cloud = 0x7f150008;
        public static int pref_ecg_lead = 0x7f150009;
        public static int pref_file_storage = 0x7f15000a;
        public static int pref_root = 0x7f15000b;
        private xml() {}
    }
}
