/*
 * Fetches content items and user profiles from a remote JSON API with Ion and turns the replies
 * into Content and User model objects for one registered GetContentListener. Each public request
 * method builds a URL, starts an asynchronous request, and in its completion callback calls
 * loadFinished for a 200 reply, empty for a 404 code, or error with a code and message; replies
 * that are HTML pages are also sent to an error page. Parsing is shared through the static
 * getContent and getContentList(JSONObject) helpers, which map per-category JSON arrays onto the
 * model constructors. The listener is read when a callback runs, so it must be set with
 * setLoadListener before requests start. All callbacks except the search callback report the
 * elapsed time to the analytics tracker.
 */
package io.utk.content;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.UTKApplication;
import io.utk.content.model.Blog;
import io.utk.content.model.Content;
import io.utk.content.model.Map;
import io.utk.content.model.Mod;
import io.utk.content.model.Seed;
import io.utk.content.model.Server;
import io.utk.content.model.Skin;
import io.utk.content.model.TexturePack;
import io.utk.creator.skin.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.contentlist.model.interaction.Interaction;
import io.utk.ui.features.contentlist.model.interaction.LikedByFriendInteraction;
import io.utk.ui.features.contentlist.model.interaction.UploadInteraction;
import io.utk.ui.features.user.model.User;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LocaleUtils;
import io.utk.util.NumberUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold no per-request state besides the listener, so one instance can run several
 * requests at once, and each reports to whichever listener is current when its callback runs.
 */
public class GetContent {
    /**
     * Receives every result, empty and error notification. Callbacks return early when it is null,
     * but the not-logged-in check in getUser and the unknown-content-type branch of getContentList
     * call it with no null check, so it must be set before those calls.
     */
    private GetContentListener contentListener;

