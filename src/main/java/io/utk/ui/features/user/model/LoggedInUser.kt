/*
 * Holds one account's credentials and profile, and builds its image URLs by formatting URL
 * templates with the uid or rank.
 */
package io.utk.ui.features.user.model

import io.utk.Constants
import io.utk.util.API

/**
 * An account of type "io.utk.account" that holds an auth token: who the app acts as in requests
 * ("me" = uid, "token").
 */
class LoggedInUser(val uid: Long, val token: String, val name: String, val rank: Int) {

    val avatarUrl: String
        get() = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, uid)

    val bannerUrl: String
        get() = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_BANNER, uid)

    val rankBadgeUrl: String
        get() = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_RANK_BADGE, rank)

    /**
     * Leaves the token out, so logging a user does not print it.
     */
    override fun toString() = "LoggedInUser(uid=$uid, name=$name, rank=$rank)"
}
