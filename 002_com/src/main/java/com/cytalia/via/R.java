package com.cytalia.via;

public final class R {
	private R() {
	}

	public static final class drawable {
		public static int action_button = 2131165303;
		public static int app_icon = 2131165304;
		public static int aruba_logo = 2131165305;
		public static int border = 2131165308;
		public static int link_btn = 2131165341;
		public static int link_btn_pressed = 2131165342;
		public static int list_item_btn = 2131165343;
		public static int list_item_menu = 2131165344;
		public static int list_item_tick = 2131165345;
		public static int navigation_button = 2131165404;
		public static int oem_logo = 2131165419;
		public static int other_button = 2131165420;
		public static int product_logo = 2131165421;
		public static int rounded_rect = 2131165422;
		public static int settings_tab_background = 2131165423;
		public static int via_logo = 2131165427;
		public static int vpn_button_background = 2131165428;
		public static int white_field = 2131165429;
		public static int wifi_signal_1 = 2131165430;
		public static int wifi_signal_2 = 2131165431;
		public static int wifi_signal_3 = 2131165432;
		public static int wifi_signal_4 = 2131165433;
		public static int wifi_unavailable = 2131165434;

		private drawable() {
		}
	}

	public static final class anim {
		public static int default_fragment_animation = 2130771992;
		public static int default_rotation_animation = 2130771993;
		public static int shake_horizontal_animation = 2130772014;
		public static int slide_down = 2130772015;
		public static int slide_push_in = 2130772016;
		public static int slide_push_out = 2130772017;
		public static int slide_up = 2130772018;

		private anim() {
		}

	}

	public static final class color {
		public static int black = 2131034151;
		public static int blue = 2131034152;
		public static int light_blue = 2131034230;
		public static int light_grey = 2131034231;
		public static int grey = 2131034222;
		public static int white = 2131034933;
		public static int white_grey = 2131034934;
		public static int half_white = 2131034223;
		public static int red = 2131034904;
		public static int orange = 2131034893;
		public static int vpn_green = 2131034932;
		public static int sky_blue_color = 2131034912;
		public static int settings_tab_background = 2131034911;
		public static int action_button = 2131034139;
		public static int action_button_blue_color = 2131034140;
		public static int action_button_colors = 2131034141;
		public static int action_button_pressed_blue_color = 2131034142;
		public static int activity_indicator = 2131034143;
		public static int app_theme = 2131034146;
		public static int cancel_button_pressed_red_color = 2131034163;
		public static int cancel_button_red_color = 2131034164;
		public static int colorAccent = 2131034169;
		public static int colorPrimary = 2131034170;
		public static int colorPrimaryDark = 2131034171;
		public static int disabled_button_title_color = 2131034214;
		public static int elephant_gray = 2131034215;
		public static int enabled_button_title_color = 2131034216;
		public static int gray_label = 2131034221;
		public static int halflight_grey = 2131034224;
		public static int heading_description_label_color = 2131034225;
		public static int heading_label_color = 2131034226;
		public static int last_logon_back_color = 2131034229;
		public static int message_error_icon_background = 2131034831;
		public static int message_success_icon_background = 2131034832;
		public static int message_view_background = 2131034833;
		public static int message_warning_icon_background = 2131034834;
		public static int navigation_button_colors = 2131034890;
		public static int other_button = 2131034894;
		public static int progress_indicator_border_color = 2131034903;
		public static int table_separator = 2131034919;
		public static int vpn_button_connected_color = 2131034922;
		public static int vpn_button_connected_shadow_color = 2131034923;
		public static int vpn_button_connecting_color = 2131034924;
		public static int vpn_button_connecting_shadow_color = 2131034925;
		public static int vpn_button_disconnected_color = 2131034926;
		public static int vpn_button_disconnected_shadow_color = 2131034927;
		public static int vpn_button_disconnecting_color = 2131034928;
		public static int vpn_button_disconnecting_shadow_color = 2131034929;
		public static int vpn_button_no_profile_color = 2131034930;
		public static int vpn_button_no_profile_shadow_color = 2131034931;
		public static int window_background = 2131034935;

		private color() {
		}
	}

	public static final class dimen {
		public static int activity_horizontal_margin = 2131099729;
		public static int activity_vertical_margin = 2131099730;
		public static int heading_description_font_size = 2131099797;
		public static int heading_label_font_size = 2131099798;
		public static int message_view_minimum_height = 2131100234;
		public static int vpn_button_border_width = 2131100456;
		public static int vpn_button_content_margin = 2131100457;
		public static int vpn_button_radius = 2131100458;
		public static int vpn_button_shadow_radius = 2131100459;
		public static int vpn_button_width = 2131100460;

