/*
 * Drives a group-creation screen by keeping a local participant list and an optional resized icon,
 * running a debounced user search and posting a multipart create request. Search text goes through
 * a subject into blocking network calls on an IO thread, and the results reach the view on the
 * main thread. The participant list and icon file are shared state that executeCreateRequest reads
 * when create is clicked, so they must be set before then. Every subscription is added to
 * compositeDisposable from the base presenter.
 */
package io.utk.ui.features.messaging.group

import android.net.Uri
import com.google.gson.JsonObject
import com.koushikdutta.ion.Ion
import io.utk.UTKApplication
import io.utk.common.glide.GlideFileTarget
import io.utk.common.glide.GlideRequests
import io.utk.ui.features.base.BasePresenter
import io.utk.ui.features.user.model.LoggedInUser
import io.utk.util.API
import io.utk.util.LogUtils
import java.io.File
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Single
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

class CreateGroupPresenter(view: CreateGroupContract.View): BasePresenter<CreateGroupContract.View>(view), CreateGroupContract.Presenter {

    /**
     * Kept unique by uid: adding skips a uid already present, and removal drops every entry with
     * that uid.
     */
    private val participants = mutableListOf<Participant>()

    /**
     * Set only once the resized copy has been saved. It stays null if no icon was picked or the
     * save failed, and the create request then sends no icon part.
     */
    private var groupIcon: File? = null

    private val participantsQuerySubscriber: Subscription
    private val participantsQuerySubject = PublishSubject.create<String>()

    init {
        // Blank queries are dropped, and a query is sent only after 500 ms without new input.
        // switchMap discards the result of an older search once a newer query arrives, so the view
        // only sees matches for the latest text.
        participantsQuerySubscriber = participantsQuerySubject
                .filter { it.isNotBlank() }
                .debounce(500, TimeUnit.MILLISECONDS)
                .switchMap { executeSearchQueryRequest(it).toObservable() }
                .retry() //retry will restart request chain; use to keep the chain hot for next call
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ participantQueryResultList ->
                               view.showParticipantMatches(participantQueryResultList)
                           }, { throwable ->
                               LogUtils.log(CreateGroupPresenter::class.java, "Search request failed.", throwable)
                           })

        compositeDisposable.add(participantsQuerySubscriber)
    }

    override fun groupIconClicked() {
        view.showGroupIconPicker()
    }

    override fun groupIconPicked(glide: GlideRequests, cacheDir: File, icon: File) {
        view.showGroupIcon(icon)

        // The cache file is named from the hash of the source path, so picking the same path again
        // writes to the same file name.
        val compressedImageTarget = File(cacheDir, icon.absolutePath.hashCode().toString())

        // The original file is shown at once. Glide then scales and center-crops it to 512 and
        // saves it, and on success the preview is swapped for the saved file.
        glide.asBitmap().load(icon)
                .override(512)
                .centerCrop()
                .into(object: GlideFileTarget(compressedImageTarget, 512) {
                    override fun onFileSaved(file: File) {
                        groupIcon = file
                        view.showGroupIcon(file)
                    }

                    override fun onFileSaveError(error: Throwable) {
                        view.showErrorSnackbar(error.localizedMessage)
                    }
                })
    }

    override fun addParticipantClicked() {
        view.showAddParticipantDialog()
    }

    override fun addParticipantQueryChanged(query: String) {
        participantsQuerySubject.onNext(query)
    }

    override fun participantMatchClicked(participant: Participant) {
        // A participant who is already in the list is not added again, but the list is still
        // redrawn and the dialog still closes.
        if (participants.none { p -> p.uid == participant.uid }) {
            participants.add(participant)
        }

        view.showGroupParticipants(participants)
        view.closeAddParticipantDialog()
    }

    override fun groupParticipantClicked(participant: Participant) {
        view.showParticipantOptionMenu(participant)
    }

    override fun removeGroupParticipantClicked(participant: Participant) {
        participants.removeAll { p -> p.uid == participant.uid }
        view.showGroupParticipants(participants)
    }

    override fun createButtonClicked(name: String, loggedInUser: LoggedInUser) {
        // The button is disabled when the request is subscribed and re-enabled only on a thrown
        // error or when success is not 1. After a successful create it stays disabled.
        compositeDisposable.add(Single.fromCallable { executeCreateRequest(name, loggedInUser) }
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnSubscribe { view.disableCreateButton() }
                                        .subscribe({ createGroupResponse ->
                                                       if (createGroupResponse["success"].asInt == 1) {
                                                           val groupId = createGroupResponse["group_id"].asLong
                                                           LogUtils.log(CreateGroupFragment::class.java, "Group with id $groupId successfully created.")
                                                           view.showCreateSucceeded(groupId)
                                                       } else {
                                                           view.showErrorSnackbar(createGroupResponse["message"].asString)
                                                           view.enableCreateButton()
                                                       }
                                                   }, { throwable ->
                                                       view.showErrorSnackbar(throwable.localizedMessage)
                                                       view.enableCreateButton()
                                                   }))
    }

    private fun executeCreateRequest(name: String, loggedInUser: LoggedInUser): JsonObject {
        // Every uid is sent as a repeated participants[] value, and the list is empty if no one
        // was added.
        val participantIds = participants.map { participant -> participant.uid.toString() }

        val partParams = hashMapOf("name" to listOf(name),
                                   "participants[]" to participantIds,
                                   "me" to listOf(loggedInUser.uid.toString()),
                                   "token" to listOf(loggedInUser.token))

        val createGroupRequestBuilder = Ion.with(UTKApplication.getInstance())
                .load(API.URL_MESSAGING_GROUP_NEW)
                .setMultipartParameters(partParams)

        groupIcon?.let { icon ->
            createGroupRequestBuilder.setMultipartFile("icon", icon)
        }

        // Blocks for up to 30 seconds. It is only called inside fromCallable on the IO scheduler,
        // and a timeout or failure ends in the error branch of the subscriber.
        return createGroupRequestBuilder.asJsonObject().get(30, TimeUnit.SECONDS)
    }

    private fun executeSearchQueryRequest(query: String): Single<List<Participant>> {
        return Single.fromCallable {
                         Ion.with(UTKApplication.getInstance())
                                 .load(String.format(API.URL_USER_SEARCH, Uri.encode(query)))
                                 .noCache()
                                 .asJsonObject()
                                 .get(30, TimeUnit.SECONDS)
                     }
                     .flatMap { result ->
                         when {
                             // The 404 code is checked before success, so it counts as no matches
                             // rather than an error. Any other failure becomes an error carrying
                             // the server's message.
                             result["code"].asInt == 404 -> Single.just(listOf())
                             result["success"].asInt == 1 -> {
                                 // Each user object becomes a Participant. A JSON null avatarUrl
                                 // becomes an empty string, while uid and displayName must be
                                 // present.
                                 Observable.from(result.getAsJsonArray("users"))
                                         .map { user -> user.asJsonObject }
                                         .map { userJson ->
                                             val avatarUrl = if (userJson["avatarUrl"].isJsonNull) "" else userJson["avatarUrl"].asString
                                             val uid = userJson["uid"].asLong
                                             val name = userJson["displayName"].asString

                                             Participant(uid, name, avatarUrl)
                                         }
                                         .toList()
                                         .toSingle()
                             }
                             else -> Single.error(Throwable(result["message"].asString))
                         }
                     }
    }
}
