package com.quanotra.miyintv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 0x7f020000;
        public static int accent2 = 0x7f020001;
        public static int bg = 0x7f020004;
        public static int btn_text = 0x7f020005;
        public static int card = 0x7f020008;
        public static int card_focus = 0x7f020009;
        public static int dark_text = 0x7f02000a;
        public static int dim = 0x7f02000b;
        public static int line = 0x7f02000c;
        public static int nav_text = 0x7f02000d;
        public static int panel = 0x7f020010;
        public static int sub = 0x7f020011;
        public static int text = 0x7f020012;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_btn = 0x7f040000;
        public static int bg_btn_primary = 0x7f040001;
        public static int bg_card = 0x7f040002;
        public static int bg_input = 0x7f040003;
        public static int bg_input_focus = 0x7f040004;
        public static int bg_input_selector = 0x7f040005;
        public static int bg_item = 0x7f040006;
        public static int bg_mini = 0x7f040007;
        public static int bg_nav = 0x7f040008;
        public static int bg_nav_panel = 0x7f040009;
        public static int bg_player_cover = 0x7f04000a;
        public static int bg_tile = 0x7f04000b;
        public static int cover_frame = 0x7f04000c;
        public static int scrim = 0x7f040020;
        public static int tv_banner = 0x7f040021;
    }

    public static final class id {
        private id() {}
        public static int artist = 0x7f050026;
        public static int btnBack = 0x7f050029;
        public static int btnBack10 = 0x7f05002a;
        public static int btnClose = 0x7f05002b;
        public static int btnEnter = 0x7f05002c;
        public static int btnExitApp = 0x7f05002d;
        public static int btnFwd10 = 0x7f05002e;
        public static int btnHomeBg = 0x7f05002f;
        public static int btnLogin = 0x7f050030;
        public static int btnLyrics = 0x7f050031;
        public static int btnNext = 0x7f050032;
        public static int btnPlay = 0x7f050033;
        public static int btnPrev = 0x7f050034;
        public static int btnQueue = 0x7f050035;
        public static int btnRelogin = 0x7f050036;
        public static int btnRepeat = 0x7f050037;
        public static int btnServer = 0x7f050038;
        public static int btnShowPass = 0x7f050039;
        public static int btnShuffle = 0x7f05003a;
        public static int btnWeb = 0x7f05003b;
        public static int cover = 0x7f05003d;
        public static int coverBox = 0x7f05003e;
        public static int coverLetter = 0x7f05003f;
        public static int duration = 0x7f050041;
        public static int etPass = 0x7f050043;
        public static int etQuery = 0x7f050044;
        public static int etServer = 0x7f050045;
        public static int etUser = 0x7f050046;
        public static int grid = 0x7f050048;
        public static int gridKey = 0x7f050049;
        public static int hdrAlbums = 0x7f05004a;
        public static int hdrArtists = 0x7f05004b;
        public static int hdrPlaylists = 0x7f05004c;
        public static int hdrRecent = 0x7f05004d;
        public static int ivCover = 0x7f050055;
        public static int list = 0x7f050058;
        public static int lyrics = 0x7f050059;
        public static int navAlbums = 0x7f05005a;
        public static int navAllSongs = 0x7f05005b;
        public static int navArtists = 0x7f05005c;
        public static int navHome = 0x7f05005d;
        public static int navPanel = 0x7f05005e;
        public static int navPlaylists = 0x7f05005f;
        public static int navSearch = 0x7f050060;
        public static int navSettings = 0x7f050061;
        public static int pageBg = 0x7f050066;
        public static int progress = 0x7f050068;
        public static int quality = 0x7f050069;
        public static int rvAlbums = 0x7f05006c;
        public static int rvArtists = 0x7f05006d;
        public static int rvPlaylists = 0x7f05006e;
        public static int rvRecent = 0x7f05006f;
        public static int rvResult = 0x7f050070;
        public static int scroll = 0x7f050071;
        public static int settingsBox = 0x7f050072;
        public static int sub = 0x7f050073;
        public static int tabAlbum = 0x7f050074;
        public static int tabArtist = 0x7f050075;
        public static int tabTrack = 0x7f050076;
        public static int title = 0x7f050087;
        public static int tvAlbum = 0x7f050088;
        public static int tvAlbumsEmpty = 0x7f050089;
        public static int tvArtist = 0x7f05008a;
        public static int tvArtistsEmpty = 0x7f05008b;
        public static int tvCount = 0x7f05008c;
        public static int tvCur = 0x7f05008d;
        public static int tvEmpty = 0x7f05008e;
        public static int tvHint = 0x7f05008f;
        public static int tvLoginState = 0x7f050090;
        public static int tvNavServer = 0x7f050091;
        public static int tvPlaylistsEmpty = 0x7f050092;
        public static int tvRecentEmpty = 0x7f050093;
        public static int tvServerInfo = 0x7f050094;
        public static int tvState = 0x7f050095;
        public static int tvStatus = 0x7f050096;
        public static int tvSub = 0x7f050097;
        public static int tvTitle = 0x7f050098;
        public static int tvTotal = 0x7f050099;
        public static int tvVersion = 0x7f05009a;
        public static int tvVersionId = 0x7f05009b;
    }

    public static final class layout {
        private layout() {}
        public static int activity_all_songs = 0x7f070000;
        public static int activity_home = 0x7f070001;
        public static int activity_list = 0x7f070002;
        public static int activity_login = 0x7f070003;
        public static int activity_player = 0x7f070004;
        public static int activity_search = 0x7f070005;
        public static int activity_setup = 0x7f070006;
        public static int item_card = 0x7f07000a;
        public static int item_song = 0x7f07000b;
        public static int item_tile = 0x7f07000c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int about_author = 0x7f090000;
        public static int about_disclaimer = 0x7f090001;
        public static int about_line = 0x7f090002;
        public static int about_version = 0x7f090003;
        public static int app_name = 0x7f090005;
        public static int app_subtitle = 0x7f090006;
        public static int app_title = 0x7f090007;
        public static int auth_hint_first = 0x7f090008;
        public static int auth_hint_first2 = 0x7f090009;
        public static int auth_hint_locked = 0x7f09000a;
        public static int btn_hide_pass = 0x7f09000b;
        public static int btn_login = 0x7f09000c;
        public static int btn_login_busy = 0x7f09000d;
        public static int btn_password_login = 0x7f09000e;
        public static int btn_queue = 0x7f09000f;
        public static int btn_save_enter = 0x7f090010;
        public static int btn_show_pass = 0x7f090011;
        public static int btn_web_login = 0x7f090012;
        public static int empty_none = 0x7f09001a;
        public static int err_auth_wrong = 0x7f09001b;
        public static int err_need_account = 0x7f09001c;
        public static int err_need_password = 0x7f09001d;
        public static int err_need_server = 0x7f09001e;
        public static int err_net = 0x7f09001f;
        public static int hint_account = 0x7f090020;
        public static int hint_password = 0x7f090021;
        public static int hint_server = 0x7f090022;
        public static int label_account = 0x7f090023;
        public static int label_password = 0x7f090024;
        public static int label_server = 0x7f090025;
        public static int login_connecting = 0x7f090026;
        public static int login_hint = 0x7f090027;
        public static int login_subtitle = 0x7f090028;
        public static int login_success = 0x7f090029;
        public static int login_title = 0x7f09002a;
        public static int login_verify_failed = 0x7f09002b;
        public static int login_verifying = 0x7f09002c;
        public static int lyrics_none = 0x7f09002d;
        public static int nav_album = 0x7f09002e;
        public static int nav_all = 0x7f09002f;
        public static int nav_artist = 0x7f090030;
        public static int nav_home = 0x7f090031;
        public static int nav_playlist = 0x7f090032;
        public static int nav_search = 0x7f090033;
        public static int nav_settings = 0x7f090034;
        public static int net_hint = 0x7f090035;
        public static int queue_title = 0x7f090036;
        public static int sec_album = 0x7f090037;
        public static int sec_artist = 0x7f090038;
        public static int sec_playlist = 0x7f090039;
        public static int sec_recent = 0x7f09003a;
        public static int server_saved = 0x7f09003b;
        public static int setup_hint = 0x7f09003c;
        public static int setup_need_login = 0x7f09003d;
        public static int status_first_run = 0x7f09003f;
        public static int status_logged_in = 0x7f090040;
        public static int status_not_logged_in = 0x7f090041;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
        public static int CtrlBtn = 0x7f0a0001;
        public static int CtrlBtnPrimary = 0x7f0a0002;
        public static int CtrlBtnSm = 0x7f0a0003;
        public static int CtrlBtnSmPrimary = 0x7f0a0004;
        public static int NavItem = 0x7f0a0005;
        public static int SectionTitle = 0x7f0a0006;
    }
}
