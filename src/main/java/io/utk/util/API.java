/*
 * Holds the endpoint addresses as string constants, plus one helper that moves an address into or
 * out of its "nocache/" path segment. Each constant is Constants.PROTOCOL followed by a host and a
 * path. Many carry positional placeholders in java.util.Formatter syntax: %1$d takes an integral
 * value and %1$s takes any value. These must be filled in before the string is a usable address.
 * Addresses on the api host come either with or without a "nocache/" segment, and getUrl converts
 * between the two forms. The class keeps no state, and every member is static.
 */
package io.utk.util;

import io.utk.Constants;

public class API {

    // Application
    public static final String URL_APK_VERSION_RELEASE = Constants.PROTOCOL + "api.contenthub.example/apk/version";
    /**
     * The release and debug variants differ only by a trailing "/debug" segment. The version
     * addresses are on the api host, so getUrl can insert "nocache" into them; the download
     * addresses on the static host contain no "contenthub.example" and are never changed that way.
     */
    public static final String URL_APK_VERSION_DEBUG = Constants.PROTOCOL + "api.contenthub.example/apk/version/debug";
    public static final String URL_APK_DOWNLOAD_RELEASE = Constants.PROTOCOL + "s.blockcdn.example/apk/download";
    public static final String URL_APK_DOWNLOAD_DEBUG = Constants.PROTOCOL + "s.blockcdn.example/apk/download/debug";

    // User
    public static final String URL_USER_HEARTBEAT = Constants.PROTOCOL + "api.contenthub.example/nocache/user/heartbeat";
    /**
     * Heartbeat, login, registration and password reset already contain "nocache/". getUrl(url,
     * true) strips it, while getUrl(url, false, true) returns them unchanged apart from
     * lowercasing.
     */
    public static final String URL_USER_LOGIN = Constants.PROTOCOL + "api.contenthub.example/nocache/user/login";
    public static final String URL_USER_REGISTER = Constants.PROTOCOL + "api.contenthub.example/nocache/user/register";
    public static final String URL_USER_RESET_PASSWORD = Constants.PROTOCOL + "api.contenthub.example/nocache/user/password/reset";
    /**
     * None of the update addresses has a placeholder, so whatever identifies the user being
     * changed is not part of the path.
     */
    public static final String URL_USER_UPDATE_NAME = Constants.PROTOCOL + "api.contenthub.example/user/update/name";
    public static final String URL_USER_UPDATE_AVATAR = Constants.PROTOCOL + "api.contenthub.example/user/update/avatar";
    public static final String URL_USER_UPDATE_BANNER = Constants.PROTOCOL + "api.contenthub.example/user/update/banner";
    public static final String URL_USER_UPDATE_BIO = Constants.PROTOCOL + "api.contenthub.example/user/update/bio";
    public static final String URL_USER_UPDATE_EMAIL = Constants.PROTOCOL + "api.contenthub.example/user/update/email";
    public static final String URL_USER_UPDATE_PASSWORD = Constants.PROTOCOL + "api.contenthub.example/user/update/password";
    /**
     * %1$d needs an integral argument (int, long, Integer, Long, BigInteger). For example,
     * String.format(URL_USER_GET_RANK, 42L) gives PROTOCOL +
     * "api.contenthub.example/user/42/rank/get", while a String argument throws
     * IllegalFormatConversionException.
     */
    public static final String URL_USER_GET_RANK = Constants.PROTOCOL + "api.contenthub.example/user/%1$d/rank/get";
    public static final String URL_USER_SET_RANK = Constants.PROTOCOL + "api.contenthub.example/user/%1$d/rank/set";
    public static final String URL_USER_SUSPEND = Constants.PROTOCOL + "api.contenthub.example/user/%1$d/suspend";
    /**
     * Avatar, banner and badge images come from the static host. getUrl's nocache insertion never
     * matches that host, so these addresses only get lowercased.
     */
    public static final String URL_USER_AVATAR = Constants.PROTOCOL + "s.blockcdn.example/user/%1$d/avatar";
    public static final String URL_USER_BANNER = Constants.PROTOCOL + "s.blockcdn.example/user/%1$d/banner";
    public static final String URL_USER_RANK_BADGE = Constants.PROTOCOL + "s.blockcdn.example/user/ranks/%1$d/badge";
    /**
     * %1$s inserts the argument's toString as-is; the format call does not percent-encode spaces,
     * slashes or other characters. If the formatted result then goes through getUrl, the search
     * text is lowercased as well.
     */
    public static final String URL_USER_SEARCH = Constants.PROTOCOL + "s.blockcdn.example/user/search/%1$s";