    /**
     * Builds the three preview image URLs for a skin by filling API.URL_GET_SKIN_PREVIEW with the
     * skin id and an index from 1 to 3; for id 42 the template is formatted with (42, 1), (42, 2)
     * and (42, 3), in that order.
     */
    private static List<String> getSkinPreviewUrls(long id) {
        List<String> previewUrls = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            previewUrls.add(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_SKIN_PREVIEW, id, i));
        }

        return previewUrls;
    }

    /**
     * Turns an optional "interaction" object into an Interaction model, choosing the subclass by
     * its integer "type": 1 builds an UploadInteraction from the uploader fields and 2 builds a
     * LikedByFriendInteraction from the liker fields. A missing type reads as 0 through optInt,
     * and that or any other value yields null, as does a null input.
     */
    private static Interaction parseInteraction(JSONObject interaction) {
        if (interaction == null) {
            return null;
        }

        switch (interaction.optInt("type")) {
            // Both supported types read the same "time" field, converted from the server timestamp
            // string to milliseconds.
            case 1:
                // Missing uid and name fields become 0 and an empty string through the opt
                // getters, so a partial interaction object still builds.
                return new UploadInteraction(
                        interaction.optLong("uploaderUid"),
                        interaction.optString("uploaderName"),
                        NumberUtils.getMillisecondsFromTimestamp(interaction.optString("time"))
                );

            case 2:
                return new LikedByFriendInteraction(
                        interaction.optLong("likerUid"),
                        interaction.optString("likerName"),
                        NumberUtils.getMillisecondsFromTimestamp(interaction.optString("time"))
                );
        }

        // Unknown types fall out of the switch to here, so every caller must accept a null
        // interaction.
        return null;
    }

    /**
     * Parses the reply for a single item. It checks the category arrays in the fixed order maps,
     * mods, seeds, servers, skins, texturepacks, blogs; the first array present wins and only its
     * element 0 is read. If the root holds none of these keys the method returns null, and
     * getSingleContent passes that null on to loadFinished unchanged.
     */
    private static Content getContent(JSONObject root) {
        if (root.optJSONArray("maps") != null) {
            // Missing numeric fields become 0, missing strings become empty and "liked" defaults
            // to false through the opt getters, so a sparse object still produces a Map instead of
            // throwing.
            JSONObject map = root.optJSONArray("maps").optJSONObject(0);
            // The last constructor argument is the interaction; in this single-item path it is
            // null, while the list parser fills it from the "interaction" object.
            return new Map(
                    map.optLong("id"),
                    map.optString("name"),
                    map.optString("creator"),
                    map.optLong("creator_uid"),
                    map.optInt("creator_rank"),
                    map.optString("description"),
                    map.optString("video_id"),
                    map.optString("version"),
                    map.optInt("progress"),
                    map.optLong("views"),
                    map.optInt("downloads"),
                    map.optInt("rating"),
                    map.optInt("featured"),
                    map.optInt("status"),
                    map.optBoolean("liked", false),
                    NumberUtils.getMillisecondsFromTimestamp(map.optString("created_at")),
                    NumberUtils.getMillisecondsFromTimestamp(map.optString("updated_at")),
                    Helper.jsonArrayToArrayList(map.optJSONArray("tags")),
                    Helper.jsonArrayToArrayList(map.optJSONArray("screenshots")),
                    null
            );
        }
        // Mods add a target version and a format code to the fields shared with maps, in the
        // argument order the Mod constructor expects.
        if (root.optJSONArray("mods") != null) {
            JSONObject mod = root.optJSONArray("mods").optJSONObject(0);
            return new Mod(
                    mod.optLong("id"),
                    mod.optString("name"),
                    mod.optString("creator"),
                    mod.optLong("creator_uid"),
                    mod.optInt("creator_rank"),
                    mod.optString("description"),
                    mod.optString("video_id"),
                    mod.optString("version"),
                    mod.optString("target_version"),
                    mod.optInt("format"),
                    mod.optInt("progress"),
                    mod.optLong("views"),
                    mod.optInt("downloads"),
                    mod.optInt("rating"),
                    mod.optInt("featured"),
                    mod.optInt("status"),
                    mod.optBoolean("liked", false),
                    NumberUtils.getMillisecondsFromTimestamp(mod.optString("created_at")),
                    NumberUtils.getMillisecondsFromTimestamp(mod.optString("updated_at")),
                    Helper.jsonArrayToArrayList(mod.optJSONArray("tags")),
                    Helper.jsonArrayToArrayList(mod.optJSONArray("screenshots"))
            );
        }
        // Seeds take the "seed" string field and have no version or progress fields.
        if (root.optJSONArray("seeds") != null) {
            JSONObject seed = root.optJSONArray("seeds").optJSONObject(0);
            return new Seed(
                    seed.optLong("id"),
                    seed.optString("name"),
                    seed.optString("creator"),
                    seed.optLong("creator_uid"),
                    seed.optInt("creator_rank"),
                    seed.optString("description"),
                    seed.optString("video_id"),
                    seed.optString("seed"),
                    seed.optLong("views"),
                    seed.optInt("downloads"),
                    seed.optInt("rating"),
                    seed.optInt("featured"),
                    seed.optInt("status"),
                    seed.optBoolean("liked", false),
                    NumberUtils.getMillisecondsFromTimestamp(seed.optString("created_at")),
                    NumberUtils.getMillisecondsFromTimestamp(seed.optString("updated_at")),
                    Helper.jsonArrayToArrayList(seed.optJSONArray("tags")),
                    Helper.jsonArrayToArrayList(seed.optJSONArray("screenshots"))
            );
        }
        // Server.getStatusFromJSON receives the whole server object, so how that status is derived
        // is decided in Server; the separate "status" integer is still passed further down the
        // argument list.
        if (root.optJSONArray("servers") != null) {
            JSONObject server = root.optJSONArray("servers").optJSONObject(0);
            return new Server(
                    server.optLong("id"),
                    server.optString("name"),
                    server.optString("creator"),
                    server.optLong("creator_uid"),
                    server.optInt("creator_rank"),
                    server.optString("description"),
                    server.optString("video_id"),
                    server.optString("banner"),
                    server.optString("country"),
                    server.optString("ip"),
                    server.optInt("port"),
                    Server.getStatusFromJSON(server),
                    server.optLong("views"),
                    server.optInt("downloads"),
                    server.optInt("rating"),
                    server.optInt("featured"),
                    server.optInt("status"),
                    server.optBoolean("liked", false),
                    NumberUtils.getMillisecondsFromTimestamp(server.optString("created_at")),
                    NumberUtils.getMillisecondsFromTimestamp(server.optString("updated_at")),
                    Helper.jsonArrayToArrayList(server.optJSONArray("tags")),
                    Helper.jsonArrayToArrayList(server.optJSONArray("screenshots"))
            );
        }
        // Preview URLs are not read from the JSON but generated from the skin id by
        // getSkinPreviewUrls, so they exist even when the reply has no preview fields.
        if (root.optJSONArray("skins") != null) {
            JSONObject skin = root.optJSONArray("skins").optJSONObject(0);
            return new Skin(
                    skin.optLong("id"),
                    skin.optString("name"),
                    skin.optString("creator"),
                    skin.optLong("creator_uid"),
                    skin.optInt("creator_rank"),
                    skin.optString("description"),
                    skin.optString("video_id"),
                    skin.optString("version"),
                    skin.optInt("template"),
                    skin.optInt("progress"),
                    getSkinPreviewUrls(skin.optLong("id")),
                    skin.optLong("views"),
                    skin.optInt("downloads"),
                    skin.optInt("rating"),
                    skin.optInt("featured"),
                    skin.optInt("status"),
                    skin.optBoolean("liked", false),
                    NumberUtils.getMillisecondsFromTimestamp(skin.optString("created_at")),
                    NumberUtils.getMillisecondsFromTimestamp(skin.optString("updated_at")),
                    Helper.jsonArrayToArrayList(skin.optJSONArray("tags")),
                    Helper.jsonArrayToArrayList(skin.optJSONArray("screenshots"))
            );
        }
        // Texture packs read "resolution" before "version", an order that differs from the other
        // types and must match the TexturePack constructor.
        if (root.optJSONArray("texturepacks") != null) {
            JSONObject tp = root.optJSONArray("texturepacks").optJSONObject(0);
            return new TexturePack(
                    tp.optLong("id"),
                    tp.optString("name"),
                    tp.optString("creator"),
                    tp.optLong("creator_uid"),
                    tp.optInt("creator_rank"),
                    tp.optString("description"),
                    tp.optString("video_id"),
                    tp.optInt("resolution"),
                    tp.optString("version"),
                    tp.optString("target_version"),
                    tp.optInt("progress"),
                    tp.optLong("views"),
                    tp.optInt("downloads"),
                    tp.optInt("rating"),
                    tp.optInt("featured"),
                    tp.optInt("status"),
                    tp.optBoolean("liked", false),
                    NumberUtils.getMillisecondsFromTimestamp(tp.optString("created_at")),
                    NumberUtils.getMillisecondsFromTimestamp(tp.optString("updated_at")),
                    Helper.jsonArrayToArrayList(tp.optJSONArray("tags")),
                    Helper.jsonArrayToArrayList(tp.optJSONArray("screenshots"))
            );
        }
        // Among the single-item branches, only blogs parse an "interaction" object; blogs also
        // have no downloads count.
        if (root.optJSONArray("blogs") != null) {
            JSONObject blog = root.optJSONArray("blogs").optJSONObject(0);
            return new Blog(
                    blog.optLong("id"),
                    blog.optString("name"),
                    blog.optString("creator"),
                    blog.optLong("creator_uid"),
                    blog.optInt("creator_rank"),
                    blog.optString("description"),
                    blog.optString("video_id"),
                    blog.optLong("views"),
                    blog.optInt("rating"),
                    blog.optInt("featured"),
                    blog.optInt("status"),
                    blog.optBoolean("liked", false),
                    NumberUtils.getMillisecondsFromTimestamp(blog.optString("created_at")),
                    NumberUtils.getMillisecondsFromTimestamp(blog.optString("updated_at")),
                    Helper.jsonArrayToArrayList(blog.optJSONArray("tags")),
                    Helper.jsonArrayToArrayList(blog.optJSONArray("screenshots")),
                    parseInteraction(blog.optJSONObject("interaction"))
            );
        }

        // Reached when no known category array is present in the root.
        return null;
    }

    /**
     * Parses a list reply by concatenating every category array found in the root, in the order
     * maps, mods, seeds, servers, skins, texturepacks, blogs, so a root with two mods and one blog
     * yields [mod, mod, blog]. Unlike getContent, every present array is read in full. A root with
     * none of these keys yields an empty list, never null.
     */
    private static List<Content> getContentList(JSONObject root) {
        // Created fresh on each call, so the caller owns the returned list and may change it.
        List<Content> content = new ArrayList<>();

        JSONArray maps = root.optJSONArray("maps");
        // An absent key, or one whose value is not an array, is skipped because optJSONArray
        // returns null.
        if (maps != null) {
            for (int i = 0; i < maps.length(); i++) {
                JSONObject map = maps.optJSONObject(i);
                // Here Map gets the parsed interaction, so list entries carry one when the server
                // sends it.
                content.add(new Map(
                        map.optLong("id"),
                        map.optString("name"),
                        map.optString("creator"),
                        map.optLong("creator_uid"),
                        map.optInt("creator_rank"),
                        map.optString("description"),
                        map.optString("video_id"),
                        map.optString("version"),
                        map.optInt("progress"),
                        map.optLong("views"),
                        map.optInt("downloads"),
                        map.optInt("rating"),
                        map.optInt("featured"),
                        map.optInt("status"),
                        map.optBoolean("liked", false),
                        NumberUtils.getMillisecondsFromTimestamp(map.optString("created_at")),
                        NumberUtils.getMillisecondsFromTimestamp(map.optString("updated_at")),
                        Helper.jsonArrayToArrayList(map.optJSONArray("tags")),
                        Helper.jsonArrayToArrayList(map.optJSONArray("screenshots")),
                        parseInteraction(map.optJSONObject("interaction"))
                ));
            }
        }
        // Mods follow maps in the result, so their order in the list depends on this block order
        // and not on the JSON key order.
        JSONArray mods = root.optJSONArray("mods");
        if (mods != null) {
            for (int i = 0; i < mods.length(); i++) {
                JSONObject mod = mods.optJSONObject(i);
                content.add(new Mod(
                        mod.optLong("id"),
                        mod.optString("name"),
                        mod.optString("creator"),
                        mod.optLong("creator_uid"),
                        mod.optInt("creator_rank"),
                        mod.optString("description"),
                        mod.optString("video_id"),
                        mod.optString("version"),
                        mod.optString("target_version"),
                        mod.optInt("format"),
                        mod.optInt("progress"),
                        mod.optLong("views"),
                        mod.optInt("downloads"),
                        mod.optInt("rating"),
                        mod.optInt("featured"),
                        mod.optInt("status"),
                        mod.optBoolean("liked", false),
                        NumberUtils.getMillisecondsFromTimestamp(mod.optString("created_at")),
                        NumberUtils.getMillisecondsFromTimestamp(mod.optString("updated_at")),
                        Helper.jsonArrayToArrayList(mod.optJSONArray("tags")),
                        Helper.jsonArrayToArrayList(mod.optJSONArray("screenshots"))
                ));
            }
        }
        JSONArray seeds = root.optJSONArray("seeds");
        if (seeds != null) {
            for (int i = 0; i < seeds.length(); i++) {
                JSONObject seed = seeds.optJSONObject(i);
                // Seeds are the only category whose loop checks for elements that are not JSON
                // objects and skips them.
                if (seed != null) {
                    content.add(new Seed(
                            seed.optLong("id"),
                            seed.optString("name"),
                            seed.optString("creator"),
                            seed.optLong("creator_uid"),
                            seed.optInt("creator_rank"),
                            seed.optString("description"),
                            seed.optString("video_id"),
                            seed.optString("seed"),
                            seed.optLong("views"),
                            seed.optInt("downloads"),
                            seed.optInt("rating"),
                            seed.optInt("featured"),
                            seed.optInt("status"),
                            seed.optBoolean("liked", false),
                            NumberUtils.getMillisecondsFromTimestamp(seed.optString("created_at")),
                            NumberUtils.getMillisecondsFromTimestamp(seed.optString("updated_at")),
                            Helper.jsonArrayToArrayList(seed.optJSONArray("tags")),
                            Helper.jsonArrayToArrayList(seed.optJSONArray("screenshots"))
                    ));
                }
            }
        }
        // The status of each server is derived by Server.getStatusFromJSON from the whole object,
        // as in the single-item path.
        JSONArray servers = root.optJSONArray("servers");
        if (servers != null) {
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.optJSONObject(i);
                content.add(new Server(
                        server.optLong("id"),
                        server.optString("name"),
                        server.optString("creator"),
                        server.optLong("creator_uid"),
                        server.optInt("creator_rank"),
                        server.optString("description"),
                        server.optString("video_id"),
                        server.optString("banner"),
                        server.optString("country"),
                        server.optString("ip"),
                        server.optInt("port"),
                        Server.getStatusFromJSON(server),
                        server.optLong("views"),
                        server.optInt("downloads"),
                        server.optInt("rating"),
                        server.optInt("featured"),
                        server.optInt("status"),
                        server.optBoolean("liked", false),
                        NumberUtils.getMillisecondsFromTimestamp(server.optString("created_at")),
                        NumberUtils.getMillisecondsFromTimestamp(server.optString("updated_at")),
                        Helper.jsonArrayToArrayList(server.optJSONArray("tags")),
                        Helper.jsonArrayToArrayList(server.optJSONArray("screenshots"))
                ));
            }
        }
        JSONArray skins = root.optJSONArray("skins");
        if (skins != null) {
            for (int i = 0; i < skins.length(); i++) {
                JSONObject skin = skins.optJSONObject(i);
                // Each skin gets three generated preview URLs from its id, as in getContent.
                content.add(new Skin(
                        skin.optLong("id"),
                        skin.optString("name"),
                        skin.optString("creator"),
                        skin.optLong("creator_uid"),
                        skin.optInt("creator_rank"),
                        skin.optString("description"),
                        skin.optString("video_id"),
                        skin.optString("version"),
                        skin.optInt("template"),
                        skin.optInt("progress"),
                        getSkinPreviewUrls(skin.optLong("id")),
                        skin.optLong("views"),
                        skin.optInt("downloads"),
                        skin.optInt("rating"),
                        skin.optInt("featured"),
                        skin.optInt("status"),
                        skin.optBoolean("liked", false),
                        NumberUtils.getMillisecondsFromTimestamp(skin.optString("created_at")),
                        NumberUtils.getMillisecondsFromTimestamp(skin.optString("updated_at")),
                        Helper.jsonArrayToArrayList(skin.optJSONArray("tags")),
                        Helper.jsonArrayToArrayList(skin.optJSONArray("screenshots"))
                ));
            }
        }
        JSONArray texturepacks = root.optJSONArray("texturepacks");
        if (texturepacks != null) {
            for (int i = 0; i < texturepacks.length(); i++) {
                JSONObject tp = texturepacks.optJSONObject(i);
                // Texture packs keep the same "resolution"-before-"version" argument order as in
                // the single-item parser.
                content.add(new TexturePack(
                        tp.optLong("id"),
                        tp.optString("name"),
                        tp.optString("creator"),
                        tp.optLong("creator_uid"),
                        tp.optInt("creator_rank"),
                        tp.optString("description"),
                        tp.optString("video_id"),
                        tp.optInt("resolution"),
                        tp.optString("version"),
                        tp.optString("target_version"),
                        tp.optInt("progress"),
                        tp.optLong("views"),
                        tp.optInt("downloads"),
                        tp.optInt("rating"),
                        tp.optInt("featured"),
                        tp.optInt("status"),
                        tp.optBoolean("liked", false),
                        NumberUtils.getMillisecondsFromTimestamp(tp.optString("created_at")),
                        NumberUtils.getMillisecondsFromTimestamp(tp.optString("updated_at")),
                        Helper.jsonArrayToArrayList(tp.optJSONArray("tags")),
                        Helper.jsonArrayToArrayList(tp.optJSONArray("screenshots"))
                ));
            }
        }
        // Blogs are handled last, so in a mixed reply they follow all other categories.
        JSONArray blogs = root.optJSONArray("blogs");
        if (blogs != null) {
            for (int i = 0; i < blogs.length(); i++) {
                JSONObject blog = blogs.optJSONObject(i);
                // Blogs parse their interaction here as well, so list and single views of a blog
                // carry the same data.
                content.add(new Blog(
                        blog.optLong("id"),
                        blog.optString("name"),
                        blog.optString("creator"),
                        blog.optLong("creator_uid"),
                        blog.optInt("creator_rank"),
                        blog.optString("description"),
                        blog.optString("video_id"),
                        blog.optLong("views"),
                        blog.optInt("rating"),
                        blog.optInt("featured"),
                        blog.optInt("status"),
                        blog.optBoolean("liked", false),
                        NumberUtils.getMillisecondsFromTimestamp(blog.optString("created_at")),
                        NumberUtils.getMillisecondsFromTimestamp(blog.optString("updated_at")),
                        Helper.jsonArrayToArrayList(blog.optJSONArray("tags")),
                        Helper.jsonArrayToArrayList(blog.optJSONArray("screenshots")),
                        parseInteraction(blog.optJSONObject("interaction"))
                ));
            }
        }

        // The size equals the sum of the array lengths, minus any seed entries that were not
        // objects.
        return content;
    }

    /**
     * Loads one user profile. A caller without a logged-in id (me == 0) or with a null token gets
     * error code 432 synchronously and no request is made. Otherwise me and token are attached as
     * multipart fields, and the first element of the "user" array becomes a User passed to
     * loadFinished.
     */
    @DebugLog
    public void getUser(final Context context, final long uid, final long me, final String token) {
        // Start time for the elapsed value that sendTimingEvent reports in every outcome of the
        // callback.
        final long startTime = System.currentTimeMillis();
        // Only a null token is rejected here; an empty token passes this check and is sent.
        if (me == 0 || token == null) {
            contentListener.error(new RuntimeException("Not logged-in"), 432, "Not logged-in.");
            return;
        }

        // The boolean passed to API.getUrl is true when the requested uid differs from me, so
        // viewing someone else's profile and viewing one's own take different getUrl choices; the
        // result is then filled with uid.
        final String apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.getUrl(API.URL_GET_USER_INFO, uid != me), uid);
        Ion.with(context)
                .load(apiUrl)
                .setMultipartParameter("me", Long.toString(me))
                .setMultipartParameter("token", token)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception ex, String result) {
                        // A null listener means no one is waiting for the result; the callback
                        // returns before any parsing or timing event.
                        if (contentListener == null) {
                            return;
                        }

                        // A reply is parsed as JSON only when there was no exception, the body is
                        // non-empty and it does not start with the HTML doctype marker; the marker
                        // test is an exact, case-sensitive prefix match.
                        if (ex == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                            JSONObject root;
                            try {
                                root = new JSONObject(result);
                                // getInt throws JSONException when "success" or "code" is missing
                                // or not numeric, which lands in the catch with code 0. A reply
                                // with success 0 and code 200 is not a success and ends in the
                                // final else as an error with code 200.
                                if (root.getInt("success") == 1 && root.getInt("code") == 200) {
                                    // Only the first user object is used; an empty or missing
                                    // "user" array throws JSONException and is reported as an
                                    // error.
                                    JSONObject user = root.getJSONArray("user").getJSONObject(0);

                                    // Counts default to 0 and the three boolean flags to false
                                    // when absent, and both timestamps are converted to
                                    // milliseconds.
                                    User user_ = new User(
                                            user.optLong("uid"),
                                            user.optString("displayName"),
                                            user.optString("avatarUrl"),
                                            user.optString("bannerUrl"),
                                            user.optString("bio"),
                                            user.optString("email"),
                                            user.optInt("diamonds"),
                                            user.optInt("followers"),
                                            user.optInt("totalLikes"),
                                            user.optInt("rank"),
                                            NumberUtils.getMillisecondsFromTimestamp(user.optString("created_at")),
                                            NumberUtils.getMillisecondsFromTimestamp(user.optString("last_seen")),
                                            user.optBoolean("follows"),
                                            user.optBoolean("isFollowed"),
                                            user.optBoolean("isMe")
                                    );

                                    // The first argument is null, as in every loadFinished call in
                                    // this class.
                                    contentListener.loadFinished(null, user_);
                                    sendTimingEvent(context, "Load User", System.currentTimeMillis() - startTime, apiUrl, "Success");
                                    // Returning here keeps the trailing "Error" timing event from
                                    // being sent as well.
                                    return;
                                } else if (root.getInt("code") == 404) {
                                    // Tested after the success check, so a 404 code is reported as
                                    // empty whatever "success" holds.
                                    contentListener.empty();
                                    // Empty results get their own timing label and return early
                                    // for the same reason as the success branch.
                                    sendTimingEvent(context, "Load User", System.currentTimeMillis() - startTime, apiUrl, "Empty");
                                    return;
                                } else {
                                    // Any other code is forwarded with the server's "message"; if
                                    // that field is missing, getString throws and the catch
                                    // reports code 0 instead.
                                    contentListener.error(null, root.getInt("code"), root.getString("message"));
                                }
                            } catch (JSONException jsonEx) {
                                // JSON failures use code 0 and the exception's own message.
                                contentListener.error(jsonEx, 0, jsonEx.getLocalizedMessage());
                            }
                        } else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                            // Code 928 marks an HTML page in place of JSON; this branch tests only
                            // the body, so it also runs when an exception came with an HTML body.
                            contentListener.error(null, 928, "They are trying to show you a HTML Site.");
                            // Helper.showErrorPage gets both the request URL and the HTML so the
                            // page can be shown to the user.
                            Helper.showErrorPage(context, apiUrl, result);
                        } else {
                            // Transport failures and empty bodies end here with code 0; when ex is
                            // null or has no message, a fixed text is used, so the message is
                            // never empty.
                            contentListener.error(ex, 0, ex != null && !TextUtils.isEmpty(ex.getLocalizedMessage()) ?
                                    ex.getLocalizedMessage() : "No exception Message.");
                        }
                        // Reached by every outcome that did not return early: server error codes,
                        // JSON failures, HTML pages and transport errors.
                        sendTimingEvent(context, "Load User", System.currentTimeMillis() - startTime, apiUrl, "Error");
                    }
                });
    }

    /**
     * Loads one content item by type and id. contentType 1 to 7 selects map, mod, seed, server,
     * skin, texture pack or blog, and the reply is parsed by getContent. The context must be a
     * UTKActivity, because its utkApplication field decides whether the replica is used.
     */
    @DebugLog
    public void getSingleContent(final Context context, int contentType, long contentId, long me, String token) {
        final long startTime = System.currentTimeMillis();
        boolean utkReplica = false;
        // An API_STATUS of 2 or more switches to the replica; this threshold is higher than the 1
        // used by getContentList(Context, String).
        if (((UTKActivity) context).utkApplication.API_STATUS >= 2) {
            utkReplica = true;
        }
        final String apiUrl;
        // Example: contentType 5 with contentId 42 fills API.URL_SKIN_GET with 42 and passes the
        // result through API.getUrl with the replica flag.
        switch (contentType) {
            case 1:
                apiUrl = API.getUrl(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MAP_GET, contentId), utkReplica);
                break;
            case 2:
                apiUrl = API.getUrl(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MOD_GET, contentId), utkReplica);
                break;
            case 3:
                apiUrl = API.getUrl(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SEED_GET, contentId), utkReplica);
                break;
            case 4:
                apiUrl = API.getUrl(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SERVER_GET, contentId), utkReplica);
                break;
            case 5:
                apiUrl = API.getUrl(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SKIN_GET, contentId), utkReplica);
                break;
            case 6:
                apiUrl = API.getUrl(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_TEXTUREPACK_GET, contentId), utkReplica);
                break;
            case 7:
                apiUrl = API.getUrl(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_BLOG_GET, contentId), utkReplica);
                break;
            // Any type outside 1 to 7 leaves apiUrl null, and that null is still handed to
            // Ion.load.
            default:
                apiUrl = null;
                break;
        }
        // noCache makes Ion fetch this reply from the server instead of serving it from its
        // response cache.
        Builders.Any.B ion = Ion.with(context)
                .load(apiUrl)
                .noCache();

        // Credentials are only sent when not using the replica and a user is logged in
        (!utkReplica && me != 0 && !TextUtils.isEmpty(token)
                ? ion.setMultipartParameter("me", Long.toString(me))
                .setMultipartParameter("token", TextUtils.isEmpty(token) ? "" : token)
                .asString()
                : ion.asString()).setCallback(new FutureCallback<String>() {
            @Override
            @DebugLog
            public void onCompleted(Exception ex, String result) {
                // Results for a cleared listener are dropped, with no timing event.
                if (contentListener == null) {
                    return;
                }

                // The same three-way split as in getUser: JSON reply, HTML page, or transport
                // failure.
                if (ex == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                    JSONObject root;
                    try {
                        root = new JSONObject(result);
                        // Both "success" must be 1 and "code" must be 200; a missing key throws
                        // into the catch below.
                        if (root.getInt("success") == 1 && root.getInt("code") == 200) {
                            // getContent may return null when the reply has no known category
                            // array; that null is passed on as is.
                            Content content = getContent(root);
                            contentListener.loadFinished(null, content);
                            // The category "Load Single Content" groups these hits apart from user
                            // and list loads.
                            sendTimingEvent(context, "Load Single Content", System.currentTimeMillis() - startTime, apiUrl, "Success");
                            return;
                        } else if (root.getInt("code") == 404) {
                            // A 404 code is reported as empty, whatever "success" holds.
                            contentListener.empty();
                            sendTimingEvent(context, "Load Single Content", System.currentTimeMillis() - startTime, apiUrl, "Empty");
                            return;
                        } else {
                            // Other codes go to the listener with the server message and then fall
                            // through to the "Error" timing event.
                            contentListener.error(null, root.getInt("code"), root.getString("message"));
                        }
                    } catch (JSONException e) {
                        // JSON failures use code 0 with the parser message.
                        contentListener.error(e, 0, e.getLocalizedMessage());
                    }
                } else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                    // Code 928 is used for HTML pages here as in the other callbacks.
                    contentListener.error(null, 928, "They are trying to show you a HTML Site.");
                    Helper.showErrorPage(context, apiUrl, result);
                } else {
                    // Transport failures and empty bodies use code 0 and a fixed text when the
                    // exception gives no message.
                    contentListener.error(ex, 0, ex != null && !TextUtils.isEmpty(ex.getLocalizedMessage()) ?
                            ex.getLocalizedMessage() : "No exception Message.");
                }
                // Reached only by error outcomes, since success and empty returned earlier.
                sendTimingEvent(context, "Load Single Content", System.currentTimeMillis() - startTime, apiUrl, "Error");
            }
        });
    }

    /**
     * Gets the content list for the user's feed.
     *
     * @param context     Calling context
     * @param me          User id of logged-in user
     * @param contentType Content type
     * @param page        Requested page
     */
    public void getContentListFeed(Context context, long me, int contentType, int page) {
        // Maps and blogs (types 1 and 7) use the interactions endpoint and other types the plain
        // feed; both templates receive contentType, me and page in that order, so type 7, user 55
        // and page 2 fill them with (7, 55, 2).
        String apiUrl = API.URL_GET_FEED;
        if (contentType == 1 || contentType == 7) {
            apiUrl = API.URL_GET_INTERACTIONS;
        }
        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, apiUrl, contentType, me, page);
        // The request and parsing go through getContentList(Context, String), so the context must
        // be a UTKActivity here too.
        getContentList(context, apiUrl);
    }

    /**
     * Gets the content list for a single user's profile.
     *
     * @param context     Calling context
     * @param uid         User id of requested user
     * @param contentType Content type
     * @param page        Requested page
     * @param me          User id of logged-in user
     */
    public void getContentListUser(Context context, long uid, int contentType, int page, long me) {
        // Own profile (uid == me) and other profiles use different flag pairs for API.getUrl:
        // (false, true) for self and (true, false) otherwise; the resulting URL goes through
        // getUrl a second time inside getContentList(Context, String).
        String apiUrl = uid == me ? API.getUrl(API.URL_GET_USER_CONTENT, false, true) :
                API.getUrl(API.URL_GET_USER_CONTENT, true, false);
        // The template is filled with uid, contentType and page, in that order.
        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, apiUrl, uid, contentType, page);
        getContentList(context, apiUrl);
    }

    /**
     * Gets the content list.
     *
     * @param context Calling context
     * @param page    Requested page
     */
    public void getContentList(Context context, int contentType, int sortType, int limit, int page) {
        // Picks one URL template per content type and sort type, then hands the filled URL to
        // getContentList(Context, String). page is used only by the list templates in the default
        // branches of types 1 to 6; the featured, new, top and trending templates take limit
        // alone, or the user's language id and then limit for the localized ones.
        String apiUrl;

        // Sort types: 1001 featured, 1002 new, 1003 top, 1004 trending
        switch (contentType) {
            case 1:
                // Maps use localized templates for new and trending, which take the language id
                // before limit.
                switch (sortType) {
                    case 1002:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MAPS_GET_TOP_NEW_LOCALIZED, LocaleUtils.getUserLanguage().getId(), limit);
                        break;
                    case 1003:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MAPS_GET_TOP, limit);
                        break;
                    case 1001:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MAPS_GET_FEATURED, limit);
                        break;
                    case 1004:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MAPS_GET_TRENDING_LOCALIZED,
                                LocaleUtils.getUserLanguage().getId(), limit);
                        break;
                    default:
                        // Sort types other than the four named ones go into the list template as
                        // its first argument, followed by limit and page; sortType 5, limit 20 and
                        // page 3 fill URL_MAPS_GET_LIST with (5, 20, 3).
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MAPS_GET_LIST, sortType, limit, page);
                        break;
                }
                break;
            case 2:
                // Mods have no localized templates; the four named sorts take limit only.
                switch (sortType) {
                    case 1002:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MODS_GET_TOP_NEW, limit);
                        break;
                    case 1003:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MODS_GET_TOP, limit);
                        break;
                    case 1001:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MODS_GET_FEATURED, limit);
                        break;
                    case 1004:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MODS_GET_TRENDING, limit);
                        break;
                    default:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_MODS_GET_LIST, sortType, limit, page);
                        break;
                }
                break;
            case 3:
                // Seeds, like maps, use localized templates for new and trending only.
                switch (sortType) {
                    case 1002:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SEEDS_GET_TOP_NEW_LOCALIZED, LocaleUtils.getUserLanguage().getId(), limit);
                        break;
                    case 1003:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SEEDS_GET_TOP, limit);
                        break;
                    case 1004:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SEEDS_GET_TRENDING_LOCALIZED,
                                LocaleUtils.getUserLanguage().getId(), limit);
                        break;
                    case 1001:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SEEDS_GET_FEATURED, limit);
                        break;
                    default:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SEEDS_GET_LIST, sortType, limit, page);
                        break;
                }
                break;
            case 4:
                // Servers have the four fixed sorts, none of them localized.
                switch (sortType) {
                    case 1003:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SERVERS_GET_TOP, limit);
                        break;
                    case 1002:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SERVERS_GET_TOP_NEW, limit);
                        break;
                    case 1001:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SERVERS_GET_FEATURED, limit);
                        break;
                    case 1004:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SERVERS_GET_TRENDING, limit);
                        break;
                    default:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SERVERS_GET_LIST, sortType, limit, page);
                        break;
                }
                break;
            case 5:
                // Skins use localized templates for new and trending, and plain ones for top and
                // featured.
                switch (sortType) {
                    case 1002:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SKINS_GET_TOP_NEW_LOCALIZED, LocaleUtils.getUserLanguage().getId(), limit);
                        break;
                    case 1003:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SKINS_GET_TOP, limit);
                        break;
                    case 1004:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SKINS_GET_TRENDING_LOCALIZED,
                                LocaleUtils.getUserLanguage().getId(), limit);
                        break;
                    case 1001:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SKINS_GET_FEATURED, limit);
                        break;
                    default:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SKINS_GET_LIST, sortType, limit, page);
                        break;
                }
                break;
            case 6:
                // Texture packs have no localized templates; page is only used in the default list
                // template.
                switch (sortType) {
                    case 1002:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_TEXTUREPACKS_GET_TOP_NEW, limit);
                        break;
                    case 1003:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_TEXTUREPACKS_GET_TOP, limit);
                        break;
                    case 1001:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_TEXTUREPACKS_GET_FEATURED, limit);
                        break;
                    case 1004:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_TEXTUREPACKS_GET_TRENDING, limit);
                        break;
                    default:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_TEXTUREPACKS_GET_LIST, sortType, limit, page);
                        break;
                }
                break;
            case 7:
                // Blogs have no featured or top templates: 1001, 1003 and any unknown sort fall to
                // the default, which requests the non-localized new list with limit only and
                // ignores page.
                switch (sortType) {
                    case 1002:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_BLOGS_GET_TOP_NEW_LOCALIZED, LocaleUtils.getUserLanguage().getId(), limit);
                        break;
                    case 1004:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_BLOGS_GET_TRENDING_LOCALIZED,
                                LocaleUtils.getUserLanguage().getId(), limit);
                        break;
                    default:
                        apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_BLOGS_GET_TOP_NEW, limit);
                        break;
                }
                break;
            // An unknown content type is reported synchronously as error 6551 through the
            // listener, which must therefore be set, and no request is started.
            default:
                contentListener.error(new MalformedURLException("No url could be built for parameters: "
                        + contentType + ";" + sortType + ";" + limit + ";" + page), 6551, "That's an error that should " +
                        "never happened, but still happened to you. Please report this.");
                return;
        }

        // apiUrl is a filled template without replica handling at this point; that handling is
        // applied inside the two-argument overload.
        getContentList(context, apiUrl);
    }

    /**
     * Runs a list request for a fully formatted URL and parses the "content" object of a 200 reply
     * with getContentList(JSONObject). Ion receives the application context, while the original
     * context is cast to UTKActivity to read API_STATUS, so the caller must pass an activity of
     * that type.
     */
    public void getContentList(final Context context, final String apiUrl_) {
        final long startTime = System.currentTimeMillis();
        // An API_STATUS of 1 or more passes true to API.getUrl; the timing events report apiUrl_
        // as given, before getUrl changes it.
        Ion.with(context.getApplicationContext())
                .load(API.getUrl(apiUrl_, ((UTKActivity) context).utkApplication.API_STATUS >= 1))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception ex, String result) {
                        // A cleared listener drops the result and skips the timing event.
                        if (contentListener == null) {
                            return;
                        }

                        if (ex == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                            JSONObject root;
                            try {
                                root = new JSONObject(result);
                                // Success needs both "success" 1 and "code" 200; anything else
                                // falls to the 404 test or to the error branch.
                                if (root.getInt("success") == 1 && root.getInt("code") == 200) {
                                    // The list is read from "content", not from the root; a
                                    // missing "content" object throws and is reported by the
                                    // catch.
                                    List<Content> content = getContentList(root.getJSONObject("content"));
                                    contentListener.loadFinished(null, content);
                                    sendTimingEvent(context, "Load Content List", System.currentTimeMillis() - startTime, apiUrl_, "Success");
                                    return;
                                } else if (root.getInt("code") == 404) {
                                    // A 404 code means an empty list or page, reported through
                                    // empty with its own timing label.
                                    contentListener.empty();
                                    sendTimingEvent(context, "Load Content List", System.currentTimeMillis() - startTime, apiUrl_, "Empty");
                                    return;
                                } else {
                                    // Other server codes are forwarded with the server's message.
                                    contentListener.error(null, root.getInt("code"), root.getString("message"));
                                }
                            } catch (JSONException jsonEx) {
                                // This callback appends the raw server body to the JSON error
                                // message, so the message can be long.
                                contentListener.error(jsonEx, 0, jsonEx.getLocalizedMessage() + " Server Response: " + result);
                            }
                        } else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                            // HTML bodies get code 928 and are also shown through
                            // Helper.showErrorPage.
                            contentListener.error(null, 928, "They are trying to show you a HTML Site.");
                            Helper.showErrorPage(context, apiUrl_, result);
                        } else {
                            // Transport failures and empty bodies use code 0 with a fallback text
                            // when the exception gives no message.
                            contentListener.error(ex, 0, ex != null && !TextUtils.isEmpty(ex.getLocalizedMessage()) ?
                                    ex.getLocalizedMessage() : "No exception Message.");
                        }
                        // Reached by all error outcomes; success and empty returned earlier.
                        sendTimingEvent(context, "Load Content List", System.currentTimeMillis() - startTime, apiUrl_, "Error");
                    }
                });
    }

    /**
     * Searches content of one type. The query is percent-encoded with Uri.encode, then placed in
     * the template after contentType and before page and the user's language id. The URL is loaded
     * as built, without API.getUrl or replica handling, and this method sends no timing events.
     */
    @DebugLog
    public void getContentListBySearch(final Context context, int contentType, String searchQuery, int page) {
        // Example: the query "red house" is inserted as "red%20house", so spaces and reserved
        // characters cannot break the URL.
        final String apiUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_SEARCH,
                contentType, Uri.encode(searchQuery), page, LocaleUtils.getUserLanguage().getId());
        Ion.with(context)
                .load(apiUrl)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception ex, String result) {
                        // A cleared listener drops the search result.
                        if (contentListener == null) {
                            return;
                        }

                        if (ex == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                            JSONObject root;
                            try {
                                root = new JSONObject(result);
                                // No early returns are needed in this callback, since no timing
                                // event follows the branches.
                                if (root.getInt("success") == 1 && root.getInt("code") == 200) {
                                    // Search replies use the same "content" layout as list replies
                                    // and the same parser.
                                    List<Content> content = getContentList(root.getJSONObject("content"));
                                    contentListener.loadFinished(null, content);
                                } else if (root.getInt("code") == 404) {
                                    // A 404 code is reported as an empty search result.
                                    contentListener.empty();
                                } else {
                                    // Other codes are forwarded with the server message; a missing
                                    // message throws into the catch.
                                    contentListener.error(null, root.getInt("code"), root.getString("message"));
                                }
                            } catch (JSONException jsonEx) {
                                // JSON failures use code 0 and, unlike the list callback, do not
                                // append the server body.
                                contentListener.error(jsonEx, 0, jsonEx.getLocalizedMessage());
                            }
                        } else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                            // HTML pages get code 928 and are shown through Helper.showErrorPage.
                            contentListener.error(null, 928, "They are trying to show you a HTML Site.");
                            Helper.showErrorPage(context, apiUrl, result);
                        } else {
                            // Transport failures and empty bodies use code 0 and a fallback text
                            // when the exception gives no message.
                            contentListener.error(ex, 0, ex != null && !TextUtils.isEmpty(ex.getLocalizedMessage()) ?
                                    ex.getLocalizedMessage() : "No exception Message.");
                        }
                    }
                });
    }

    /**
     * Replaces the listener and returns this so the call can be chained, as in new
     * GetContent().setLoadListener(l).getUser(...). Passing null makes pending callbacks drop
     * their results.
     */
    public GetContent setLoadListener(GetContentListener listener) {
        contentListener = listener;
        return this;
    }

    /**
     * Sends one analytics timing hit: category names the request kind, value is the elapsed
     * milliseconds, variable is the request URL and label is "Success", "Empty" or "Error".
     */
    @DebugLog
    private void sendTimingEvent(Context context, String category, long time, String variable, String label) {
        Tracker trackerToUse;
        // Uses the shared tracker when the application object is a UTKApplication; otherwise a new
        // tracker is built from the global_tracker XML configuration on each call.
        if (context.getApplicationContext() instanceof UTKApplication) {
            trackerToUse = ((UTKApplication) context.getApplicationContext()).getTracker();
        } else {
            trackerToUse = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
        }
        // Strip the API host and the user id from the reported url
        if (variable != null && variable.startsWith(Constants.PROTOCOL + "api.content-hub.example")) {
            // Both removals run only for URLs on that host; other URLs are reported unchanged.
            // replaceFirst treats its argument as a regular expression, so the dots in the host
            // match any character.
            variable = variable.replaceFirst("(" + Constants.PROTOCOL + "api.content-hub.example)", "");
            // Then every "me=" followed by digits is removed, leaving the separators around it:
            // "/list?me=55&page=2" becomes "/list?&page=2".
            variable = variable.replaceAll("(me=)([0-9]+)", "");
        }
        // The hit is built from the four values and handed straight to the tracker; no other
        // fields are set.
        trackerToUse.send(new HitBuilders.TimingBuilder()
                .setCategory(category)
                .setValue(time)
                .setVariable(variable)
                .setLabel(label)
                .build());
    }
}
