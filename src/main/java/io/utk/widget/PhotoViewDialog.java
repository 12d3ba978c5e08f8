/*
 * Shows one image full-screen in a transparent, cancelable dialog. Glide loads it from the first
 * usable source among a URL, a file, a drawable resource id or a bitmap. show() calls loadPhoto(),
 * which builds the PhotoView and its listeners when needed, then passes the chosen source through
 * buildRequest() for shared options. A tap on the photo, outside it or a click dismisses the
 * dialog. When downloads are allowed and a URL is set, a long press offers a menu entry that saves
 * the URL's content to disk with Ion.
 */
package io.utk.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import hugo.weaving.DebugLog;

import io.utk.common.Toast;
import io.utk.common.glide.GlideApp;
import io.utk.common.glide.GlideRequest;
import io.utk.content.ContentUtil;
import io.utk.creator.skin.R;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * A dialog for viewing a photo on-screen at full size.
 */
public class PhotoViewDialog extends AppCompatDialog {

    /**
     * Tried first in loadPhoto(); an empty string or the literal text "null" counts as absent.
     */
    private String photoUrl;
    /**
     * Used only when positive, so zero means no resource.
     */
    private int drawableResId;
    private PhotoView photoView;
    /**
     * Off by default; the long-press menu appears only when this is true and photoUrl is set.
     */
    private boolean allowDownload = false;

    private Bitmap bitmap;
    /**
     * The pending Ion download, kept so that a new download can cancel one still running.
     */
    private Future<File> downloadFuture;
    private File photoFile;

    public PhotoViewDialog(Context context, File photoFile) {
        super(context);
        this.photoFile = photoFile;
    }

    public PhotoViewDialog(Context context, String photoUrl) {
        super(context);
        this.photoUrl = photoUrl;
    }