		private dimen() {
		}
	}

	public static final class id {
		public static int productLogo = 2131231164;
		public static int controllerLogoImageView = 2131230886;
		public static int authProfileHeaderTextView = 2131230805;
		public static int authProfileValueTextView = 2131230807;
		public static int certificateHeaderTextView = 2131230856;
		public static int certificateValueTextView = 2131230858;
		public static int serverHeaderTextView = 2131231216;
		public static int serverValueTextView = 2131231218;
		public static int footer_copyright = 2131230962;
		public static int EULATextView = 2131230724;
		public static int dialogMessage = 2131230915;
		public static int btnRetry = 2131230835;
		public static int btnCancel = 2131230826;
		public static int btnClearCertificates = 2131230829;
		public static int btnAddCertificate = 2131230825;
		public static int certificate_list_view = 2131230860;
		public static int certificate_name_textview = 2131230861;
		public static int certificate_security_type_textview = 2131230862;
		public static int certificate_validity_textview = 2131230863;
		public static int viaFIPSTextView = 2131231328;
		public static int refreshProfileViewSwitcher = 2131231175;
		public static int btnCancelCredential = 2131230827;
		public static int VpnStatusHintTextView = 2131230735;
		public static int activityIndicatorView = 2131230788;
		public static int agreeBanner = 2131230791;
		public static int appVersionTxt = 2131230798;
		public static int applicationInitStatusContentView = 2131230799;
		public static int applicationInitStatusTextView = 2131230800;
		public static int applicationStatusSpinnerView = 2131230801;
		public static int authProfileMenuPlaceholderView = 2131230806;
		public static int authProfilesListView = 2131230808;
		public static int authenticationHeaderTextView = 2131230809;
		public static int authenticationTypeTextView = 2131230810;
		public static int backgroundLayer = 2131230815;
		public static int body = 2131230821;
		public static int borderLayer = 2131230822;
		public static int btnCancelDownloadProfile = 2131230828;
		public static int btnClearProfiles = 2131230830;
		public static int btnDownloadProfile = 2131230831;
		public static int btnLayout = 2131230832;
		public static int btnProceedCredential = 2131230833;
		public static int btnRefreshProfile = 2131230834;
		public static int cancelBanner = 2131230837;
		public static int cert_chooser_cert_item_alias = 2131230844;
		public static int cert_chooser_cert_item_selected = 2131230845;
		public static int cert_chooser_cert_item_subject = 2131230846;
		public static int cert_chooser_install_button = 2131230847;
		public static int cert_chooser_install_message = 2131230848;
		public static int cert_details_dlg_alias = 2131230849;
		public static int cert_details_dlg_cn = 2131230850;
		public static int cert_details_dlg_description = 2131230851;
		public static int cert_installer_credentials_dlg_error = 2131230852;
		public static int cert_installer_credentials_dlg_name = 2131230853;
		public static int cert_installer_credentials_dlg_password = 2131230854;
		public static int cert_installer_credentials_dlg_password_msg = 2131230855;
		public static int certificateMenuPlaceholderView = 2131230857;
		public static int certificate_fragment = 2131230859;
		public static int clearLogs = 2131230870;
		public static int clear_all_button = 2131230871;
		public static int closeMessageButton = 2131230876;
		public static int connection_state = 2131230880;
		public static int connection_switch = 2131230881;
		public static int copyrightTxt = 2131230888;
		public static int credentialDescription = 2131230892;
		public static int credentialTitle = 2131230893;
		public static int decorative_header_label = 2131230901;
		public static int decorative_info_label = 2131230902;
		public static int details_comment = 2131230910;
		public static int dialogActionButton = 2131230911;
		public static int dialogCancelButton = 2131230912;
		public static int dialogDescription = 2131230913;
		public static int dialogDoneButton = 2131230914;
		public static int dialogTitle = 2131230916;
		public static int downloadDateTextView = 2131230924;
		public static int footer_buttons = 2131230961;
		public static int footer_logo_right = 2131230963;
		public static int fragment_ike_auth_list = 2131230966;
		public static int fragment_ike_credential = 2131230967;
		public static int fragment_logon_banner = 2131230968;
		public static int fragment_placeholder = 2131230969;
		public static int fragment_profile_info = 2131230970;
		public static int fragment_saml = 2131230971;
		public static int fragment_vpn = 2131230972;
		public static int fragment_vpn_profile_details = 2131230973;
		public static int fragment_web_auth_list = 2131230974;
		public static int hostAddress = 2131230989;
		public static int iconView = 2131230991;
		public static int ikeAuthProfilesListView = 2131230996;
		public static int ikeVersionTextView = 2131230997;
		public static int ike_mschap_dlg_password = 2131230998;
		public static int ike_mschap_dlg_username = 2131230999;
		public static int ike_xauth_dlg_message = 2131231000;
		public static int ike_xauth_dlg_password = 2131231001;
		public static int ike_xauth_dlg_username = 2131231002;
		public static int image = 2131231003;
		public static int install_button = 2131231006;
		public static int loggedInUserNameTextView = 2131231023;
		public static int loginStatusActivityView = 2131231024;
		public static int login_button = 2131231025;
		public static int login_fragment = 2131231026;
		public static int login_scroll_view = 2131231027;
		public static int logonBannerWebView = 2131231028;
		public static int logsInfo = 2131231029;
		public static int logsListView = 2131231030;
		public static int logsTimeStamp = 2131231031;
		public static int mainFrameLayout = 2131231033;
		public static int main_toolbar = 2131231034;
		public static int masterListSelectionView = 2131231037;
		public static int masterListView = 2131231038;
		public static int messageBodyLayout = 2131231062;
		public static int messageDescriptionTextView = 2131231063;
		public static int messageTitleTextView = 2131231064;
		public static int messageTypeIcon = 2131231065;
		public static int messageView = 2131231066;
		public static int name = 2131231100;
		public static int navigation_left_item = 2131231108;
		public static int navigation_right_item = 2131231109;
		public static int navigation_screen_title = 2131231110;
		public static int netInfoListView = 2131231111;
		public static int netInfoTitle = 2131231112;
		public static int netInfoValue = 2131231113;
		public static int networkTypeFontIcon = 2131231114;
		public static int networkTypeFontIcontextView = 2131231115;
		public static int networkTypeLegend = 2131231116;
		public static int networkTypeTextView = 2131231117;
		public static int oemLogo = 2131231125;
		public static int packetFlowTypeLegend = 2131231145;
		public static int password_input_edittext = 2131231151;
		public static int placeholder_linear_layout = 2131231158;
		public static int placeholder_outer_frame_layout = 2131231159;
		public static int privacyTxt = 2131231163;
		public static int profile_list_view = 2131231165;
		public static int profile_name = 2131231166;
		public static int progress_circular = 2131231167;
		public static int protectedRadioButton = 2131231169;
		public static int radioGroup = 2131231171;
		public static int re_password_input_edittext = 2131231173;
		public static int resultsField = 2131231177;
		public static int saml_webview = 2131231185;
		public static int scan_button = 2131231190;
		public static int selectionCheckMarkTextView = 2131231209;
		public static int sendLogs = 2131231211;
		public static int sendLogsViewSwitcher = 2131231212;
		public static int send_logs_button = 2131231213;
		public static int separator = 2131231214;
		public static int serialNumberTextView = 2131231215;
		public static int serverMenuPlaceholderView = 2131231217;
		public static int service_label = 2131231219;
		public static int settingsFragment = 2131231220;
		public static int settingsTabs = 2131231221;
		public static int settingsTabsItem = 2131231222;
		public static int settingsViewPager = 2131231223;
		public static int shadowLayer = 2131231224;
		public static int splitTunnelFontIconTextView = 2131231239;
		public static int splitTunnelTextView = 2131231240;
		public static int start_test_button = 2131231253;
		public static int statusTextView = 2131231256;
		public static int storage_info = 2131231258;
		public static int tabIcon = 2131231262;
		public static int tabTitle = 2131231264;
		public static int textView1 = 2131231285;
		public static int textView2 = 2131231286;
		public static int textViewLinearLayout = 2131231287;
		public static int tunnelTypeFontIcon = 2131231316;
		public static int tunnelTypeLegend = 2131231317;
		public static int tunnelTypeTextView = 2131231318;
		public static int txtIconView = 2131231319;
		public static int txtTitleView = 2131231320;
		public static int unprotectedRadioButton = 2131231324;
		public static int value = 2131231327;
		public static int viaProfileNameTextView = 2131231329;
		public static int via_cancel_button = 2131231330;
		public static int via_connection_error_area = 2131231331;
		public static int via_login_password = 2131231332;
		public static int via_login_server_url = 2131231333;
		public static int via_login_username = 2131231334;
		public static int via_options_button = 2131231335;
		public static int via_vpn_connection_control_layout = 2131231336;
		public static int via_vpn_connection_state = 2131231337;
		public static int via_vpn_connection_switch = 2131231338;
		public static int via_vpn_network_category = 2131231339;
		public static int vpnButtonContentView = 2131231347;
		public static int vpnConnectButtonImage = 2131231348;
		public static int vpnConnectDisconnectButton = 2131231349;
		public static int vpnConnectionIPTextView = 2131231350;
		public static int vpnConnectionTimeTextView = 2131231351;
		public static int vpnLastLogonTimeTextView = 2131231352;
		public static int vpnProfileDetailListView = 2131231353;
		public static int vpnStatusContentView = 2131231354;
		public static int vpnStatusTextView = 2131231355;
		public static int xauthPwd = 2131231361;
		public static int xauthUser = 2131231362;

