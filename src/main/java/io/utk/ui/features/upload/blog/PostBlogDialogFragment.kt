/*
 * Lets the user compose a blog post in a dialog that cannot be cancelled by a tap outside, with a
 * title, a description and picked image files. Every user action goes to a PostBlogPresenter,
 * which calls back through the PostBlogContract.View methods to show progress, field errors,
 * failures, success or a discard prompt. onCreateDialog builds the view and restores title,
 * description and image paths from the bundle keys that onSaveInstanceState writes. Images come
 * from an external multiple-pick activity; onActivityResult refills the shared imageFiles list in
 * place and displayImages refreshes the horizontal RecyclerView. The cancel icon and the back key
 * go through presenter.closeDialogClicked instead of dismissing directly.
 */
package io.utk.ui.features.upload.blog

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.constraint.Group
import android.support.design.widget.TextInputLayout
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar

import io.utk.Constants
import io.utk.R
import io.utk.common.Toast
import io.utk.common.track
import io.utk.common.getTextString
import io.utk.common.setGone
import io.utk.common.setText
import io.utk.common.setVisible
import io.utk.common.setWheelColor
import io.utk.ui.activity.UTKActivity
import io.utk.ui.fragment.ContentViewFragmentStatic
import io.utk.util.AdUtils
import io.utk.util.Helper
import io.utk.util.ShareUtils
import io.utk.util.ViewUtils
import io.utk.widget.PhotoViewDialog

import java.io.File

class PostBlogDialogFragment : DialogFragment(), PostBlogContract.View {

    private lateinit var presenter: PostBlogContract.Presenter
    private lateinit var utkActivity: UTKActivity
    private lateinit var rootView: ViewGroup

    /**
     * Holds the picked images. The same list instance is handed to ImagesAdapter, so while that
     * adapter is in use the list must be changed in place, not replaced.
     */
    private lateinit var imageFiles: MutableList<File>
    private var imagesAdapter: ImagesAdapter? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fragment instance is kept across configuration changes, so fields persist, while
        // onCreateDialog still runs again and rebuilds the view and adapter.
        retainInstance = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Written under the keys that onCreateDialog reads back; a missing field view is stored as
        // an empty string.
        outState.putString(
                "PostBlogDialogFragment.title",
                rootView.findViewById<TextInputLayout>(R.id.etTitle)?.getTextString().orEmpty())
        outState.putString(
                "PostBlogDialogFragment.description",
                rootView.findViewById<TextInputLayout>(R.id.etDescription)?.getTextString().orEmpty())
        // Files are stored as absolute paths because a Bundle cannot hold File objects;
        // onCreateDialog turns them back into File instances.
        outState.putStringArray(
                "PostBlogDialogFragment.imageFiles",
                imageFiles.map { it.absolutePath }.toTypedArray())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        utkActivity = activity as UTKActivity
        presenter = PostBlogPresenter(this, utkActivity)

        // Inflated with no parent because the AlertDialog takes the view through setView.
        rootView = utkActivity.layoutInflater.inflate(io.utk.creator.skin.R.layout.layout_post_blog, null) as ViewGroup

        rootView.findViewById<ImageView>(R.id.ivCancel).setOnClickListener {
            presenter.closeDialogClicked(
                    rootView.findViewById<TextInputLayout>(R.id.etTitle).getTextString(),
                    rootView.findViewById<TextInputLayout>(R.id.etDescription).getTextString(),
                    imageFiles)
        }

        rootView.findViewById<TextInputLayout>(R.id.etTitle).setText(savedInstanceState?.getString("PostBlogDialogFragment.title").orEmpty())
        rootView.findViewById<TextInputLayout>(R.id.etDescription).setText(savedInstanceState?.getString("PostBlogDialogFragment.description").orEmpty())

        rootView.findViewById<Button>(R.id.btnAttachImages).setOnClickListener {
            // Request code 431 is the value onActivityResult matches; setPackage limits the action
            // to one package.
            startActivityForResult(Intent("luminous.ACTION_MULTIPLE_PICK").putExtra("color", -6543440).setPackage("io.utk.creator.skin"), 431)
        }

        rootView.findViewById<Button>(R.id.btnPost).setOnClickListener {
            presenter.postClicked(
                    utkActivity.currentUser,
                    rootView.findViewById<TextInputLayout>(R.id.etTitle).getTextString(),
                    rootView.findViewById<TextInputLayout>(R.id.etDescription).getTextString(),
                    imageFiles)
        }
        rootView.findViewById<ProgressBar>(R.id.progressBar).setWheelColor(-6543440)

        if (Constants.ENABLE_ANIMATIONS) {
            ViewUtils.enableLayoutTransitions(rootView)
        }

        // With no bundle the list starts empty. After recreation two saved paths become two File
        // objects and trigger displayImages.
        imageFiles = (savedInstanceState?.getStringArray("PostBlogDialogFragment.imageFiles")?.map { File(it) }
                ?: listOf()).toMutableList()
        // Reset because imageFiles was just replaced by a new list; an adapter kept from before
        // would still point at the old list.
        imagesAdapter = null
        if (imageFiles.isNotEmpty()) {
            displayImages()
        }