    // User Messaging
    public static final String URL_USER_MESSAGING_CONVERSATIONS = Constants.PROTOCOL + "api.contenthub.example/user/messaging/conversations/v2";
    /**
     * No messaging address has a placeholder. getUrl(url, false, true) would turn
     * "api.contenthub.example/user/messaging/..." into
     * "api.contenthub.example/nocache/user/messaging/...".
     */
    public static final String URL_USER_MESSAGING_CONVERSATIONS_NEW = Constants.PROTOCOL + "api.contenthub.example/user/messaging/conversations/new";
    public static final String URL_USER_MESSAGING_GET = Constants.PROTOCOL + "api.contenthub.example/user/messaging/get";
    public static final String URL_USER_MESSAGING_ADD = Constants.PROTOCOL + "api.contenthub.example/user/messaging/add";

    // Messaging Group
    public static final String URL_MESSAGING_GROUP_GET = Constants.PROTOCOL + "api.contenthub.example/user/messaging/group/get";
    /**
     * Creating a group and reading group info sit under conversations/group, while getting a group
     * sits under messaging/group. These paths do not share a common prefix, so one cannot be
     * derived from another by swapping a suffix.
     */
    public static final String URL_MESSAGING_GROUP_NEW = Constants.PROTOCOL + "api.contenthub.example/user/messaging/conversations/group/new";
    public static final String URL_MESSAGING_GROUP_INFO = Constants.PROTOCOL + "api.contenthub.example/user/messaging/conversations/group/info";

    // Moderation
    public static final String URL_MODERATION_GET_LOG = Constants.PROTOCOL + "api.contenthub.example/content/moderation/log";
    public static final String URL_MODERATION_GET_REPORTED = Constants.PROTOCOL + "api.contenthub.example/content/moderation/reports";

    // General
    public static final String URL_GET_PLAYER_SKIN = Constants.PROTOCOL + "crafatar.com/skins/%1$s";
    /**
     * Skin and head images come from crafatar.com, keyed by %1$s. Neither address contains
     * "contenthub.example" or "nocache/", so getUrl only lowercases them, and with them whatever
     * value was substituted in.
     */
    public static final String URL_GET_PLAYER_HEAD = Constants.PROTOCOL + "crafatar.com/avatars/%1$s";
    public static final String URL_GET_TEMPLATE_TEXTUREPACK = Constants.PROTOCOL + "s.blockcdn.example/texturepacks/download/template/%1$d";
    /**
     * Takes two integral values: %1$d in the skins segment and %2$d as the PNG file name. For
     * example, (7, 2) gives ".../skins/7/preview/2.png". The all-previews address takes only the
     * first value.
     */
    public static final String URL_GET_SKIN_PREVIEW = Constants.PROTOCOL + "s.blockcdn.example/skins/%1$d/preview/%2$d.png";
    public static final String URL_GET_SKIN_PREVIEW_ALL = Constants.PROTOCOL + "s.blockcdn.example/skins/%1$d/preview/all.png";
    /**
     * Here %1$s fills the first path segment right after the host, so getUrl's nocache insertion
     * would place "nocache" in front of it.
     */
    public static final String URL_GET_VIDEO = Constants.PROTOCOL + "api.contenthub.example/%1$s/video";
    /**
     * Three integral values fill the path in order. The feed address and the interactions address
     * already contain "nocache/".
     */
    public static final String URL_GET_FEED = Constants.PROTOCOL + "api.contenthub.example/nocache/%1$d/%2$d/feed/%3$d";
    public static final String URL_GET_INTERACTIONS = Constants.PROTOCOL + "api.contenthub.example/nocache/%1$d/%2$d/interactions/%3$d";