		private id() {
		}
	}

	public static final class layout {
		public static int activity_main = 2131427356;
		public static int activity_main_tablet = 2131427357;
		public static int cert_chooser_dialog = 2131427358;
		public static int cert_details_dialog = 2131427362;
		public static int cert_chooser_dialog_item = 2131427361;
		public static int cert_chooser_dialog_footer = 2131427359;
		public static int cert_chooser_dialog_header = 2131427360;
		public static int password_dialog_view = 2131427479;
		public static int cert_installer_credentials_dialog = 2131427363;
		public static int certstore_type_chooser_view = 2131427365;
		public static int ike_xauth_dialog = 2131427383;
		public static int ike_mschap_dialog = 2131427382;
		public static int layout_fragment_about = 2131427386;
		public static int layout_fragment_about_tablet = 2131427387;
		public static int layout_fragment_certificate_info = 2131427388;
		public static int layout_fragment_certificate_info_tablet = 2131427389;
		public static int layout_fragment_ike_credential = 2131427390;
		public static int layout_fragment_ike_credential_tablet = 2131427391;
		public static int layout_fragment_ikeauthlist = 2131427392;
		public static int layout_fragment_ikeauthlist_tablet = 2131427393;
		public static int layout_fragment_login = 2131427394;
		public static int layout_fragment_login_tablet = 2131427395;
		public static int layout_fragment_logonbanner = 2131427396;
		public static int layout_fragment_logonbanner_tablet = 2131427397;
		public static int layout_fragment_logs = 2131427398;
		public static int layout_fragment_logs_tablet = 2131427399;
		public static int layout_fragment_network_info = 2131427400;
		public static int layout_fragment_network_info_tablet = 2131427401;
		public static int layout_fragment_profile_info = 2131427402;
		public static int layout_fragment_profile_info_tablet = 2131427403;
		public static int layout_fragment_saml_webview = 2131427404;
		public static int layout_fragment_settings = 2131427405;
		public static int layout_fragment_settings_tablet = 2131427406;
		public static int layout_fragment_splash = 2131427407;
		public static int layout_fragment_splash_tablet = 2131427408;
		public static int layout_fragment_vpn = 2131427409;
		public static int layout_fragment_vpn_profile_details = 2131427410;
		public static int layout_fragment_vpn_profile_details_tablet = 2131427411;
		public static int layout_fragment_vpn_tablet = 2131427412;
		public static int layout_fragment_webauthlist = 2131427413;
		public static int layout_fragment_webauthlist_tablet = 2131427414;
		public static int layout_list_item_logs = 2131427415;
		public static int main_navigation_bar = 2131427424;
		public static int master_list_row_item = 2131427425;
		public static int two_line_list_view_item = 2131427485;
		public static int list_item_string = 2131427418;
		public static int layout_settings_tab = 2131427417;
		public static int certificate_list_row_item = 2131427364;
		public static int layout_listitem_network_info = 2131427416;
		public static int message_dialog_view = 2131427440;
		public static int status_activity_view = 2131427483;
		public static int via_bsec_settings = 2131427486;
		public static int via_cert_storage = 2131427487;
		public static int via_connectivity_test = 2131427488;
		public static int via_login = 2131427489;
		public static int via_main = 2131427490;
		public static int via_options = 2131427491;
		public static int via_profile_details = 2131427492;
		public static int via_profiles = 2131427493;
		public static int via_startup = 2131427494;
		public static int via_vpn_connection_control = 2131427495;
		public static int vpn_profiles_row_item = 2131427496;

