/*
 * Loads a group's info from the messaging API off the main thread while the view shows a loading
 * overlay. viewCreated wraps the blocking HTTP call in getGroupInfo in an Rx Single, shows the
 * overlay on subscribe and hides it on both success and error. The click handlers only route to
 * the matching view dialogs.
 */
package io.utk.ui.features.messaging.group.info

import com.koushikdutta.ion.Ion

import io.utk.UTKApplication
import io.utk.ui.features.base.BasePresenter
import io.utk.ui.features.user.model.LoggedInUser
import io.utk.util.API

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class GroupInfoPresenter(view: GroupInfoContract.View) : BasePresenter<GroupInfoContract.View>(view), GroupInfoContract.Presenter {
    override fun viewCreated(groupId: Long, loggedInUser: LoggedInUser) {
        // fromCallable defers the request until subscription; subscribeOn runs it on the io
        // scheduler, and observeOn returns the callbacks to the main thread, where views can be
        // changed.
        val disposable = Single.fromCallable { getGroupInfo(groupId, loggedInUser) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view.showLoadingIndicator() }
                .subscribe(
                        {
                            view.hideLoadingIndicator()
                        },
                        {
                            view.hideLoadingIndicator()
                        }
                )
        // The subscription is kept in the inherited compositeDisposable rather than dropped.
        compositeDisposable.add(disposable)
    }

    override fun groupIconClicked() {
        view.showIconPicker()
    }

    override fun addParticipantClicked() {
        view.showAddParticipantDialog()
    }

    override fun changeNameClicked() {
        view.showNameChangeDialog()
    }

    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    private fun getGroupInfo(groupId: Long, user: LoggedInUser) : Boolean {
        val builder = Ion.with(UTKApplication.getInstance())
                .load(API.URL_MESSAGING_GROUP_INFO)

        // Multipart parameters map each key to a list of values; each list here holds exactly one
        // string.
        val params = hashMapOf(
                "groupId" to listOf(groupId.toString()),
                "me" to listOf(user.uid.toString()),
                "token" to listOf(user.token)
        )

        builder.setMultipartParameters(params)
        // Blocks the io thread for at most 30 seconds; a timeout or request failure throws, and
        // Single delivers that to the error callback.
        val response = builder.asJsonObject().get(30, TimeUnit.SECONDS)

        // True only when the JSON field success equals 1; for example, 0 gives false.
        return response["success"].asInt == 1
    }
}
