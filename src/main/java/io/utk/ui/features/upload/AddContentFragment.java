/*
 * Drives a single upload form for one content type, held as an integer: 1 map, 2 mod, 3 seed, 4
 * server, 5 skin, 6 texture pack, 7 blog, as the submit messages show. onCreateView binds the
 * views and defers listener setup to a posted runnable. onResume then attaches text watchers,
 * shapes the layout for the type, restores draft text from preferences keyed by hint and type, and
 * applies any file passed to newInstance. Picker dialogs, background compression tasks and
 * activity results fill the file, screenshot, banner and country state. submitContent validates
 * and loops through the tag picker until one to four tags are chosen, and doSubmit then sends one
 * multipart request whose JSON reply decides what happens next.
 */
package io.utk.ui.features.upload;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.constraint.Group;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.viewpagerindicator.UnderlinePageIndicator;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.R;
import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.content.MapUtil;
import io.utk.content.PickContent;
import io.utk.content.model.Country;
import io.utk.content.model.Skin;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.localcontent.model.LocalContent;
import io.utk.ui.features.localcontent.model.LocalMap;
import io.utk.ui.features.localcontent.model.LocalMod;
import io.utk.ui.features.localcontent.model.LocalSkin;
import io.utk.ui.features.localcontent.model.LocalTexturePack;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.ui.fragment.PickScreenshotFragment;
import io.utk.util.API;
import io.utk.util.AdUtils;
import io.utk.util.Helper;
import io.utk.util.ImageUtils;
import io.utk.util.LocaleUtils;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.ShareUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload form fragment that reads and writes its own fields from dialogs, async tasks and network
 * callbacks, all on the main thread apart from the compression work. contentType must be at least
 * 1 before the view resumes, because prepareLayout indexes CONTENT_TITLES with contentType - 1.
 */
public class AddContentFragment extends Fragment implements View.OnClickListener {
    private TextInputLayout etName;
    private TextInputLayout etDescription;
    private Button btnChooseFile;
    private Button btnChooseScreenshot;
    private Button btnChooseCountry;
    private Button btnChooseBanner;
    private Button btnSubmit;
    private TextInputLayout etVideo;
    private TextInputLayout etResolution;
    private SeekBar contentProgress;
    private Spinner targetVersion;
    private Group groupScreenshots;
    private Group groupScreenshotPreviews;
    private UnderlinePageIndicator indicator;
    private ViewPager viewPager;
    private Group groupServerProperties;
    private TextInputLayout etIp;
    private TextInputLayout etPort;
    private ImageView ivBanner;
    private ProgressDialog progressDialog;
    /**
     * Screenshots accepted from the latest multi-pick; each pick replaces the list rather than
     * appending to it. Each entry becomes one pics[] part in doSubmit, and the screenshot pager
     * reads this list directly.
     */
    private List<File> screeniesList;
    /**
     * One-based indexes of the tags checked in showTagPicker. It is cleared when the picker opens
     * and again once doSubmit has copied it, so every submit attempt needs a fresh tag choice.
     */
    private List<Integer> tagList;
    /**
     * Optional server banner, set from the single-pick activity result and uploaded only for type
     * 4 when it is non-null.
     */
    private File bannerFile;
    private Spinner accountSpinner;
    private UTKActivity utkActivity;
    /**
     * Country code chosen in showCountryPicker; it stays null until a country is picked and is
     * sent as the "country" parameter for every type.
     */
    private String serverCountry;
    private Group groupProgress;
    private TextView tvResolutionMirror;
    private Group groupResolution;
    private TextInputLayout etSeed;
    /**
     * Pair of content type and file passed to newInstance; initFile uses it only when its first
     * value equals contentType.
     */
    private Pair<Integer, File> initalFile;
    private TextView tvServerNameNote;
    private Group groupTargetVersion;
    private Group groupFilePicker;
    private TextView tvFilePath;
    private TextView tvProgressTitle;
    private TextView tvProgress;
    /**
     * Mod to upload: a raw file picked from storage, a zip produced by CompressModTask, or the
     * initial file.
     */
    private File modFile;
    /**
     * Map selection marker; it is cleared by showMapPicker and set by initFile, but validation and
     * upload use compressedMapFile.
     */
    private File mapFile;
    private File skinFile;
    private File texturePackFile;
    /**
     * Map file that is validated and uploaded: either the output of CompressMapTask, a file picked
     * from storage, or the initial file.
     */
    private File compressedMapFile;
    private int contentType;
    /**
     * Watcher bound to one TextInputLayout. It persists that field's text on every change and
     * gives live feedback for the texture pack resolution field.
     */
    private class CustomTextWatcher implements TextWatcher{
        private TextInputLayout inputLayout;
        public CustomTextWatcher(TextInputLayout inputLayout) {
            this.inputLayout = inputLayout;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only the resolution field gets feedback; every other field is just saved in
            // afterTextChanged.
            if (inputLayout.getId() == R.id.layout_add_content_texturepack_resolution){
                // Text that is not an integer leaves inputInt at 0. If isPower2 accepts 0 the
                // value still fails the check for less than 8, so it always produces one of the
                // error messages.
                int inputInt = 0;
                if (NumberUtils.isInteger(s.toString())) {
                    inputInt = Integer.parseInt(s.toString());
                }
                // Example: 64 passes all three checks and the mirror shows "x64"; 12 fails the
                // power-of-two check; 4 is a power of two but under 8; 2048 is over 1024.
                if (!NumberUtils.isPower2(inputInt)) {
                    tvResolutionMirror.setText("Must be a power of 2 (e.g. 16 or 32)");
                }else if (inputInt < 8) {
                    tvResolutionMirror.setText("Must be at least 8");
                }else if (inputInt > 1024) {
                    tvResolutionMirror.setText("Must be no more than 1024");
                }else {
                    tvResolutionMirror.setText("x" + s.toString());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Saving after every edit keeps the draft in preferences even if onPause never saves
            // this field, as happens with the video field.
            saveEditText(inputLayout);
        }
    }
    /**
     * The values are set directly on the fields rather than through arguments. Only contentType
     * goes into saved state, so after the fragment is re-created initalFile is null and initFile
     * does nothing.
     */
    public static AddContentFragment newInstance(int contentType, Pair<Integer, File> initalFile){
        AddContentFragment fragment = new AddContentFragment();
        fragment.contentType = contentType;
        fragment.initalFile = initalFile;
        return fragment;
    }

    /**
     * Walks the view tree recursively and shakes each empty input except the optional video field.
     * This is visual only; the checks in submitContent decide whether submission goes ahead.
     */
    private static void shakeAll(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof TextInputLayout) {
                if (Helper.isEmpty((TextInputLayout) view) && view.getId() != R.id.layout_add_content_video) {
                    shake(view);
                }
            }else if (view instanceof ViewGroup) {
                shakeAll((ViewGroup) view);
            }
        }
    }

    /**
     * Plays a shake animation after a 100 ms delay.
     */
    private static void shake(View view) {
        YoYo.with(Techniques.Shake)
                .delay(100)
                .playOn(view);
    }

