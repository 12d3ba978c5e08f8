/*
 * Lists the skin images in the content library's skin folder as a grid and opens a chosen one in
 * SkinCreatorFragment, which every path in the file ends by switching to. A skin can come from a
 * grid tap, the gallery (via onActivityResult), a file browser, an installed skin, a bundled base
 * template, a username download or a random username from a remote text list. onResume calls
 * load(), which fills or refreshes the grid and starts a FileObserver on the folder; the observer
 * calls load() again on the UI thread whenever the folder changes. onPause stops and drops the
 * observer, so the next load() on resume builds a new one and rescans the folder.
 */
package io.utk.tools.creator.skin.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.content.PickContent;
import io.utk.creator.skin.R;
import io.utk.tools.creator.skin.model.CreateSkin;
import io.utk.tools.creator.skin.ui.adapter.SkinCreatorAdapter;
import io.utk.ui.features.contentlist.ContentListFragment;
import io.utk.ui.features.localcontent.model.LocalSkin;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.FileUtils;
import io.utk.util.Helper;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;
import io.utk.widget.SocialBarView;

import java.io.File;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * The fragment is its own click listener for the Open and New buttons, and onClick tells them
 * apart by view id.
 */
public class SkinCreatorListFragment extends BaseFragment implements View.OnClickListener {

    private Button btnOpen;
    private Button btnNew;
    private GridView gridView;
    /**
     * Created lazily by initFileObserver and set back to null in onPause, so at most one observer
     * watches the skin folder while the fragment is resumed.
     */
    private FileObserver observer;
    /**
     * Shown in place of the grid when the skin folder is missing, empty or unreadable.
     */
    private TextView tvNothingFound;

