/*
 * Holds one user's id, name and avatar URL; the presenter compares participants by uid alone.
 */
package io.utk.ui.features.messaging.group

data class Participant(val uid: Long, val displayName: String, val avatarUrl: String)