    /**
     * Add text watchers on the specified ViewGroup and all its children recursively.
     *
     * @param viewGroup on which to add the text watchers.
     */
    private void addTextWatchers(final ViewGroup viewGroup) {
        // Recurses through plain ViewGroups but stops at each TextInputLayout, giving each input
        // exactly one watcher per call.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup
                    && !(view instanceof TextInputLayout)) {
                addTextWatchers((ViewGroup) view);
            }else if (view instanceof TextInputLayout) {
                // The listener is attached in a runnable posted to the view, so it is added after
                // onResume returns. onResume calls this on every resume, so each resume adds one
                // more watcher to the same field.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        ((TextInputLayout) view).getEditText().addTextChangedListener(new CustomTextWatcher((TextInputLayout) view));
                    }
                });
            }
        }
    }

    /**
     * Save the content of the TextInputLayout in the shared preferences.
     *
     * @param inputLayout whose content to save.
     */
    private void saveEditText(TextInputLayout inputLayout) {
        // The preference key is the hint at the time of the call plus "_" plus contentType; for
        // example, hint "Name" with type 2 gives "Name_2". Changing a hint therefore changes which
        // saved entry a field maps to. The value is trimmed before saving.
        PreferenceUtils.saveInBackground(inputLayout.getContext(), inputLayout.getHint() + "_" + contentType , ViewUtils.getTextString(inputLayout).trim());
    }

    /**
     * Clear text of all inputs and save the cleared out content.
     */
    private void clearEditTexts() {
        // Fields that were never bound are null and are skipped. Setting empty text also fires
        // each watcher, and the explicit save stores the empty value, which populateEditTexts then
        // ignores because it only restores non-empty strings.
        for (TextInputLayout view : new TextInputLayout[] {
                etName,
                etDescription,
                etVideo,
                etSeed,
                etResolution,
                etIp,
                etPort
        }) {
            if (view == null) {
                continue;
            }
            view.getEditText().setText("");
            saveEditText(view);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the type under the same key that onSaveInstanceState writes, so a re-created
        // fragment keeps its content type even though newInstance was not called again.
        if (savedInstanceState != null  && savedInstanceState.containsKey("AddContentFragment:ContentType")) {
            contentType = savedInstanceState.getInt("AddContentFragment:ContentType");
        }
        // The cast requires the host activity to be a UTKActivity. Its account lists and fragment
        // switching are used throughout.
        utkActivity = (UTKActivity) getActivity();
    }

    @Override
    @DebugLog
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(io.utk.creator.skin.R.layout.layout_add_content, container, false);
        accountSpinner = (Spinner) v.findViewById(R.id.layout_add_content_account_spinner);
        etName = (TextInputLayout) v.findViewById(R.id.layout_add_content_name);
        etDescription = (TextInputLayout) v.findViewById(R.id.layout_add_content_description);
        etVideo = (TextInputLayout) v.findViewById(R.id.layout_add_content_video);
        etSeed = (TextInputLayout) v.findViewById(R.id.layout_add_content_seed);
        etResolution = (TextInputLayout) v.findViewById(R.id.layout_add_content_texturepack_resolution);
        etIp = (TextInputLayout) v.findViewById(R.id.layout_add_content_server_ip);
        etPort = (TextInputLayout) v.findViewById(R.id.layout_add_content_server_port);
        targetVersion = (Spinner) v.findViewById(R.id.layout_add_content_target_version_spinner);
        ivBanner = (ImageView) v.findViewById(R.id.layout_add_content_server_banner);
        groupServerProperties = (Group) v.findViewById(R.id.layout_add_content_server_properties_group);
        groupScreenshots = (Group) v.findViewById(R.id.layout_add_content_screenshot_group);
        groupScreenshotPreviews = (Group) v.findViewById(R.id.layout_add_content_screenshot_preview);
        groupProgress = (Group) v.findViewById(R.id.layout_add_content_progress_group);
        groupResolution = (Group) v.findViewById(R.id.layout_container_texturepack_resolution_group);
        groupTargetVersion = (Group) v.findViewById(R.id.layout_add_content_target_version_group);
        groupFilePicker = (Group) v.findViewById(R.id.layout_add_content_file_group);
        viewPager = (ViewPager) v.findViewById(R.id.layout_add_content_screenshot_viewpager);
        indicator = (UnderlinePageIndicator) v.findViewById(R.id.layout_add_content_screenshot_indicator);
        tvResolutionMirror = (TextView) v.findViewById(R.id.layout_add_content_texturepack_resolution_mirror);
        tvServerNameNote = (TextView) v.findViewById(R.id.layout_add_content_server_name_note);
        tvFilePath = (TextView) v.findViewById(R.id.layout_add_content_file_path);
        tvProgressTitle = (TextView) v.findViewById(R.id.layout_add_content_progress_title);
        tvProgress = (TextView) v.findViewById(R.id.layout_add_content_progress_count);
        contentProgress = (SeekBar) v.findViewById(R.id.layout_add_content_progress_seekbar);
        btnChooseCountry = (Button) v.findViewById(R.id.layout_add_content_server_country_btn);
        btnChooseBanner = (Button) v.findViewById(R.id.layout_add_content_server_banner_btn);
        btnChooseScreenshot = (Button) v.findViewById(R.id.layout_add_content_screenshot_btn);
        btnChooseFile = (Button) v.findViewById(R.id.layout_add_content_file_choose_btn);
        btnSubmit = (Button) v.findViewById(R.id.layout_add_content_submit_btn);
        // Listener wiring, the progress dialog and the two lists are set up in a posted runnable.
        // The isAdded and isRemoving check skips the setup if the fragment left before the
        // runnable ran.
        v.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && !isRemoving() && v != null) {
                    progressDialog = new ProgressDialog(getActivity());
                    // The dialog cannot be dismissed by the user; the upload callback and the
                    // compression tasks close it by calling cancel.
                    progressDialog.setCancelable(false);
                    ViewUtils.ripple(btnChooseCountry).setOnClickListener(AddContentFragment.this);
                    ViewUtils.ripple(btnChooseBanner).setOnClickListener(AddContentFragment.this);
                    ViewUtils.ripple(btnChooseScreenshot).setOnClickListener(AddContentFragment.this);
                    ViewUtils.ripple(btnChooseFile).setOnClickListener(AddContentFragment.this);
                    ViewUtils.ripple(btnSubmit).setOnClickListener(AddContentFragment.this);
                    // Both lists start empty here. onActivityResult creates screeniesList itself
                    // if the result arrives before this runs.
                    screeniesList = new ArrayList<>();
                    tagList = new ArrayList<>();
                    contentProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Mirrors the seek bar as a percentage. The same progress value is
                            // sent as the "progress" parameter in doSubmit.
                            tvProgress.setText(progress + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                }
            }
        });
        return v;
    }

    @Override
    @DebugLog
    public void onResume() {
        super.onResume();
        // Without a view there is nothing to wire or restore, so resume does nothing else.
        if (getView() == null) {
            return;
        }
        // Order: watchers first, then type-specific layout, then restored drafts, then the initial
        // file. Each step posts work to the view, so its effects land after onResume returns.
        addTextWatchers((ViewGroup) getView());
        prepareLayout();
        populateEditTexts((ViewGroup) getView());
        initFile();
    }

    @Override
    @DebugLog
    public void onPause() {
        // Name and description are saved for every type, and only the fields shown for the current
        // type are saved besides them. Other fields still rely on their watchers.
        saveEditText(etName);
        saveEditText(etDescription);
        switch (contentType) {
            case 3:
                saveEditText(etSeed);
                break;
            case 4:
                saveEditText(etIp);
                saveEditText(etPort);
                break;
            case 6:
                saveEditText(etResolution);
                break;
            default:
                break;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate.
        outState.putInt("AddContentFragment:ContentType", contentType);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Each button registered in onCreateView ends in one branch.
        switch (v.getId()) {
            case R.id.layout_add_content_file_choose_btn:
                // Only maps, mods, skins and texture packs have a file picker. prepareLayout hides
                // the picker for the other types, and the default branch only shows an error
                // alert.
                switch (contentType) {
                    case 1:
                        showMapPicker();
                        break;
                    case 2:
                        showModPicker();
                        break;
                    case 5:
                        showSkinPicker();
                        break;
                    case 6:
                        showTexturePackPicker();
                        break;
                    default:
                        Helper.showErrorAlert(getActivity(), "Magic just happened...", null, true);
                        break;
                }
                break;
            case R.id.layout_add_content_screenshot_btn:
                // Multi-image pick whose request code is offset by the type, for example 18008 for
                // texture packs, so a result is matched only to the tab that asked for it.
                Intent screenshotPickIntent = new Intent("luminous.ACTION_MULTIPLE_PICK")
                        .putExtra("color", BaseFragment.getColor(contentType))
                        .setPackage("io.utk.creator.skin");
                // Started through the parent fragment, so the result is delivered to the parent's
                // onActivityResult and reaches this method only through it.
                getParentFragment().startActivityForResult(screenshotPickIntent, 18002 + contentType);
                break;
            case R.id.layout_add_content_server_banner_btn:
                Intent pickIntent = new Intent("luminous.ACTION_PICK")
                        .putExtra("color", -2818048)
                        .setPackage("io.utk.creator.skin");
                // Single-image pick for the server banner; code 18000 is handled by the second
                // branch of onActivityResult.
                getParentFragment().startActivityForResult(pickIntent, 18000);
                break;
            case R.id.layout_add_content_server_country_btn:
                showCountryPicker();
                break;
            case R.id.layout_add_content_submit_btn:
                submitContent();
                break;
            default:
                break;
        }
    }

    @Override
    @DebugLog
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, missing data and results arriving after the fragment was detached are
        // all ignored.
        if (!isAdded() || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // Screenshot results must carry the code for this fragment's own type and an "all_path"
        // string array.
        if (requestCode == 18002 + contentType && data.hasExtra("all_path")) {
            String[] neededPaths = data.getStringArrayExtra("all_path");
            // An empty selection returns before the list is cleared, so the earlier screenshots
            // are kept.
            if (neededPaths.length <= 0) {
                return;
            }
            // More than 20 paths rejects the whole pick and leaves the previous screenshots in
            // place.
            if (neededPaths.length > 20) {
                Helper.showErrorAlert(getActivity(), getString(io.utk.creator.skin.R.string.upload_choose_screenshots_error_max));
                return;
            }
            // From here on, a new pick replaces the previous screenshots rather than adding to
            // them.
            if (screeniesList == null) {
                screeniesList = new ArrayList<>();
            }else if (screeniesList.size() != 0) {
                screeniesList.clear();
            }
            String invalidPaths = "";
            for (String s : neededPaths) {
                // Each image must be at least 400 wide and 200 high. Example: 1280x720 is added,
                // while 300x600 is listed as invalid because its width is under 400.
                Pair<Integer, Integer> tempSize = ImageUtils.getBitmapSizeFromFile(new File(s));
                int imageWidth = tempSize.first;
                int imageHeight = tempSize.second;
                if (imageWidth < 400 || imageHeight < 200) {
                    invalidPaths += s + "\n";
                }else {
                    screeniesList.add(new File(s));
                }
            }
            // Rejected paths are reported together in one alert, one per line, while the accepted
            // ones are still shown below.
            if (!TextUtils.isEmpty(invalidPaths)) {
                Helper.showErrorAlert(getActivity(), getString(io.utk.creator.skin.R.string.upload_choose_screenshots_error_invalid, invalidPaths));
            }
            // If every image was rejected, the old preview stays as it was, even though the list
            // is now empty.
            if (screeniesList.isEmpty()) {
                return;
            }
            groupScreenshots.setVisibility(View.VISIBLE);
            groupScreenshotPreviews.setVisibility(View.VISIBLE);
            // A fresh adapter is built for every accepted pick. The offscreen limit equals the
            // count, so every preview page stays loaded.
            viewPager.setAdapter(new ScreenshotsFragmentPagerAdapter(getChildFragmentManager()));
            viewPager.setOffscreenPageLimit(screeniesList.size());
            indicator.setViewPager(viewPager);
        }else if (requestCode == 18000 && data.hasExtra("single_path")) {
            // Banner results carry a single path, which must point to an existing regular file.
            File neededPath = new File(data.getStringExtra("single_path"));
            if (!neededPath.isFile()) {
                Helper.showErrorAlert(getActivity(), getString(io.utk.creator.skin.R.string.upload_server_choose_banner_error_invalid));
                return;
            }
            Pair<Integer, Integer> tempSize = ImageUtils.getBitmapSizeFromFile(neededPath);
            int imageWidth = tempSize.first;
            int imageHeight = tempSize.second;
            if (imageWidth < 400 || imageHeight < 200) {
                Helper.showErrorAlert(getActivity(), getString(io.utk.creator.skin.R.string.upload_server_choose_banner_error_too_small));
            }
            // submitContent checks the kept banner again, requiring at least 1024 bytes and a
            // valid image with sides between 250 and 10000.
            bannerFile = neededPath;
            Picasso.get()
                    .load(bannerFile)
                    .placeholder(io.utk.creator.skin.R.drawable.utk_img_placeholder_small)
                    .centerCrop()
                    .fit()
                    .into(ivBanner);
            ivBanner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prepare the UI according to the content type.
     */
    private void prepareLayout() {
        // Runs in a posted runnable, after the view is laid out. Groups are first hidden and then
        // shown per type, so running it again on a later resume gives the same visibility.
        if (getView() == null) {
            return;
        }
        getView().post(new Runnable() {
            @Override
            public void run() {
                etSeed.setVisibility(View.GONE);
                groupServerProperties.setVisibility(View.GONE);
                groupProgress.setVisibility(View.GONE);
                groupTargetVersion.setVisibility(View.GONE);
                groupFilePicker.setVisibility(View.GONE);
                // The pattern matches the literal "%contentName%" token and replaces it with the
                // type's title; for example, type 2 uses CONTENT_TITLES[1], the same index
                // showModPicker uses. Once replaced, the token is gone, so later resumes leave the
                // text unchanged.
                etName.setHint(etName.getHint().toString().replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[contentType - 1]));
                tvFilePath.setText(tvFilePath.getText().toString().trim().replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[contentType - 1]));
                tvProgressTitle.setText(tvProgressTitle.getText().toString().trim().replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[contentType - 1]));
                btnChooseFile.setText(btnChooseFile.getText().toString().trim().replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[contentType - 1]));
                btnSubmit.setText(btnSubmit.getText().toString().trim().replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[contentType - 1]));
                // Type to sections: texture packs get resolution, progress, target version and
                // file; mods get progress, target version and file; maps and skins get progress
                // and file; seeds get the seed field; servers get server properties; blogs hide
                // the video field.
                switch (contentType) {
                    case 6:
                        groupResolution.setVisibility(View.VISIBLE);
                        groupProgress.setVisibility(View.VISIBLE);
                        groupTargetVersion.setVisibility(View.VISIBLE);
                        groupFilePicker.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        groupProgress.setVisibility(View.VISIBLE);
                        groupTargetVersion.setVisibility(View.VISIBLE);
                        groupFilePicker.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        groupProgress.setVisibility(View.VISIBLE);
                        groupFilePicker.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        // Skins have no screenshots, which matches submitContent skipping the
                        // two-screenshot minimum for type 5.
                        groupScreenshots.setVisibility(View.GONE);
                        groupProgress.setVisibility(View.VISIBLE);
                        groupFilePicker.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        etSeed.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        groupServerProperties.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                        etVideo.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                // Rebuilt on every resume, so the spinner follows accounts added or removed while
                // the fragment was away.
                initAccountSpinner();
            }
        });
    }

    /**
     * Check all the inputs' validity and submit the content.
     */
    private void submitContent() {
        // Empty fields shake first as a visual hint. The chain below reports only the first
        // failing check.
        if (getView() instanceof ViewGroup) {
            shakeAll((ViewGroup) getView());
        }
        // Name must be present and pass checkLength with 6 and 100, and description with 10 and
        // 4000. Each failure sets an error on its field and stops there.
        if (Helper.isEmpty(etName)) {
            etName.setError(getString(io.utk.creator.skin.R.string.upload_error_no_name));
        }else if (!Helper.checkLength(ViewUtils.getTextString(etName), 6, 100)) {
            etName.setError(getString(io.utk.creator.skin.R.string.upload_error_invalid_length, 6, 100));
        }else if (Helper.isEmpty(etDescription)) {
            etDescription.setError(getString(io.utk.creator.skin.R.string.upload_error_no_description));
        }else if (!Helper.checkLength(ViewUtils.getTextString(etDescription), 10, 4000)) {
            etDescription.setError(getString(io.utk.creator.skin.R.string.upload_error_invalid_length, 10, 4000));
        }else if (screeniesList.size() < 2 && contentType != 5 && contentType != 7) {
            Helper.showErrorAlert(getActivity(), getString(io.utk.creator.skin.R.string.upload_choose_screenshots_error_min, screeniesList.size()));
        }else {
            // Blogs need no tags. Any other type opens the tag picker unless it already has one to
            // four tags, and the picker's OK button calls this method again, so every check runs
            // once more.
            if (contentType == 7 || (tagList != null && !tagList.isEmpty() && tagList.size() <= 4)) {
                switch (contentType) {
                    case 6:
                        // A texture pack must be an existing file named .zip with at least 1024
                        // bytes.
                        if (texturePackFile == null || !texturePackFile.isFile() || !texturePackFile.getName().endsWith(".zip") || texturePackFile.length() < 1024) {
                            Helper.showErrorAlert(getActivity(), "The selected Texture Pack is invalid.", null, true);
                            return;
                        }
                        if (Helper.isEmpty(etResolution)) {
                            etResolution.setError("Resolution missing");
                            return;
                        }else if (!NumberUtils.isInteger(ViewUtils.getTextString(etResolution).trim().replaceAll("(x)([0-9]+)", "")) || Integer.parseInt(ViewUtils.getTextString(etResolution).trim().replaceAll("(x)([0-9]+)", "")) > 1024) {
                            etResolution.setError("Invalid resolution");
                            return;
                        }else if (!NumberUtils.isPower2(Integer.parseInt(ViewUtils.getTextString(etResolution).trim().replaceAll("(x)([0-9]+)", "")))) {
                            etResolution.setError("Must be a power of 2 (e.g. 16 or 32)");
                            return;
                        }
                        progressDialog.setMessage("Submitting Texture Pack...");
                        break;
                    case 2:
                        // A mod file must exist and hold at least 32 bytes; its format is derived
                        // later by getModFormat.
                        if (modFile == null || !modFile.isFile() || modFile.length() < 32) {
                            Helper.showErrorAlert(getActivity(), "Something is wrong with your selected Mod, please try choosing one again.", null, true);
                            return;
                        }
                        progressDialog.setMessage("Submitting Mod...");
                        break;
                    case 1:
                        // The map archive must hold at least 1024 bytes and at most 50,000,000
                        // bytes. Example: a 60,000,000-byte map is refused, and its size is shown
                        // in readable units.
                        if (compressedMapFile == null || !compressedMapFile.isFile() || compressedMapFile.length() < 1024) {
                            Helper.showErrorAlert(getActivity(), "Something is wrong with your selected Map, please try choosing one again.", null, true);
                            return;
                        }
                        if (compressedMapFile.length() > 50000000) {// 50MB
                            Helper.showErrorAlert(getActivity(), "Selected Map size (" + NumberUtils.getHumanReadableByteCount(compressedMapFile.length(), true) + ") is too big to be submitted, please pick onewith less than 50 megabytes.", null, true);
                            return;
                        }
                        progressDialog.setMessage("Submitting Map...");
                        break;
                    case 5:
                        // Skins must be an existing file that Skin.isValidSkin accepts.
                        if (skinFile == null || !skinFile.isFile() || !Skin.isValidSkin(skinFile)) {
                            Helper.showErrorAlert(getActivity(), "Your selected Skin is invalid.", null, true);
                            return;
                        }
                        progressDialog.setMessage("Submitting Skin...");
                        break;
                    case 3:
                        if (Helper.isEmpty(etSeed)) {
                            etSeed.setError("Enter your Seed here");
                            return;
                        }
                        progressDialog.setMessage("Submitting Seed...");
                        break;
                    case 4:
                        // Both missing server fields get their errors in one pass before
                        // returning, so the user sees every empty field at once.
                        if (Helper.isEmpty(etIp) || Helper.isEmpty(etPort)) {
                            if (Helper.isEmpty(etIp)) {
                                etIp.setError("Enter the Server IP/hostname/domain here");
                            }
                            if (Helper.isEmpty(etPort) || !NumberUtils.isInteger(ViewUtils.getTextString(etPort).trim())) {
                                etPort.setError("Enter the port here");
                            }
                            return;
                        }
                        // The banner is optional. When set, it must hold at least 1024 bytes and
                        // be an image that isValidImage accepts with bounds of 250 and 10000.
                        if (bannerFile != null) {
                            if (!bannerFile.isFile() || bannerFile.length() < 1024) {
                                Helper.showErrorAlert(getActivity(), "Your selected banner is invalid.", null, true);
                                return;
                            }
                            if (!ImageUtils.isValidImage(getActivity(), bannerFile, 250, 10000)) {
                                Helper.showErrorAlert(getActivity(), "The banner must be a jpg/jpeg, png or gif file and the resolution should be between 250 and 10000", null, true);
                                return;
                            }
                        }
                        progressDialog.setMessage("Submitting Server...");
                        break;
                    case 7:
                        progressDialog.setMessage("Submitting blog...");
                        break;
                    // Any type outside 1 to 7 stops here without showing the dialog or submitting.
                    default:
                        return;
                }
                // The dialog stays up during the request; doSubmit hands it to the upload builder,
                // and the callback cancels it.
                progressDialog.setIndeterminate(true);
                progressDialog.show();
                doSubmit();
            }else {
                showTagPicker();
            }
        }
    }

    /**
     * Upload the content to the submit URL of its content type.
     */
    private void doSubmit() {
        // Picks the submit endpoint for the type. An unknown type leaves the URL empty, but
        // submitContent never calls this for one.
        String requestUrl = "";
        switch (contentType) {
            case 6:
                requestUrl = API.URL_TEXTUREPACK_SUBMIT;
                break;
            case 2:
                requestUrl = API.URL_MOD_SUBMIT;
                break;
            case 1:
                requestUrl = API.URL_MAP_SUBMIT;
                break;
            case 5:
                requestUrl = API.URL_SKIN_SUBMIT;
                break;
            case 3:
                requestUrl = API.URL_SEED_SUBMIT;
                break;
            case 4:
                requestUrl = API.URL_SERVER_SUBMIT;
                break;
            case 7:
                requestUrl = API.URL_BLOG_SUBMIT;
                break;
            default:
                break;
        }
        // Tags are sent as strings under the array name "tags[]". tagList is then cleared, so a
        // retry after a failure goes through the tag picker again.
        List<String> properlyFormattedTagList = new ArrayList<>();
        for (int tag : tagList) {
            properlyFormattedTagList.add(Integer.toString(tag));
        }
        tagList.clear();
        // Every text field is sent whatever the type, so unused ones go as empty strings or
        // defaults. For example, format is -1 when no mod file is set, and country may be a null
        // value.
        final Map<String, List<String>> parameters = new HashMap<>();
        parameters.put("tags[]", properlyFormattedTagList);
        parameters.put("name", Collections.singletonList(ViewUtils.getTextString(etName).trim()));
        parameters.put("description", Collections.singletonList(ViewUtils.getTextString(etDescription).trim()));
        parameters.put("progress", Collections.singletonList(Integer.toString(contentProgress.getProgress())));
        // The selected entry of the target version spinner is cast to String, so the spinner's
        // items must be strings.
        parameters.put("target", Collections.singletonList((String) targetVersion.getItemAtPosition(targetVersion.getSelectedItemPosition())));
        parameters.put("format", Collections.singletonList(Integer.toString(getModFormat())));
        parameters.put("seed", Collections.singletonList(ViewUtils.getTextString(etSeed).trim()));
        parameters.put("resolution", Collections.singletonList(ViewUtils.getTextString(etResolution).trim().replaceAll("(x)([0-9]+)", "")));
        parameters.put("ip", Collections.singletonList(ViewUtils.getTextString(etIp).trim()));
        parameters.put("port", Collections.singletonList(ViewUtils.getTextString(etPort).trim()));
        parameters.put("country", Collections.singletonList(serverCountry));
        parameters.put("language", Collections.singletonList(Integer.toString(LocaleUtils.getUserLanguage().getId())));
        // The optional video id is sent only when the field has text.
        if (!Helper.isEmpty(etVideo)) {
            parameters.put("video_id", Collections.singletonList(ViewUtils.getTextString(etVideo).trim()));
        }

        // The spinner's account name is matched case-insensitively against the logged-in users.
        // The first match supplies "me" and "token"; with no match, both are left out.
        String currentAccount = accountSpinner.getSelectedItem().toString();
        for (LoggedInUser user : utkActivity.loggedInUsers) {
            if (user.getName().toLowerCase().equals(currentAccount.toLowerCase())) {
                parameters.put("me", Collections.singletonList(Long.toString(user.getUid())));
                parameters.put("token", Collections.singletonList(user.getToken()));
                LogUtils.log(AddContentFragment.class, "Uploading with " + user.toString());
                break;
            }
        }

        // Caching is off and the timeout is Integer.MAX_VALUE milliseconds. Upload progress is
        // reported into the shared dialog.
        Builders.Any.B loadBuilder = Ion.with(getActivity())
                .load(requestUrl)
                .uploadProgressDialog(progressDialog)
                .noCache()
                .setTimeout(Integer.MAX_VALUE);
        // One multipart part per screenshot, all under the same "pics[]" name, in pick order.
        for (File screenshot : screeniesList) {
            loadBuilder.setMultipartFile("pics[]", screenshot);
        }
        // The file part name depends on the type. Seeds and blogs send only text parts, and
        // servers add the banner only when one was chosen.
        switch (contentType) {
            case 6:
                loadBuilder.setMultipartFile("texturepack", texturePackFile);
                break;
            case 2:
                loadBuilder.setMultipartFile("mod", modFile);
                break;
            case 1:
                loadBuilder.setMultipartFile("map", compressedMapFile);
                break;
            case 5:
                loadBuilder.setMultipartFile("skin", skinFile);
                break;
            case 4:
                if (bannerFile != null) {
                    loadBuilder.setMultipartFile("banner", bannerFile);
                }
                break;
            default:
                break;
        }
        // When AdUtils reports an ad available, a toast with the background-upload message is
        // shown before the ads.
        if (AdUtils.isAdAvailable(getActivity(), 10)) {
            Toast.makeText(getActivity(), io.utk.creator.skin.R.string.upload_progress_background, Toast.LENGTH_LONG).show();
            AdUtils.showSomeAds(getActivity(), 10);
        }
        // Effectively final copy of the URL, so the anonymous callback can pass it to the HTML
        // error page.
        final String finalRequestUrl = requestUrl;
        loadBuilder.setMultipartParameters(parameters).asString().setCallback(new FutureCallback<String>() {
            @DebugLog
            @Override
            public void onCompleted(Exception e, String result) {
                // Replies that arrive after the fragment has left are dropped, along with the
                // dialog handling below.
                if (!isAdded() || isDetached() || isRemoving()) {
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                // A reply is parsed as JSON only when there was no exception, the body is
                // non-empty, and it does not start with an HTML doctype.
                if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        // Success needs both success 1 and code 201. A missing key makes getInt
                        // throw, which leads to the parse-failure alert.
                        if (jo.getInt("success") == 1 && jo.getInt("code") == 201) {
                            Toast.makeText(getActivity(), io.utk.creator.skin.R.string.upload_success, Toast.LENGTH_LONG).show();
                            // Clean out the inputs and their cached content
                            clearEditTexts();
                            // Load the new item in the Explorer
                            long contentId = jo.optLong("id");
                            // optLong returns 0 when "id" is absent, so a reply without an id
                            // takes the back-navigation branch instead of opening the new item.
                            if (contentId > 0) {
                                AdUtils.showSomeAds(getActivity(), 1);
                                // Opens the uploaded item, using its id as the fragment tag, and
                                // then offers a share dialog built from the submitted name.
                                utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(null, contentType, contentId), Long.toString(contentId), true);
                                try {
                                    ShareUtils.showShareDialog(2, getActivity(), getString(io.utk.creator.skin.R.string.share_dialog_body_upload_generic), ShareUtils.getShareUrl(contentType, contentId, parameters.get("name").get(0)), null, null);
                                }catch (NullPointerException NPE) {
                                    LogUtils.log(AddContentFragment.class, "Failed to show share dialog", NPE);
                                }
                            }else {
                                LogUtils.log(AddContentFragment.class, "No content id returned from API.");
                                utkActivity.onBackPressed();
                            }
                        }else if (jo.getInt("success") == 0 && jo.getInt("code") == 429) {
                            Toast.makeText(getActivity(), io.utk.creator.skin.R.string.upload_error_rate_limit, Toast.LENGTH_LONG).show();
                        }else {
                            Helper.showErrorAlert(getActivity(), jo.getString("message") + "\n\nError Code: " + jo.getInt("code"));
                        }
                    }catch (JSONException jsonException) {
                        Helper.showErrorAlert(getActivity(), "Failed to parse server response.", jsonException, true);
                    }
                }else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                    Helper.showErrorPage(getActivity(), finalRequestUrl, result);
                }else {
                    // Any other failure, including an empty body, shows a generic alert with the
                    // exception, which may be null.
                    Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                }
            }
        });
    }

    /**
     * Show a dialog with a list of tags to pick from.
     */
    private void showTagPicker() {
        // Clear out any lingering selections
        tagList.clear();
        // Loads the tag labels for the type. Blogs never reach this picker because submitContent
        // skips tags for type 7, so the default leaves the array null.
        String[] itemArray = null;
        switch (contentType) {
            case 6:
                itemArray = getResources().getStringArray(io.utk.creator.skin.R.array.texturepack_tags);
                break;
            case 2:
                itemArray = getResources().getStringArray(io.utk.creator.skin.R.array.mod_tags);
                break;
            case 1:
                itemArray = getResources().getStringArray(io.utk.creator.skin.R.array.map_tags);
                break;
            case 5:
                itemArray = getResources().getStringArray(io.utk.creator.skin.R.array.skin_tags);
                break;
            case 3:
                itemArray = getResources().getStringArray(io.utk.creator.skin.R.array.seed_tags);
                break;
            case 4:
                itemArray = getResources().getStringArray(io.utk.creator.skin.R.array.server_tags);
                break;
            default:
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Categories");
        // A null checked array starts every box unchecked, which matches the cleared tagList.
        // Positions are zero-based and stored as one-based, so checking the third item adds 3.
        builder.setMultiChoiceItems(itemArray, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    tagList.add(which + 1);
                }else if (tagList.contains(which + 1)) {
                    // The Integer cast makes remove work by value rather than by index; remove(3)
                    // with an int would drop the fourth element instead.
                    tagList.remove((Integer) (which + 1));
                }
            }
        }).setPositiveButton(io.utk.creator.skin.R.string.generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Fewer than one or more than four tags shows a toast and reopens a fresh picker,
                // which clears the list again. A valid count goes back to submitContent, where all
                // checks run again.
                if (tagList.size() == 0 || tagList.size() > 4) {
                    Toast.makeText(getActivity(), "Select between 1 and 4 Tags.", Toast.LENGTH_SHORT).show();
                    showTagPicker();
                }else {
                    submitContent();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Compresses a Mod directory into a zip off the UI thread, as CompressMapTask does for maps.
     */
    private class CompressModTask extends AsyncTask<File, Integer, String> {

        @Override
        public void onPreExecute() {
            // Shows the shared dialog as determinate while compressing; onPostExecute cancels it.
            progressDialog.setMessage("Compressing Mod...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(File... mcModOrPkgFiles) {
            try {
                // Only the first argument is compressed. Any exception becomes a FAIL string, so
                // onPostExecute always receives a result.
                return MapUtil.compressModSynchronous(getActivity(), mcModOrPkgFiles[0]).getAbsolutePath();
            }catch (Exception e) {
                LogUtils.log(CompressModTask.class, "Failed to compress Mod.", e);
                return "FAIL " + e.getLocalizedMessage();
            }
        }

        @Override
        public void onPostExecute(String result) {
            // Results that arrive after the fragment has left are ignored.
            if (!isAdded() || isDetached() || isRemoving()) {
                return;
            }
            progressDialog.cancel();
            if (result.startsWith("FAIL")) {
                // Strips the first "FAIL" and keeps the rest; for example, "FAIL disk full" shows
                // " disk full".
                Helper.showErrorAlert(getActivity(), result.replaceFirst("(FAIL)", ""), null, true);
            }else {
                // The zip replaces any earlier mod selection and its path and size are shown.
                modFile = new File(result);
                tvFilePath.setVisibility(View.VISIBLE);
                tvFilePath.setText(modFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(modFile.length(), true) + ")");
            }
        }
    }

    /**
     * Compresses a map directory off the main thread and stores the archive in compressedMapFile,
     * using the same FAIL convention as CompressModTask.
     */
    private class CompressMapTask extends AsyncTask<File, Integer, String> {
        String userName;
        @Override
        public void onPreExecute() {
            // The account name is read on the main thread before the work starts, because the
            // spinner belongs to the UI. It is passed to compressMapSynchronous.
            userName = accountSpinner.getSelectedItem().toString();
            progressDialog.setMessage("Compressing Map...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(File... mcMapDirs) {
            String tmpPath;
            try {
                tmpPath = MapUtil.compressMapSynchronous(getActivity(), mcMapDirs[0], userName).getAbsolutePath();
            }catch (Exception e) {
                LogUtils.log(CompressMapTask.class, "Failed to compress Map.", e);
                tmpPath = "FAIL " + e.getLocalizedMessage();
            }
            return tmpPath;
        }

        @Override
        public void onPostExecute(String result) {
            if (!isAdded() || isDetached() || isRemoving()) {
                return;
            }
            progressDialog.cancel();
            if (result.startsWith("FAIL")) {
                Helper.showErrorAlert(getActivity(), result.replaceFirst("(FAIL)", ""), null, true);
            }else {
                // Only compressedMapFile is set here; it is the file submitContent checks and
                // doSubmit uploads.
                compressedMapFile = new File(result);
                tvFilePath.setVisibility(View.VISIBLE);
                tvFilePath.setText(compressedMapFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(compressedMapFile.length(), true) + ")");
            }
        }
    }

    /**
     * Display a dialog with a list of downloaded Mods.
     */
    private void showModPicker() {
        // Clears the previous mod before the dialog opens, so cancelling it leaves no mod
        // selected.
        modFile = null;
        final ArrayList<String> availableMods = new ArrayList<>();
        // Entry 0 always means picking a file from storage; entries after it are names of local
        // mods.
        availableMods.add("Pick from sdcard");
        for (LocalMod mod : ContentUtil.getMods()) {
            availableMods.add(mod.getName());
        }
        new AlertDialog.Builder(getActivity()).
                setTitle("Select a " + AddContentTabs.CONTENT_TITLES[1]).
                setCancelable(true).
                setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, availableMods), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            new PickContent().setListener(new PickContent.PickerListener() {
                                @Override
                                public void filePicked(File picked) {
                                    // A file picked from storage is used as it is, without
                                    // compression.
                                    if (picked.exists() && picked.isFile()) {
                                        modFile = picked;
                                        tvFilePath.setVisibility(View.VISIBLE);
                                        tvFilePath.setText(picked.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(picked.length(), true) + ")");
                                    }else {
                                        Helper.showErrorAlert(getActivity(), "Invalid Mod selected.", null, true);
                                    }
                                }
                            }).showDialog(getActivity(), Environment.getExternalStorageDirectory());
                        }else {
                            // A named mod is looked up as a folder under MOD_DIRECTORY. It must be
                            // a non-empty directory, and it is zipped by CompressModTask.
                            File dir = new File(ContentUtil.MOD_DIRECTORY, availableMods.get(which));
                            if (dir.exists() && dir.isDirectory() && dir.listFiles().length > 0) {
                                new CompressModTask().
                                        execute(dir);
                            }else {
                                Helper.showErrorAlert(getActivity(), "Invalid Mod selected.", null, true);
                            }
                        }
                    }
                }).show();
    }

    /**
     * Display a dialog with a list of downloaded Maps.
     */
    private void showMapPicker() {
        // Clears mapFile only; compressedMapFile keeps any earlier selection until a new pick or
        // compression replaces it.
        mapFile = null;
        final ArrayList<String> availableMaps = new ArrayList<>();
        final LocalMap[] maps = ContentUtil.getMaps();
        availableMaps.add("Pick from sdcard");
        for (LocalMap map : maps) {
            availableMaps.add(map.getName());
        }
        new AlertDialog.Builder(getActivity()).
                setTitle("Select a " + AddContentTabs.CONTENT_TITLES[0]).
                setCancelable(true).
                setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, availableMaps), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            new PickContent().setListener(new PickContent.PickerListener() {
                                @Override
                                public void filePicked(File picked) {
                                    if (picked.exists() && picked.isFile()) {
                                        // A file picked from storage goes straight into
                                        // compressedMapFile, skipping compression.
                                        compressedMapFile = picked;
                                        tvFilePath.setVisibility(View.VISIBLE);
                                        tvFilePath.setText(compressedMapFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(compressedMapFile.length(), true) + ")");
                                    }else {
                                        Helper.showErrorAlert(getActivity(), "Invalid Map selected. Path: " + picked.getAbsolutePath(), null, true);
                                    }
                                }
                            }).showDialog(getActivity(), Environment.getExternalStorageDirectory());
                        }else {
                            // The list has the storage entry first, so position which maps to
                            // maps[which - 1]; for example, which 3 selects maps[2].
                            File dir = maps[which - 1].getFile();
                            // A listed map must be a non-empty directory, which CompressMapTask
                            // then compresses.
                            if (dir.exists() && dir.isDirectory() && dir.listFiles().length > 0) {
                                new CompressMapTask().execute(dir);
                            }else {
                                Helper.showErrorAlert(getActivity(), "Invalid Map selected. Path: " + dir.getAbsolutePath(), null, true);
                            }
                        }
                    }
                }).show();
    }

    /**
     * Display a dialog with a list of downloaded skins.
     */
    private void showSkinPicker() {
        // Clears the previous skin before the dialog opens, so cancelling it leaves no skin
        // selected.
        skinFile = null;
        final ArrayList<Object> availableSkins = new ArrayList<>();
        LocalSkin[] skins = ContentUtil.getSkins();
        availableSkins.add(getString(io.utk.creator.skin.R.string.skincreator_pick_dialog_sdcard));
        // Skin objects go straight into the adapter, so their toString gives the labels. Positions
        // therefore index availableSkins directly.
        availableSkins.addAll(Arrays.asList(skins));
        new AlertDialog.Builder(getActivity()).
                setTitle("Select a " + AddContentTabs.CONTENT_TITLES[4]).
                setCancelable(true).
                setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, availableSkins), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            new PickContent().setListener(new PickContent.PickerListener() {
                                @Override
                                public void filePicked(File picked) {
                                    if (picked.exists() && picked.isFile()) {
                                        skinFile = picked;
                                        tvFilePath.setVisibility(View.VISIBLE);
                                        tvFilePath.setText(picked.getAbsolutePath());
                                    }else {
                                        Helper.showErrorAlert(getActivity(), "Invalid Skin selected.", null, true);
                                    }
                                }
                            }).showDialog(getActivity(), Environment.getExternalStorageDirectory());
                        }else {
                            // Positions after 0 hold LocalContent items, so the cast matches
                            // everything added above.
                            File currentSkin = ((LocalContent) availableSkins.get(which)).getFile();
                            if (currentSkin.exists() && currentSkin.isFile()) {
                                skinFile = currentSkin;
                                tvFilePath.setVisibility(View.VISIBLE);
                                tvFilePath.setText(currentSkin.getAbsolutePath());
                            }else {
                                Helper.showErrorAlert(getActivity(), "Invalid Skin selected.", null, true);
                            }
                        }
                    }
                }).show();
    }

    /**
     * Display a dialog with a list of downloaded texture packs.
     */
    private void showTexturePackPicker() {
        // Clears the previous pack before the dialog opens. Only compressed packs are listed,
        // which fits the .zip check in submitContent.
        texturePackFile = null;
        final ArrayList<Object> availableTexturePacks = new ArrayList<>();
        LocalTexturePack[] texturePacks = ContentUtil.getCompressedTexturePacks();
        availableTexturePacks.add("Pick from sdcard");
        availableTexturePacks.addAll(Arrays.asList(texturePacks));
        new AlertDialog.Builder(getActivity()).
                setTitle("Select a " + AddContentTabs.CONTENT_TITLES[5]).
                setCancelable(true).
                setAdapter(new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_list_item_1, availableTexturePacks), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            new PickContent().setListener(new PickContent.PickerListener() {
                                @Override
                                public void filePicked(File picked) {
                                    if (picked.exists() && picked.isFile()) {
                                        texturePackFile = picked;
                                        tvFilePath.setVisibility(View.VISIBLE);
                                        tvFilePath.setText(picked.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(picked.length(), true) + ")");
                                    }else {
                                        Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);
                                    }
                                }
                            }).showDialog(getActivity(), Environment.getExternalStorageDirectory());
                        }else {
                            // As with skins, positions above 0 hold pack objects, and the file
                            // must exist as a regular file.
                            File currentTexturePack = ((LocalContent) availableTexturePacks.get(which)).getFile();
                            if (currentTexturePack.exists() && currentTexturePack.isFile()) {
                                texturePackFile = currentTexturePack;
                                tvFilePath.setVisibility(View.VISIBLE);
                                tvFilePath.setText(currentTexturePack.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(currentTexturePack.length(), true) + ")");
                            }else {
                                Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);
                            }
                        }
                    }
                }).show();
    }

    /**
     * Display a dialog with a list of countries to pick from
     */
    private void showCountryPicker() {
        // The dialog cannot be cancelled, so once opened it closes only when a country is picked.
        final CountryPickerAdapter adapter = new CountryPickerAdapter(getActivity());
        new AlertDialog.Builder(getActivity())
                .setTitle("Pick Country")
                .setCancelable(false)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int i) {
                        final Country pickedCountry = adapter.getItem(i);
                        // The country code is what gets submitted; the name only labels the
                        // button.
                        serverCountry = pickedCountry.getCode();
                        btnChooseCountry.setText(pickedCountry.getName());
                        // This formatted URL is only logged. The load below formats the same
                        // pattern with a fixed locale.
                        String flagUrl = String.format("http://www.iplocation.net/images/flags/%1$s.gif", pickedCountry.getCode());
                        LogUtils.log(AddContentFragment.class, "Loading flag from: " + flagUrl);
                        Picasso.get()
                                .load(String.format(Constants.STRING_FORMAT_LOCALE, "http://www.iplocation.net/images/flags/%1$s.gif", pickedCountry.getCode()))
                                .into(new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        // Each image callback returns early once the fragment is
                                        // detached, because getResources would fail without an
                                        // activity.
                                        if (!isAdded())
                                            return;
                                        btnChooseCountry.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
                                    }

                                    @Override
                                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                        if (!isAdded())
                                            return;
                                        LogUtils.log(AddContentFragment.class, "Failed to load flag", e);
                                        btnChooseCountry.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(io.utk.creator.skin.R.drawable.ic_error_red_48dp), null, null, null);
                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                                        if (!isAdded())
                                            return;
                                        // A refresh icon marks the flag as loading; a failure
                                        // swaps in an error icon.
                                        btnChooseCountry.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(io.utk.creator.skin.R.drawable.ic_refresh_black_48dp), null, null, null);
                                    }
                                });
                    }
                }).show();
    }

    /**
     * The Adapter for the contents of the FragmentPager that includes screenshots.
     */
    private class ScreenshotsFragmentPagerAdapter extends FragmentStatePagerAdapter {
        public ScreenshotsFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return screeniesList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return PickScreenshotFragment.newInstance(screeniesList.get(position).getPath());
        }
    }

    /**
     * Load previously entered inputs from Shared preferences and populate the inputs with the loaded content.
     *
     * @param viewGroup containing the inputs for this content type
     */
    private void populateEditTexts(ViewGroup viewGroup) {
        // Reads the same hint and type key that saveEditText writes. getSavedString must return a
        // non-null string, because length() is called on it.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View view = viewGroup.getChildAt(i);
            if (view instanceof TextInputLayout) {
                final String defaultString = PreferenceUtils.getSavedString(getActivity(), ((TextInputLayout) view).getHint() + "_" + contentType);
                // Empty saved values are skipped, so cleared fields keep whatever the layout
                // shows.
                if (defaultString.length() > 0) {
                    // The text is set in a posted runnable and fires any watchers already
                    // attached, which save the same value again.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            ((TextInputLayout) view).getEditText().setText(defaultString);
                        }
                    });
                }
            }else if (view instanceof ViewGroup) {
                populateEditTexts((ViewGroup) view);
            }
        }
    }

    /**
     * Populate the account spinner with the available accounts and select the current one.
     */
    private void initAccountSpinner() {
        if (getActivity() == null) {
            return;
        }
        List<String> tmp = new ArrayList<>();
        // Fills the spinner with the names of the activity's accounts. doSubmit and
        // CompressMapTask later read the selected name.
        for (Account account : utkActivity.utkAccounts) {
            tmp.add(account.name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, tmp);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(adapter);
        if (utkActivity.currentUserAccount != null) {
            for (int i = 0; i < tmp.size(); i ++) {
                // Selects the current account by exact name. If none matches, the adapter's
                // default first entry stays selected.
                if (tmp.get(i).equals(utkActivity.currentUserAccount.name)) {
                    accountSpinner.setSelection(i);
                    break;
                }
            }
        }
        // With one account or none, the spinner is hidden. A single account stays selected and is
        // still used for uploads.
        if (tmp.size() <= 1) {
            accountSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Check the content type that was passed to instantiate this Fragment and use
     * the File object as the local content.
     */
    private void initFile() {
        // Applies only when the initial file was meant for this tab's type. It runs on every
        // resume, so after a resume the initial file replaces any file picked since.
        if (initalFile != null && initalFile.first == contentType) {
            switch (initalFile.first) {
                case 1:
                    // A map given this way is set as the compressed file too, so it is uploaded as
                    // it is without running CompressMapTask.
                    mapFile = compressedMapFile = initalFile.second;
                    break;
                case 2:
                    modFile = initalFile.second;
                    break;
                case 5:
                    skinFile = initalFile.second;
                    break;
                case 6:
                    texturePackFile = initalFile.second;
                    break;
                default:
                    // Types without a file, such as seeds, leave the path label untouched.
                    return;
            }
            tvFilePath.setVisibility(View.VISIBLE);
            tvFilePath.setText(initalFile.second.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(initalFile.second.length(), true) + ")");
        }
    }

    /**
     * Checks the extension of the local content file and returns the constant for that extension.
     *
     * @return the constant for the file extension of the local content.
     */
    private int getModFormat() {
        // Maps the mod file's lowercased extension to a format code sent as "format" for every
        // type. For example, "Pack.ZIP" becomes "pack.zip", which gives 1.
        if (modFile == null) {
            return -1;
        }else {
            String path = modFile.getName().toLowerCase();
            if (path.endsWith(".js")) {
                return 0;
            }else if (path.endsWith(".mpkg") || path.endsWith(".mpep") || path.endsWith(".modpkg") || path.endsWith(".zip")) {
                return 1;
            }else if (path.endsWith(".apk")) {
                return 2;
            }else if (path.endsWith(".mod")) {
                return 3;
            }else if (path.endsWith(".mcaddon") || path.endsWith(".mcworld")) {
                return 4;
            }
        }
        // Unknown extensions give -1, the same value as having no mod file.
        return -1;
    }
}
