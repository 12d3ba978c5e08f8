/*
 * Defines the two sides of the blog-post dialog. The presenter receives close and post actions
 * with the current title, description and picked image files. The view exposes the progress,
 * validation, confirmation and result calls that the presenter drives.
 */
package io.utk.ui.features.upload.blog

import android.support.annotation.StringRes

import io.utk.ui.features.base.BaseContract
import io.utk.ui.features.user.model.LoggedInUser

import java.io.File

object PostBlogContract {

    interface Presenter {
        fun closeDialogClicked(title: String, description: String, imageFiles: List<File>)
        fun postClicked(user: LoggedInUser, title: String, description: String, imageFiles: List<File>)
    }

    interface View : BaseContract.View {
        fun showRequestError(error: Throwable) // Request error
        fun showPostSuccess(blogId: Long) // On upload success
        fun showPostError(errorCode: Int, errorMessage: String)
        /**
         * formatArgs fill the placeholders of the string resource, such as the length bounds 1 and
         * 100 the presenter passes for titles.
         */
        fun showTitleError(@StringRes messageResId: Int, vararg formatArgs: Any?)
        fun showDescriptionError(@StringRes messageResId: Int, vararg formatArgs: Any?)
        fun showCancelConfirmation()
        fun cancelDialog()
        fun showProgressBar()
        fun hideProgressBar()
        fun hideErrors()
    }
}