    /**
     * Returns this so the call can be chained onto the constructor before show().
     */
    public PhotoViewDialog allowDownload(boolean allowDownload) {
        this.allowDownload = allowDownload;
        return this;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Clears Glide's request for the view, blanks the image and drops the view, so the next
     * loadPhoto() builds a new one.
     */
    @Override protected void onStop() {
        GlideApp.with(photoView).clear(photoView);
        photoView.setImageResource(0);
        photoView = null;
        super.onStop();
    }

    /**
     * Loading waits until the dialog is shown, and the source is picked again on every call to
     * show().
     */
    @Override public void show() {
        super.show();
        loadPhoto();
    }

    private void loadPhoto() {
        if (photoView == null)
            initPhotoView();

        // Sources are checked in a fixed order: URL, file, resource id, then bitmap, and only the
        // first one present is loaded. For example, a dialog holding both a URL and a file shows
        // only the URL.
        if (photoUrl != null && !TextUtils.isEmpty(photoUrl) && !photoUrl.equals("null")) {
            LogUtils.logv(PhotoViewDialog.class, "Instantiating with photoUrl: " + photoUrl);
            buildRequest(GlideApp.with(photoView)
                    .load(photoUrl)).into(photoView);

        } else if (photoFile != null) {
            LogUtils.logv(PhotoViewDialog.class, "Instantiating with photoFile: " + photoFile.getAbsolutePath());
            buildRequest(GlideApp.with(photoView)
                    .load(photoFile))
                    .into(photoView);

        } else if (drawableResId > 0) {
            LogUtils.logv(PhotoViewDialog.class, "Instantiating with drawableResId: " + drawableResId);
            buildRequest(GlideApp.with(photoView)
                    .load(Integer.valueOf(drawableResId)))
                    .into(photoView);

        } else if (bitmap != null) {
            final int width = bitmap.getWidth(), height = bitmap.getHeight();
            LogUtils.logv(PhotoViewDialog.class, "Instantiating with bitmap of size " + width + "x" + height);
            buildRequest(GlideApp.with(photoView).load(bitmap))
                    .into(photoView);

        } else {
            // With nothing to show, the dialog closes itself instead of staying open and empty.
            LogUtils.logv(PhotoViewDialog.class, "No image loadable, dismissing dialog.");
            dismiss();
        }
    }

    /**
     * Applies the same options to any source type: immediate priority, a placeholder while
     * loading, an error icon on failure, and fit-center downsampling so large images are decoded
     * no larger than needed to fit the view.
     */
    private <T>GlideRequest<T> buildRequest(GlideRequest<T> request) {
        return request.priority(Priority.IMMEDIATE)
                .placeholder(R.drawable.utk_img_placeholder_small)
                .error(R.drawable.ic_error_red_48dp)
                .thumbnail(0.01f) // Show a 1% thumbnail while loading
                .downsample(DownsampleStrategy.FIT_CENTER);
    }

    private void initPhotoView() {
        // Without a window nothing can be laid out, and photoView is left null.
        if (getWindow() == null)
            return;

        // Match-parent size and a transparent background let the photo fill the screen with no
        // visible dialog frame.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        photoView = new PhotoView(getContext());
        setContentView(photoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Layout and listener setup is posted to run later on the view's queue. The null check
        // covers a dialog stopped before the posted code runs.
        photoView.post(new Runnable() {
            @Override public void run() {
                if (photoView == null)
                    return;

                // Match-parent size is applied again, with new layout params when the view has
                // none yet.
                if (photoView.getLayoutParams() != null) {
                    photoView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    photoView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }

                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                photoView.setBackgroundColor(Color.TRANSPARENT);
                photoView.setOnOutsidePhotoTapListener(new OnOutsidePhotoTapListener() {
                    @Override public void onOutsidePhotoTap(ImageView imageView) {
                        dismiss();
                    }
                });
                photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
                    @Override public void onPhotoTap(ImageView view, float x, float y) {
                        dismiss();
                    }
                });

                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dismiss();
                    }
                });

                // Returning false when downloading is not allowed leaves the long press
                // unconsumed.
                photoView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View v) {
                        if (allowDownload && photoUrl != null) {
                            String[] items = { getContext().getString(R.string.image_preview_download_menu_entry) };
                            new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    downloadImage();
                                }
                            }).show();

                            return true;
                        } else return false;
                    }
                });
            }
        });
    }

    private void downloadImage() {
        // Only a download that is still running is cancelled; a finished future is simply replaced
        // below.
        if (downloadFuture != null && !downloadFuture.isDone() && !downloadFuture.isCancelled()) {
            downloadFuture.cancel(true);
            downloadFuture = null;
        }

        final String extension;
        // The extension follows the end of the URL, ignoring case, and anything else becomes jpg.
        // For example, "a.PNG" gives png, while "a.webp" or a URL with a trailing query gives jpg.
        if (photoUrl.toLowerCase().endsWith(".gif")) {
            extension = "gif";
        } else if (photoUrl.toLowerCase().endsWith(".png")) {
            extension = "png";
        } else {
            extension = "jpg";
        }

        // Each file is named by the current time in milliseconds inside a subfolder of the app
        // directory. That folder is created first so the write has somewhere to go.
        File destinationFile = new File(ContentUtil.UTK_DIRECTORY, "UTK.io Images/" + System.currentTimeMillis() + "." + extension);
        destinationFile.getParentFile().mkdirs();

        // The callback holds the context weakly, so a pending download does not keep it alive; if
        // it has been collected, the result is ignored.
        final WeakReference<Context> context = new WeakReference<>(getContext());
        downloadFuture = Ion.with(getContext())
                .load(photoUrl)
                .write(destinationFile)
                .setCallback(new FutureCallback<File>() {
                    @DebugLog
                    @Override public void onCompleted(Exception e, File result) {
                        if (context.get() == null)
                            return;

                        // A missing, non-regular or empty file counts as a failure even when Ion
                        // reports no exception.
                        if (e != null || result == null || !result.isFile() || result.length() <= 0) {
                            Helper.showErrorAlert(context.get(), context.get().getString(R.string.image_preview_download_error), e, true);
                            return;
                        } else {
                            Toast.makeText(context.get(), R.string.image_preview_download_success, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
