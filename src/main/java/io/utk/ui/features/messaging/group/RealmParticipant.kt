/*
 * Stores a group participant as a Realm object whose uid, name and avatar URL are set once,
 * through the constructor.
 */
package io.utk.ui.features.messaging.group

import io.realm.RealmObject

/**
 * Realm subclasses its model classes, so this one stays open.
 */
open class RealmParticipant(uid: Long? = null, displayName: String? = null, avatarUrl: String? = null): RealmObject() {
    var uid: Long?
        private set
    var displayName: String?
        private set
    var avatarUrl: String?
        private set

    init {
        this.uid = uid
        this.displayName = displayName
        this.avatarUrl = avatarUrl
    }
}