		private layout() {
		}

	}

	public static final class style {
		public static int transparent = 2131690632;
		public static int AppTheme = 2131689483;
		public static int FragmentStyle = 2131689763;
		public static int MainActivity = 2131689764;
		public static int ViaButton = 2131690217;
		public static int ViaButton_Action = 2131690218;
		public static int ViaButton_Navigation = 2131690219;
		public static int ViaButton_Navigation_FontIcon = 2131690220;
		public static int ViaButton_Navigation_Simple = 2131690221;
		public static int ViaButton_Other = 2131690222;
		public static int ViaEditText = 2131690223;
		public static int ViaEditText_TextInput = 2131690224;
		public static int ViaEditText_TextInput_Password = 2131690225;
		public static int ViaEditText_TextInput_ServerURL = 2131690226;
		public static int ViaEditText_TextInput_Username = 2131690227;
		public static int ViaTextView = 2131690228;
		public static int ViaTextView_ExtraLarge = 2131690229;
		public static int ViaTextView_ExtraLarge_Bold = 2131690230;
		public static int ViaTextView_HeadingDescription = 2131690231;
		public static int ViaTextView_Large = 2131690232;
		public static int ViaTextView_Large_Bold = 2131690233;
		public static int ViaTextView_Mini = 2131690234;
		public static int ViaTextView_Mini_Bold = 2131690235;
		public static int ViaTextView_PageHeading = 2131690236;
		public static int ViaTextView_Regular = 2131690237;
		public static int ViaTextView_Regular_Bold = 2131690238;
		public static int ViaTextView_ScreenTitle = 2131690239;
		public static int ViaTextView_Small = 2131690240;
		public static int ViaTextView_Small_Bold = 2131690241;
		public static int ViaTextView_VPNConnectionTime = 2131690242;
		public static int ViaTextView_VPNLastLogonTime = 2131690243;
		public static int ViaTextView_VPNLegend = 2131690244;
		public static int ViaTextView_VPNLegendIcon = 2131690245;
		public static int ViaTextView_VPNStatus = 2131690246;
		public static int ViaTextView_VPNStatusHint = 2131690247;
		public static int via_activity_layout = 2131690633;
		public static int via_button = 2131690634;
		public static int via_dialog_field_line_medium = 2131690635;
		public static int via_dialog_layout = 2131690636;
		public static int via_field = 2131690637;
		public static int via_field_line_medium = 2131690638;
		public static int via_field_line_small = 2131690639;
		public static int via_footer_element = 2131690640;
		public static int via_footer_left = 2131690641;
		public static int via_footer_logo_right = 2131690642;
		public static int via_half_line_button = 2131690643;
		public static int via_half_line_field = 2131690644;
		public static int via_header_center = 2131690645;
		public static int via_header_element = 2131690646;
		public static int via_header_layout = 2131690647;
		public static int via_header_left = 2131690648;
		public static int via_header_right = 2131690649;
		public static int via_height_wrapper = 2131690650;
		public static int via_horizontal_line = 2131690651;
		public static int via_line_feeling_field = 2131690652;
		public static int via_list = 2131690653;
		public static int via_login_error_area = 2131690654;
		public static int via_login_title = 2131690655;
		public static int via_startup_screen_element = 2131690656;
		public static int via_startup_screen_layout = 2131690657;
		public static int via_status_swt_line = 2131690658;
		public static int via_text_medium = 2131690659;
		public static int via_text_small = 2131690660;
		public static int via_white_field = 2131690661;
		public static int via_white_hostAddress = 2131690662;
		public static int via_white_multiline = 2131690663;

