/*
 * Holds integer resource identifiers as static fields, grouped into nested holder classes for
 * layouts, view ids, drawables, strings, mipmaps, styles, colors and xml resources. They are
 * referenced by name, as in Resources.layout.activity_main. Neither the outer class nor any nested
 * class can be instantiated, so the values are reached only through their static names. The fields
 * are public static but not final, so any code can reassign them, and none of them is a
 * compile-time constant.
 */
package com.valnomex.app;

/**
 * Inside package com.valnomex.app the simple name Resources resolves to this class. A file here
 * that needs android.content.res.Resources must import it explicitly or use its full name.
 */
public final class Resources {

    /**
     * The private constructor leaves the class usable only as a namespace for its nested holders.
     */
    private Resources() {}

    /**
     * Layout IDs for inflation. Each value must equal the ID of a layout in the packaged
     * resources, because inflating an ID with no matching layout throws
     * Resources.NotFoundException.
     */
    public static final class layout {
        private layout() {}
        /**
         * These fields are not final, so classes compiled against them read each value at run time
         * instead of embedding it. Editing a number here changes what every caller inflates
         * without recompiling those callers.
         */
        public static int activity_main = 2131558431;
        /**
         * Any code in any package can assign these fields. For example, setting
         * layout.activity_main to the value of layout.activity_player would make every later read
         * of activity_main inflate the player layout.
         */
        public static int activity_player = 2131558432;
        public static int activity_detail = 2131558429;
        public static int activity_event = 2131558430;
        public static int activity_activation = 2131558428;
        public static int item_state = 2131558457;
        public static int item_header = 2131558452;
        public static int item_channel = 2131558446;
        public static int item_match = 2131558454;
        public static int item_rail = 2131558456;
        public static int item_channel_row = 2131558447;
        public static int item_channel_tile = 2131558448;
        public static int item_chips = 2131558449;
        public static int item_continue = 2131558450;
        public static int item_episode = 2131558451;
        public static int item_poster = 2131558455;
        public static int item_top10 = 2131558458;
        public static int item_hero = 2131558453;
        public static int tz_player_controls = 2131558478;
    }

    /**
     * View IDs for findViewById. An ID that no view in the searched hierarchy carries gives null
     * rather than an exception, so a caller that casts and dereferences the result fails with
     * NullPointerException.
     */
    public static final class id {
        private id() {}
        /**
         * None of these is a constant expression, so none can be a case label in a switch. Code
         * that branches on a view's ID must compare with if statements instead.
         */
        public static int spinner = 2131362079;
        public static int tabs = 2131362099;
        public static int category = 2131361869;
        public static int code = 2131361880;
        public static int card = 2131361868;
        public static int count = 2131361886;
        public static int credits = 2131361887;
        public static int columns = 2131361883;
        public static int image = 2131361982;
        public static int title = 2131362119;
        public static int meta = 2131362004;
        public static int rank = 2131362035;
        public static int logo = 2131361999;
        public static int playing = 2131362026;
        public static int signals = 2131362073;
        public static int episodes = 2131361900;
        public static int name = 2131362007;
        public static int list = 2131361992;
        public static int message = 2131362003;
        public static int accent = 2131361798;
        public static int brand = 2131361865;
        public static int score = 2131362048;
        public static int league = 2131361988;
        public static int news = 2131362009;
        public static int newsBox = 2131362010;
        public static int statsBox = 2131362085;
        public static int stats = 2131362084;
        public static int sources = 2131362074;
        public static int sourcesBox = 2131362075;
        public static int waiting = 2131362139;
        public static int backBtn = 2131361859;
        public static int heroTitle = 2131361973;
        public static int heroMeta = 2131361969;
        public static int topInfo = 2131362123;
        public static int heroDots = 2131361966;
        public static int heroPlay = 2131361970;
        public static int relatedBox = 2131362038;
        public static int related = 2131362037;
        public static int progress = 2131362029;
        public static int seasons = 2131362065;
        public static int seasonsBox = 2131362066;
        public static int still = 2131362091;
        public static int sub = 2131362093;
        public static int play = 2131362024;
        public static int overview = 2131362021;
        public static int dot = 2131361894;
        public static int qr = 2131362032;
        public static int chips = 2131361878;
        public static int num = 2131362016;
        public static int heroBg = 2131361965;
        public static int heroInfo = 2131361968;
        public static int exo_time = 2131361949;
        public static int extra = 2131361954;
        public static int scroll = 2131362051;
        public static int statusBox = 2131362087;
        public static int status = 2131362086;
        public static int openWeb = 2131362020;
        public static int loginForm = 2131361998;
        public static int retry = 2131362040;
        public static int statusText = 2131362088;
        public static int info = 2131361983;
        public static int showLogin = 2131362071;
        public static int email = 2131361897;
        public static int password = 2131362023;
        public static int initials = 2131361984;
        public static int poster = 2131362028;
        public static int liveBadge = 2131361995;
        public static int rating = 2131362036;
        public static int loading = 2131361996;
        public static int player = 2131362025;
        public static int errorBox = 2131361901;
        public static int errorText = 2131361902;
        public static int homeCrest = 2131361977;
        public static int homeName = 2131361978;
        public static int awayCrest = 2131361857;
        public static int awayName = 2131361858;
        public static int matchArt = 2131362000;
        public static int venue = 2131362132;
        public static int scoreboard = 2131362049;
        public static int sbHome = 2131362046;
        public static int sbScore = 2131362047;
        public static int sbClock = 2131362045;
        public static int sbAway = 2131362044;
        public static int heroAway = 2131361964;
        public static int heroHome = 2131361967;
        public static int heroScore = 2131361971;
        public static int restart = 2131362039;
        public static int channelPanel = 2131361874;
        public static int channelList = 2131361872;
        public static int zapBanner = 2131362143;
        public static int zapNumber = 2131362147;
        public static int zapLogo = 2131362145;
        public static int zapName = 2131362146;
        public static int zapHint = 2131362144;
        public static int channelLogo = 2131361873;
        public static int badge = 2131361861;
        public static int backdrop = 2131361860;
        public static int qrBox = 2131362033;
        public static int tournament = 2131362126;
        public static int channelsBtn = 2131361875;
        public static int topbar = 2131362125;
        public static int frame = 2131361961;
        public static int hero = 2131361963;
        public static int left = 2131361989;
        public static int subtitle = 2131362096;
        public static int login = 2131361997;
        public static int heroText = 2131361972;
        public static int tzTransport = 2131362127;
        public static int content = 2131361884;
        public static int root = 2131362043;
        public static int steps = 2131362090;
        public static int streams = 2131362092;
        public static int text = 2131362113;
        public static int top = 2131362122;
    }

