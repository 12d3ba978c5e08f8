/*
 * Decides from the default SharedPreferences whether to ask for a rating, shows a dialog with a
 * rating bar, and routes each button press. init checks the rd_never_show_again flag, a two-day
 * cooldown on rd_last_shown and a minimum start_count before calling showRateDialog.
 * showRateDialog stamps rd_last_shown and builds the dialog. A Done press with four or more stars
 * tries the Play Store app and then a browser through safeStartActivity, and a lower rating opens
 * showContactDialog instead. Each outcome is reported through sendTrackerEvent to the activity's
 * application.
 */
package io.utk.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.google.android.gms.analytics.HitBuilders;
import com.uservoice.uservoicesdk.UserVoice;

import io.utk.common.Toast;
import io.utk.creator.skin.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.AboutFragment;

import java.util.Map;

public class RateUtils {

    /**
     * Returns without showing anything at the first check that fails, logging which check it was.
     */
    public static void init(final UTKActivity utkActivity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(utkActivity);

        final boolean neverShowAgain = prefs.getBoolean("rd_never_show_again", false);
        if (neverShowAgain) {
            LogUtils.logv(RateUtils.class, "Not allowed to show rate dialog ever again.");
            return;
        }

        final long lastShownTime = prefs.getLong("rd_last_shown", 0);
        final long currentTime = System.currentTimeMillis();
        // Holds 1000*60*60*24*2 = 172,800,000 ms, which is two days. With nothing stored,
        // lastShownTime is 0, so this check passes.
        final long hoursInMillis = 1000 * 60 * 60 * 24 * 2;
        if ((currentTime - lastShownTime) < hoursInMillis) {
            LogUtils.logv(RateUtils.class, "Rate dialog last show time was less than " +
                    hoursInMillis + " millis ago.");
            return;
        }

        // start_count is only read in this class and defaults to 1, so the stored value must reach
        // 20 before the dialog can appear.
        final int startCount = prefs.getInt("start_count", 1);
        final int minStartCount = 20;
        if (startCount < minStartCount) {
            LogUtils.logv(RateUtils.class, "Not showing rate dialog, app started less than " +
                    minStartCount + " times (" + startCount + ")");
            return;
        }

        RateUtils.showRateDialog(utkActivity, prefs);
    }

