package io.utk.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.koushikdutta.ion.Ion

import io.utk.common.getVectorDrawableCompat
import io.utk.common.whenNotNull
import io.utk.common.glide.GlideApp
import io.utk.common.glide.GlideRequest
import io.utk.creator.skin.R
import io.utk.util.ImageUtils
import io.utk.util.LogUtils

import java.io.File
import java.util.concurrent.Future

/**
 * Loads images into the view, downloading them (in a background thread) if necessary. Will
 * attempt to load the image from a local file first, and only attempts to download if the file
 * does not exist or is empty.
 */
class LocalImageDownloaderView @JvmOverloads constructor(
    context: Context, set: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, set, defStyleAttr), View.OnClickListener {

    /**
     * Shared by every instance and keyed by URL only, so one download runs per URL at a time, even
     * when two views pass different target files. An entry is removed only when a later load of
     * the same URL finds it done or cancelled.
     */
    companion object {

        /** Map of image URLs to their download Futures. */
        val imageDownloadFutures = mutableMapOf<String, Future<File>>()

        /**
         * Cancels all currently running download Futures.
         */
        @JvmStatic fun cancelAll() {
            // Cancelled Futures stay in the map. A later download of the same URL drops them and
            // starts again.
            for (downloadFuture in imageDownloadFutures.values) {
                downloadFuture.cancel(true)
            }
        }
    }

    val imageView: ImageView
    val progressBar: ProgressBar
    val btnRetry: Button

    /** The current width of [imageView] */
    private var imageViewWidth = 0

    /** The file this ImageView should save the image to after downloading it. */
    var file: File? = null

    /** The URL of the image this view is currently loading. */
    var url: String? = null

    /** Callback to be invoked when [imageView] is clicked. */
    private var onImageClickListener: () -> Unit = {}

    init {
        LayoutInflater.from(context).inflate(R.layout.view_local_image_downloader, this, true)

        imageView = findViewById(io.utk.R.id.view_local_image_downloader_iv)
        imageView.setOnClickListener(this)
        // Keeps the last nonzero width. Passes where width is 0 are ignored, so a load before the
        // first layout requests a crop with width 0.
        imageView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (imageView.width > 0) {
                    imageViewWidth = imageView.width
                }
            }
        })

        progressBar = findViewById(io.utk.R.id.view_local_image_downloader_pb)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // indeterminateTintList exists only from API 21 (Lollipop), so older devices keep the
            // default tint.
            progressBar.indeterminateTintList = ColorStateList.valueOf(0xFF3B8686.toInt())
        }

        btnRetry = findViewById(io.utk.R.id.view_local_image_downloader_btn)
        btnRetry.setOnClickListener(this)
    }

    override fun onClick(clickedView: View) {
        when (clickedView.id) {
            imageView.id -> {
                onImageClickListener()
            }
            btnRetry.id -> {
                // Retries only if an earlier load set both file and url. Otherwise the click does
                // nothing.
                whenNotNull(file, url) { file, url -> load(file, url) }
            }
        }
    }

    /**
     * Loads the image from a local file if it exists, otherwise loads it from a URL and
     * downloads it to the local file.
     *
     * @param file The File in which the image should be saved after a successful download.
     * @param url The URL of the image to download and load.
     */
    fun load(file: File, url: String) {
        this.file = file
        this.url = url

        // A zero-length file counts as missing, so an empty file triggers a new download instead
        // of a failed decode.
        val loadedFromLocalFile = (file.isFile && file.length() > 0)

        val glideRequest: GlideRequest<Drawable>
        if (loadedFromLocalFile) {
            LogUtils.logv(LocalImageDownloaderView::class.java, "Loading $url from disk ($file)")
            glideRequest = GlideApp.with(imageView).load(file)
        } else {
            LogUtils.logv(LocalImageDownloaderView::class.java, "Loading $url from url")

            // Glide shows a cropped copy from the server while Ion separately downloads the full
            // image into file. The two fetches are independent, so one can succeed while the other
            // fails.
            glideRequest = GlideApp.with(imageView).load(ImageUtils.getCroppedScreenieUrl(url, imageViewWidth, 0))
            downloadAndSaveImage(file, url)
        }

        // Start off with imageView visible and all the progress/error stuff gone.
        imageView.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        btnRetry.visibility = View.GONE

        // thumbnail(0.01f) first loads the same model at 1% of the target size, e.g. about 8px for
        // an 800px view, then replaces it with the full result.
        glideRequest
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                    LogUtils.log(LocalImageDownloaderView::class.java, "Glide failed to load $model, causes: ${e?.rootCauses}")

                    // Show the image view in case it was hidden
                    imageView.visibility = View.VISIBLE
                    progressBar.visibility = View.INVISIBLE

                    // Setup and show the retry button
                    btnRetry.visibility = View.VISIBLE
                    // The button label matches the source that failed: "retry" for a local file,
                    // "download" for a remote URL. Both paths call load again through onClick.
                    if (loadedFromLocalFile) {
                        btnRetry.setCompoundDrawablesWithIntrinsicBounds(
                                context.getVectorDrawableCompat(R.drawable.ic_reload),
                                null, null, null)
                        btnRetry.setText(R.string.generic_retry)
                    } else {
                        btnRetry.setCompoundDrawablesWithIntrinsicBounds(
                                context.getVectorDrawableCompat(R.drawable.ic_download_24dp),
                                null, null, null)
                        btnRetry.setText(R.string.generic_download)
                    }

                    // Returning false lets Glide still apply its normal failure handling to the
                    // target.
                    return false
                }

                override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    imageView.visibility = View.VISIBLE
                    progressBar.visibility = View.INVISIBLE
                    btnRetry.visibility = View.GONE
                    return false // False propagates event to imageView target
                }
            })
            .thumbnail(0.01f)
            .transforms(CenterCrop(), RoundedCorners(resources.getDimensionPixelSize(R.dimen.chat_bubble_corner_radius)))
            // Show the image
            .into(imageView)
    }

    /**
     * Sets the [onImageClickListener] to [clickListener].
     *
     * @param clickListener Function to run when the image is clicked.
     */
    fun setOnImageClickListener(clickListener: () -> Unit) {
        onImageClickListener = clickListener
    }

    /**
     * Runs a background thread ([Ion]) to download the image located at [url] to the file at
     * [targetFile].
     *
     * @param targetFile The File in which the downloaded image will be saved. If this file
     *                   already exists it will be overwritten with the newly downloaded image.
     * @param url The URL of the image to download.
     */
    private fun downloadAndSaveImage(targetFile: File, url: String) {
        // Check if the image is already being downloaded.
        val existingDownloadFuture = imageDownloadFutures.get(url)
        // A finished or cancelled Future is dropped so a fresh download can start. A running one
        // is reused, and this call starts nothing.
        if (existingDownloadFuture != null) {
            if (existingDownloadFuture.isDone || existingDownloadFuture.isCancelled) {
                LogUtils.logv(LocalImageDownloaderView::class.java, "Removing completed or cancelled Future for $url.")
                imageDownloadFutures.remove(url)
            } else {
                LogUtils.logv(LocalImageDownloaderView::class.java, "Download for $url already running.")
                return
            }
        }

        // Download the image to a temp cache file first.
        val tempCacheFile = getTempFile(targetFile)

        // Make sure the temp file's parent directory can be created
        val parentDir = tempCacheFile.parentFile
        // If the directory cannot be created, no download starts and nothing is recorded in the
        // map.
        if (!parentDir.isDirectory) {
            if (!tempCacheFile.parentFile.mkdirs()) {
                LogUtils.logv(LocalImageDownloaderView::class.java, "Failed to create temp parentDir ${tempCacheFile.parent}")
                return
            }
        }

        LogUtils.logv(LocalImageDownloaderView::class.java, "Starting download of $url")

        // Start the download on a background thread
        val downloadFuture = Ion.with(context)
                .load(url)
                .write(tempCacheFile)
                .setCallback { exception, result ->
                    if (exception == null && result.isFile && result.length() > 0) {
                        // Reached only with no exception and a non-empty result file.
                        LogUtils.logv(LocalImageDownloaderView::class.java, "Downloaded $url to $tempCacheFile")

                        // Make sure the target file's parent directory can be created
                        val targetParentDir = targetFile.parentFile
                        if (!targetParentDir.isDirectory) {
                            if (!targetFile.parentFile.mkdirs()) {
                                LogUtils.logv(LocalImageDownloaderView::class.java, "Failed to create target parentDir ${targetFile.parent}")
                                return@setCallback
                            }
                        }

                        // Move the downloaded file to its target
                        if (!tempCacheFile.renameTo(targetFile)) {
                            // renameTo reports failure by returning false. The downloaded data
                            // then stays in the temp file and the target is not written.
                            LogUtils.logv(LocalImageDownloaderView::class.java, "Failed to move temp ($tempCacheFile) to target ($targetFile)")
                            return@setCallback
                        }

                        LogUtils.logv(LocalImageDownloaderView::class.java, "Successfully downloaded and saved $url")

                    } else {
                        // The visible view is not told of this failure. The target file stays as
                        // it was, so the next load downloads again.
                        LogUtils.log(LocalImageDownloaderView::class.java, "Failed to download $url to $tempCacheFile", exception)
                    }
                }
        // Recorded after the download has started, so the map entry exists for any later load of
        // the same URL.
        imageDownloadFutures.put(url, downloadFuture)
    }

    /**
     * Converts the string of the [targetFile]'s absolute path to its hashcode and uses it as the
     * temp file's name. Creating the file does not create any parent directories.
     *
     * @param targetFile The File to get a temp File for.
     *
     * @return The File object of a location in the app's external cache directory.
     */
    private fun getTempFile(targetFile: File): File {
        // The same target path always maps to the same temp name. Two paths with equal hash codes
        // would share one temp file.
        return File(context.externalCacheDir, "imgDownloadCache/" + targetFile.absolutePath.hashCode())
    }
}
