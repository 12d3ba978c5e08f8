package io.utk.ui.features.contentlist.model.interaction

/**
 * A friend of the user liked the item; ContentAdapterUtils shows the liker's name in its header.
 */
class LikedByFriendInteraction(val likerUid: Long, val likerName: String, override val time: Long) : Interaction(time)
