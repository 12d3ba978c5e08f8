/*
 * Kotlin helpers for org.json arrays: an emptiness check and conversion to a list of objects.
 */
package io.utk.common.extensions

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.isEmpty(): Boolean = length() == 0

/**
 * One entry per element, in order; an element that isn't a JSON object gives null.
 */
fun JSONArray.toJSONObjectList(): List<JSONObject?> = (0 until length()).map { optJSONObject(it) }
