/*
 * Builds the settings screen from an XML preference resource and adds behaviour the XML cannot
 * express. onCreatePreferences inflates the preferences, looks up preferences by key, fills the
 * language choices from two string arrays and pads the list sideways. It also attaches a click
 * handler that edits the stored image-quality number through a picker dialog. The hosting
 * activity, cast to UTKActivity, is kept in a field and told to re-read preferences after a save
 * and whenever the fragment pauses. onResume styles the list and action bar, and onCreateAnimation
 * runs onResume again when a transition animation ends.
 */
package io.utk.ui.fragment;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.NumberPicker;

import com.balysv.materialmenu.MaterialMenuDrawable;

import io.utk.creator.skin.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.LogUtils;
import io.utk.util.PreferenceUtils;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Filled by key lookups after the XML is added; findPreference returns null for a key the
     * resource does not define.
     */
    private PreferenceCategory categoryAdvanced, categoryGeneral;
    private CheckBoxPreference checkBoxInternalBrowser;
    private ListPreference languagePreference;
    /**
     * Set by a cast in onCreatePreferences, so attaching this fragment to any other activity type
     * throws ClassCastException there.
     */
    private UTKActivity utkActivity;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Needed so onPrepareOptionsMenu is called for this fragment, which is where the menu gets
        // cleared.
        setHasOptionsMenu(true);
        utkActivity = (UTKActivity) getActivity();
        // Must come before the findPreference calls, which return null until the resource's
        // preferences are in the hierarchy.
        addPreferencesFromResource(R.xml.preferences);
        categoryGeneral = (PreferenceCategory) findPreference("general");
        categoryAdvanced = (PreferenceCategory) findPreference("advanced");
        checkBoxInternalBrowser = (CheckBoxPreference) findPreference("internal_browser");
        languagePreference = (ListPreference) findPreference("override_language");
        // Dereferences languagePreference, so the resource must define override_language as a
        // ListPreference.
        initLanguageList();
        final RecyclerView listView = getListView();
        if (listView != null) {
            // Posted to the list's queue so it runs after the current setup; only left and right
            // padding change, top and bottom keep their current values, and turning off clipping
            // lets rows scroll under the padding.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    int padding = getResources().getDimensionPixelSize(R.dimen.layout_margin);
                    listView.setClipToPadding(false);
                    listView.setPadding(
                            padding, listView.getPaddingTop(), padding, listView.getPaddingBottom()
                    );
                }
            });
        }
        findPreference("image_quality").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // NumberPicker exists only from Honeycomb (API 11); returning false leaves
                        // the click unhandled on older devices.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return false;
                        final NumberPicker picker = new NumberPicker(getActivity());
                        // Range is 1 to 6 inclusive; when nothing is stored yet the picker starts
                        // at 1.
                        picker.setMinValue(1);
                        picker.setMaxValue(6);
                        picker.setValue(PreferenceUtils.getSavedInt(
                                getActivity(), "image_quality", 1
                        ));
                        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
                        picker.setPadding(padding, padding, padding, padding);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.settings_image_quality_title)
                                .setMessage(R.string.settings_image_quality_dialog_help)
                                .setView(picker)
                                .setPositiveButton(R.string.generic_save, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Written under the same key the picker was read from,
                                        // then the activity re-reads preferences at once instead
                                        // of waiting for onPause.
                                        int newValue = picker.getValue();
                                        LogUtils.log(SettingsFragment.class, "New ImageQuality: " + newValue);
                                        PreferenceUtils.save(getActivity(), "image_quality", newValue);
                                        utkActivity.initPreferences(false);
                                    }
                                })
                                .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                        // True marks the click as handled.
                        return true;
                    }
                }
        );
        findPreference("check_update_manual").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return true;
                    }
                }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume is also called from onAnimationEnd, which can fire while the fragment is
        // leaving; this guard stops resource and activity calls then.
        if (!isAdded() || isDetached() || isRemoving()) {
            return;
        }
        getListView().setBackgroundColor(getResources().getColor(R.color.layout_background));
        utkActivity.setActionBarTitle(getString(R.string.settings_title), null);
        utkActivity.setActionBarIcon(MaterialMenuDrawable.IconState.ARROW);
        // Fixed packed colour int, the same value VersionsListFragment uses when it has no
        // content.
        utkActivity.setActionBarColor(-12876154);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // When the superclass supplies no animation but a resource id was given, it is loaded here
        // so a listener can be attached.
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }
        if (animation != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Re-applies background and action bar once the transition finishes;
                    // onResume's guard turns this into a no-op if the fragment is being removed or
                    // detached.
                    onResume();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        return animation;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (utkActivity != null) {
            // Hands any preference changes made on this screen to the activity when leaving;
            // skipped if the activity field was never assigned.
            utkActivity.initPreferences(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing removes items contributed by the activity or other fragments, leaving the
        // settings screen without options items.
        menu.clear();
        super.onPrepareOptionsMenu(menu);
    }

    private void initLanguageList() {
        // Entries and values are parallel arrays: the label at index i selects the code at index
        // i, so both arrays need the same length and order.
        languagePreference.setEntries(getResources().getStringArray(R.array.available_languages));
        languagePreference.setEntryValues(getResources().getStringArray(R.array.available_languages_codes));
    }
}
