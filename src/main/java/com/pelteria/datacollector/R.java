package com.pelteria.datacollector;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int accent         = 2131034137;
        public static int accent_soft    = 2131034140;
        public static int bg             = 2131034147;
        public static int bg_card        = 2131034148;
        public static int black          = 2131034149;
        public static int border         = 2131034150;
        public static int card           = 2131034159;
        public static int chip_bg        = 2131034164;
        public static int chip_text      = 2131034165;
        public static int danger         = 2131034177;
        public static int danger_soft    = 2131034178;
        public static int gradient_end   = 2131034225;
        public static int gradient_start = 2131034226;
        public static int input_bg       = 2131034229;
        public static int muted          = 2131034881;
        public static int overlay        = 2131034884;
        public static int primary        = 2131034886;
        public static int primary_dark   = 2131034887;
        public static int primary_light  = 2131034890;
        public static int success        = 2131034903;
        public static int success_soft   = 2131034904;
        public static int text           = 2131034911;
        public static int text_secondary = 2131034912;
        public static int warning        = 2131034915;
        public static int warning_soft   = 2131034916;
        public static int white          = 2131034917;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_btn_accent = 2131165305;
        public static int bg_btn_outline = 2131165306;
        public static int bg_btn_outline_light = 2131165307;
        public static int bg_btn_primary = 2131165308;
        public static int bg_btn_success = 2131165309;
        public static int bg_card_soft = 2131165310;
        public static int bg_chip = 2131165311;
        public static int bg_dashboard_card = 2131165312;
        public static int bg_dashboard_status = 2131165313;
        public static int bg_dashboard_tile = 2131165314;
        public static int bg_dashboard_tile_primary = 2131165315;
        public static int bg_form_boundary_panel = 2131165316;
        public static int bg_form_clear_button = 2131165317;
        public static int bg_form_complete_button = 2131165318;
        public static int bg_form_gps_button = 2131165319;
        public static int bg_form_outline_button = 2131165320;
        public static int bg_form_status_chip = 2131165321;
        public static int bg_gradient_purple = 2131165322;
        public static int bg_gradient_splash = 2131165323;
        public static int bg_home_tile = 2131165324;
        public static int bg_home_tile_primary = 2131165325;
        public static int bg_input = 2131165326;
        public static int bg_input_modern = 2131165327;
        public static int bg_login_card = 2131165328;
        public static int bg_section_card = 2131165329;
        public static int bg_sketch_btn_ghost = 2131165330;
        public static int bg_sketch_btn_save = 2131165331;
        public static int bg_sketch_canvas = 2131165332;
        public static int bg_sketch_chip = 2131165333;
        public static int bg_sketch_tool_icon = 2131165334;
        public static int bg_sketch_tool_normal = 2131165335;
        public static int bg_sketch_tool_selected = 2131165336;
        public static int bg_splash_image_frame = 2131165337;
        public static int bg_splash_instruction_card = 2131165338;
        public static int bg_step_number = 2131165339;
        public static int cama_inspector_splash_background = 2131165350;
        public static int ic_launcher = 2131165383;
        public static int ic_launcher_foreground = 2131165384;
        public static int ic_my_location_dot = 2131165396;
        public static int ic_user_location = 2131165398;
    }

    public static final class id {
        private id() {}
        public static int activeToolLabel = 2131230789;
        public static int bottomBar = 2131230818;
        public static int btnAddBoundaryPoint = 2131230823;
        public static int btnAddField = 2131230824;
        public static int btnBack = 2131230825;
        public static int btnCalculateArea = 2131230826;
        public static int btnCaptureGps = 2131230827;
        public static int btnCenterMe = 2131230828;
        public static int btnClearBoundary = 2131230829;
        public static int btnClearDay = 2131230830;
        public static int btnClearPhotoCache = 2131230831;
        public static int btnClearPin = 2131230832;
        public static int btnContactSupport = 2131230833;
        public static int btnCreateForm = 2131230834;
        public static int btnDeleteDraft = 2131230835;
        public static int btnDownloadTiles = 2131230836;
        public static int btnFilterAll = 2131230837;
        public static int btnFilterMissingPhotos = 2131230838;
        public static int btnFilterPending = 2131230839;
        public static int btnFilterToday = 2131230840;
        public static int btnForceReuploadPhotos = 2131230841;
        public static int btnGetStarted = 2131230842;
        public static int btnHideTopBar = 2131230843;
        public static int btnHomeSupport = 2131230844;
        public static int btnLogin = 2131230845;
        public static int btnLoginAccount = 2131230846;
        public static int btnLogout = 2131230847;
        public static int btnMapCancel = 2131230848;
        public static int btnMapUse = 2131230849;
        public static int btnOpenCmc = 2131230850;
        public static int btnPlotMap = 2131230851;
        public static int btnRecycleBin = 2131230852;
        public static int btnResetRotation = 2131230853;
        public static int btnRestoreFromServer = 2131230854;
        public static int btnRotateLeft = 2131230855;
        public static int btnRotateRight = 2131230856;
        public static int btnSatellite = 2131230857;
        public static int btnSave = 2131230858;
        public static int btnSaveDraft = 2131230859;
        public static int btnSaveForm = 2131230860;
        public static int btnSaveSettings = 2131230861;
        public static int btnSaveSync = 2131230862;
        public static int btnSettings = 2131230863;
        public static int btnShareCrashLog = 2131230864;
        public static int btnShareSyncLog = 2131230865;
        public static int btnShowTopBar = 2131230866;
        public static int btnSketchCancel = 2131230867;
        public static int btnSketchClear = 2131230868;
        public static int btnSketchSave = 2131230869;
        public static int btnSubmissions = 2131230870;
        public static int btnSync = 2131230871;
        public static int btnSyncOne = 2131230872;
        public static int btnToggleBoundary = 2131230873;
        public static int etDescription = 2131230960;
        public static int etFormName = 2131230961;
        public static int etPassword = 2131230962;
        public static int etSearch = 2131230963;
        public static int etServerUrl = 2131230964;
        public static int etTenantSlug = 2131230965;
        public static int etUsername = 2131230966;
        public static int fabSync = 2131230970;
        public static int fieldsContainer = 2131230972;
        public static int filterScroll = 2131230977;
        public static int formActionBar = 2131230987;
        public static int formContainer = 2131230988;
        public static int formHeader = 2131230989;
        public static int formScrollView = 2131230990;
        public static int formToolsScroll = 2131230991;
        public static int imgGallery = 2131231018;
        public static int mapLoadingBar = 2131231044;
        public static int mapLoadingOverlay = 2131231045;
        public static int mapLoadingPercent = 2131231046;
        public static int mapLoadingSpinner = 2131231047;
        public static int mapLoadingStatus = 2131231048;
        public static int mapLoadingTitle = 2131231049;
        public static int mapView = 2131231050;
        public static int navHome = 2131231110;
        public static int navSettings = 2131231111;
        public static int navSubmissions = 2131231112;
        public static int panelBoundary = 2131231152;
        public static int pbSyncProgress = 2131231161;
        public static int progress = 2131231172;
        public static int recyclerForms = 2131231178;
        public static int recyclerPhotoGallery = 2131231179;
        public static int recyclerSubmissions = 2131231180;
        public static int roomBath = 2131231188;
        public static int roomBedroom = 2131231189;
        public static int roomKitchen = 2131231190;
        public static int roomLounge = 2131231191;
        public static int roomOther = 2131231192;
        public static int rowSyncProgress = 2131231194;
        public static int sketchContainer = 2131231229;
        public static int sketchHint = 2131231230;
        public static int submissionsHeader = 2131231261;
        public static int swipeRefresh = 2131231264;
        public static int switchDataSaver = 2131231265;
        public static int switchShowSurveyPlots = 2131231266;
        public static int tabsCompletion = 2131231269;
        public static int tileNewInspection = 2131231299;
        public static int toolCircle = 2131231305;
        public static int toolDim = 2131231306;
        public static int toolDoor = 2131231307;
        public static int toolLine = 2131231308;
        public static int toolPen = 2131231309;
        public static int toolRect = 2131231310;
        public static int toolRoom = 2131231311;
        public static int toolRow = 2131231312;
        public static int toolText = 2131231313;
        public static int toolUndo = 2131231314;
        public static int toolWindow = 2131231315;
        public static int topBar = 2131231317;
        public static int tvAppVersion = 2131231328;
        public static int tvCoords = 2131231329;
        public static int tvCountAvailable = 2131231330;
        public static int tvCountCompleted = 2131231331;
        public static int tvCountDrafts = 2131231332;
        public static int tvCountSurveyed = 2131231333;
        public static int tvDate = 2131231334;
        public static int tvDayFilter = 2131231335;
        public static int tvEndOfDay = 2131231336;
        public static int tvFormDesc = 2131231337;
        public static int tvFormName = 2131231338;
        public static int tvFormTimer = 2131231339;
        public static int tvFormTitle = 2131231340;
        public static int tvGalleryEmpty = 2131231341;
        public static int tvGpsQuickStatus = 2131231342;
        public static int tvGroupHint = 2131231343;
        public static int tvLastSync = 2131231344;
        public static int tvMapCoords = 2131231345;
        public static int tvMapStatus = 2131231346;
        public static int tvMapTitle = 2131231347;
        public static int tvOnline = 2131231348;
        public static int tvPending = 2131231349;
        public static int tvPhotoStats = 2131231350;
        public static int tvPinStatus = 2131231351;
        public static int tvPolygonStatus = 2131231352;
        public static int tvPropType = 2131231353;
        public static int tvSettingsUser = 2131231354;
        public static int tvStatus = 2131231355;
        public static int tvSyncDetail = 2131231356;
        public static int tvSyncProgress = 2131231357;
        public static int tvTenantName = 2131231358;
        public static int tvWelcome = 2131231359;
        public static int webMap = 2131231374;
    }

    public static final class layout {
        private layout() {}
        public static int activity_form_builder = 2131427356;
        public static int activity_form_fill  = 2131427357;
        public static int activity_login      = 2131427358;
        public static int activity_main       = 2131427359;
        public static int activity_map_inspect = 2131427360;
        public static int activity_settings   = 2131427361;
        public static int activity_sketch     = 2131427362;
        public static int activity_splash     = 2131427363;
        public static int activity_submission_list = 2131427364;
        public static int dialog_location_map = 2131427382;
        public static int item_form           = 2131427385;
        public static int item_gallery_photo  = 2131427386;
        public static int item_submission     = 2131427387;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689502;
        public static int create_form = 2131689547;
        public static int default_server = 2131689549;
        public static int get_started = 2131689569;
        public static int login = 2131689574;
        public static int logout = 2131689575;
        public static int my_submissions = 2131689682;
        public static int new_inspection = 2131689683;
        public static int offline_mode = 2131689686;
        public static int password = 2131689687;
        public static int pending_sync = 2131689693;
        public static int powered_by = 2131689694;
        public static int save = 2131689699;
        public static int server_url = 2131689704;
        public static int settings = 2131689709;
        public static int sign_in_subtitle = 2131689712;
        public static int splash_mission = 2131689714;
        public static int splash_tagline = 2131689715;
        public static int splash_title = 2131689716;
        public static int support_whatsapp_message = 2131689720;
        public static int support_whatsapp_number = 2131689721;
        public static int sync_now = 2131689722;
        public static int synced = 2131689723;
        public static int username = 2131689726;
        public static int welcome_back = 2131689729;
    }

    public static final class style {
        private style() {}
        public static int TextAppearance_Cama_Section = 2131755491;
        public static int Theme_CamaDataCollector = 2131755586;
        public static int Theme_CamaDataCollector_NoActionBar = 2131755587;
        public static int Widget_Cama_Button = 2131755855;
        public static int Widget_Cama_Button_Outlined = 2131755856;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths           = 2131886080;
        public static int network_security_config = 2131886081;
    }
}
