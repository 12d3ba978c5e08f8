/*
 * Parcelable record of a suggested user; rank and lastOnline are carried along but kept private.
 */
package io.utk.ui.features.user.adapter

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class RecommendedUser(val uid: Long, val displayName: String, val mutualFollowings: Int, private val rank: Int, private val lastOnline: Long) : Parcelable
