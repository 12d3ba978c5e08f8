/*
 * Fills the shared moderation list from the log endpoint. Each object becomes a row titled with
 * the moderator, action and target name, and its details hold the notice and how long ago it
 * happened.
 */
package io.utk.ui.features.moderation;

import io.utk.creator.skin.R;
import io.utk.util.API;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What moderators did (URL_MODERATION_GET_LOG), newest first: who did what to which upload or
 * user, the notice they gave and when.
 */
public class ModerationLogFragment extends ModerationListFragment {

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.moderation_log_title);
    }

    @Override
    public String url() {
        return API.URL_MODERATION_GET_LOG;
    }

    @Override
    public String arrayKey() {
        return "log";
    }

    @Override
    public Entry parse(JSONObject entry) throws JSONException {
        // Only moderator and action are required. The other fields fall back to 0 or "", so a log
        // entry without an upload gets type and id 0.
        return new Entry(entry.optInt("type"), entry.optLong("id"),
                getString(R.string.moderation_log_action, entry.getString("moderator"), entry.getString("action"),
                        entry.optString("name")),
                getString(R.string.moderation_log_details, entry.optString("message"), relativeTime(entry.optString("time"))));
    }
}
