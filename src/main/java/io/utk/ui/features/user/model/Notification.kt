/*
 * Persists notifications by reading the whole saved JSON array, appending one object and writing
 * the array back as a string. Each notification becomes a flat object with snake_case keys plus an
 * optional "data" object built from the bundle. getAll rebuilds them in the order they were saved.
 * Bundle values survive only as JSON types, so fromJson restores numbers and booleans by their
 * parsed type and everything else as strings.
 */
package io.utk.ui.features.user.model

import android.content.Context
import android.os.Bundle

import io.utk.util.PreferenceUtils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * An in-app notification saved from a push: its texts, icon, time and the push extras (bundle),
 * which open the matching screen when the notification is tapped. All notifications are kept as
 * a JSON array in the default shared preferences under "notifications".
 */
class Notification(
        val bundle: Bundle?,
        val version: Int,
        val type: Int,
        val status: Int,
        val meName: String,
        val iconUrl: String,
        val title: String,
        val message: String,
        val date: Long
) {

    /**
     * Appends this notification to the saved ones.
     */
    @Throws(JSONException::class)
    fun save(context: Context) {
        // The full array is rewritten on every save; nothing in this class trims or removes
        // entries.
        val all = readArray(context)
        all.put(toJson())
        PreferenceUtils.save(context, KEY, all.toString())
    }

    @Throws(JSONException::class)
    private fun toJson(): JSONObject {
        val json = JSONObject()
                .put("version", version)
                .put("type", type)
                .put("status", status)
                .put("me_name", meName)
                .put("icon_url", iconUrl)
                .put("title", title)
                .put("message", message)
                .put("date", date)
        if (bundle != null) {
            val data = JSONObject()
            for (key in bundle.keySet()) {
                // wrap keeps strings, numbers and booleans as they are, turns null into
                // JSONObject.NULL, and turns arrays and collections into JSONArrays.
                data.put(key, JSONObject.wrap(bundle.get(key)))
            }
            json.put("data", data)
        }
        return json
    }

    companion object {
        private const val KEY = "notifications"

        /**
         * Every saved notification, in the order they were saved.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun getAll(context: Context): ArrayList<Notification> {
            val all = readArray(context)
            val notifications = ArrayList<Notification>(all.length())
            for (i in 0 until all.length()) {
                notifications.add(fromJson(all.getJSONObject(i)))
            }
            return notifications
        }

        @Throws(JSONException::class)
        private fun readArray(context: Context): JSONArray {
            val saved = PreferenceUtils.getSavedString(context, KEY)
            // An empty saved string gives an empty array, because parsing "" would throw
            // JSONException.
            return if (saved.isEmpty()) JSONArray() else JSONArray(saved)
        }

        @Throws(JSONException::class)
        private fun fromJson(json: JSONObject): Notification {
            // Without a "data" object the bundle stays null, matching a notification saved without
            // one.
            val bundle = json.optJSONObject("data")?.let { data ->
                Bundle().apply {
                    for (key in data.keys()) {
                        // Example: data {"id": 42, "open": true, "name": "x"} gives putInt,
                        // putBoolean and putString. A nested object or array comes back as its
                        // JSON text.
                        when (val value = data.get(key)) {
                            is Int -> putInt(key, value)
                            is Long -> putLong(key, value)
                            is Double -> putDouble(key, value)
                            is Boolean -> putBoolean(key, value)
                            JSONObject.NULL -> putString(key, null)
                            else -> putString(key, value.toString())
                        }
                    }
                }
            }
            // Every field except data is required, so one malformed entry makes getAll throw
            // instead of skipping it.
            return Notification(bundle,
                    json.getInt("version"),
                    json.getInt("type"),
                    json.getInt("status"),
                    json.getString("me_name"),
                    json.getString("icon_url"),
                    json.getString("title"),
                    json.getString("message"),
                    json.getLong("date"))
        }
    }
}