		private style() {
		}
	}

	public static final class integer {
		public static int fragment_animation_duration = 2131296264;
		public static int vpn_button_border_sweep_angle = 2131296325;

		private integer() {
		}
	}

	public static final class string {
		public static int bSec_state_disabled = 2131624019;
		public static int state_connected = 2131624277;
		public static int state_connecting = 2131624278;
		public static int state_disconnecting = 2131624280;
		public static int state_suspended = 2131624281;

		public static int network_category_trusted = 2131624239;
		public static int network_category_untrusted = 2131624241;
		public static int network_category_no_connectivity = 2131624238;
		public static int network_category_unknown = 2131624240;
		public static int network_category_detection = 2131624237;
		public static int network_category = 2131624236;

		public static int shared_user_label = 2131624269;
		public static int system_name = 2131624283;

		public static int auth_profile_ike_select_title = 2131624004;
		public static int auth_profile_login_select_title = 2131624005;

		public static int log_mail_attached = 2131624108;
		public static int log_mail_via_version = 2131624122;
		public static int log_mail_subject = 2131624119;
		public static int log_mail_device_name = 2131624110;
		public static int log_mail_system_name = 2131624120;
		public static int log_mail_system_version = 2131624121;
		public static int log_mail_country_code = 2131624109;
		public static int log_mail_model_info = 2131624112;
		public static int log_mail_kernel_version = 2131624111;
		public static int log_mail_wlan_ip_addr = 2131624123;