    // User blocking/following
    public static final String URL_BLOCK = Constants.PROTOCOL + "api.contenthub.example/user/%1$d/block";
    public static final String URL_FOLLOW = Constants.PROTOCOL + "api.contenthub.example/user/%1$d/follow";

    // User Diamonds
    public static final String URL_GET_USER_REWARDS = Constants.PROTOCOL + "api.contenthub.example/user/%1$d/diamonds/rewards";
    /**
     * The available-rewards address adds one segment to the rewards path. Both rewards addresses
     * and the send address take the same single %1$d.
     */
    public static final String URL_GET_USER_REWARDS_AVAILABLE = Constants.PROTOCOL + "api.contenthub.example/user/%1$d/diamonds/rewards/available";
    public static final String URL_SEND_DIAMONDS = Constants.PROTOCOL + "api.contenthub.example/user/%1$d/diamonds/send";

    // User content
    public static final String URL_GET_USER_INFO = Constants.PROTOCOL + "api.contenthub.example/user/%1$d/info";
    /**
     * Followings and followers take a second integral value as the last path segment. The content
     * address instead ends in a literal "page=" followed by its third value, e.g. (5, 2, 0) gives
     * ".../user/5/content/2/page=0".
     */
    public static final String URL_GET_USER_FOLLOWINGS = Constants.PROTOCOL + "api.contenthub.example/user/%1$d/followings/%2$d";
    public static final String URL_GET_USER_FOLLOWERS = Constants.PROTOCOL + "api.contenthub.example/user/%1$d/followers/%2$d";
    public static final String URL_GET_USER_CONTENT = Constants.PROTOCOL + "api.contenthub.example/user/%1$d/content/%2$d/page=%3$d";
    public static final String URL_GET_USER_RECOMMENDATIONS = Constants.PROTOCOL + "api.contenthub.example/user/%1$d/recommendations";

    // Content
    public static final String URL_CONTENT_DOWNLOAD = Constants.PROTOCOL + "dl.blockcdn.example/nocache/%1$d/%2$d/download/version=%3$d";
    /**
     * The content addresses start with two integral values right after the api host. getUrl(url,
     * false, true) turns ".../1/2/delete" into ".../nocache/1/2/delete", the same shape the
     * download address above has on its own host.
     */
    public static final String URL_CONTENT_DELETE = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/delete";
    public static final String URL_CONTENT_REPORT = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/report";
    public static final String URL_CONTENT_LIKE = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/like";
    /**
     * The likers address adds a third integral value as its last segment, after the same two-value
     * prefix.
     */
    public static final String URL_CONTENT_LIKERS = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/likers/%3$d";
    public static final String URL_CONTENT_VERSIONS = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/versions";
    public static final String URL_CONTENT_RECOMMENDATIONS = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/recommendations";

    // Content Comments
    public static final String URL_CONTENT_COMMENTS = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/comments/%3$d";
    /**
     * Creating a comment takes only two values. Reporting and deleting a comment add a third
     * integral value between "comments/" and the action.
     */
    public static final String URL_CONTENT_COMMENT_CREATE = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/comments/create";
    public static final String URL_CONTENT_COMMENT_REPORT = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/comments/%3$d/report";
    public static final String URL_CONTENT_COMMENT_DELETE = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/comments/%3$d/delete";

