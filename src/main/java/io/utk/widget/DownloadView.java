/*
 * A vertical widget that takes one content version through download, install and open, keeping its
 * state in the action button's tag: 4 means Download, 5 means Cancel and 6 means Open.
 * setContentAndVersion must be called first. It stores the content, resets the progress state and
 * builds a fresh DownloadCallback and DownloadUtil for them. Button clicks queue or cancel that
 * download. The callback's events are posted to the UI thread, where they update the progress bar
 * and the speed and time-left text. After installation the button opens the first installed
 * package from getAppOpenOrder, or else a store listing URL.
 */
package io.utk.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.pnikosis.materialishprogress.ProgressWheel;

import hugo.weaving.DebugLog;

import io.utk.common.Toast;
import io.utk.content.DownloadUtil;
import io.utk.content.model.Content;
import io.utk.content.model.Version;
import io.utk.creator.skin.R;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.AdUtils;
import io.utk.util.AppUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;

import java.io.File;

public class DownloadView extends LinearLayout {


    /******************************************** PRIVATE FIELDS ********************************************/

    /**
     * Download
     */
    private DownloadUtil.DownloadInfo downloadInfo = null;
    /**
     * Rebuilt on each setContentAndVersion call; its anonymous methods read and write this view's
     * fields, so all progress state belongs to the current content.
     */
    private DownloadUtil.DownloadCallback callback = null;
    /**
     * Stays null until setContentAndVersion gets non-null arguments; the click handler and
     * setContentAndVersion both check it before queue or cancel.
     */
    private DownloadUtil download;
    private Content content;
    private Version version;

    /**
     * Widgets
     */
    private ProgressWheel progressWheel;
    private NumberProgressBar progressBar;
    private Button btnAction;
    private TextView tvInfo;

    /**
     * A value of 0 means no sample has been taken yet; cancel and setContentAndVersion reset both
     * values to 0 so the next download starts timing again.
     */
    private long lastProgressMeassureTime;
    private long lastProgressMeassureBytes;

    /**
     * These stay null until the first full speed sample, so the info text keeps showing
     * "Waiting..." until then.
     */
    private String bytesDownloaded;
    private String totalBytes;
    private String niceSpeed;
    private String niceTime;

    /**
     * Static, so setting it on one instance changes the value every DownloadView sees.
     */
    private static boolean showDownloadButton;


    /******************************************** CONSTRUCTOR ********************************************/

    public DownloadView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setFocusable(false);
        this.setOrientation(VERTICAL);

        // attachToRoot is true, so the layout's children are added directly under this
        // LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.view_download, this, true);

        // The editor preview returns before any findViewById, so all widget fields stay null in
        // edit mode.
        if (isInEditMode()) {
            this.setBackgroundColor(0xFF00FF00);
            return;
        }

        // The layout is inflated from the skin R class, but the view ids are looked up through
        // io.utk.R.
        btnAction = ViewUtils.ripple((Button) findViewById(io.utk.R.id.view_download_btn_action));
        progressWheel = (ProgressWheel) findViewById(io.utk.R.id.view_download_progress_wheel);
        progressBar = (NumberProgressBar) findViewById(io.utk.R.id.view_download_progress_bar);
        tvInfo = (TextView) findViewById(io.utk.R.id.view_download_tv_info);

        // Initial state
        btnAction.setVisibility(View.GONE);
        // The spinner shows until setContentAndVersion hides it and reveals the button.
        progressWheel.spin();
        progressWheel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // "Download"
        btnAction.setTag(4);
        btnAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toast and ads do not stop the click: execution still reaches the switch. A
                // Download click therefore still moves the UI into the Cancel state, and only
                // download.queue() is skipped by its own null check.
                if (download == null || content == null || version == null) {
                    Toast.makeText(context, "Preparing download, may take a few seconds...", Toast.LENGTH_SHORT).show();
                    AdUtils.showSomeAds(context, 12);
                }

