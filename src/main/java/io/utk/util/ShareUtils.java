package io.utk.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.CheckBox;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.creator.skin.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows at most one "share to an installed app" prompt per five minutes, per share type unless the
 * user disabled it.
 */
public class ShareUtils
{
    /*
     * Time in milliseconds when the dialog was last shown
     * We want to make sure we don't show it too often
     */
    private static long last_shown = 0;

    /**
     *
     * @param shareType Kind of share (2 = upload, 3 = like); also part of the "disable" preference key
     * @param activity  Host activity
     * @param text      Text to share
     * @param url       URL of the online page
     * @param image_url (Optional) URL of the image to download and attach
     * @param file      (Optional) Local image file to share
     */
    public static void showShareDialog(final int shareType, final Activity activity, final String text, final String url, final String image_url, final File file)
    {
        // Check if the dialog has been disabled
        if(PreferenceUtils.getSavedBoolean(activity, "disable_share_" + shareType, false))
        {
            LogUtils.log(ShareUtils.class, "Share dialog is disabled, not showing");
            return;
        }

        // Show the dialog at most once every five minutes
        if( (System.currentTimeMillis() - last_shown) < 300000L)
        {
            // For example, a dialog shown 90000 ms ago logs "90 seconds ago".
            long seconds_ago = ((System.currentTimeMillis() - last_shown) / 1000);
            LogUtils.log(ShareUtils.class, "Not showing share dialog, last shown " + seconds_ago + " seconds ago.");
            return;
        }

        // Final because the positive-button listener captures it.
        final Intent share_intent;
        String message = activity.getString(R.string.share_dialog_title);

        // Find out which platform to share to
        if(AppUtils.isInstalled(activity, "com.facebook.katana"))
        {
            // Share types other than 2 and 3 keep the generic dialog title.
            if(shareType == 2)
                message = activity.getString(R.string.share_dialog_body_upload_facebook);
            else if(shareType == 3)
                message = activity.getString(R.string.share_dialog_body_like_facebook);

            share_intent = getFacebookIntent(url);
        }
        else if(AppUtils.isInstalled(activity, "com.instagram.android") && (image_url != null || file != null))
        {
            // With Instagram chosen but no usable image URL, the method returns without trying
            // Twitter or WhatsApp.
            if(file == null)
            {
                // Download the image first; the dialog is shown again once it is available
                if(image_url != null && !TextUtils.isEmpty(image_url))
                {
                    // The return skips the timestamp update below, so the call made after the
                    // download finishes is not blocked by the five-minute check.
                    downloadInstagramImage(shareType, activity, text, url, image_url);
                    return;
                }
                LogUtils.log(ShareUtils.class, "No image to share with Instagram found");
                return;
            }

            if(shareType == 2)
                message = activity.getString(R.string.share_dialog_body_upload_instagram);
            else if(shareType == 3)
                message = activity.getString(R.string.share_dialog_body_like_instagram);

            share_intent = getInstagramIntent(file, text + " - @ExampleApp #ExampleApp");
        }
        else if(AppUtils.isInstalled(activity, "com.twitter.android"))
        {
            if(shareType == 2)
                message = activity.getString(R.string.share_dialog_body_upload_twitter);
            else if(shareType == 3)
                message = activity.getString(R.string.share_dialog_body_like_twitter);

            share_intent = getTwitterIntent(text + " - @ExampleApp #ExampleApp", url);
        }
        else if(AppUtils.isInstalled(activity, "com.whatsapp"))
        {
            if(shareType == 2)
                message = activity.getString(R.string.share_dialog_body_upload_whatsapp);
            else if(shareType == 3)
                message = activity.getString(R.string.share_dialog_body_like_whatsapp);

            share_intent = getWhatsAppIntent(text, url);
        }
        else
        {
            LogUtils.log(ShareUtils.class, "No application to share to found :(");
            return;
        }

        final CheckBox checkbox = new CheckBox(activity);
        checkbox.setText(R.string.share_dialog_never_show_again);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        checkbox.setPadding(padding, 0, padding, 0);
        checkbox.setAlpha(0.5f);

        // Show a share dialog to user
        new AlertDialog.Builder(activity)
                .setTitle(message)
                .setCancelable(true)
                .setView(checkbox)
                .setPositiveButton(R.string.share_dialog_positive, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            // Each intent is bound to one package with setPackage, so if that app
                            // is gone by the time the user taps, this throws instead of showing a
                            // chooser.
                            activity.startActivity(share_intent);
                        }
                        catch(ActivityNotFoundException e)
                        {
                            LogUtils.log(ShareUtils.class, "App to open not found. shareType: " + shareType + ", text: " + text + ", url: " + url);
                        }
                    }
                })
                .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener()
                {
                    // Only the cancel button stores the checkbox. Sharing never disables the
                    // dialog, and cancelling with the box unchecked stores false.
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Remember whether the user wants to hide this dialog
                        PreferenceUtils.save(activity, "disable_share_" + shareType, checkbox.isChecked());
                    }
                })
                .show();

        // Remember when the dialog was shown
        last_shown = System.currentTimeMillis();
    }

    private static Intent getFacebookIntent(String link)
    {
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link)
                .setPackage("com.facebook.katana");
    }

    private static Intent getInstagramIntent(File file_to_share, String text)
    {
        return new Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file_to_share.getAbsolutePath()))
                .putExtra(Intent.EXTRA_TEXT, text)
                .setPackage("com.instagram.android");
    }

    private static Intent getTwitterIntent(String description, String url_to_share)
    {
        String url = null;
        try
        {
            // Text and link are encoded separately so characters such as '&' or '#' in the
            // description cannot break the query string.
            String description_enc = URLEncoder.encode(description, "UTF-8");
            String link_enc = URLEncoder.encode(url_to_share, "UTF-8");
            url = String.format("https://twitter.com/intent/tweet?text=%1$s&url=%2$s", description_enc, link_enc);
        }
        catch(UnsupportedEncodingException e)
        {
            LogUtils.log(ShareUtils.class, "Failed to encode text/url", e);
            url = "https://twitter.com/intent/tweet?text=%1$s&url=%2$s";
        }

        // A VIEW intent on the tweet URL, unlike the other platforms, which use SEND with extras.
        return new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(url))
                .setPackage("com.twitter.android");
    }

    private static Intent getWhatsAppIntent(String description, String url)
    {
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, description + "\n" + url)
                .setPackage("com.whatsapp");
    }

    /**
     *
     * @param share_type 1-based type of object (1 = map, 2 = mod, 3 = seed, 4 = server, 5 = skin, 6 = texture pack, 7 = blog)
     * @param id         Id of the object
     * @param name       Name of the object
     */
    public static String getShareUrl(int share_type, long id, String name)
    {
        String[] sections = {"maps", "mods", "seeds", "servers", "skins", "texturepacks", "blogs"};
        return String.format(Constants.STRING_FORMAT_LOCALE, "https://share.example/%1$s/%2$d/%3$s", sections[share_type - 1], id, Helper.clean(name));
    }

    /**
     * Downloads the image to the external cache and shows the share dialog again with the downloaded file.
     *
     * @param shareType   Kind of share, passed on to the dialog
     * @param activity    Host activity
     * @param description Text to share
     * @param url         URL of the online page
     * @param image_url   URL of the image to download
     */
    private static void downloadInstagramImage(final int shareType, final Activity activity, final String description, final String url, final String image_url)
    {
        LogUtils.log(ShareUtils.class, "Preparing image to share to Instagram");
        Ion.with(activity)
                .load(image_url)
                .write(new File(activity.getExternalCacheDir(), Integer.toString(image_url.hashCode()) + ".png"))
                .setCallback(new FutureCallback<File>()
                {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, File result)
                    {
                        // On failure nothing is shown to the user; the dialog is simply skipped.
                        if(e != null || result == null)
                            LogUtils.log(ShareUtils.class, "Failed to download image", e);
                        else
                        {
                            // The dialog is re-entered with the file set, so this time it takes
                            // the Instagram branch directly.
                            if(result.exists() && result.isFile())
                                showShareDialog(shareType, activity, description, url, image_url, result);
                        }
                    }
                });
    }
}