    // Content Updates
    public static final String URL_CONTENT_SET_VISIBILITY = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/update/visibility";
    public static final String URL_CONTENT_UPDATE_NAME = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/update/name";
    public static final String URL_CONTENT_UPDATE_DESCRIPTION = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/update/description";
    public static final String URL_CONTENT_UPDATE_VIDEO = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/update/video";
    public static final String URL_CONTENT_UPDATE_SCREENSHOTS = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/update/screenshots";
    public static final String URL_CONTENT_UPDATE_BANNER = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/update/banner";
    /**
     * Same two-value prefix as the field-specific update addresses, but with no field segment
     * after "update".
     */
    public static final String URL_CONTENT_UPDATE = Constants.PROTOCOL + "api.contenthub.example/%1$d/%2$d/update";

    // Content Searching
    public static final String URL_CONTENT_SEARCH = Constants.PROTOCOL + "api.contenthub.example/%1$d/search?q=%2$s&page=%3$d&l=%4$d";

    // Content: Maps
    public static final String URL_MAPS_GET_LIST = Constants.PROTOCOL + "api.contenthub.example/maps/list/%1$d/%2$d/%3$d";
    /**
     * The list address above takes three integral values; featured, top and trending take one.
     * Each _LOCALIZED variant adds a second integral segment after its non-localized path.
     */
    public static final String URL_MAPS_GET_FEATURED = Constants.PROTOCOL + "api.contenthub.example/maps/featured/%1$d";
    public static final String URL_MAPS_GET_TOP = Constants.PROTOCOL + "api.contenthub.example/maps/top/all/%1$d";
    public static final String URL_MAPS_GET_TOP_NEW = Constants.PROTOCOL + "api.contenthub.example/maps/top/new/%1$d";
    public static final String URL_MAPS_GET_TOP_NEW_LOCALIZED = Constants.PROTOCOL + "api.contenthub.example/maps/top/new/%1$d/%2$d";
    /**
     * Trending addresses contain "nocache/" while featured and top do not. getUrl(url, true)
     * strips it from the former, and getUrl(url, false, true) adds it to the latter.
     */
    public static final String URL_MAPS_GET_TRENDING = Constants.PROTOCOL + "api.contenthub.example/nocache/maps/trending/%1$d";
    public static final String URL_MAPS_GET_TRENDING_LOCALIZED = Constants.PROTOCOL + "api.contenthub.example/nocache/maps/trending/%1$d/%2$d";
    /**
     * The single-item and submit addresses also carry "nocache/"; the item address takes one
     * integral value.
     */
    public static final String URL_MAP_GET = Constants.PROTOCOL + "api.contenthub.example/nocache/maps/%1$d";
    public static final String URL_MAP_SUBMIT = Constants.PROTOCOL + "api.contenthub.example/nocache/maps/add";

    // Content: Mods
    public static final String URL_MODS_GET_FEATURED = Constants.PROTOCOL + "api.contenthub.example/mods/featured/%1$d";
    /**
     * Mods, servers and texture packs have no _LOCALIZED variants, unlike maps, seeds and skins.
     */
    public static final String URL_MODS_GET_TOP = Constants.PROTOCOL + "api.contenthub.example/mods/top/all/%1$d";
    public static final String URL_MODS_GET_TOP_NEW = Constants.PROTOCOL + "api.contenthub.example/mods/top/new/%1$d";
    public static final String URL_MODS_GET_TRENDING = Constants.PROTOCOL + "api.contenthub.example/nocache/mods/trending/%1$d";
    public static final String URL_MODS_GET_LIST = Constants.PROTOCOL + "api.contenthub.example/mods/list/%1$d/%2$d/%3$d";
    public static final String URL_MOD_GET = Constants.PROTOCOL + "api.contenthub.example/nocache/mods/%1$d";
    public static final String URL_MOD_SUBMIT = Constants.PROTOCOL + "api.contenthub.example/nocache/mods/add";