                // The unboxing cast needs the tag to always be an Integer; only 4, 5 and 6 are
                // ever set, so any other value does nothing.
                switch ((Integer) v.getTag()) {
                    // The packages are tried in getAppOpenOrder order and the first installed one
                    // is opened; if none is installed, the store listing is opened instead.
                    case 6: {
                        // Open Minecraft

                        for (String minecraftPackageName : getAppOpenOrder()) {
                            if (AppUtils.isInstalled(getContext(), minecraftPackageName)) {
                                AppUtils.open(getContext(), minecraftPackageName);
                                return;
                            }
                        }

                        // Minecraft isn't installed at all, we'll have to open the Play Store
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe")));

                        break;
                    }
                    // The progress bar starts at 0 and the text reads "Waiting..." until
                    // onProgress has taken its first speed sample.
                    case 4: {
                        // "Download"
                        btnAction.setTag(5);
                        btnAction.setText(getResources().getString(R.string.generic_cancel));

                        progressWheel.stopSpinning();
                        progressWheel.setVisibility(View.GONE);

                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.VISIBLE);

                        tvInfo.setVisibility(VISIBLE);
                        tvInfo.setText("Waiting...");

                        if (download != null) {
                            download.queue();
                        }

                        break;
                    }
                    // Cancelling returns to the Download state with the bar and info text hidden,
                    // so clicking again starts a new queue.
                    case 5: {
                        // "Cancel"
                        btnAction.setTag(4);
                        btnAction.setText(getResources().getString(R.string.generic_download));

                        if (download != null) {
                            download.cancel();
                        }

                        progressWheel.stopSpinning();
                        progressWheel.setVisibility(View.GONE);

                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.GONE);

                        tvInfo.setVisibility(View.GONE);

                        // Without this reset, the next download's first sample would measure
                        // against the bytes and time of the cancelled one.
                        lastProgressMeassureTime = 0L;
                        lastProgressMeassureBytes = 0L;

