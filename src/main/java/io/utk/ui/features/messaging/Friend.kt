/*
 * Holds a personal-chat recipient built from a friend JSON object, with value equality over all
 * four fields, including the private rank.
 */
package io.utk.ui.features.messaging

import io.utk.ui.features.messaging.model.Conversation

import org.json.JSONObject

internal class Friend(val uid: Long,
                      val name: String,
                      val avatar: String,
                      private val rank: Int) : Recipient(type = Conversation.Type.PERSONAL.type) {

    companion object {
        /**
         * uid, name, avatar and rank are all required; a missing or mistyped key makes the
         * JSONObject getter throw.
         */
        fun parse(friendJsonObject: JSONObject): Friend {
            return Friend(uid = friendJsonObject.getLong("uid"),
                    name = friendJsonObject.getString("name"),
                    avatar = friendJsonObject.getString("avatar"),
                    rank = friendJsonObject.getInt("rank"))
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Friend) return false

        if (uid != other.uid) return false
        if (name != other.name) return false
        if (avatar != other.avatar) return false
        if (rank != other.rank) return false

        return true
    }

    /**
     * Combines the same four fields as equals with the multiplier 31, so friends that are equal
     * hash alike; rank is added as its plain Int value.
     */
    override fun hashCode(): Int {
        var result = uid.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + avatar.hashCode()
        result = 31 * result + rank
        return result
    }

    override fun toString(): String {
        return "Friend(uid=$uid, name=$name, avatar=$avatar, rank=$rank)"
    }

}
