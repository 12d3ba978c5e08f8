/*
 * Downloads one version of a content item into the folder for its type and then installs it. start
 * chooses the target folder and file name and begins an Ion download that forwards progress. On
 * success, it hands the file to an InstallContent task, which installs in the background and, for
 * mods, launches an external app. The caller hears about results only through DownloadCallback:
 * onProgress while bytes arrive, onDownloadFinished once the file is written, then
 * onInstallationFinished with a success flag and a message. While fileFuture is set, start does
 * nothing, and cancel clears it.
 */
package io.utk.content;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.UTKApplication;
import io.utk.content.model.Content;
import io.utk.content.model.Map;
import io.utk.content.model.Mod;
import io.utk.content.model.TexturePack;
import io.utk.content.model.Version;
import io.utk.creator.skin.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.localcontent.model.LocalSkin;
import io.utk.util.API;
import io.utk.util.AdUtils;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CancellationException;

public class DownloadUtil {

    private Context context;
    private Content content;
    private Version version;

    /**
     * Set by start; the completion handler reads the file, content and version from here.
     */
    protected DownloadInfo downloadInfo;

    /**
     * start's progress and completion handlers call this without a null check, so a non-null
     * callback is needed once a download begins.
     */
    protected final DownloadCallback callback;

    private Tracker tracker;

    /**
     * Set from start until cancel clears it. It stops a second start and is the handle that cancel
     * uses.
     */
    protected Future<File> fileFuture;

    public DownloadUtil(Context context, DownloadCallback callback, Content content, Version version) {

        this.callback = callback;

        this.context = context;
        this.content = content;
        this.version = version;

        // Reuses the application's shared tracker when the app is a UTKApplication; otherwise a
        // new tracker is built from the global_tracker config.
        if (context.getApplicationContext() instanceof UTKApplication) {
            this.tracker = ((UTKApplication) context.getApplicationContext()).getTracker();
        } else {
            this.tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
        }
    }

    @DebugLog
    private static String getFileName(Content content, Version version) {
        String extension = "";
        switch (content.getContentType()) {
            // Map
            case 1:
                extension = ".zip";
                break;
            // Texture pack
            case 6:
                extension = ".zip";
                break;
            // Mod
            case 2:
                switch (((Mod) content).getFormat()) {
                    case 0:
                        extension = ".js";
                        break;
                    case 1:
                        extension = ".mpkg";
                        break;
                    case 4:
                        extension = ".mcaddon";
                        break;
                    case 2:
                        extension = ".apk";
                        break;
                    case 3:
                        extension = ".mod";
                        break;
                }
                break;
            // Skin
            case 5:
                return Helper.clean(content.getName()) + ".png";
        }

        return Helper.clean(content.getName()) + "-" + version.getVersionName() + extension;
    }

