package io.utk.ui.features.contentlist.model.interaction

/**
 * Upload interaction holding an uploader id and name alongside the time.
 */
class UploadInteraction(private val uploaderUid: Long, private val uploaderName: String, override val time: Long) : Interaction(time)
