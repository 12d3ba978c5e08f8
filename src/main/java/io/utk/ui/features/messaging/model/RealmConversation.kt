/*
 * Stores a conversation row in Realm, holding its kind code, owner uid, messages, and either
 * recipient or group fields. It turns that row into a PersonalConversation, GroupConversation or
 * UnsupportedConversation. The getters pass the nullable stored values to those model factories,
 * which decide which fields must be present. toConversation keeps its first result in a field
 * Realm does not persist and returns that same object on later calls.
 */
package io.utk.ui.features.messaging.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.utk.ui.features.messaging.group.RealmParticipant

@Suppress("MemberVisibilityCanBePrivate")
open class RealmConversation constructor(
        private var type: Int,

        @PrimaryKey
        private var id: Long,

        private var meUid: Long,
        private var lastMessage: Message? = null,
        private var messages: RealmList<Message>? = null,

        /**
         * The other user of a 1-1 conversation; for groups, the group's id and name
         */
        private var recipientUid: Long? = null,
        private var recipientName: String? = null,
        private var recipientAvatarUrl: String? = null,

        private var groupName: String? = null,
        private var groupAvatarUrl: String? = null,
        private var groupParticipants: RealmList<RealmParticipant> = RealmList()
): RealmObject() {

    // Not persisted; holds the result of toConversation()
    @Ignore
    private var cachedMap: Conversation? = null

    /**
     * Realm needs a no-argument constructor to create instances. This one sets type, id and meUid
     * to 0, and type 0 maps to UNSUPPORTED.
     */
    constructor() : this(0, 0, 0)

    fun getId(): Long = id

    fun getMeUid(): Long = meUid

    fun setMeUid(meUid: Long) {
        this.meUid = meUid
    }

    fun getLastMessage(): Message? = lastMessage

    fun getRecipientUid(): Long? = recipientUid

    fun getRecipientName(): String? = recipientName

    fun getRecipientAvatarUrl(): String? = recipientAvatarUrl

    fun getGroupName(): String? = groupName

    fun getGroupAvatarUrl(): String? = groupAvatarUrl

    fun getGroupParticipants(): RealmList<RealmParticipant> = groupParticipants

    /**
     * Uses the same mapping as Conversation.Type.fromInt: 1 gives PERSONAL, 2 gives GROUP, and
     * anything else, including the default 0, gives UNSUPPORTED.
     */
    fun getConversationType(): Conversation.Type {
        return when (type) {
            Conversation.Type.PERSONAL.type -> Conversation.Type.PERSONAL
            Conversation.Type.GROUP.type -> Conversation.Type.GROUP
            else -> Conversation.Type.UNSUPPORTED
        }
    }

    /**
     * When nothing is cached, the factory chosen by type runs and stores its result. Only the
     * first call does the mapping and can throw on missing fields.
     */
    fun toConversation(): Conversation = cachedMap ?: when (getConversationType()) {
        Conversation.Type.PERSONAL -> PersonalConversation.fromRealmConversation(this)
        Conversation.Type.GROUP -> GroupConversation.fromRealmConversation(this)
        else -> UnsupportedConversation.fromRealmConversation(this)
    }.also { cachedMap = it }

    override fun toString(): String {
        return "RealmConversation(type=$type, id=$id, meUid=$meUid, lastMessage=$lastMessage, messages=$messages, recipientUid=$recipientUid, recipientName=$recipientName, recipientAvatarUrl=$recipientAvatarUrl, groupName=$groupName, groupAvatarUrl=$groupAvatarUrl, groupParticipants=$groupParticipants, cachedMap=$cachedMap)"
    }
}