    /**
     * Drawable IDs. Context.getDrawable with a value that names no drawable throws
     * Resources.NotFoundException, so a wrong number fails where it is used rather than at build
     * time.
     */
    public static final class drawable {
        private drawable() {}
        /**
         * Lookups go by field name, so the order of the fields here, which is neither alphabetical
         * nor numeric, has no effect on any reader.
         */
        public static int card_bg = 2131230812;
        public static int poster_frame = 2131230937;
        public static int chip_bg = 2131230813;
        public static int input_bg = 2131230920;
        public static int btn_primary = 2131230807;
        public static int btn_ghost = 2131230806;
        public static int logo = 2131230921;
        public static int code_box = 2131230814;
        public static int dot = 2131230817;
        public static int qr_bg = 2131230938;
        public static int tab_bg = 2131230945;
        public static int glow_bg = 2131230897;
        public static int ctrl_btn_main = 2131230816;
        public static int banner = 2131230801;
        public static int stat_track = 2131230944;
        public static int pill_live = 2131230936;
        public static int acct_card = 2131230799;
        public static int acct_vip = 2131230800;
        public static int scrim_left = 2131230941;
        public static int splash = 2131230943;
        public static int pill_dark = 2131230935;
        public static int scrim_bottom = 2131230939;
        public static int scrim_top = 2131230942;
        public static int scrim_bottom_player = 2131230940;
        public static int ctrl_btn = 2131230815;
        public static int ic_chevron_left = 2131230904;
        public static int ic_home = 2131230905;
        public static int ic_search = 2131230914;
        public static int ic_movie = 2131230911;
        public static int ic_play = 2131230912;
        public static int ic_info = 2131230906;
        public static int ic_launcher_bg = 2131230907;
        public static int ic_launcher_fg = 2131230908;
        public static int ic_list = 2131230909;
        public static int ic_live = 2131230910;
        public static int ic_restart = 2131230913;
        public static int ic_series = 2131230915;
        public static int ic_signal = 2131230916;
        public static int ic_sports = 2131230917;
        public static int ic_star = 2131230918;
        public static int ic_user = 2131230919;
    }

    /**
     * String IDs, holding only the application name. Context.getString with an unmatched ID throws
     * Resources.NotFoundException.
     */
    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
    }

    /**
     * Mipmap IDs, holding only the launcher icon. They are resolved through the same resource
     * lookup as drawables.
     */
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
    }

    /**
     * Style IDs, in the form that Context.setTheme and ContextThemeWrapper accept.
     */
    public static final class style {
        private style() {}
        public static int Theme_ValnoMex = 2131820857;
        public static int Btn = 2131820705;
        public static int Btn_Primary = 2131820708;
        public static int Btn_Ghost = 2131820706;
        public static int Input = 2131820741;
        public static int T = 2131820769;
        public static int T_Title = 2131820773;
        public static int T_H2 = 2131820771;
        public static int T_Body = 2131820770;
        public static int T_Lo = 2131820772;
        public static int Btn_Play = 2131820707;
        public static int Theme_ValnoMex_Player = 2131820858;
        public static int Theme_ValnoMex_Splash = 2131820859;
    }

    /**
     * Used with Context.getColor; an ID with no matching color throws
     * Resources.NotFoundException.
     */
    public static final class color {
        private color() {}
        /**
         * Context.getColor turns one of these IDs into a packed ARGB value. Passing the ID itself
         * where a color value is expected, such as setBackgroundColor, would paint a color taken
         * from the ID's bits.
         */
        public static int red_500 = 2131099740;
        public static int red_600 = 2131099741;
        public static int red_700 = 2131099742;
        public static int bg_900 = 2131099684;
        public static int bg_800 = 2131099683;
        public static int bg_700 = 2131099682;
        public static int bg_600 = 2131099681;
        public static int text_hi = 2131099756;
        public static int text_lo = 2131099757;
        public static int border = 2131099685;
        public static int warn = 2131099760;
        public static int live = 2131099716;
        public static int btn_text = 2131099692;
        public static int chip_text = 2131099697;
        public static int scrim = 2131099745;
    }

    /**
     * XML resource IDs, holding a single entry.
     */
    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131951616;
    }
}
