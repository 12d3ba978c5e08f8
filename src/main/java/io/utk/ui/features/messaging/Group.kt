/*
 * Holds a group-chat recipient built from a group JSON object, with value equality over id, name,
 * avatar and creation time.
 */
package io.utk.ui.features.messaging

import io.utk.ui.features.messaging.model.Conversation
import io.utk.util.NumberUtils

import org.json.JSONObject

internal class Group(val id: Long,
                     val name: String,
                     val avatar: String,
                     private val createdAt: Long) : Recipient(type = Conversation.Type.GROUP.type) {

    companion object {
        /**
         * created_at arrives as a timestamp string and is stored as milliseconds through
         * NumberUtils; every key is required, so a missing one throws.
         */
        fun parse(groupJsonObject: JSONObject): Group {
            return Group(id = groupJsonObject.getLong("id"),
                    name = groupJsonObject.getString("name"),
                    avatar = groupJsonObject.getString("avatar"),
                    createdAt = NumberUtils.getMillisecondsFromTimestamp(groupJsonObject.getString("created_at")))
        }
    }

    /**
     * Two groups with the same id but a different name, avatar or creation time are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Group) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (avatar != other.avatar) return false
        if (createdAt != other.createdAt) return false

        return true
    }

    /**
     * Uses the same fields as equals, so equal groups always produce the same hash.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + avatar.hashCode()
        result = 31 * result + createdAt.hashCode()
        return result
    }

    override fun toString(): String {
        return "Group(id=$id, name=$name, avatar=$avatar, createdAt=$createdAt)"
    }

}