		public static int logging_level_verbose = 2131624131;
		public static int logging_level_debug = 2131624128;
		public static int logging_level_info = 2131624130;
		public static int logging_level_warning = 2131624132;
		public static int logging_level_error = 2131624129;

		public static int log_noLogs_title = 2131624125;
		public static int log_noLogs_msg = 2131624124;
		public static int log_noMailAccounts_title = 2131624127;
		public static int log_noMailAccounts_msg = 2131624126;

		public static int certificate_expired_msg = 2131624072;
		public static int certificate_not_yet_valid_msg = 2131624073;

		public static int trusted_network_title = 2131624286;
		public static int trusted_network_msg = 2131624285;

		public static int offline_title = 2131624248;
		public static int offline_msg = 2131624247;

		public static int packet_flow_split_tunnel = 2131624251;
		public static int packet_flow_full_tunnel = 2131624250;

		public static int network_type_trusted = 2131624243;
		public static int network_type_untrusted = 2131624245;
		public static int network_type_unknown = 2131624244;
		public static int network_type_detecting = 2131624242;

		public static int certStorage_ClearAll_title = 2131624042;
		public static int certStorage_ClearAll_msg = 2131624041;

		public static int profiles_Select_title = 2131624262;
		public static int profiles_Select_msg = 2131624261;
		public static int profiles_ClearAll_title = 2131624260;
		public static int profiles_ClearAll_msg = 2131624259;
		public static int profiles_ClearAll_bSec_active_msg = 2131624258;

		public static int bSec_state_wifi_disabled = 2131624021;
		public static int bSec_state_enabling = 2131624020;

		public static int bSec_network_state_selected = 2131624018;
		public static int bSec_network_state_connecting = 2131624016;
		public static int bSec_network_state_connected = 2131624015;
		public static int bSec_network_state_disconnected = 2131624017;

		public static int bSec_cannotStart_title = 2131624012;
		public static int bSec_cannotStart_missedCert_msg = 2131624011;
		public static int bSec_cannotStart_wrongCert_msg = 2131624014;
		public static int bSec_cannotStart_unreachable_msg = 2131624013;

		public static int via_connection_error_text = 2131624311;

		public static int click_to_connect = 2131624079;

		public static int click_to_disconnect = 2131624080;

		public static int tooltip_settings = 2131624284;

		private string() {
		}

		public static int custom_icon_font_file_name = 2131624089;

		public static int log_mail_root_permissions_apk = 2131624114;
		public static int log_mail_root_permissions_not_rootet = 2131624115;
		public static int log_mail_root_permissions_rootet = 2131624116;
		public static int log_mail_root_permissions_su = 2131624117;
		public static int log_mail_root_permissions = 2131624113;
		public static int log_mail_root_permissions_tag = 2131624118;

		public static int signal_level_none = 2131624275;
		public static int signal_level_poor = 2131624276;
		public static int signal_level_moderate = 2131624274;
		public static int signal_level_good = 2131624272;
		public static int signal_level_great = 2131624273;

		public static int controller_download_image = 2131624088;
		public static int invalid_password_input = 2131624103;
		public static int invalid_user_input = 2131624105;
		public static int invalid_username_input = 2131624106;
		public static int composing_log_file_wait = 2131624081;
		public static int send_logs_chooser_title = 2131624268;
		public static int novalue = 2131624246;

		public static int send_logs_button = 2131624267;
		public static int options_button = 2131624249;
		public static int invalid_server_address_input = 2131624104;
		public static int please_wait = 2131624257;
		public static int download_error = 2131624091;

		public static int enabled = 2131624092;

		public static int disabled = 2131624090;

		public static int connecting_wait = 2131624087;
		public static int connecting_auth_error_msg = 2131624082;
		public static int connecting_invalid_config_error_msg = 2131624084;
		public static int connecting_error_title = 2131624083;
		public static int connecting_security_warning_msg = 2131624085;
		public static int connecting_security_warning_title = 2131624086;