        val dialog = AlertDialog.Builder(utkActivity)
                .setView(rootView)
                .setCancelable(false)
                .create()
        // Only ACTION_UP is handled, so one back press calls the presenter once. ACTION_DOWN
        // returns false and falls to the non-cancelable dialog, which does not dismiss.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                presenter.closeDialogClicked(
                        rootView.findViewById<TextInputLayout>(R.id.etTitle).getTextString(),
                        rootView.findViewById<TextInputLayout>(R.id.etDescription).getTextString(),
                        imageFiles)
                return@setOnKeyListener true
            }

            return@setOnKeyListener false
        }
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 431) {
            // resultCode is not checked: null data or a missing all_path extra clears the list and
            // hides the images, while three returned paths replace it with three files. Clearing
            // and adding keeps the list instance the adapter holds.
            imageFiles.clear()
            imageFiles.addAll((data?.getStringArrayExtra("all_path")
                    ?: emptyArray()).map { File(it) })
            displayImages()
        }
    }

    override fun showProgressBar() {
        rootView.findViewById<Group>(R.id.progressGroup).setVisible()
    }

    override fun hideProgressBar() {
        rootView.findViewById<Group>(R.id.progressGroup).setGone()
    }

    override fun showTitleError(errorResId: Int, vararg formatArgs: Any?) {
        // getString fills the resource's placeholders from formatArgs; hideErrors removes the
        // message again.
        rootView.findViewById<TextInputLayout>(R.id.etTitle).error = getString(errorResId, *formatArgs)
    }

    override fun showDescriptionError(errorResId: Int, vararg formatArgs: Any?) {
        rootView.findViewById<TextInputLayout>(R.id.etDescription).error = getString(errorResId, *formatArgs)
    }

    override fun showRequestError(t: Throwable) {
        activity?.let { Helper.showErrorAlert(it, "Failed to send post request", t, true) }
    }

    override fun showPostError(errorCode: Int, errorMessage: String) {
        activity?.let { Helper.showErrorAlert(it, "Failed to post blog.\n\nError code: $errorCode\nMessage: $errorMessage") }
    }

    override fun showPostSuccess(postId: Long) {
        // Runs only while attached to an activity; otherwise nothing is shown and the dialog stays
        // open.
        activity?.run {
            AdUtils.showSomeAds(this, 1)

            Toast.makeText(this, io.utk.creator.skin.R.string.upload_success, Toast.LENGTH_LONG).show()
            utkActivity.switchFragments(
                    ContentViewFragmentStatic.newInstance(null, 7, postId),
                    postId.toString(),
                    true)

            val shareMessage = getString(io.utk.creator.skin.R.string.share_dialog_body_upload_generic)
            // The title is read before cancelDialog, while the view still holds it; the share URL
            // uses 7 and the post id, the same pair passed to
            // ContentViewFragmentStatic.newInstance.
            val postTitle = rootView.findViewById<TextInputLayout>(R.id.etTitle).getTextString()
            val shareUrl = ShareUtils.getShareUrl(7, postId, postTitle)
            ShareUtils.showShareDialog(2, this@PostBlogDialogFragment.activity, shareMessage, shareUrl, null, null)

            cancelDialog()
        }
    }

    override fun showCancelConfirmation() {
        activity?.let {
            // Only the positive button dismisses this fragment. The negative one just logs,
            // leaving the compose dialog open with its contents.
            AlertDialog.Builder(it)
                    .setTitle(io.utk.creator.skin.R.string.blogs_post_discard_confirmation_title)
                    .setMessage(io.utk.creator.skin.R.string.blogs_post_discard_confirmation_body)
                    .setCancelable(true)
                    .setPositiveButton(io.utk.creator.skin.R.string.blogs_post_discard_confirmation_yes_discard) { _, _ -> track("Post Blog Dialog", "Cancel Confirmation", "Confirm").also { dismiss() } }
                    .setNegativeButton(io.utk.creator.skin.R.string.blogs_post_discard_confirmation_no_keep_editing) { _, _ -> track("Post Blog Dialog", "Cancel Confirmation", "Abort") }
                    .show().also { track("Post Blog Dialog", "Cancel Confirmation", "Show") }
        }
    }

    override fun cancelDialog() {
        // Unlike dismiss, dismissAllowingStateLoss does not throw when the activity state has
        // already been saved.
        dismissAllowingStateLoss()
    }

    override fun hideErrors() {
        rootView.findViewById<TextInputLayout>(R.id.etTitle).run {
            error = null
            // Clearing the error and disabling it also removes the space TextInputLayout reserves
            // for the error line.
            isErrorEnabled = false
        }

        rootView.findViewById<TextInputLayout>(R.id.etDescription).run {
            error = null
            isErrorEnabled = false
        }
    }

    private fun displayImages() {
        // The adapter is created once per onCreateDialog run and bound to imageFiles; tapping an
        // image opens that file in a PhotoViewDialog.
        if (imagesAdapter == null) {
            imagesAdapter = ImagesAdapter(imageFiles).apply {
                imageClickListener = { file ->
                    activity?.let {
                        PhotoViewDialog(it, file).show()
                    }
                }
            }
        }

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.rvImages)
        // The first call attaches a one-row horizontal grid. Later calls only notify, since the
        // adapter already reads the changed list.
        if (recyclerView.adapter == null) {
            recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 1, GridLayoutManager.HORIZONTAL, false)
            recyclerView.adapter = imagesAdapter
        } else {
            imagesAdapter?.notifyDataSetChanged()
        }

        // An empty list, for example after a cancelled pick, hides the RecyclerView entirely.
        if (imageFiles.isNotEmpty()) {
            recyclerView.setVisible()
        } else {
            recyclerView.setGone()
        }
    }

    override fun showLoading(rotationAngle: Int, drawableId: Int) {
        TODO("not implemented")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            // The tag lets the FragmentManager find this dialog; each call creates a new instance.
            PostBlogDialogFragment().show(fragmentManager, "PostBlogDialogFragment")
        }
    }
}