    /**
     * @return The title of the actionbar.
     */
    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.skincreator_list_title);
    }

    /**
     * @return The subtitle for the actionbar.
     */
    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    /**
     * @return The color of the actionbar.
     */
    @Override
    public int actionBarColor() {
        return 0xff03a9f4;
    }

    /**
     * Add additional items to the list.
     *
     * @param menu That menu that gets passed over.
     */
    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);
        // Search is hidden and disabled because this screen has no searchable list; the null check
        // on itemSearch guards against the base class not having created it.
        if (menu != null && itemSearch != null) {
            itemSearch.setEnabled(false);
            itemSearch.setVisible(false);
        }
    }

    /**
     * Inflates the main content view.
     *
     * @return Your main content view.
     */
    @Override
    public View init(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The views are looked up through the app module's R ids, while the layout and strings
        // come from this module's R.
        View view = layoutInflater.inflate(R.layout.layout_create_skin_list, viewGroup, false);
        tvNothingFound = (TextView) view.findViewById(io.utk.R.id.layout_create_skin_list_tv_nothing_found);
        btnOpen = (Button) view.findViewById(io.utk.R.id.layout_create_skin_list_open);
        btnNew = (Button) view.findViewById(io.utk.R.id.layout_create_skin_list_new);
        gridView = (GridView) view.findViewById(io.utk.R.id.gridView);
        // Both buttons route to onClick below, which compares the clicked view's id with each
        // button's id.
        ViewUtils.ripple(btnOpen).setOnClickListener(this);
        ViewUtils.ripple(btnNew).setOnClickListener(this);

        SocialBarView socialBarView = (SocialBarView) view.findViewById(io.utk.R.id.layout_create_skin_list_social_bar);
        // The social bar gets the application's tracker and a fixed set of account handles for its
        // links.
        socialBarView
                .setTracker(utkActivity.utkApplication.getTracker())
                .setUsers("SampleStudio", null, "SampleStudioGames",
                        "SampleCreator", "SampleStudioPage");
        // Layout transitions are only enabled under the same global flag that decides whether the
        // grid uses the animated adapter.
        if(Constants.ENABLE_ANIMATIONS){
            ViewUtils.enableLayoutTransitions((ViewGroup) view);
        }
        return view;
    }

    /**
     * @return true if you need a Failure layout.
     */
    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    /**
     * @return true if focusing on this page needs a connection to the internet, false if not.
     */
    @Override
    public boolean needsInternet() {
        return false;
    }

    /**
     * @return true to ignore that the user wants to go back.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * @return Return true if you don't want a back icon. This fragment will instead handle the press on the back button.
     */
    @Override
    public boolean overrideBackPress() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is set up again on each resume, and load() then rescans the folder, so
        // changes made while paused show up.
        initActionBar();
        load();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping and clearing the observer here makes initFileObserver create a fresh one on the
        // next load().
        if(observer != null){
            observer.stopWatching();
            observer = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the grid layout helper after a rotation or other configuration change, with
        // the same arguments load() uses.
        ContentListFragment.fixLayout(this, gridView, 5);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Open leads to the picker dialog; New leads to a three-entry dialog whose entry order
        // (username, human, random) must match the case numbers in the switch below.
        if (id == btnOpen.getId()) {
            showSkinPicker();
        } else if (id == btnNew.getId()) {
            final String[] items =
                    new String[] {
                            getString(R.string.skincreator_create_dialog_username),
                            getString(R.string.skincreator_create_dialog_human),
                            getString(R.string.skincreator_create_dialog_random) };

            final ListAdapter adapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_1, items);
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.skincreator_create_dialog_title)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Skips the action when isLiving() reports false, for example when the
                            // dialog is answered after the fragment has gone.
                            if(!isLiving())
                                return;
                            switch (which) {
                                case 0: {
                                    // The EditText is added to a TextInputLayout created in code,
                                    // so getEditText() returns that field for the hint and the
                                    // later read.
                                    final TextInputLayout inputLayout = new TextInputLayout(getActivity());
                                    inputLayout.addView(new TextInputEditText(getActivity()));
                                    inputLayout.setHint(getString(R.string.skincreator_download_dialog_input_hint));
                                    inputLayout.getEditText().setSingleLine();
                                    new CustomDialog.Builder(getActivity())
                                            .setTitle(R.string.skincreator_download_dialog_title)
                                            .setPositiveColor(-12876154)
                                            .setPositiveText(R.string.generic_download)
                                            .setNegativeText(R.string.generic_cancel)
                                            .setCustomView(inputLayout)
                                            .setClickListener(new CustomDialog.ClickListener() {
                                                @Override
                                                public void onConfirmClick(DialogInterface dialog) {
                                                    // Surrounding spaces are trimmed, so an input of
                                                    // only spaces counts as empty and shows the toast
                                                    // without starting a download.
                                                    final String username = inputLayout.getEditText()
                                                            .getText().toString().trim();
                                                    if (TextUtils.isEmpty(username)) {
                                                        Toast.makeText(
                                                                getActivity(),
                                                                R.string.skincreator_download_error_empty,
                                                                android.widget.Toast.LENGTH_LONG).show();
                                                        return;
                                                    }
                                                    loadUsernameSkin(username);
                                                }

                                                @Override
                                                public void onCancelClick(DialogInterface dialog) {

                                                }
                                            }).show();
                                    break;
                                }
                                case 1: {
                                    String img = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAMAAACdt4HsAAAACXBIWXMAAAsTAAALEwEAmpwYAAAAilBMVEUAAADAhGTDiGfFimnGi2rHjGvJjm3MkHDNkXHOknLOlHPQlHTRlXTTmHXTmHbVmnfWm3jXm3nYnHnannzbn33coH7eooDeo4HfpIHip4TjqIXkqYblqYfmqojmrYzor47qsY/rspDstJLttZPutpTvtpXwt5bwuZrxupvyuZjzupnzvJz4x6j////DbO/ZAAAAAXRSTlMAQObYZgAAAAFiS0dELc3aQT0AAAMESURBVFjD7ZbddqNIDISzuxNtYjwWTkzxL5ctB7Zh3v/59gK37UwyCczuZXQOd+KjVN0H1d3dubKiMWuK7Z+iquu/7++WVlEYaUX27SF9TvVBFgMq8657afOHFGUJfVwMqPdd33f7ItmWbVumyWJAw5dhOFmxngDr5R7YwY+sIQmqCunjb5jYNFYBf0mS7tLH5Sbu8qpt22L37T5Za3L/x+wX06ys6xLbbdHY3orn56IqmjpLn4vW6qZ+/hSQNTyReVbVh8PpUOV501pdVDly496a/PPz58swvDSZMXRdOJTF/jiEY5O37fE0BM4A7Lu+Hyy3rhv7rqsLDv+EU416H0I/sPgU0JYM/WBZ2XV933VVzlPXGaqWoe+7GQCzI3ksk+LQdf2LZWlDs6O1hR2HEExnnD+PtkuSbUaS2fe1ZkazUrXas51xpbPGmqZMH9fpDnmxSx6ztt0b0vX3dJttk3lX2glV0cvtU0AVUDnXpc8JQvkGQKhAcZkXUBEF3gAIcSreBRDEPIDouyM4HDNHeK0AJKDnXlWIyCYCNiKisBBMxUNwd07a6H6V704SqiKqIFU2AB1wAzai8OAeXD0Ed1KhCiWvgEiGCEB3yBPpgQxOPgnM3czdPAQnMQFAfqDgiZxeIp9EFaZqULqTgKiICsBfegDZAOT0bAQik51TX7T1xsj3TFypmqmuNlOvGlR+VvrBCLJSY3CarkRUYeIGfe1VCG9NVD2bKLKCkYaViEAUGv4PBXAHoFOf4kMPZKUwg67kxgMfx1dKrwAAF3snw99VMP74MY4q0/mIjtcRSJIgVEGQv/LAx9F9VHfSXUe/+6qv+qqvmlMKuuh1C4PuVHA2QBTUmy0soEPpiwDg9YsCusoCgIIOh9+OgLkjXHbk+Xcf80BcQJ9//bxg4sKJeSDmg08BMSfcrjwFGfPBYgUxD8R8sNiDy8o654PfMvFW0XITbzwJYcYpxO17G+v+k4KYB2I+WOzBRdE5H8wEADE3xDwQ88EsDwgy5oaYB2I++Ln/XxtekpkJjXRyAAAAAElFTkSuQmCC";
                                    // The embedded base64 PNG is decoded into the default template
                                    // bitmap that the new skin starts from.
                                    byte[] imageBytes = Base64.decode(img, Base64.DEFAULT);
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,
                                            imageBytes.length);
                                    // The project is named after the localized label of the tapped
                                    // entry, so the file name follows the device language.
                                    String name = items[which];
                                    // If a PNG with this name already exists, the current time in
                                    // milliseconds is appended, e.g. an existing label "Human"
                                    // becomes "Human-" plus the millisecond count, so the new
                                    // project does not clash with the old file.
                                    if (new File(ContentUtil.SKIN_DIRECTORY, name + ".png").exists()) {
                                        LogUtils.log(CreateSkin.class, "Skin with name " + name + " already exists, appending an ugly timestamp.");
                                        name = name + "-" + System.currentTimeMillis();
                                    }
                                    utkActivity
                                            .switchFragments(SkinCreatorFragment.newInstance(name, bitmap));
                                    break;
                                }
                                case 2: {
                                    // The progress dialog cannot be dismissed by the user; it is
                                    // closed only in the download callback.
                                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setCancelable(false);
                                    progressDialog.setMessage(getString(R.string.skincreator_random_loading_dialog));
                                    progressDialog.show();

                                    // Downloads a plain-text list of usernames as a string, with
                                    // Ion driving the progress dialog.
                                    Ion.with(getActivity())
                                            .load(Constants.PROTOCOL + "api.samplestudio.example/skin_templates.txt")
                                            .progressDialog(progressDialog)
                                            .asString()
                                            .setCallback(new FutureCallback<String>() {
                                                @Override
                                                public void onCompleted(Exception e, String result) {
                                                    // Returns before touching any UI if the fragment is
                                                    // no longer alive when the download finishes.
                                                    if(!isLiving())
                                                        return;
                                                    // The dialog is closed before the result is handled,
                                                    // so error alerts and the next progress dialog are
                                                    // not stacked under it.
                                                    if (progressDialog != null
                                                            && progressDialog.isShowing()) {
                                                        progressDialog.cancel();
                                                    }
                                                    if (e == null && !TextUtils.isEmpty(result)) {
                                                        // Splits on LF or CRLF line ends, one username per
                                                        // line; e.g. "alice\r\nbob\n" gives ["alice",
                                                        // "bob"].
                                                        final String[] split = result.split("\\r?\\n");
                                                        final int usernamesCount = split.length;
                                                        LogUtils.logv(SkinCreatorListFragment.class, "Loaded " + usernamesCount + " usernames.");
                                                        if (split.length <= 0) {
                                                            Helper.showErrorAlert(getActivity(),
                                                                    getString(R.string.skincreator_random_error));
                                                            return;
                                                        }
                                                        // Picks one line using randInt with bounds 0 and
                                                        // length − 1, the first and last valid indexes of
                                                        // the array.
                                                        final String randomUsername = split[NumberUtils.randInt(0, split.length - 1)];
                                                        LogUtils.log(SkinCreatorListFragment.class, "Random username: " + randomUsername);
                                                        Toast.makeText(
                                                                getActivity(),
                                                                getString(
                                                                        R.string.skincreator_random_success,
                                                                        randomUsername),
                                                                android.widget.Toast.LENGTH_LONG).show();
                                                        // The chosen name goes through the same download
                                                        // path as a typed username, including its
                                                        // name-collision handling.
                                                        loadUsernameSkin(randomUsername);
                                                    } else {
                                                        // A failed request or an empty response both lead
                                                        // here; the exception, which may be null for an
                                                        // empty body, is passed to the alert.
                                                        Helper.showErrorAlert(
                                                                getActivity(),
                                                                getString(R.string.skincreator_random_error),
                                                                e, true);
                                                    }
                                                }
                                            });
                                    break;
                                }
                            }
                        }
                    }).show();
        }
    }

    @Override
    public void load() {
        // Also reached from the FileObserver callback, so this guard stops a folder change from
        // touching views after the fragment has gone.
        if(!isLiving())
            return;
        // Called on every load but only builds an observer when none exists, so repeated loads do
        // not stack watchers.
        initFileObserver();
        // The grid is shown only when the folder exists, is a directory and lists at least one
        // entry; listFiles() returns null on an I/O error or a non-directory, which falls through
        // to the empty state.
        if (ContentUtil.SKIN_DIRECTORY.exists() && ContentUtil.SKIN_DIRECTORY.isDirectory()
                && ContentUtil.SKIN_DIRECTORY.listFiles() != null && ContentUtil.SKIN_DIRECTORY.listFiles().length > 0) {
            // This counts every directory entry, not only PNG files, since listFiles() is called
            // without a filter.
            final int projects = ContentUtil.SKIN_DIRECTORY.listFiles().length;
            LogUtils.log(SkinCreatorListFragment.class, "Found " + projects + " skin projects.");
            tvNothingFound.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            // The FileUtils helper reorders the entries before they go to the adapter, so grid
            // positions follow that order.
            final File[] files = FileUtils
                    .sortFileArrayByLastModifiedDescending(ContentUtil.SKIN_DIRECTORY
                            .listFiles());

            ContentListFragment.fixLayout(this, gridView, 5);

            // On a later load the existing adapter gets the new file list, and the click listeners
            // set on the first load stay in place; they keep working because they hold the same
            // SkinCreatorAdapter instance that is updated here.
            if (gridView.getAdapter() != null
                    && gridView.getAdapter() instanceof BaseAdapter) {
                SkinCreatorAdapter adapterVal;
                // With animations on, the grid holds the animation wrapper, so the
                // SkinCreatorAdapter is fetched from inside it; with animations off the grid holds
                // the SkinCreatorAdapter directly.
                if(gridView.getAdapter() instanceof SwingBottomInAnimationAdapter){
                    adapterVal = (SkinCreatorAdapter)
                            ((SwingBottomInAnimationAdapter)
                                    gridView.getAdapter()).getDecoratedBaseAdapter();
                }else if(gridView.getAdapter() instanceof SkinCreatorAdapter){
                    adapterVal = (SkinCreatorAdapter) gridView.getAdapter();
                }else{
                    // That really should never happen.
                    return;
                }
                adapterVal.update(Arrays.asList(files));
                return;
            }

            // First load: the adapter is created once here and captured by both item listeners
            // below.
            final SkinCreatorAdapter adapter =
                    new SkinCreatorAdapter(getActivity(), Arrays.asList(files));
            final SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(
                    adapter
            );
            // The animation wrapper is bound to the grid before it can be set as the grid's
            // adapter.
            animationAdapter.setAbsListView(gridView);
            gridView.setAdapter(Constants.ENABLE_ANIMATIONS ? animationAdapter : adapter);

            gridView.setSelector(android.R.color.transparent);

            gridView.setFastScrollEnabled(true);
            gridView.setVisibility(View.VISIBLE);
            // Tapping a tile opens it in the editor, named after the file with ".png" removed,
            // e.g. "Steve.png" opens as "Steve", and with the bitmap decoded from disk.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    final File file = adapter.getItem(position);
                    final SkinCreatorFragment creatorFragment =
                            SkinCreatorFragment
                                    .newInstance(file.getName().replace(".png", ""),
                                            BitmapFactory.decodeFile(file.getAbsolutePath()));
                    utkActivity.switchFragments(creatorFragment);
                }
            });

            // A long press offers Rename (index 0) and Delete (index 1), matching the order of the
            // items array.
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    String[] items = new String[]{
                            getSafeString(R.string.generic_rename),
                            getSafeString(R.string.generic_delete)
                    };

                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setCancelable(true)
                            .setAdapter(new ArrayAdapter<>(getActivity(),
                                    android.R.layout.simple_list_item_1, items), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which){
                                        case 0:
                                            try {
                                                // CreateSkin wraps the selected file and shows its
                                                // rename dialog; the InvalidObjectException its
                                                // constructor may throw is reported in an error
                                                // alert instead of crashing.
                                                new CreateSkin(adapter.getItem(position)).showNameChangeDialog(getActivity());
                                            } catch (InvalidObjectException e) {
                                                Helper.showErrorAlert(getActivity(), "Failed to open Skin, " + e.getLocalizedMessage(), e, true);
                                            }
                                            break;
                                        case 1:
                                            // Removal is delegated to the adapter by grid
                                            // position.
                                            adapter.remove(position);
                                            break;
                                    }
                                }
                            }).show();
                    dialog.setCanceledOnTouchOutside(true);
                    // Returning true consumes the long press, so the normal item click does not
                    // also open the skin.
                    return true;
                }
            });
        } else {
            LogUtils.log(SkinCreatorListFragment.class, "No skin projects found.");
            tvNothingFound.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }
    }

    @Override
    @DebugLog
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 4491 is the request code that showSkinPicker passes when it launches the gallery
        // chooser, so only that result is handled here.
        if (requestCode == 4491 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                final Uri imageUri = data.getData();
                try {
                    // Decodes the picked content URI into a full bitmap through the content
                    // resolver; any exception from this or the later steps is caught at the bottom
                    // and shown as an alert.
                    final Bitmap bitmapImage =
                            MediaStore.Images.Media.getBitmap(
                                    getActivity().getContentResolver(), imageUri);
                    if (bitmapImage == null) {
                        Helper.showErrorAlert(getActivity(),
                                "Invalid image selected, failed to decode bitmap.");
                        return;
                    }
                    final int width = bitmapImage.getWidth(), height = bitmapImage.getHeight();
                    // Only 64x64 and 64x32 images are accepted, as the log lines label them the
                    // new and old skin formats; e.g. a 128x128 image is rejected with its size in
                    // the message.
                    if (width == 64 && height == 64) {
                        LogUtils.log(SkinCreatorListFragment.class,
                                "Picked skin is in the new format");
                    } else if (width == 64 && height == 32) {
                        LogUtils.log(SkinCreatorListFragment.class,
                                "Picked skin is in the old format");
                    } else {
                        Helper.showErrorAlert(
                                getActivity(),
                                "Invalid skin format, the skin should have a size of 64x64 or 64x32 instead of "
                                        + width + "x" + height, null, true);
                        return;
                    }

                    // Gallery picks always open under the fixed name "My-Skin".
                    utkActivity.switchFragments(SkinCreatorFragment.newInstance("My-Skin",
                            bitmapImage));
                } catch (Exception e) {
                    LogUtils.log(SkinCreatorListFragment.class, "Failed to pick Skin", e);
                    Helper.showErrorAlert(getActivity(), "Failed to pick Skin", e, true);
                }
            }
        }
    }

    private void showSkinPicker(){
        // The list holds Objects because it mixes two label strings with LocalSkin entries;
        // ArrayAdapter shows each through toString().
        final ArrayList<Object> skinStrings = new ArrayList<>();
        final LocalSkin[] skins = ContentUtil.getSkins();
        final int skinsCount = skins.length;

        // The two fixed entries take indexes 0 and 1, so installed skins start at index 2, and
        // onClick below relies on this order.
        skinStrings.add(getString(R.string.skincreator_pick_dialog_gallery));
        skinStrings.add(getString(R.string.skincreator_pick_dialog_sdcard));
        skinStrings.addAll(Arrays.asList(skins));

        new AlertDialog.Builder(getActivity())
                .setTitle("Select a " + AddContentTabs.CONTENT_TITLES[4])
                .setCancelable(true)
                .setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, skinStrings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(!isLiving())
                            return;
                        if(which == 0){
                            try {
                                // Asks any app that can return an image, through a chooser; the
                                // result comes back to onActivityResult under request code 4491.
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("image/*");
                                startActivityForResult(
                                        Intent.createChooser(intent,
                                                getString(R.string.skincreator_pick_dialog_title)),
                                        4491);
                            } catch (ActivityNotFoundException e) {
                                LogUtils.log(SkinCreatorListFragment.class, "No Activity to use to pick skin found.", e);
                                Toast.makeText(getActivity(), "No gallery app to pick skin found", android.widget.Toast.LENGTH_LONG).show();
                            }
                        }else if(which == 1){
                            new PickContent()
                                    .setListener(new PickContent.PickerListener() {
                                        @Override
                                        public void filePicked(File file) {
                                            // Rejects a picked path that no longer exists or is
                                            // not a regular file before reading its size.
                                            if(!file.exists() || !file.isFile()){
                                                Helper.showErrorAlert(getActivity(), getString(R.string.skincreator_pick_error_invalid));
                                            }else{
                                                final Pair<Integer, Integer> bitmapSizes = ImageUtils.getBitmapSizeFromFile(file);
                                                // The size check reads only the image bounds and
                                                // allows each dimension from 1 to 64 inclusive, e.g.
                                                // 64x32 passes while 0x0 (unreadable) or 128x64
                                                // fail; this is looser than the exact 64x64 or 64x32
                                                // check on gallery picks.
                                                if(bitmapSizes.first > 64 || bitmapSizes.second > 64 || bitmapSizes.first <= 0 || bitmapSizes.second <= 0){
                                                    Helper.showErrorAlert(getActivity(), getString(R.string.skincreator_pick_error_invalid_image_size,
                                                            bitmapSizes.first,
                                                            bitmapSizes.second));
                                                }else{
                                                    // The editor is opened like a grid tap: the name is
                                                    // the file name without ".png" and the bitmap is
                                                    // decoded from the file's path.
                                                    final SkinCreatorFragment creatorFragment =
                                                            SkinCreatorFragment
                                                                    .newInstance(file.getName().replace(".png", ""),
                                                                            BitmapFactory.decodeFile(file.getAbsolutePath()));
                                                    utkActivity.switchFragments(creatorFragment);
                                                }
                                            }
                                        }
                                    })
                                    .showDialog(getActivity(), Environment.getExternalStorageDirectory());
                        }else{
                            // Any index from 2 up refers to a LocalSkin added after the two label
                            // strings, so this cast holds for every remaining choice.
                            final LocalSkin skin = (LocalSkin) skinStrings.get(which);
                            final SkinCreatorFragment creatorFragment =
                                    SkinCreatorFragment
                                            .newInstance(skin.getName(),
                                                    BitmapFactory.decodeFile(skin.getFile().getAbsolutePath()));
                            utkActivity.switchFragments(creatorFragment);
                        }
                    }
                }).show();
    }

    /**
     * Shared by the typed-username entry and the random-username entry; it downloads the skin
     * image for a name and opens it in the editor.
     */
    private void loadUsernameSkin(final String username){
        LogUtils.log(SkinCreatorListFragment.class, "Loading skin from username: " + username);

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.skincreator_download_dialog));
        progressDialog.show();

        Ion.with(getActivity())
                .load("http://minecraft.tools/en/skins/getskin.php?name=" + Uri.encode(username))
                .progressDialog(progressDialog)
                .noCache()
                .asBitmap().setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap result) {
                if(!isLiving())
                    return;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                // Success needs both no exception and a decoded bitmap; the name then gets the
                // same timestamp suffix as the template path when a PNG with that name already
                // exists.
                if (e == null && result != null) {
                    String name = username;
                    if (new File(ContentUtil.SKIN_DIRECTORY, name + ".png").exists()) {
                        LogUtils.log(CreateSkin.class, "Skin with name " + name + " already exists, appending an ugly timestamp.");
                        name = name + "-" + System.currentTimeMillis();
                    }
                    utkActivity.switchFragments(
                            SkinCreatorFragment.newInstance(name, result));
                } else if (e != null) {
                    Helper.showErrorAlert(getActivity(),
                            getString(R.string.skincreator_download_error), e, true);
                } else {
                    Helper.showErrorAlert(getActivity(),
                            getString(R.string.skincreator_download_error));
                }
            }
        });
    }

    private void initFileObserver(){
        // The observer watches only the top level of the skin folder's absolute path.
        if(observer == null) {
            observer = new FileObserver(ContentUtil.SKIN_DIRECTORY.getAbsolutePath()) {
                @Override
                public void onEvent(int event, final String path) {
                    // Matches only when the event value equals one of these single constants
                    // exactly, so each file create, write, move, attribute change or delete in the
                    // folder triggers a reload.
                    if (event == FileObserver.MODIFY
                            || event == FileObserver.ATTRIB
                            || event == FileObserver.CLOSE_WRITE
                            || event == FileObserver.MOVED_FROM
                            || event == FileObserver.MOVED_TO
                            || event == FileObserver.CREATE
                            || event == FileObserver.DELETE
                            || event == FileObserver.DELETE_SELF) {
                        LogUtils.logv(SkinCreatorListFragment.class,
                                "FileObserver triggered with event " + event + " for file: " + path);
                        // FileObserver delivers events on its own background thread, and load()
                        // changes views, so the reload is posted to the UI thread.
                        utkActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                load();
                            }
                        });
                    }
                }
            };
            // Watching starts as soon as the observer is built and runs until onPause stops it.
            observer.startWatching();
        }
    }
}