		public static int ike_mschap_dlg_title = 2131624101;
		public static int ike_xauth_dlg_title = 2131624102;

		public static int cert_installer_pick_cert_file_title = 2131624070;
		public static int cert_installer_no_cert_file_found = 2131624069;
		public static int cert_installer_sdcard_not_present = 2131624071;
		public static int cert_installer_cert_installation_error = 2131624059;
		public static int cert_installer_credentials_dlg_title = 2131624068;
		public static int cert_installer_credentials_dlg_name = 2131624064;
		public static int cert_installer_credentials_dlg_password = 2131624066;
		public static int cert_installer_credentials_dlg_name_empty_error = 2131624065;
		public static int cert_installer_credentials_dlg_password_empty_error = 2131624067;
		public static int cert_installer_cert_installation = 2131624058;
		public static int cert_installer_cert_missing_error = 2131624061;
		public static int cert_installer_cert_unknown_error = 2131624063;
		public static int cert_installer_cert_is_installed = 2131624060;
		public static int cert_installer_cert_not_installed = 2131624062;

		public static int cert_chooser_dlg_title_no_certs = 2131624045;
		public static int cert_chooser_dlg_title_select_cert = 2131624046;
		public static int cert_chooser_dlg_requesting_application = 2131624044;
		public static int cert_chooser_dlg_install_new_cert_message = 2131624043;

		public static int cert_details_dlg_title = 2131624057;
		public static int cert_details_dlg_alias = 2131624047;
		public static int cert_details_dlg_remove_title = 2131624054;
		public static int cert_details_dlg_remove_msg = 2131624053;
		public static int cert_details_dlg_getting_details_error = 2131624052;
		public static int cert_details_dlg_cn = 2131624050;
		public static int cert_details_dlg_description = 2131624051;
		public static int cert_details_dlg_cert_removing_error = 2131624048;
		public static int cert_details_dlg_rename_failed_title = 2131624056;
		public static int cert_details_dlg_rename_failed_exists_msg = 2131624055;
		public static int cert_details_dlg_cert_renaming_error = 2131624049;

		public static int button_allow = 2131624028;
		public static int button_deny = 2131624030;
		public static int button_continue = 2131624029;
		public static int button_install = 2131624031;
		public static int button_remove = 2131624032;
		public static int button_rename = 2131624033;

		public static int clear_all_button = 2131624077;

		public static int via_connect_test_start_button = 2131624309;
		public static int via_connect_test_stop_button = 2131624310;
		public static int via_connect_test_hostAddress_tip = 2131624308;

		public static int via_login = 2131624312;
		public static int via_login_server_url = 2131624317;
		public static int via_login_username = 2131624318;
		public static int via_login_password = 2131624316;
		public static int via_login_login_button = 2131624315;
		public static int via_login_cancel_button = 2131624313;
		public static int via_login_error_text = 2131624314;

		public static int multiple_vpn_perm_label = 2131624234;
		public static int multiple_vpn_perm_description = 2131624233;
		public static int ike_auth_informative_text = 2131624100;
		public static int web_auth_informative_text = 2131624348;

		public static int via_main_server = 2131624324;
		public static int via_main_traffic = 2131624325;
		public static int via_main_connection_time = 2131624322;
		public static int via_main_connected_as = 2131624321;
		public static int via_main_profile = 2131624323;
		public static int via_main_assigned_ip = 2131624319;
		public static int via_main_bSec_service = 2131624320;
		public static int via_main_traffic_value = 2131624326;

		public static int via_options_list_ConnectivityTest = 2131624333;
		public static int via_options_list_CertificateStorage = 2131624332;
		public static int via_options_list_CurrentStatus = 2131624334;
		public static int via_options_list_LogSettings = 2131624336;
		public static int via_options_list_Diagnostics = 2131624335;
		public static int via_options_list_Version = 2131624337;
		public static int via_options_list_About = 2131624331;

		public static int via_options_list_status_UpToDate = 2131624338;

		public static int via_options_about_copyright = 2131624329;

		public static int via_options_about_privacy_statement = 2131624330;
		public static int via_bSec_client_certificate = 2131624290;
		public static int via_bSec_connect_dialog = 2131624291;
		public static int via_bSec_disconnect_dialog = 2131624292;

		public static int via_bSec_autolaunch = 2131624289;

		public static int about_tab_via = 2131623999;
		public static int about_tab_hpe_aruba_networking = 2131623998;
		public static int FontIconClose = 2131623950;
		public static int FontIconMinimize = 2131623957;

