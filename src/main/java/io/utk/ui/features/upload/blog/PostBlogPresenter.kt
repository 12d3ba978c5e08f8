/*
 * Validates a blog post's title and description, then sends them in one multipart request through
 * Ion, with the user's id, token, language and picked images. The JSON reply is turned into view
 * calls. Closing asks for confirmation only when something has been entered. The callback hides
 * the progress bar before it reports a network error, a parse error, a server error code or the
 * new blog id.
 */
package io.utk.ui.features.upload.blog

import android.content.Context

import com.koushikdutta.async.future.Future
import com.koushikdutta.ion.Ion

import io.utk.common.extensions.setMultipartFiles
import io.utk.creator.skin.R
import io.utk.ui.features.base.BasePresenter
import io.utk.ui.features.user.model.LoggedInUser
import io.utk.util.API
import io.utk.util.LocaleUtils

import java.io.File

import org.json.JSONException
import org.json.JSONObject

class PostBlogPresenter(view: PostBlogContract.View, private val context: Context) : BasePresenter<PostBlogContract.View>(view), PostBlogContract.Presenter {

    /**
     * Holds the last started upload; each accepted post replaces it.
     */
    private var requestFuture: Future<String>? = null

    override fun closeDialogClicked(title: String, description: String, imageFiles: List<File>) {
        // isBlank counts whitespace-only fields as empty, so a title of "  " with no description
        // and no images closes without asking.
        if (title.isBlank() && description.isBlank() && imageFiles.isEmpty()) {
            view.cancelDialog()
        } else {
            view.showCancelConfirmation()
        }
    }

    override fun postClicked(user: LoggedInUser, title: String, description: String, imageFiles: List<File>) {
        // Clears earlier field errors first, so only the current problem shows. Checks stop at the
        // first failure.
        view.hideErrors()
        when {
            title.isEmpty() -> view.showTitleError(R.string.upload_error_no_name)
            // An empty title was handled above, so this only catches titles over 100 characters.
            // For example, 101 characters shows the length error with bounds 1 and 100.
            title.length !in 1..100 -> view.showTitleError(R.string.upload_error_invalid_length, 1, 100)
            description.isEmpty() -> view.showDescriptionError(R.string.upload_error_no_description)
            description.length !in 1..4000 -> view.showDescriptionError(R.string.upload_error_invalid_length, 1, 4000)
            else -> {
                view.showProgressBar()
                val request = Ion.with(context)
                        .load(API.URL_BLOG_SUBMIT)
                        .noCache()
                        // Blog name
                        .setMultipartParameter("name", title)
                        // Blog description
                        .setMultipartParameter("description", description)
                        // Language
                        .setMultipartParameter("language", LocaleUtils.userLanguage.id.toString())
                        // User data
                        .setMultipartParameter("me", user.uid.toString())
                        .setMultipartParameter("token", user.token)

                requestFuture = request
                        .setMultipartFiles("pics[]", imageFiles)
                        .asString()
                        .setCallback { e, response ->
                            view.hideProgressBar()
                            if (e != null) { // Network error...
                                view.showRequestError(e)
                            } else {
                                try {
                                    val json = JSONObject(response)

                                    // A reply succeeds only when success is 1 and code is 201.
                                    // code and message are read before that check, so a reply
                                    // missing either one goes to the JSONException branch.
                                    val success = json.getInt("success") == 1

                                    val errorCode = json.getInt("code")
                                    val errorMessage = json.getString("message")

                                    if (success && errorCode == 201) {
                                        val blogId = json.getLong("id")
                                        view.showPostSuccess(blogId)
                                    } else {
                                        // Failed upload
                                        view.showPostError(errorCode, errorMessage)
                                    }

                                } catch (jsonException: JSONException) {
                                    view.showRequestError(jsonException)
                                }
                            }
                        }
            }
        }
    }

    companion object {
    }
}