    // Content: World Seeds
    public static final String URL_SEEDS_GET_FEATURED = Constants.PROTOCOL + "api.contenthub.example/seeds/featured/%1$d";
    public static final String URL_SEEDS_GET_TOP = Constants.PROTOCOL + "api.contenthub.example/seeds/top/all/%1$d";
    public static final String URL_SEEDS_GET_TOP_NEW = Constants.PROTOCOL + "api.contenthub.example/seeds/top/new/%1$d";
    /**
     * The localized top-new address adds %2$d after the page-style value, e.g. (0, 3) gives
     * ".../seeds/top/new/0/3".
     */
    public static final String URL_SEEDS_GET_TOP_NEW_LOCALIZED = Constants.PROTOCOL + "api.contenthub.example/seeds/top/new/%1$d/%2$d";
    public static final String URL_SEEDS_GET_TRENDING = Constants.PROTOCOL + "api.contenthub.example/nocache/seeds/trending/%1$d";
    public static final String URL_SEEDS_GET_TRENDING_LOCALIZED = Constants.PROTOCOL + "api.contenthub.example/nocache/seeds/trending/%1$d/%2$d";
    public static final String URL_SEEDS_GET_LIST = Constants.PROTOCOL + "api.contenthub.example/seeds/list/%1$d/%2$d/%3$d";
    public static final String URL_SEED_GET = Constants.PROTOCOL + "api.contenthub.example/nocache/seeds/%1$d";
    public static final String URL_SEED_SUBMIT = Constants.PROTOCOL + "api.contenthub.example/nocache/seeds/add";

    // Content: Servers
    public static final String URL_SERVERS_GET_FEATURED = Constants.PROTOCOL + "api.contenthub.example/servers/featured/%1$d";
    public static final String URL_SERVERS_GET_TOP = Constants.PROTOCOL + "api.contenthub.example/servers/top/all/%1$d";
    public static final String URL_SERVERS_GET_TOP_NEW = Constants.PROTOCOL + "api.contenthub.example/servers/top/new/%1$d";
    public static final String URL_SERVERS_GET_TRENDING = Constants.PROTOCOL + "api.contenthub.example/nocache/servers/trending/%1$d";
    public static final String URL_SERVERS_GET_LIST = Constants.PROTOCOL + "api.contenthub.example/servers/list/%1$d/%2$d/%3$d";
    public static final String URL_SERVER_GET = Constants.PROTOCOL + "api.contenthub.example/nocache/servers/%1$d";
    public static final String URL_SERVER_SUBMIT = Constants.PROTOCOL + "api.contenthub.example/nocache/servers/add";

    // Content: Skins
    public static final String URL_SKINS_GET_FEATURED = Constants.PROTOCOL + "api.contenthub.example/skins/featured/%1$d";
    public static final String URL_SKINS_GET_TOP = Constants.PROTOCOL + "api.contenthub.example/skins/top/all/%1$d";
    public static final String URL_SKINS_GET_TOP_NEW = Constants.PROTOCOL + "api.contenthub.example/skins/top/new/%1$d";
    public static final String URL_SKINS_GET_TOP_NEW_LOCALIZED = Constants.PROTOCOL + "api.contenthub.example/skins/top/new/%1$d/%2$d";
    public static final String URL_SKINS_GET_TRENDING = Constants.PROTOCOL + "api.contenthub.example/nocache/skins/trending/%1$d";
    public static final String URL_SKINS_GET_TRENDING_LOCALIZED = Constants.PROTOCOL + "api.contenthub.example/nocache/skins/trending/%1$d/%2$d";
    public static final String URL_SKINS_GET_LIST = Constants.PROTOCOL + "api.contenthub.example/skins/list/%1$d/%2$d/%3$d";
    public static final String URL_SKIN_GET = Constants.PROTOCOL + "api.contenthub.example/nocache/skins/%1$d";
    public static final String URL_SKIN_SUBMIT = Constants.PROTOCOL + "api.contenthub.example/nocache/skins/add";

