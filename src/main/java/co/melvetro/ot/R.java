package co.melvetro.ot;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int no = 2132018018;
        public static int yes = 2132018612;
        public static int ok = 2132018034;
        public static int cancel = 2132017597;
        public static int unknown = 2132018536;
        public static int NotificationChannel_name = 2132017238;
        public static int Today = 2132017260;
        public static int Tomorrow = 2132017261;
        public static int Tomorrow2 = 2132017262;
        public static int Unit2Display_ft = 2132017263;
        public static int Unit2Display_gal_h = 2132017264;
        public static int Unit2Display_kt = 2132017265;
        public static int Unit2Display_kt_singular = 2132017266;
        public static int UnknownCountry = 2132017267;
        public static int Yesterday = 2132017321;
        public static int Yesterday2 = 2132017322;
        public static int action_checkUpdate = 2132017446;
        public static int action_feedback = 2132017452;
        public static int action_help = 2132017454;
        public static int action_open_source_licenses = 2132017462;
        public static int and = 2132017540;
        public static int app_update_available = 2132017545;
        public static int cardinal_directions_east = 2132017598;
        public static int cardinal_directions_linker = 2132017599;
        public static int cardinal_directions_north = 2132017600;
        public static int cardinal_directions_northeast = 2132017601;
        public static int cardinal_directions_northwest = 2132017602;
        public static int cardinal_directions_south = 2132017603;
        public static int cardinal_directions_southeast = 2132017604;
        public static int cardinal_directions_southwest = 2132017605;
        public static int cardinal_directions_west = 2132017606;
        public static int chooseAccount_AccountNotProvided_defaultMsg = 2132017611;
        public static int chooseAccount_CloseApp = 2132017612;
        public static int chooseAccount_ProvideAccount = 2132017613;
        public static int chooseAccount_defaultMsg = 2132017614;
        public static int close = 2132017616;
        public static int compilation_year = 2132017665;
        public static int confirm = 2132017666;
        public static int delete = 2132017672;
        public static int dialog_GooglePlayNotFound = 2132017673;
        public static int dialog_openURL_activityNotFound = 2132017680;
        public static int dialog_privacy_consent_accept = 2132017681;
        public static int dialog_privacy_consent_decline = 2132017682;
        public static int dialog_privacy_consent_introduction = 2132017683;
        public static int dialog_privacy_consent_link_to_privacy_policy = 2132017684;
        public static int dialog_privacy_consent_sent_usage_data = 2132017685;
        public static int dialog_recommendation = 2132017686;
        public static int dialog_recommendation_Cancel = 2132017687;
        public static int dialog_recommendation_Later = 2132017688;
        public static int dialog_recommendation_Thanks = 2132017689;
        public static int dialog_recommendation_Title = 2132017690;
        public static int discard = 2132017692;
        public static int disclaimer_title = 2132017694;
        public static int download_manager_dialog_cancel_downloads = 2132017695;
        public static int download_manager_dialog_cancel_downloads_confirm = 2132017696;
        public static int download_manager_dialog_files = 2132017697;
        public static int download_manager_dialog_querying_size = 2132017698;
        public static int download_manager_dialog_waiting_for_status = 2132017699;
        public static int download_manager_dialog_wifi_only = 2132017700;
        public static int download_manager_downloading_file = 2132017701;
        public static int download_manager_downloading_general = 2132017702;
        public static int download_manager_downloading_progress = 2132017703;
        public static int download_manager_finished_downloads = 2132017704;
        public static int download_manager_querying_size = 2132017705;
        public static int download_manager_status_dialog_title = 2132017706;
        public static int download_manager_waiting_for_network = 2132017707;
        public static int download_manager_waiting_for_wifi = 2132017708;
        public static int edit = 2132017720;
        public static int empty = 2132017721;
        public static int error = 2132017722;
        public static int feedback_msg = 2132017734;
        public static int feedback_subject = 2132017735;
        public static int hint = 2132017772;
        public static int hint_DontShowAgain = 2132017774;
        public static int hint_next = 2132017796;
        public static int hint_previous = 2132017798;
        public static int hint_warning = 2132017800;
        public static int infinity = 2132017802;
        public static int info_privacy_policy = 2132017803;
        public static int intent_send_email = 2132017804;
        public static int intent_send_email_error = 2132017805;
        public static int invalid = 2132017806;
        public static int license = 2132017819;
        public static int license_acknowledgements_item = 2132017820;
        public static int license_acknowledgements_purpose_czech = 2132017821;
        public static int license_acknowledgements_purpose_french = 2132017822;
        public static int license_acknowledgements_purpose_portuguese = 2132017823;
        public static int license_acknowledgements_purpose_spanish = 2132017824;
        public static int license_libraries_author_item = 2132017826;
        public static int license_libraries_group = 2132017827;
        public static int license_libraries_introduction = 2132017828;
        public static int license_libraries_item = 2132017829;
        public static int license_more_info_feedback = 2132017830;
        public static int license_more_info_knowledge_base = 2132017831;
        public static int license_section = 2132017832;
        public static int license_sectionTitle_acknowledgements = 2132017833;
        public static int license_sectionTitle_data_sources = 2132017834;
        public static int license_sectionTitle_libraries = 2132017835;
        public static int license_sectionTitle_more_information = 2132017836;
        public static int loading = 2132017885;
        public static int maximum = 2132017939;
        public static int maximum_short = 2132017940;
        public static int minimum = 2132017942;
        public static int minimum_short = 2132017943;
        public static int now = 2132018033;
        public static int open_PlayStore = 2132018035;
        public static int permission_Notifications = 2132018043;
        public static int permission_Notifications_denied = 2132018044;
        public static int prefAlert_Privacy_RevokeConsent = 2132018045;
        public static int prefButon_resetHints = 2132018047;
        public static int prefDeflt_CoordsFormat = 2132018068;
        public static int prefDescr_Privacy_RevokeConsent = 2132018193;
        public static int prefDescr_Privacy_SendUsageStatistics = 2132018194;
        public static int prefDescr_allowAnimations = 2132018219;
        public static int prefDescr_resetHints = 2132018221;
        public static int prefMesge_resetHints = 2132018230;
        public static int prefMesge_resetHints_Success = 2132018231;
        public static int prefTitle_Privacy_RevokeConsent = 2132018314;
        public static int prefTitle_Privacy_SendUsageStatistics = 2132018315;
        public static int prefTitle_allowAnimations = 2132018334;
        public static int prefTitle_daynight = 2132018336;
        public static int prefTitle_resetHints = 2132018337;
        public static int pref_daynight_auto = 2132018338;
        public static int pref_daynight_day = 2132018339;
        public static int pref_daynight_night = 2132018340;
        public static int promo_Title_NewFunction = 2132018359;
        public static int promo_Title_Welcome = 2132018360;
        public static int reset = 2132018369;
        public static int save = 2132018449;
        public static int small_print = 2132018478;
        public static int small_print_title = 2132018479;
        public static int small_print_withSubscriptions = 2132018480;
        public static int terms_and_conditions = 2132018515;
        public static int terms_and_conditions_title = 2132018516;
        public static int timeUnit_hours = 2132018517;
        public static int timeUnit_minutes = 2132018518;
        public static int title_activity_info = 2132018523;
        public static int toast_NoInternet = 2132018531;
        public static int userAccount_info = 2132018537;
        public static int userAccount_info_accountMissing = 2132018538;
        public static int version_end_of_life = 2132018540;
        public static int version_end_of_life_update_incompatible = 2132018541;
        public static int warning = 2132018542;
        public static int welcome = 2132018611;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int info_card_MarginVertical = 2131165383;
        public static int cards_card_MarginSide = 2131165276;
        public static int cards_card_MarginVertical = 2131165277;
        public static int cards_card_CornerRadius = 2131165274;
        public static int cards_card_Elevation = 2131165275;
        public static int cards_parent_PaddingVertical = 2131165278;
        public static int dialog2_margintop = 2131165359;
        public static int dialog2_margintop_large = 2131165360;
        public static int dialog_wide_minAllowedWidthMinor = 2131165363;
        public static int single_columnLayout_maxWidth = 2131166352;
    }

    public static final class id {
        private id() {
        }

        public static int licenses_title = 2131362526;
        public static int licenses_text = 2131362525;
        public static int navigationBarTint = 2131362637;
        public static int statusBarTint = 2131362878;
        public static int Views_activity_template_mainLayout = 2131361848;
        public static int Views_activity_template_swipeRefresh = 2131361849;
        public static int action_check4Update = 2131361969;
        public static int action_feedback = 2131361979;
        public static int action_help = 2131361981;
        public static int action_showOSSLicenses = 2131362008;
        public static int barrierTitle = 2131362087;
        public static int barrierUnits = 2131362089;
        public static int cardContentHolder = 2131362122;
        public static int contentHolder = 2131362201;
        public static int etAlt = 2131362320;
        public static int etHeading = 2131362321;
        public static int etLat = 2131362322;
        public static int etLng = 2131362323;
        public static int etSpeed = 2131362324;
        public static int info_privacy_poilcy = 2131362484;
        public static int insetBottom = 2131362486;
        public static int insetLeft = 2131362487;
        public static int insetRight = 2131362488;
        public static int insetTop = 2131362489;
        public static int leftInset = 2131362513;
        public static int navigationBarSpacer = 2131362635;
        public static int navigationBarSpacerContent = 2131362636;
        public static int oT_alert_checkbox = 2131362665;
        public static int oT_alert_msg = 2131362666;
        public static int oT_alert_radioGroup = 2131362667;
        public static int oT_downloads_overall_data = 2131362668;
        public static int oT_downloads_overall_files = 2131362669;
        public static int oT_downloads_overall_progressbar = 2131362670;
        public static int oT_downloads_status = 2131362671;
        public static int oT_downloads_task_filename = 2131362672;
        public static int oT_downloads_task_progressbar = 2131362673;
        public static int oT_downloads_task_speed = 2131362674;
        public static int oT_downloads_wifi_only = 2131362675;
        public static int rightInset = 2131362766;
        public static int small_print_text = 2131362845;
        public static int toolbar = 2131362930;
        public static int toolbarShadow = 2131362931;
        public static int txtAlt = 2131362952;
        public static int txtAltUnit = 2131362953;
        public static int txtHeading = 2131362964;
        public static int txtHeadingUnit = 2131362965;
        public static int txtLat = 2131362967;
        public static int txtLatUnit = 2131362968;
        public static int txtLng = 2131362969;
        public static int txtLngUnit = 2131362970;
        public static int txtSpeed = 2131362981;
        public static int txtSpeedUnit = 2131362982;
        public static int txt_Value = 2131363029;
    }

    public static final class style {
        private style() {
        }

        public static int dialog_editText = 2132084328;
        public static int dialog_controls = 2132084327;
        public static int dialog_text = 2132084334;
        public static int dialog_title = 2132084335;
        public static int AppTheme = 2132082702;
        public static int AppTheme_NoActionbar = 2132082703;
        public static int AppTheme_Settings = 2132082704;
        public static int PopupMenu = 2132083081;
        public static int SpinnerDropDown = 2132083241;
        public static int ThemeAlertDialog = 2132083594;
        public static int ThemeAlertDialog_Wide = 2132083595;
        public static int ThemeDialog = 2132083596;
        public static int ThemeDialog_NoTitle = 2132083597;
        public static int ThemeDialog_NoTitle_Wide = 2132083598;
        public static int ThemeOverlay_ControlOnPrimaryBackground = 2132083762;
        public static int ToolBar_PopupTheme = 2132083763;
        public static int ToolBar_Theme = 2132083764;
        public static int Toolbar = 2132083765;
        public static int ToolbarTitle = 2132083766;
        public static int Toolbar_Shadow = 2132083767;
        public static int dialog2_data = 2132084323;
        public static int dialog2_head = 2132084324;
        public static int dialog2_text = 2132084325;
        public static int dialog2_title = 2132084326;
        public static int dialog_editText_withTitle = 2132084329;
        public static int dialog_editText_withTitleUnit = 2132084330;
        public static int dialog_radioButton_InGroup_Base = 2132084331;
        public static int dialog_radioButton_InGroup_horizontal = 2132084332;
        public static int dialog_radioButton_InGroup_vertical = 2132084333;
        public static int dialog_unit = 2132084336;
    }

    public static final class array {
        private array(){}
        public static int prefEntries_CoordsFormat = 2130903083;
        public static int prefValues_CoordsFormat = 2130903104;
    }

    public static final class styleable {
        private styleable(){}
        public static int[] PrivacyConsentPreference = new int[] {R.attr.privacy_policy_url};
        public static int PrivacyConsentPreference_privacy_policy_url = 0;
        public static int[] DeveloperSettingsPreference = new int[] {R.attr.developer_settings_xml};
        public static int DeveloperSettingsPreference_developer_settings_xml = 0;
    }

    public static final class attr{       //attributes (global scope)
        private attr(){}
        public static int privacy_policy_url = 2130969732;
        public static int developer_settings_xml = 2130969042;
    }

    public static final class color {
        private color(){}
        public static int accent_turquise   = 2131099706;
        public static int accent_turquiseDark = 2131099707;
        public static int material_5dp      = 2131100511;
        public static int cardview_background                    = 2131099755;
        public static int cardview_background_dimmed             = 2131099756;
        public static int cardview_background_lower              = 2131099758;
        public static int cardview_background_in_dialog          = 2131099757;
        public static int cardview_dialog_background             = 2131099761;
        public static int cardview_activity_background           = 2131099754;
        public static int cardview_background_warning            = 2131099759;
        public static int iconGeneric                            = 2131099859;
        public static int ripple_background                      = 2131100770;
        public static int ripple_for_light_background            = 2131100772;
        public static int ripple_for_dark_background             = 2131100771;
        public static int DialogBackgroundColorWhite             = 2131099649;
        public static int BackgroundColorWhite                   = 2131099648;
        public static int TextColorWhiteOnDark                   = 2131099670;
        public static int TextColorBlackOnWarning                = 2131099655;
        public static int TextColorWhite                         = 2131099669;
        public static int TextColorLightGray                     = 2131099667;
        public static int TextColorRed                           = 2131099668;
        public static int TextColorBlack                         = 2131099653;
        public static int TextColorBlue                          = 2131099658;
        public static int TextColorGreen                         = 2131099663;
        public static int TextColorGreen_Day                     = 2131099664;
        public static int TextColorBlack_Day                     = 2131099656;
        public static int TextColorDarkGray_Day                  = 2131099660;
        public static int TextColorGreen_Night                   = 2131099665;
        public static int TextColorDarkGray_Night                = 2131099661;
        public static int TextColorDarkGray                      = 2131099659;
        public static int TextColorBlack_Night                   = 2131099657;
        public static int TextColorBlackNightlight               = 2131099654;
        public static int TextColorGray                          = 2131099662;
        public static int itemActiveBackground                   = 2131099863;
        public static int itemSelectedBackground                 = 2131099864;
        public static int popup_background                      = 2131100751;
        public static int width_limited_activity_background      = 2131100827;
        public static int width_limited_activity_content_background  = 2131100828;
        public static int shadow                                 = 2131100781;
        public static int textGlow                               = 2131100791;
        public static int textGlowStrong                         = 2131100792;

        public static int material_0dp      = 2131100505;
        public static int material_1dp      = 2131100507;
        public static int material_2dp      = 2131100508;
        public static int material_3dp      = 2131100509;
        public static int material_1_5dp    = 2131100506;
        public static int material_4dp      = 2131100510;
        public static int material_6dp      = 2131100512;
        public static int listSeparatorLine      = 2131099866;
        public static int listSeparatorLineAccent      = 2131099867;

        public static int accent            = 2131099702;
        public static int accentBright      = 2131099703;
        public static int primaryDark       = 2131100754;
        public static int primary           = 2131100752;
        public static int primaryBright     = 2131100753;

        public static int old_primary       = 2131100739;
        public static int old_primaryDark   = 2131100740;
        public static int old_accent        = 2131100738;

        public static int curtain           = 2131099797;
        public static int black_transparent = 2131099739;
        public static int gray_transparent  = 2131099852;

        public static int white_transparent = 2131100826;
        public static int white             = 2131100825;
        public static int lightGray         = 2131099865;
        public static int gray              = 2131099851;
        public static int darkGray          = 2131099798;
        public static int black             = 2131099738;

        public static int iconWhite             = 2131099861;
        public static int iconBlack             = 2131099857;
        public static int iconTransparent       = 2131099860;
        public static int iconDarkTint          = 2131099858;
    }

    public static final class layout {
        private layout(){}
        public static int activity_info              = 2131558433;
        public static int activity_edge_to_edge      = 2131558431;
        public static int activity_template_width_limited      = 2131558441;
        public static int dialog_small_print         = 2131558486;
        public static int dialog_download_status     = 2131558476;
        public static int dialog_debug_location     = 2131558475;
        public static int alert_checkbox             = 2131558443;
        public static int alert_text_input           = 2131558445;
        public static int alert_list_preference      = 2131558444;
    }

    public static final class menu {
        private menu(){}
        public static int info                  = 2131689475;
    }

    public static final class drawable {
        private drawable(){}
        public static int ripple_background             = 2131231213;
        public static int ripple_background_dark        = 2131231214;
        public static int ripple_background_light       = 2131231215;
        public static int ic_help_outline_24dp            = 2131230981;
        public static int ic_mail_outline_24dp            = 2131230992;
        public static int toolbar_shadow           = 2131231254;
    }

    public static final class xml {
        private xml(){}
        public static int fileprovider_paths                    = 2132213763;
    }


}