    @DebugLog
    private static String getDownloadUrl(Context context, Content c, Version v) {
        // The path is filled in with content type, content id and version id. The flag passed to
        // API.getUrl is true when API_STATUS is at least 2, and the cast means context must be a
        // UTKActivity.
        return API.getUrl(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_DOWNLOAD, c.getContentType(),
            c.getId(), v.getVersionId()),
            ((UTKActivity) context).utkApplication.API_STATUS >= 2);
    }

    public void queue() {
        // Ads are requested, then start runs at once and its DownloadInfo is discarded.
        AdUtils.showSomeAds(context, 0);
        start();
    }

    @DebugLog
    public DownloadInfo start() {

        File rootDirectory;

        // Returns null and starts nothing if a download was already started and not cancelled.
        if (fileFuture != null) {
            return null;
        }

        switch (content.getContentType()) {
            // Map
            case 1:
                rootDirectory = ContentUtil.MAP_DOWNLOADS_DIRECTORY;
                break;
            // Texture pack
            case 6:
                rootDirectory = ContentUtil.TEXTUREPACK_DIRECTORY;
                break;
            // Mod
            case 2:
                rootDirectory = ContentUtil.MOD_DIRECTORY;
                break;
            // Skin
            case 5:
                rootDirectory = ContentUtil.SKIN_DIRECTORY;
                break;
            // Unsupported content types report failure through the callback and return before any
            // folder is created.
            default:
                LogUtils.log(DownloadUtil.class, "Trying to download invalid content (" + content.toString() + ")");
                if (callback != null) {
                    callback.onInstallationFinished(false, "This content can't be downloaded.", null);
                }
                return null;
        }

        // A false from mkdirs counts as an error only when the folder is still absent afterwards.
        if (!rootDirectory.exists() && !rootDirectory.mkdirs()) {
            LogUtils.log(DownloadUtil.class, "Failed to create download target directory " + rootDirectory.getAbsolutePath());
            if (callback != null) {
                callback.onInstallationFinished(false, "Failed to create directory " + rootDirectory.getAbsolutePath(),
                    null);
            }
            return null;
        }

        File downloadDestination = new File(rootDirectory, getFileName(content, version));

        // Prepend currentTimeMillis if file already exists.
        if (downloadDestination.exists()) {
            LogUtils.log(DownloadUtil.class, "Target file (" + downloadDestination.getAbsolutePath()
                + ") already exists, prepending current milliseconds.");
            // The new name has the form "<millis>-<name>", so the earlier file is left in place.
            downloadDestination = new File(rootDirectory, System.currentTimeMillis() + "-"
                + getFileName(content, version));
        }

        downloadInfo = new DownloadInfo(getDownloadUrl(context, content, version), content, version, downloadDestination);
        // Progress is passed straight to the callback. Ion writes the response body to
        // downloadDestination, and the future resolves to that file.
        fileFuture = Ion.with(context).load(downloadInfo.getUrl()).progress(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                callback.onProgress(downloaded, total);
            }
        }).write(downloadDestination);

        fileFuture.setCallback(new FutureCallback<File>() {
            @Override
            @DebugLog
            public void onCompleted(Exception e, File result) {

                // A cancelled download ends quietly, with no callback and no install. Any other
                // error is reported through onInstallationFinished and skips the install step.
                if (e instanceof CancellationException) {
                    // Reached after cancel; the download ends without any callback and without
                    // installing.
                    return;
                }

                if (e != null) {
                    LogUtils.log(DownloadUtil.class, "Failed to download " + content.toString(), e);
                    callback.onInstallationFinished(false, "Download failed: " + e.getLocalizedMessage(), e);
                    return;
                }

                // The install task starts only after onDownloadFinished returns. It uses the
                // destination stored in downloadInfo.
                callback.onDownloadFinished(context, result);

                (new InstallContent(context, downloadInfo.getDestinationFile(), downloadInfo.getContent(),
                    downloadInfo.getVersion(), callback)).execute();
            }
        });

        return downloadInfo;
    }

    @DebugLog
    public void cancel() {
        if (fileFuture != null) {
            // Cancelling completes the future with a CancellationException, which the completion
            // handler treats as a silent end. Clearing the field lets start run again.
            fileFuture.cancel(true);
            fileFuture = null;
        }
    }

    /**
     * doInBackground runs the type-specific install step and returns a message, where a "FAIL "
     * prefix marks failure. onPostExecute then launches any external installer for mods and
     * reports the outcome to the callback.
     */
    private static class InstallContent extends AsyncTask<Object, Integer, String> {

        private final Context context;
        private final File file;
        private final Content content;
        private final Version version;
        private final DownloadCallback callback;

        public InstallContent(Context context, File file, Content content, Version version,
            DownloadCallback callback) {

            this.context = context;
            this.file = file;
            this.content = content;
            this.version = version;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Object... params) {
            // Any exception is caught and turned into a "FAIL " message, so the task reports
            // errors through its result rather than by throwing.
            String r = "";

            try {
                switch (content.getContentType()) {
                    // Map
                    case 1:
                        r = MapUtil.installMapSynchronous
                            ((Map) content, version, file);
                        break;
                    // Skin
                    case 5:
                        // The downloaded PNG is decoded and saved again as the custom skin file,
                        // then custom skins are switched on.
                        ImageUtils.saveBitmap(
                            BitmapFactory.decodeFile(file.getAbsolutePath()),
                            LocalSkin.CUSTOM_SKIN_FILE);
                        LocalSkin.enableCustomSkin();
                        r = "Skin downloaded and imported to Minecraft PE.";
                        break;
                    // Texture pack
                    case 6:
                        TexturePack.installTexturePack(file);
                        r = "Installed!";
                        break;
                    // Mod
                    case 2:
                        // Mods need no file work here; onPostExecute passes the file to an
                        // external app.
                        r = "Installed!";
                        break;
                    default:
                        r = "FAIL Invalid content type " + content.getContentType();
                        break;
                }
            } catch (Exception ex) {
                LogUtils.log(InstallContent.class, "Failed to install " + content.toString(), ex);
                r = "FAIL " + ex.getLocalizedMessage();
            }

            return r;
        }

        @Override
        @DebugLog
        protected void onPostExecute(String result) {
            LogUtils.log(InstallContent.class, "Installation Result: " + result);

            // For a mod, the file is handed to another app through an intent chosen by its format.
            // If no app handles the intent, failure is reported and the method returns before the
            // normal result callback.
            if (content.getContentType() == 2) {
                Intent i;
                try {
                    switch (((Mod) content).getFormat()) {
                        // Scripts
                        case 0:
                        case 1:
                            // Script formats go to one launcher's import action when that launcher
                            // is installed; otherwise they go to a different app's import action,
                            // with the path in a string-list extra.
                            if (AppUtils.isBlockLauncherInstalled(context)) {
                                i = new Intent("net.zhuoweizhang.mcpelauncher.action.IMPORT_SCRIPT");
                                i.setDataAndType(Uri.parse(file.getAbsolutePath()), "application/modpescript");
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                i = new Intent("com.groundhog.mcpemaster.action.SET_TEXTUREPACK");
                                i.putExtra("importType", 1);
                                i.putStringArrayListExtra("scripts", new ArrayList<String>(Collections.singletonList(file
                                    .getAbsolutePath())));
                            }

                            context.startActivity(i);
                            break;
                        // APK
                        case 2:
                            i = new Intent(Intent.ACTION_VIEW);
                            // The package-archive MIME type lets Android route the APK to the
                            // system installer.
                            i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

                            context.startActivity(i);
                            break;
                        // Patches
                        case 3:
                            i = new Intent("net.zhuoweizhang.mcpelauncher.action.IMPORT_PATCH");
                            i.setDataAndType(Uri.parse(file.getAbsolutePath()), "application/mcpe-patch");
                            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

                            context.startActivity(i);
                            break;
                        // Addons
                        case 4:
                            i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(Uri.fromFile(file), "application/mc-addon");
                            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

                            context.startActivity(i);
                            break;
                    }
                } catch (ActivityNotFoundException ex) {
                    if (callback != null) {
                        callback.onInstallationFinished(false, "No app to handle installation found (" +
                            "Minecraft/BlockLauncher/MCPE Master/...)", ex);
                    }
                    return;
                }
            }

            if (callback != null) {
                // Success means the result does not start with "fail", checked case-insensitively.
                // replaceFirst removes the first "FAIL ", so "FAIL Invalid content type 9" is
                // reported as "Invalid content type 9".
                callback.onInstallationFinished(!result.toLowerCase().startsWith("FAIL".toLowerCase()),
                    result.replaceFirst("(FAIL )", ""), null);
            }
        }
    }

    /**
     * Holds one download's URL, content, version and target file, fixed at construction.
     * timeStarted is exposed only through toString.
     */
    public static class DownloadInfo {

        private String url;
        private Content content;
        private Version version;
        private File destination;
        private long timeStarted;

        /**
         * Private, so only DownloadUtil can create one, from start.
         */
        private DownloadInfo(String url, Content content, Version version, File destination) {
            this.url = url;
            this.content = content;
            this.version = version;
            this.destination = destination;

            this.timeStarted = System.currentTimeMillis();
        }

        public String getUrl() {
            return url;
        }

        public Content getContent() {
            return content;
        }

        public Version getVersion() {
            return version;
        }

        public File getDestinationFile() {
            return destination;
        }

        @Override
        public String toString() {
            return "DownloadInfo{" +
                "url='" + url + '\'' +
                ", content=" + content +
                ", version=" + version +
                ", destination=" + destination +
                ", timeStarted=" + timeStarted +
                '}';
        }
    }

    /**
     * Receives events for one download. onInstallationFinished is the final call both after an
     * install and on each reported failure; a cancelled download gets no call.
     */
    public interface DownloadCallback {
        void onProgress(long progress, long total);

        void onDownloadFinished(Context context, File downloadedFile);

        void onInstallationFinished(boolean success, String message, Exception exception);
    }

}