    private static void showRateDialog(final UTKActivity utkActivity,
                                       final SharedPreferences prefs) {
        // The cooldown is stamped before the dialog is shown, so closing it without pressing any
        // button still delays the next prompt by two days.
        prefs.edit()
                .putLong("rd_last_shown", System.currentTimeMillis())
                .apply();

        // The bar has five stars in half-star steps and starts at 0. Its listener only logs; each
        // button reads the rating from the bar when pressed.
        final RatingBar ratingBar = new AppCompatRatingBar(utkActivity);
        ratingBar.setNumStars(5);
        ratingBar.setRating(0);
        ratingBar.setStepSize(0.5f);
        ratingBar.setIsIndicator(false);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(final RatingBar ratingBar,
                                        final float rating,
                                        final boolean fromUser) {
                LogUtils.logv(RateUtils.class, "New rating selected: " + rating);
            }
        });
        final LinearLayout container = new LinearLayout(utkActivity);
        final int padding = utkActivity.getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        container.setPadding(padding, 0, padding, 0);
        container.setGravity(Gravity.CENTER_HORIZONTAL); // Center the rating bar.
        // The bar is added to the container through a posted Runnable, so it is attached on a
        // later pass of the UI thread's queue rather than during this method.
        container.post(new Runnable() {
            @Override
            public void run() {
                container.addView(ratingBar, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        });

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(utkActivity)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_body)
                .setView(container)
                .setPositiveButton(R.string.rate_dialog_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface _dialogInterface, int _i) {
                        // Done turns the prompt off for good, whatever the rating, before the
                        // rating is tracked and acted on.
                        prefs.edit()
                                .putBoolean("rd_never_show_again", true)
                                .apply();
                        final float rating = ratingBar.getRating();

                        RateUtils.sendTrackerEvent(utkActivity, new HitBuilders
                                .EventBuilder()
                                .setCategory("Rating Dialog")
                                .setAction("Confirm")
                                .setLabel(String.valueOf(rating))
                                .build());

                        // A rating of 4, 4.5 or 5 goes to the store. Anything lower, including an
                        // untouched 0, opens the contact dialog.
                        if (rating >= 4) {
                            // setPackage limits the intent to the Play Store app. If that app is
                            // not installed, startActivity throws ActivityNotFoundException and
                            // safeStartActivity returns false, which leads to the web fallback.
                            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id=io.utk.creator.skin"))
                                    .setPackage("com.android.vending");
                            if (RateUtils.safeStartActivity(utkActivity, playStoreIntent)) {
                                RateUtils.sendTrackerEvent(utkActivity, new HitBuilders
                                        .EventBuilder()
                                        .setCategory("Rating Dialog")
                                        .setAction("Open in Play Store")
                                        .setLabel("io.utk.creator.skin")
                                        .build());
                            } else {
                                RateUtils.sendTrackerEvent(utkActivity, new HitBuilders
                                        .EventBuilder()
                                        .setCategory("Rating Dialog")
                                        .setAction("Open in Play Store failed")
                                        .setLabel("io.utk.creator.skin")
                                        .build());

                                // The fallback opens the same listing as an https URL in any app
                                // that handles it. If no app does, a toast is shown and the
                                // failure is tracked.
                                playStoreIntent = new Intent(Intent.ACTION_VIEW)
                                        .setData(Uri.parse("https://play.google.com/store/apps/details?id=io.utk.creator.skin"));
                                if (RateUtils.safeStartActivity(utkActivity, playStoreIntent)) {
                                    RateUtils.sendTrackerEvent(utkActivity, new HitBuilders
                                            .EventBuilder()
                                            .setCategory("Rating Dialog")
                                            .setAction("Open in Browser")
                                            .setLabel("io.utk.creator.skin")
                                            .build());
                                } else {
                                    Toast.makeText(utkActivity, "No browser installed",
                                            android.widget.Toast.LENGTH_LONG).show();

                                    RateUtils.sendTrackerEvent(utkActivity, new HitBuilders
                                            .EventBuilder()
                                            .setCategory("Rating Dialog")
                                            .setAction("Open in Browser failed")
                                            .setLabel("io.utk.creator.skin")
                                            .build());
                                }
                            }
                        } else {
                            RateUtils.showContactDialog(utkActivity);
                        }
                    }
                })
                .setNeutralButton(R.string.rate_dialog_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface _dialogInterface, int _i) {
                        // Later writes false explicitly, so the prompt stays eligible and can
                        // return once the two-day cooldown stamped earlier has passed.
                        prefs.edit()
                                .putBoolean("rd_never_show_again", false)
                                .apply();
                        final float rating = ratingBar.getRating();

                        RateUtils.sendTrackerEvent(utkActivity, new HitBuilders
                                .EventBuilder()
                                .setCategory("Rating Dialog")
                                .setAction("Later")
                                .setLabel(String.valueOf(rating))
                                .build());
                    }
                })
                .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface _dialogInterface, int _i) {
                        // Cancel, like Done, turns the prompt off for good.
                        prefs.edit()
                                .putBoolean("rd_never_show_again", true)
                                .apply();
                        final float rating = ratingBar.getRating();

                        RateUtils.sendTrackerEvent(utkActivity, new HitBuilders
                                .EventBuilder()
                                .setCategory("Rating Dialog")
                                .setAction("Cancel")
                                .setLabel(String.valueOf(rating))
                                .build());
                    }
                });
        alertBuilder.show();
    }

    /**
     * Shown only when Done was pressed with a rating below four. initUserVoice is called before
     * the dialog appears, so it has already run when the positive button calls
     * UserVoice.launchContactUs.
     */
    private static void showContactDialog(final UTKActivity utkActivity) {
        AboutFragment.initUserVoice(utkActivity);
        new AlertDialog.Builder(utkActivity)
                .setTitle(R.string.rate_dialog_contact_title)
                .setMessage(R.string.rate_dialog_contact_body)
                .setPositiveButton(R.string.rate_dialog_contact_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface _dialog, int _which) {
                        RateUtils.sendTrackerEvent(utkActivity, new HitBuilders
                                .EventBuilder()
                                .setCategory("Rating Dialog")
                                .setAction("Contact us click")
                                .build());
                        UserVoice.launchContactUs(utkActivity);
                    }
                })
                .setNegativeButton(R.string.rate_dialog_contact_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface _dialog, int _which) {
                        RateUtils.sendTrackerEvent(utkActivity, new HitBuilders
                                .EventBuilder()
                                .setCategory("Rating Dialog")
                                .setAction("Contact us cancel")
                                .build());
                    }
                })
                .show();
    }

    /**
     * Logs each key and value of the map built by HitBuilders, then forwards the map to the
     * activity's utkApplication. When that field is null, the event is dropped and only a log line
     * is written.
     */
    private static void sendTrackerEvent(final UTKActivity _utkActivity,
                                         final Map<String, String> _map) {
        if (_utkActivity.utkApplication != null) {
            for (final Map.Entry<String, String> entry : _map.entrySet()) {
                LogUtils.log(RateUtils.class, "Sending log entry: " + entry.getKey() + ":" + entry.getValue());
            }

            _utkActivity.utkApplication.sendTrackerEvent(_map);
        } else {
            LogUtils.log(RateUtils.class, "Failed to track rating dialog, utkApplication is null.");
        }
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK to the intent that was passed in. Only ActivityNotFoundException
     * is caught and turned into false; any other exception from startActivity reaches the calling
     * click handler.
     */
    private static boolean safeStartActivity(final Activity _activity, final Intent _intent) {
        try {
            _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _activity.startActivity(_intent);
            return true;
        } catch (final ActivityNotFoundException _e) {
            final String uriString = _intent.getDataString();
            LogUtils.log(RateUtils.class, "Failed to open intent with data: " + uriString);
            return false;
        }
    }
}
