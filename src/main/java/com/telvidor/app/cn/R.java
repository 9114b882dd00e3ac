package com.telvidor.app.cn;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorPrimary = 2131099702;
        public static int iconBackground = 2131099820;
        public static int notification_icon_color = 2131100648;
        public static int splashscreen_background = 2131100674;
    }

    public static final class drawable {
        private drawable() {}

        public static int assets_badges_pendantbunnyv3 = 2131230859;
        public static int assets_badges_pendantcatv3 = 2131230860;
        public static int assets_badges_pendantpuppyv3 = 2131230861;
        public static int assets_characters_linanv2 = 2131230862;
        public static int assets_characters_lingyev2 = 2131230863;
        public static int assets_companionpet_flameatlasv1 = 2131230864;
        public static int assets_companionpet_officialpetsv1_bluecat_atlas = 2131230865;
        public static int assets_companionpet_officialpetsv1_browncat_atlas = 2131230866;
        public static int assets_companionpet_officialpetsv1_puppy_atlas = 2131230867;
        public static int assets_companionpet_officialpetsv1_silvercat_atlas = 2131230868;
        public static int assets_companionpet_pipelinev1_flameatlasv3 = 2131230869;
        public static int assets_hepaipreview_anniversary = 2131230870;
        public static int assets_hepaipreview_cafe = 2131230871;
        public static int assets_hepaipreview_cafescene = 2131230872;
        public static int assets_hepaipreview_sakura = 2131230873;
        public static int assets_hepaipreview_seaside = 2131230874;
        public static int assets_hepaipreview_selfie = 2131230875;
        public static int assets_hepaipreview_travel = 2131230876;
        public static int assets_icons_appsv2_contacts = 2131230877;
        public static int assets_icons_appsv2_membershipv1 = 2131230878;
        public static int assets_icons_appsv2_privacyv1 = 2131230879;
        public static int assets_icons_appsv2_radio = 2131230880;
        public static int assets_icons_appsv2_supportv1 = 2131230881;
        public static int assets_icons_appsv2_wiki = 2131230882;
        public static int assets_icons_brandmarkv3 = 2131230883;
        public static int assets_icons_chatmenu_wechat = 2131230884;
        public static int assets_icons_defaultuseravatarv2 = 2131230885;
        public static int assets_icons_homecream_characters = 2131230886;
        public static int assets_icons_homecream_contacts = 2131230887;
        public static int assets_icons_homecream_deepseek = 2131230888;
        public static int assets_icons_homecream_growth = 2131230889;
        public static int assets_icons_homecream_wallet = 2131230890;
        public static int assets_icons_homemenu_chat = 2131230891;
        public static int assets_icons_homemenu_contacts = 2131230892;
        public static int assets_icons_homemenu_date = 2131230893;
        public static int assets_icons_homemenu_gift = 2131230894;
        public static int assets_icons_homemenu_growth = 2131230895;
        public static int assets_icons_homemenu_learning = 2131230896;
        public static int assets_icons_homemenu_moments = 2131230897;
        public static int assets_icons_homemenu_profile = 2131230898;
        public static int assets_icons_homemenu_wallet = 2131230899;
        public static int assets_icons_homemenu_wiki = 2131230900;
        public static int assets_icons_hometiles_calendargray = 2131230901;
        public static int assets_icons_hometiles_contactsgray = 2131230902;
        public static int assets_icons_hometiles_deepseekgray = 2131230903;
        public static int assets_icons_hometiles_earngray = 2131230904;
        public static int assets_icons_hometiles_maimaigray = 2131230905;
        public static int assets_icons_hometiles_messagesgray = 2131230906;
        public static int assets_icons_hometiles_phonegray = 2131230907;
        public static int assets_icons_hometiles_postgray = 2131230908;
        public static int assets_icons_hometiles_settingsgray = 2131230909;
        public static int assets_icons_hometiles_walletgray = 2131230910;
        public static int assets_icons_iconsettings = 2131230911;
        public static int assets_icons_iconstory = 2131230912;
        public static int assets_icons_learningmenu_discussion = 2131230913;
        public static int assets_icons_learningmenu_learning = 2131230914;
        public static int assets_icons_learningmenu_plan = 2131230915;
        public static int assets_icons_learningmenu_settings = 2131230916;
        public static int assets_icons_learningmenu_vocabulary = 2131230917;
        public static int assets_images_chat_receivedredpacketenvelope = 2131230918;
        public static int assets_images_chat_receivedtransferwallet = 2131230919;
        public static int assets_images_chat_returnedtransferwallet = 2131230920;
        public static int assets_images_hugmiicon = 2131230921;
        public static int assets_images_hugmiwordmarktransparent = 2131230922;
        public static int assets_liveactivity_telretor_logo = 2131230923;
        public static int assets_liveactivity_lingye_call = 2131230924;
        public static int assets_liveactivity_xiaoai_call = 2131230925;
        public static int assets_onboarding_glassfocus = 2131230926;
        public static int assets_onboarding_glassgift = 2131230927;
        public static int assets_onboarding_glasshealth = 2131230928;
        public static int assets_onboarding_glassmood = 2131230929;
        public static int assets_onboarding_glassvoice = 2131230930;
        public static int assets_onboarding_glasswelcome = 2131230931;
        public static int assets_originaltouchdemo_youngoriginalcgposter = 2131230932;
        public static int assets_pocketphone_hugmiiconscorev1 = 2131230933;
        public static int assets_pocketphone_hugmiiconsdockv1 = 2131230934;
        public static int assets_pocketphone_hugmiiconspersonalv1 = 2131230935;
        public static int assets_pocketphone_hugmiwallpaperv1 = 2131230936;
        public static int assets_pocketphone_objects = 2131230937;
        public static int assets_pocketphone_photos = 2131230938;
        public static int assets_ui_backgrounds_hugmibrandpatterndarkv3 = 2131230939;
        public static int assets_ui_backgrounds_hugmibrandpatternlightv3 = 2131230940;
        public static int assets_ui_desktoppaperv3 = 2131230941;
        public static int assets_ui_diarycoverv2 = 2131230942;
        public static int assets_ui_homemenupaperv1 = 2131230943;
        public static int assets_ui_learningspacev1 = 2131230944;
        public static int assets_wechat_hugmiserviceqr = 2131230945;
        public static int ic_launcher_background = 2131231119;
        public static int node_modules_pnpm_exporouter57021_36ef5a19c3c8fee0dfc02181493315fa_node_modules_exporouter_assets_arrow_down = 2131231270;
        public static int node_modules_pnpm_exporouter57021_36ef5a19c3c8fee0dfc02181493315fa_node_modules_exporouter_assets_arrow_right = 2131231271;
        public static int node_modules_pnpm_exporouter57021_36ef5a19c3c8fee0dfc02181493315fa_node_modules_exporouter_assets_checkmark = 2131231272;
        public static int node_modules_pnpm_exporouter57021_36ef5a19c3c8fee0dfc02181493315fa_node_modules_exporouter_assets_error = 2131231273;
        public static int node_modules_pnpm_exporouter57021_36ef5a19c3c8fee0dfc02181493315fa_node_modules_exporouter_assets_file = 2131231274;
        public static int node_modules_pnpm_exporouter57021_36ef5a19c3c8fee0dfc02181493315fa_node_modules_exporouter_assets_forward = 2131231275;
        public static int node_modules_pnpm_exporouter57021_36ef5a19c3c8fee0dfc02181493315fa_node_modules_exporouter_assets_pkg = 2131231276;
        public static int node_modules_pnpm_exporouter57021_36ef5a19c3c8fee0dfc02181493315fa_node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131231277;
        public static int node_modules_pnpm_exporouter57021_36ef5a19c3c8fee0dfc02181493315fa_node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131231278;
        public static int node_modules_pnpm_exporouter57021_36ef5a19c3c8fee0dfc02181493315fa_node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131231279;
        public static int node_modules_pnpm_exporouter57021_36ef5a19c3c8fee0dfc02181493315fa_node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131231280;
        public static int node_modules_pnpm_exporouter57021_36ef5a19c3c8fee0dfc02181493315fa_node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131231281;
        public static int node_modules_pnpm_exporouter57021_36ef5a19c3c8fee0dfc02181493315fa_node_modules_exporouter_assets_sitemap = 2131231282;
        public static int node_modules_pnpm_exporouter57021_36ef5a19c3c8fee0dfc02181493315fa_node_modules_exporouter_assets_unmatched = 2131231283;
        public static int node_modules_pnpm_reactnativenetworklogger300_patch_hash22283325790c9477b59cc24f626e546e4cfdc10afb_776ad5f0da9bd9fb67e172d6613905e7_node_modules_reactnativenetworklogger_lib_module_components_images_close = 2131231284;
        public static int node_modules_pnpm_reactnativenetworklogger300_patch_hash22283325790c9477b59cc24f626e546e4cfdc10afb_776ad5f0da9bd9fb67e172d6613905e7_node_modules_reactnativenetworklogger_lib_module_components_images_filter = 2131231285;
        public static int node_modules_pnpm_reactnativenetworklogger300_patch_hash22283325790c9477b59cc24f626e546e4cfdc10afb_776ad5f0da9bd9fb67e172d6613905e7_node_modules_reactnativenetworklogger_lib_module_components_images_more = 2131231286;
        public static int node_modules_pnpm_reactnativenetworklogger300_patch_hash22283325790c9477b59cc24f626e546e4cfdc10afb_776ad5f0da9bd9fb67e172d6613905e7_node_modules_reactnativenetworklogger_lib_module_components_images_search = 2131231287;
        public static int node_modules_pnpm_reactnativenetworklogger300_patch_hash22283325790c9477b59cc24f626e546e4cfdc10afb_776ad5f0da9bd9fb67e172d6613905e7_node_modules_reactnativenetworklogger_lib_module_components_images_share = 2131231288;
        public static int notification_icon = 2131231296;
        public static int rn_edit_text_material = 2131231311;
        public static int splashscreen_logo = 2131231323;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131427402;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;
    }

    public static final class raw {
        private raw() {}

        public static int assets_audio_messagesounds_bubblereceive = 2131886080;
        public static int assets_audio_messagesounds_bubblesend = 2131886081;
        public static int assets_audio_messagesounds_catreceive = 2131886082;
        public static int assets_audio_messagesounds_catsend = 2131886083;
        public static int assets_audio_messagesounds_chimereceive = 2131886084;
        public static int assets_audio_messagesounds_chimesend = 2131886085;
        public static int assets_audio_messagesounds_dropreceive = 2131886086;
        public static int assets_audio_messagesounds_dropsend = 2131886087;
        public static int assets_audio_messagesounds_sparklereceive = 2131886088;
        public static int assets_audio_messagesounds_sparklesend = 2131886089;
        public static int assets_audio_messagesounds_woodreceive = 2131886090;
        public static int assets_audio_messagesounds_woodsend = 2131886091;
        public static int assets_audio_ringtone = 2131886092;
        public static int assets_originaltouchdemo_voice_abdomen0 = 2131886093;
        public static int assets_originaltouchdemo_voice_abdomen1 = 2131886094;
        public static int assets_originaltouchdemo_voice_face0 = 2131886095;
        public static int assets_originaltouchdemo_voice_face1 = 2131886096;
        public static int assets_originaltouchdemo_voice_hair0 = 2131886097;
        public static int assets_originaltouchdemo_voice_hair1 = 2131886098;
        public static int assets_originaltouchdemo_voice_shoulder0 = 2131886099;
        public static int assets_originaltouchdemo_voice_shoulder1 = 2131886100;
        public static int assets_originaltouchdemo_youngoriginalcgabdomensilentv1 = 2131886101;
        public static int assets_originaltouchdemo_youngoriginalcgfacesilentv1 = 2131886102;
        public static int assets_originaltouchdemo_youngoriginalcghairsilentv1 = 2131886103;
        public static int assets_originaltouchdemo_youngoriginalcgshouldersilentv2 = 2131886104;
        public static int assets_pocketphone_ambientcorporate = 2131886105;
        public static int assets_pocketphone_loficoffeeshop = 2131886106;
        public static int telretor_reply_bubble = 2131886111;
        public static int telretor_reply_cat = 2131886112;
        public static int telretor_reply_chime = 2131886113;
        public static int telretor_reply_drop = 2131886114;
        public static int telretor_reply_sparkle = 2131886115;
        public static int telretor_reply_wood = 2131886116;
        public static int keep = 2131886117;
        public static int node_modules_pnpm_expogooglefontsmaterialsymbols0445_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886118;
        public static int ringtone = 2131886119;
        public static int ringtone_android = 2131886120;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131951649;
        public static int expo_splash_screen_resize_mode = 2131951806;
        public static int expo_system_ui_user_interface_style = 2131951807;
        public static int react_native_dev_server_ip = 2131952062;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2132017165;
        public static int Theme_App_SplashScreen = 2132017898;
    }

    public static final class xml {
        private xml() {}

        public static int telretor_apk_update_paths = 2132148230;
        public static int locales_config = 2132148236;
    }
}