                        break;
                    }
                }

            }
        });

    }


    /******************************************** PUBLIC API ********************************************/

    public void setContentAndVersion(final Content content, final Version version) {
        // Null arguments are ignored, and the view keeps its previous content and download.
        if (content == null || version == null) {
            return;
        }

        this.content = content;
        this.version = version;

        lastProgressMeassureTime = 0L;
        lastProgressMeassureBytes = 0L;

        bytesDownloaded = null;
        totalBytes = null;
        niceSpeed = null;
        niceTime = null;

        // A finished Open state goes back to Download, but a running Cancel state (5) is left
        // alone so the block at the end of this method can restart it for the new content.
        if ((Integer) btnAction.getTag() == 6) {
            btnAction.setTag(4);
        }
        btnAction.setText(getResources().getString(R.string.generic_download));
        btnAction.setVisibility(View.VISIBLE);
        tvInfo.setVisibility(View.GONE);
        progressWheel.setVisibility(View.GONE);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);

        // The content-type color is used for the spinner, the bar and the progress text so they
        // match.
        int typeColor = BaseFragment.getColor(content.getContentType());
        progressWheel.setBarColor(typeColor);
        progressBar.setReachedBarColor(typeColor);
        progressBar.setProgressTextColor(typeColor);

        callback = new DownloadUtil.DownloadCallback() {
            @Override
            public void onProgress(final long currentBytes, final long allBytes) {
                // Events with non-positive sizes, or with currentBytes at or above allBytes, are
                // dropped. The bar therefore never gets a 100% update from this method.
                if (currentBytes <= 0 || allBytes <= 0 || allBytes - currentBytes <= 0) {
                    return;
                }

                // For example, 512 of 2048 bytes gives 25.0.
                final double percentageAsDouble = currentBytes / (double) allBytes * 100;

                // Update UI in UI-thread
                post(new Runnable() {
                    @Override
                    public void run() {
                        long nowTime = System.currentTimeMillis();

                        // The first event only records the time. Each later sample needs at least
                        // 1000 ms since the previous one before speed and time left are worked out
                        // again.
                        if (nowTime - lastProgressMeassureTime >= 1000 && lastProgressMeassureTime > 0) {
                            long bytesMoreSinceLastMeassure = currentBytes - lastProgressMeassureBytes;
                            long timeSinceLastMeassure = nowTime - lastProgressMeassureTime;
                            // The division is integer and happens before the multiply. For
                            // example, 300000 bytes over 1500 ms gives 200 bytes per ms, which is
                            // 200000 bytes per second. Any rate below 1 byte per ms gives 0.
                            long speedAsBytesPerSesond = (bytesMoreSinceLastMeassure / timeSinceLastMeassure) * 1000;

                            // Divide by 1 instead of a non-positive speed to avoid dividing by zero
                            long estimatedSecondsLeft = (allBytes - currentBytes) / (speedAsBytesPerSesond > 0 ? speedAsBytesPerSesond : 1);

                            // Continuing the example, 1000000 bytes left at 200000 bytes per
                            // second is 5 seconds, which is passed on as 5000 ms.
                            bytesDownloaded = NumberUtils.getHumanReadableByteCount(currentBytes, true);
                            totalBytes = NumberUtils.getHumanReadableByteCount(allBytes, true);
                            niceSpeed = NumberUtils.getHumanReadableByteCount(speedAsBytesPerSesond, true);
                            niceTime = NumberUtils.getHumanReadableDuration(estimatedSecondsLeft * 1000);

                            // The time and bytes of this sample become the baseline for the next
                            // one.
                            lastProgressMeassureTime = System.currentTimeMillis();
                            lastProgressMeassureBytes = currentBytes;
                        } else {
                            // The byte baseline stays at 0 here, so the first real sample counts
                            // every byte received since the download started.
                            if (lastProgressMeassureTime == 0) {
                                // Literally only once
                                lastProgressMeassureTime = System.currentTimeMillis();
                            }
                        }

                        // The text is only replaced once all four strings exist, which means after
                        // the first completed sample.
                        if (!TextUtils.isEmpty(bytesDownloaded) && !TextUtils.isEmpty(totalBytes) && !TextUtils.isEmpty(niceSpeed) && !TextUtils.isEmpty(niceTime)) {
                            tvInfo.setText(String.format("%1$s/s, %2$s left", niceSpeed, niceTime));
                        }

                        // The bar rounds to a whole percent, so 24.6 shows as 25.
                        progressBar.setProgress((int) Math.round(percentageAsDouble));
                    }
                });

            }

            // The tag is set to Open while the button is still hidden; the spinner and
            // "Installing..." stay up until onInstallationFinished.
            @DebugLog
            @Override
            public void onDownloadFinished(Context context, File file) {
                // Update UI in UI-thread
                post(new Runnable() {
                    @Override
                    public void run() {

                        btnAction.setVisibility(View.GONE);
                        btnAction.setTag(6);
                        btnAction.setText(getResources().getString(R.string.generic_open));

                        progressWheel.setVisibility(View.VISIBLE);
                        progressWheel.spin();
                        progressBar.setVisibility(View.GONE);
                        tvInfo.setVisibility(View.VISIBLE);
                        tvInfo.setText("Installing...");
                    }
                });
            }

            // The button is shown again in the Open state for both success and failure.
            @DebugLog
            @Override
            public void onInstallationFinished(final boolean isSuccess, final String msg, final Exception exception) {
                // Update UI in UI-thread
                post(new Runnable() {
                    @Override
                    public void run() {

                        btnAction.setVisibility(VISIBLE);
                        btnAction.setTag(6);
                        btnAction.setText(getResources().getString(R.string.generic_open));

                        // The label comes from the first installed package in open order. If none
                        // is installed, the generic open text set just above stays.
                        for (String packageName : getAppOpenOrder()) {
                            if (AppUtils.isInstalled(getContext(), packageName)) {
                                String buttonText;

                                if (packageName.equals("com.mojang.minecraftpe")) {
                                    buttonText = "Open Minecraft PE";
                                } else if (packageName.equals("com.groundhog.mcpemaster")) {
                                    buttonText = "Open MCPEMaster";
                                } else if (packageName.equals("net.zhuoweizhang.mcpelauncher") || packageName.equals("net.zhuoweizhang.mcpelauncher.pro")) {
                                    buttonText = "Open BlockLauncher";
                                } else {
                                    buttonText = "Download Minecraft PE";
                                }

                                btnAction.setText(buttonText);

                                break;
                            }
                        }

                        progressWheel.setVisibility(GONE);
                        progressWheel.stopSpinning();
                        progressBar.setVisibility(GONE);
                        tvInfo.setVisibility(VISIBLE);

                        // A failure shows the message in red bold and returns before the success
                        // text and vibration.
                        if (!isSuccess) {
                            // Installation failed
                            tvInfo.setText("Installation failed. " + msg);
                            tvInfo.setTextColor(tvInfo.getResources().getColor(R.color.holo_red_light));
                            tvInfo.setTypeface(tvInfo.getTypeface(), Typeface.BOLD);
                            return;
                        }

                        // Installation successful

                        tvInfo.setText("Installation completed.");

                        // Print the msg if it was present.
                        if (!TextUtils.isEmpty(msg)) {
                            tvInfo.append ("\n" + msg);
                        }

                        // On success the text takes the content-type color.
                        tvInfo.setTextColor(BaseFragment.getColor(content.getContentType()));
                        tvInfo.setTypeface(tvInfo.getTypeface(), Typeface.BOLD);

                        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null && vibrator.hasVibrator()) {
                            vibrator.vibrate(100);
                        }
                    }
                });
            }
        };

        // Only a download in the Cancel state is running, so only that one is cancelled before the
        // field is replaced.
        if (download != null && (Integer) btnAction.getTag() == 5) {
            download.cancel();
        }
        // A new DownloadUtil is created for each content, using the callback built above.
        download = new DownloadUtil(getContext(), callback, content, version);

        if ((Integer) btnAction.getTag() == 5) {
            // The download was already initiated so if the download view is reused we actually get a new Content item but still show an "active download"
            // We fix this here by faking / switching to "Download" state if we're in "Cancel" state and automatically clicking the "Download"-button.
            // Same item is being shown even if the item is a different one!
            btnAction.setTag(4);
            // Going through case 4 queues the new download and resets the bar to 0.
            btnAction.performClick();
        }
    }

    public void setShowDownloadButton(boolean show) {
        showDownloadButton = show;
    }

    /**
     * This only acts in the Download state; in the Cancel or Open state it does nothing.
     */
    public void download() {
        if ((Integer) btnAction.getTag() == 4) {
            // To start download, simulate a click on our download button
            btnAction.performClick();
        }
    }

    public Content getContent() {
        return content;
    }

    public Version getVersion() {
        return version;
    }

    /******************************************** PRIVATE API ********************************************/

    private String[] getAppOpenOrder() {
        // Default order: the three other launcher packages first, then com.mojang.minecraftpe.
        String[] appOpenOrder = new String[] {
                "com.groundhog.mcpemaster",
                "net.zhuoweizhang.mcpelauncher.pro",
                "net.zhuoweizhang.mcpelauncher",
                "com.mojang.minecraftpe",
        };

        // content must already be set. Tag 6 is only reached through callbacks built in
        // setContentAndVersion, and those run after content has been assigned.
        if (content.getContentType() == 6) {
            // For content type 6, open Minecraft PE first
            appOpenOrder = new String[] {
                    "com.mojang.minecraftpe",
                    "com.groundhog.mcpemaster",
                    "net.zhuoweizhang.mcpelauncher.pro",
                    "net.zhuoweizhang.mcpelauncher",
            };
        }

        return appOpenOrder;
    }
}