		public static int FontIconAbout = 2131623946;
		public static int FontIconSetting = 2131623960;
		public static int FontIconUntrustedNetwork = 2131623967;
		public static int FontIconTrustedNetwork = 2131623962;
		public static int FontIconSplitTunnel = 2131623961;
		public static int FontIconMessageError = 2131623954;
		public static int FontIconMessageSuccess = 2131623955;
		public static int FontIconMessageWarning = 2131623956;
		public static int FontIconTunnelIPSECSecurity = 2131623963;
		public static int FontIconTunnelSSLSecurity = 2131623964;
		public static int FontIconTunnelUnknownSecurity = 2131623965;
		public static int FontIconDisclosure = 2131623951;

		public static int FontIconVPNConnection = 2131623969;
		public static int FontIconVPNProfiles = 2131623970;
		public static int FontIconCertificates = 2131623949;
		public static int FontIconAdd = 2131623947;
		public static int tunnel_type_security_ipsec = 2131624287;
		public static int tunnel_type_security_ssl = 2131624288;
		public static int FontIconCaptiveNetwork = 2131623948;

		public static int FontIconLogs = 2131623953;
		public static int FontIconNetwork = 2131623958;
		public static int FontIconSendLogs = 2131623959;
		public static int EUAL = 2131623945;
		public static int via_certificate_storage_info = 2131624307;
		public static int FontIconVIAHome = 2131623968;
		public static int navigation_settings = 2131624235;
		public static int via_max_connection_error_text = 2131624328;
		public static int via_max_connection_error_detail_text = 2131624327;
		public static int app_name = 2131624001;
		public static int CLASS_NAME_VPN_FRAGMENT = 2131623943;
		public static int CLASS_NAME_SETTINGS_FRAGMENT = 2131623941;
		public static int CLASS_NAME_SPLASH_FRAGMENT = 2131623942;

		public static int CLASS_NAME_IKE_AUTH_LIST_FRAGMENT = 2131623937;
		public static int CLASS_NAME_WEB_AUTH_LIST_FRAGMENT = 2131623944;
		public static int CLASS_NAME_CREDENTIALS_FRAGMENT = 2131623936;
		public static int CLASS_NAME_SAML_FRAGMENT = 2131623940;
		public static int CLASS_NAME_LOGIN_FRAGMENT = 2131623938;
		public static int CLASS_NAME_LOGON_BANNER_FRAGMENT = 2131623939;

		public static int FontIconFullTunnel = 2131623952;
		public static int FontIconUnknownNetwork = 2131623966;
		public static int application_initialization_status = 2131624003;
		public static int auth_type_certificate = 2131624006;
		public static int auth_type_eap_mschapv2 = 2131624007;
		public static int auth_type_eap_tls = 2131624008;
		public static int auth_type_password = 2131624009;
		public static int auth_type_saml = 2131624010;
		public static int state_disconnected = 2131624279;
		public static int via_bSec_scan = 2131624293;
		public static int via_bSec_settings_label = 2131624294;
		public static int via_bSec_ssid_info_bssid = 2131624295;
		public static int via_bSec_ssid_info_encryption = 2131624296;
		public static int via_bSec_ssid_info_ip = 2131624297;
		public static int via_bSec_ssid_info_profile = 2131624298;
		public static int via_bSec_ssid_info_signal = 2131624299;
		public static int via_bSec_ssid_info_ssid = 2131624300;
		public static int via_bSec_ssid_info_status = 2131624301;
		public static int via_bSec_ssid_info_status_available = 2131624302;
		public static int via_bSec_ssid_info_status_unavailable = 2131624303;
		public static int via_bSec_supplicant_dialog_initialization = 2131624304;
		public static int via_bSec_supplicant_dialog_not_avail = 2131624305;
		public static int via_bSec_supplicant_dialog_title = 2131624306;
		public static int via_profile_Account = 2131624339;
		public static int via_profile_AuthenticationProfile = 2131624340;
		public static int via_profile_AuthenticationType = 2131624341;
		public static int via_profile_Certificates = 2131624342;
		public static int via_profile_FipsEnable = 2131624343;
		public static int via_profile_ProfileName = 2131624344;
		public static int via_profile_RemoteServer = 2131624345;
		public static int via_profile_details_comment = 2131624346;
		public static int vpn_button_download_profile_text = 2131624347;
	}

	public static final class xml {
		public static int app_restrictions = 2131820544;
		public static int network_security_config = 2131820545;
		public static int provider_paths = 2131820546;

		private xml() {
		}
	}
}