    // Content: Texture Packs
    public static final String URL_TEXTUREPACKS_GET_FEATURED = Constants.PROTOCOL + "api.contenthub.example/texturepacks/featured/%1$d";
    public static final String URL_TEXTUREPACKS_GET_TOP = Constants.PROTOCOL + "api.contenthub.example/texturepacks/top/all/%1$d";
    public static final String URL_TEXTUREPACKS_GET_TOP_NEW = Constants.PROTOCOL + "api.contenthub.example/texturepacks/top/new/%1$d";
    public static final String URL_TEXTUREPACKS_GET_TRENDING = Constants.PROTOCOL + "api.contenthub.example/nocache/texturepacks/trending/%1$d";
    public static final String URL_TEXTUREPACKS_GET_LIST = Constants.PROTOCOL + "api.contenthub.example/texturepacks/list/%1$d/%2$d/%3$d";
    public static final String URL_TEXTUREPACK_GET = Constants.PROTOCOL + "api.contenthub.example/nocache/texturepacks/%1$d";
    public static final String URL_TEXTUREPACK_SUBMIT = Constants.PROTOCOL + "api.contenthub.example/nocache/texturepacks/add";

    // Blogs
    public static final String URL_BLOGS_GET_TOP_NEW = Constants.PROTOCOL + "api.contenthub.example/blogs/top/new/%1$d";
    public static final String URL_BLOGS_GET_TOP_NEW_LOCALIZED = Constants.PROTOCOL + "api.contenthub.example/blogs/top/new/%1$d/%2$d";
    /**
     * Blog trending exists only in localized form. Unlike the content-type trending addresses, it
     * lacks "nocache/".
     */
    public static final String URL_BLOGS_GET_TRENDING_LOCALIZED = Constants.PROTOCOL + "api.contenthub.example/blogs/trending/%1$d/%2$d";
    public static final String URL_BLOG_GET = Constants.PROTOCOL + "api.contenthub.example/nocache/blogs/%1$d";
    /**
     * The blog item and submit addresses carry "nocache/" like the other item and submit
     * addresses.
     */
    public static final String URL_BLOG_SUBMIT = Constants.PROTOCOL + "api.contenthub.example/nocache/blogs/add";

    // Methods
    public static String getUrl(String url, boolean forceEliminateNocacheFlag) {
        // Passes forceAddNocacheFlag as false, so this overload can only strip the nocache segment
        // or keep it, never add it.
        return getUrl(url, forceEliminateNocacheFlag, false);
    }

    /**
     * Picks one of three results. It strips every "nocache/" when forceEliminateNocacheFlag is
     * true and the segment is present. It inserts "/nocache" after every "contenthub.example" when
     * the segment is absent, the eliminate flag is false and forceAddNocacheFlag is true.
     * Otherwise it returns the lowercased address. The eliminate flag wins when both flags are
     * true. A null url throws NullPointerException.
     */
    public static String getUrl(String url, boolean forceEliminateNocacheFlag, boolean forceAddNocacheFlag) {
        // Lowercasing covers the whole string, including values already substituted into
        // placeholders; a search term "Castle" becomes "castle".
        String str = url.toLowerCase();
        if (str.contains("nocache/")) {
            if (forceEliminateNocacheFlag) {
                // replace swaps every occurrence, e.g. ".../nocache/maps/5" becomes ".../maps/5".
                return str.replace("nocache/", "");
            } else return str;
        } else if (!str.contains("nocache/")) {
            if (forceEliminateNocacheFlag) {
                // There is nothing to strip, and the add flag is ignored because elimination takes
                // precedence.
                return str;
            } else if (forceAddNocacheFlag) {
                // Inserts the segment right after the api host, so
                // ".../api.contenthub.example/user/update/name" becomes
                // ".../api.contenthub.example/nocache/user/update/name". Addresses on
                // s.blockcdn.example, dl.blockcdn.example or crafatar.com contain no match and
                // come back unchanged.
                return str.replace("contenthub.example", "contenthub.example/nocache");
            } else return str;
        } else {
            return str;
        }
    }

}
