/*
 * Drives the editing screen for one texture pack held in a CreateTexturePack. The pack is loaded,
 * saved, resized to a new resolution, applied and exported by five AsyncTasks, and each reports
 * back through one shared ProgressDialog and a "success" sentinel string. Every button goes
 * through onClick, which ignores clicks until the pack reports it is loaded; it then opens a
 * dialog, starts one of those tasks, or swaps in a PartListFragment for one of seven texture
 * categories. The lifecycle drives persistence: onPause saves, onResume saves and then loads, and
 * onDetach clears the pack. The pack icon is replaced through an external picker, then a square
 * crop, then a 64-pixel resize written into the pack's icon file.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.common.Toast;
import io.utk.common.showcase.ShowcaseOverlay;
import io.utk.content.ContentUtil;
import io.utk.creator.skin.R;
import io.utk.tools.creator.texturepack.model.CreateTexturePack;
import io.utk.tools.creator.texturepack.util.ResourcePackUtils;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.AdUtils;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Acts as the single click listener for every button and as the checked-change listener of the
 * low-memory switch, so all UI events route through onClick and onCheckedChanged below.
 */
public class TexturePackCreatorFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Button btnExport;
    private Button btnUpload;
    private Button btnApply;
    private Button btnShare;

    private Button btnBlocks;
    private Button btnItems;
    private Button btnArmor;
    private Button btnMobs;
    private Button btnArt;
    private Button btnGui;
    private Button btnVarious;

    private ImageView ivIcon;
    private TextView tvName;
    private TextView tvResolution;
    private SwitchCompat lowMemorySwitch;

    /**
     * The pack being edited, set by newInstance or rebuilt in onCreate and never taken from
     * fragment arguments. While it is null, load, save, the click handler and the activity-result
     * handler all return early.
     */
    private CreateTexturePack currentTexturePack;

    /**
     * One dialog shared by every background task. Each task rewrites its message in onPreExecute
     * and cancels it in onPostExecute, and init makes it non-cancelable so the user can't dismiss
     * it while work is running.
     */
    private ProgressDialog progressDialog;

    public TexturePackCreatorFragment() {
    }

    /**
     * The pack is put straight on the field rather than into arguments. After the fragment is
     * recreated, it comes back only through the name and file keys that onSaveInstanceState writes
     * and onCreate reads.
     */
    public static TexturePackCreatorFragment newInstance(String targetPackName, File sourceFile) {
        TexturePackCreatorFragment fragment = new TexturePackCreatorFragment();
        fragment.currentTexturePack = new CreateTexturePack(targetPackName, sourceFile);
        return fragment;
    }

    @Override
    public boolean overrideBackPress() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    @Override
    public CharSequence actionBarTitle() {
        // Falls back to a placeholder string when no pack is set, for example when the fragment
        // was recreated without saved pack keys.
        return currentTexturePack == null ? getString(R.string.texturescreator_title_placeholder) : currentTexturePack.getName();
    }

    @Override
    public int actionBarColor() {
        // The same int is also sent as the "color" extra to the icon picker in showPackIconPicker.
        return -12756226;
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);

        // Only the search item is hidden, and it is left alone when the base class did not create
        // it.
        if (menu == null || itemSearch == null) {
            return;
        }
        itemSearch.setEnabled(false);
        itemSearch.setVisible(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start there is nothing to restore, so whatever newInstance put on the field
        // is kept.
        if (savedInstanceState == null) {
            return;
        }

        // Both keys must be present, which happens only when a pack existed at save time.
        if (!savedInstanceState.containsKey("TexturePackCreatorFragment:name") || !savedInstanceState.containsKey("TexturePackCreatorFragment:file")) {
            return;
        }

        // The path must be non-null because new File(null) throws a NullPointerException; the name
        // is not checked and may still be null.
        if (savedInstanceState.getString("TexturePackCreatorFragment:file") == null) {
            return;
        }

        // Restore state
        currentTexturePack = new CreateTexturePack(savedInstanceState.getString("TexturePackCreatorFragment:name"),
                new File(savedInstanceState.getString("TexturePackCreatorFragment:file")));
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view from the layout, wires all listeners to this fragment, and builds the
        // shared progress dialog before returning the root view.
        View rootView = inflater.inflate(R.layout.layout_create_texturepack, container, false);

        // Import assets
        btnExport = rootView.findViewById(io.utk.R.id.layout_create_texturepack_export);
        btnUpload = rootView.findViewById(io.utk.R.id.layout_create_texturepack_upload);
        btnApply = rootView.findViewById(io.utk.R.id.layout_create_texturepack_apply);
        btnShare = rootView.findViewById(io.utk.R.id.layout_create_texturepack_share);

        btnBlocks = rootView.findViewById(io.utk.R.id.layout_create_texturepack_blocks);
        btnItems = rootView.findViewById(io.utk.R.id.layout_create_texturepack_items);
        btnArmor = rootView.findViewById(io.utk.R.id.layout_create_texturepack_armor);
        btnMobs = rootView.findViewById(io.utk.R.id.layout_create_texturepack_mobs);
        btnArt = rootView.findViewById(io.utk.R.id.layout_create_texturepack_art);
        btnGui = rootView.findViewById(io.utk.R.id.layout_create_texturepack_gui);
        btnVarious = rootView.findViewById(io.utk.R.id.layout_create_texturepack_various);

        ivIcon = rootView.findViewById(io.utk.R.id.layout_create_texturepack_iv_icon);
        tvName = rootView.findViewById(io.utk.R.id.layout_create_texturepack_name);
        tvResolution = rootView.findViewById(io.utk.R.id.layout_create_texturepack_resolution);
        lowMemorySwitch = rootView.findViewById(io.utk.R.id.layout_create_texturepack_low_memory_switch);

        // The dialog is built once per view creation, so a recreated view gets a fresh dialog
        // bound to the current activity.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        // Click listeners
        ViewUtils.ripple(btnExport).setOnClickListener(this);
        ViewUtils.ripple(btnUpload).setOnClickListener(this);
        ViewUtils.ripple(btnApply).setOnClickListener(this);
        ViewUtils.ripple(btnShare).setOnClickListener(this);
        ViewUtils.ripple(btnBlocks).setOnClickListener(this);
        ViewUtils.ripple(btnItems).setOnClickListener(this);
        ViewUtils.ripple(btnArmor).setOnClickListener(this);
        ViewUtils.ripple(btnMobs).setOnClickListener(this);
        ViewUtils.ripple(btnArt).setOnClickListener(this);
        ViewUtils.ripple(btnGui).setOnClickListener(this);
        ViewUtils.ripple(btnVarious).setOnClickListener(this);
        ViewUtils.ripple(ivIcon).setOnClickListener(this);
        ViewUtils.ripple(tvResolution).setOnClickListener(this);
        ViewUtils.ripple(lowMemorySwitch).setOnClickListener(this);
        // This area has no field, so onClick matches it by its resource id instead of through a
        // view reference.
        rootView.findViewById(io.utk.R.id.layout_create_texturepack_name_edit_clickable_area).setOnClickListener(this);
        lowMemorySwitch.setOnCheckedChangeListener(this);

        AdUtils.showSomeAds(getActivity(), 5);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the name and the absolute source path are stored. Everything else about the pack is
        // rebuilt by load() once onResume runs.
        if (currentTexturePack != null) {
            outState.putString("TexturePackCreatorFragment:name", currentTexturePack.getName());
            outState.putString("TexturePackCreatorFragment:file", currentTexturePack.getSourceFile().getAbsolutePath());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists edits whenever the screen leaves the foreground, including before switching to
        // a PartListFragment.
        save();
    }

    @Override
    public void onDetach() {
        // Releases the pack's in-memory data when the fragment leaves its activity; the field
        // itself stays set.
        if (currentTexturePack != null) {
            currentTexturePack.clear();
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Save is queued before load. AsyncTask.execute runs tasks one after another on a single
        // background thread, so the save's background work finishes before the load's begins.
        save();
        load();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onClick(View view) {
        super.onClick(view);

        // Every button, including the icon and the rename area, stays inert until LoadTexturePack
        // has finished. This keeps dialogs and tasks from acting on a pack with no content.
        if (currentTexturePack == null || !currentTexturePack.isLoaded()) {
            // Looks like we don't have a loaded Texture Pack yet - not a good idea to click at this point!
            return;
        }

        int viewId = view.getId();

        if (viewId == btnUpload.getId()) {
            utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                    setCategory("Textures Creator").setAction("Upload").setLabel("Click").build());
            // Uploading is not done on this screen. The button records the click and shows an
            // alert that contains a store link.
            Helper.showErrorAlert(getActivity(), "You need the UTK.io app to upload your Texture Pack to the community. <br><br>You can <a href=\"https://play.google.com/store/apps/details?id=io.utk.android\">download the app from Google Play</a>");
        } else if (viewId == btnExport.getId()) {
            utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                    setCategory("Textures Creator").setAction("Export").setLabel("Click").build());

            // The export dialog uses a text field filled in with the current pack name, so
            // confirming without editing exports under that name.
            final TextInputLayout ilName = new TextInputLayout(getActivity());
            ilName.addView(new TextInputEditText(getActivity()));
            ilName.setHint(getString(R.string.texturescreator_export_dialog_input_hint));
            ilName.getEditText().setText(currentTexturePack.getName());

            new CustomDialog.Builder(getActivity())
                    .setTitle(getSafeString(R.string.texturescreator_export_dialog_title))
                    .setContent(getSafeString(R.string.texturescreator_export_dialog_body))
                    .setPositiveColor(-12876154)
                    .setPositiveText(R.string.texturescreator_export_dialog_positive)
                    .setNegativeText(getSafeString(R.string.generic_cancel))
                    .setCustomView(ilName)
                    .setClickListener(new CustomDialog.ClickListener() {
                        @Override
                        public void onConfirmClick(DialogInterface dialog) {
                            // An empty field shows a toast and starts no export.
                            if (Helper.isEmpty(ilName)) {
                                Toast.makeText(getActivity(), R.string.texturescreator_list_name_picker_error_empty, Toast.LENGTH_LONG).show();
                                return;
                            }

                            // The input is trimmed and passed through Helper.clean before ".zip"
                            // is appended. For example, " Pack " becomes the cleaned form of
                            // "Pack" plus ".zip" inside TEXTUREPACK_DIRECTORY.
                            String cleanedPackName = Helper.clean(ilName.getEditText().getText().toString().trim());
                            File targetFile = new File(ContentUtil.TEXTUREPACK_DIRECTORY, cleanedPackName + ".zip");

                            // On success, ExportAndUploadTexturePack passes the resulting file to
                            // the upload tabs.
                            new ExportAndUploadTexturePack().execute(targetFile);
                        }

                        @Override
                        public void onCancelClick(DialogInterface dialog) {

                        }
                    })
                    .show();
        } else if (viewId == btnApply.getId()) {
            utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                    setCategory("Textures Creator").setAction("Apply").setLabel("Click").build());

            // A folder with the pack's current name in the resource packs directory counts as a
            // duplicate, and its presence decides whether the user is asked first.
            File resourcePackDirectory = new File(ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, currentTexturePack.getName());
            if (resourcePackDirectory.exists()) {
                utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                        setCategory("Textures Creator").setAction("Apply").setLabel("Duplicate exists").build());
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.texturescreator_apply_overwrite_dialog_body, currentTexturePack.getName()))
                        .setPositiveButton(R.string.texturescreator_apply_overwrite_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                                        setCategory("Textures Creator").setAction("Apply").setLabel("Duplicate overwrite").build());
                                // Passing true tells apply to overwrite the existing folder.
                                new ApplyTexturePack().execute(true);
                                AdUtils.showSomeAds(getActivity(), 3);
                            }
                        })
                        .setNegativeButton(R.string.texturescreator_apply_overwrite_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                                        setCategory("Textures Creator").setAction("Apply").setLabel("Duplicate keep both").build());
                                // Passing false keeps the existing folder, matching the "keep
                                // both" analytics label.
                                new ApplyTexturePack().execute(false);
                                AdUtils.showSomeAds(getActivity(), 3);
                            }
                        })
                        .show();
            } else {
                // With no duplicate there is nothing to overwrite, so false is passed without
                // asking.
                new ApplyTexturePack().execute(false);
                AdUtils.showSomeAds(getActivity(), 3);
            }
        } else if (viewId == btnShare.getId()) {
            utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                    setCategory("Textures Creator").setAction("Share").setLabel("Click").build());

            // The exported file exists only after an export of this pack object, so sharing needs
            // the Export button to have succeeded first.
            if (currentTexturePack.getExportedFile() == null) {
                Toast.makeText(getActivity(), R.string.texturescreator_share_error, Toast.LENGTH_LONG).show();
            } else {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(currentTexturePack.getExportedFile()));
                    shareIntent.setType("application/zip");
                    // The read-permission flag lets the receiving app open the zip through the
                    // granted Uri.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(shareIntent);
                } catch (ActivityNotFoundException ex) {
                    // Thrown when no installed app accepts an application/zip share.
                    Toast.makeText(getActivity(), R.string.texturescreator_share_error_no_app_found, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (viewId == btnBlocks.getId()) {
            utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                    setCategory("Textures Creator").setAction("Blocks").setLabel("Click").build());

            // The category index passed here runs from 0 for blocks to 6 for various.
            // PartListFragment interprets it, and onPause saves the pack before the switch takes
            // effect.
            utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 0));
        } else if (viewId == btnItems.getId()) {
            utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                    setCategory("Textures Creator").setAction("Items").setLabel("Click").build());

            utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 1));
        } else if (viewId == btnArmor.getId()) {
            utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                    setCategory("Textures Creator").setAction("Armor").setLabel("Click").build());

            utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 2));
        } else if (viewId == btnMobs.getId()) {
            utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                    setCategory("Textures Creator").setAction("Mobs").setLabel("Click").build());

            utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 3));
        } else if (viewId == btnArt.getId()) {
            utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                    setCategory("Textures Creator").setAction("Paintings").setLabel("Click").build());

            utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 4));
        } else if (viewId == btnGui.getId()) {
            utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                    setCategory("Textures Creator").setAction("GUI").setLabel("Click").build());

            utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 5));
        } else if (viewId == btnVarious.getId()) {
            utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                    setCategory("Textures Creator").setAction("Various").setLabel("Click").build());

            utkActivity.switchFragments(PartListFragment.newInstance(currentTexturePack, 6));
        } else if (viewId == ivIcon.getId()) {
            showPackIconPicker();
        } else if (viewId == io.utk.R.id.layout_create_texturepack_name_edit_clickable_area) {
            utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                    setCategory("Textures Creator").setAction("Name").setLabel("Click").build());

            // The rename dialog belongs to the pack itself, not to this fragment.
            currentTexturePack.showNameChangeDialog(getActivity());
        } else if (viewId == tvResolution.getId()) {
            utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                    setCategory("Textures Creator").setAction("Resolution").setLabel("Click").build());

            final TextInputLayout ilResolution = new TextInputLayout(getActivity());
            ilResolution.addView(new TextInputEditText(getActivity()));
            ilResolution.setHint(getString(R.string.texturescreator_change_resolution_dialog_input_hint));
            // The field is filled in with the current resolution, so confirming without editing
            // reapplies the same value.
            ilResolution.getEditText().setText(Integer.toString(currentTexturePack.getResolution(true)));
            // The numeric keyboard limits input to digits, but the text is still parsed inside a
            // try block because it can be empty or too large for an int.
            ilResolution.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

            new CustomDialog.Builder(getActivity())
                    .setTitle(R.string.texturescreator_change_resolution_dialog_title)
                    .setContent(R.string.texturescreator_change_resolution_dialog_body)
                    .setPositiveText(R.string.texturescreator_change_resolution_dialog_positive)
                    .setPositiveColor(-12876154)
                    .setNegativeText(R.string.generic_cancel)
                    .setCustomView(ilResolution)
                    .setClickListener(new CustomDialog.ClickListener() {
                        @Override
                        public void onConfirmClick(DialogInterface dialog) {
                            try {
                                int resolution = Integer.parseInt(ilResolution.getEditText().getText().toString().trim());
                                // Only powers of two from 8 to 512 inclusive are accepted. For
                                // example, 16 and 512 pass, while 24 (not a power of two), 4 (too
                                // small) and 1024 (too large) show the power-of-two error.
                                if (NumberUtils.isPower2(resolution) && resolution >= 8 && resolution <= 512) {
                                    new ChangeResolution().execute(resolution);
                                } else {
                                    Helper.showErrorAlert(getActivity(), getSafeString(R.string.texturescreator_change_resolution_error_power_of_two));
                                }
                            } catch (NumberFormatException ex) {
                                // Reached for empty text or a number beyond the int range, such as
                                // "99999999999"; the trimmed input is echoed in the message.
                                Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_change_resolution_error_not_a_number, ilResolution.getEditText().getText().toString().trim()));
                            }
                        }

                        @Override
                        public void onCancelClick(DialogInterface dialog) {

                        }
                    })
                    .show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Also fires when ChangeResolution checks the switch from code, so the same guard covers
        // that path.
        if (!isLiving() || currentTexturePack == null) {
            // Oops
            return;
        }

        if (compoundButton.getId() == lowMemorySwitch.getId()) {
            // Toggling the mode reloads the whole pack with LoadTexturePack, which shows the
            // progress dialog and refreshes the icon and resolution label.
            currentTexturePack.enableLowMemoryMode(b);

            new LoadTexturePack().execute();
        }
    }

    @Override
    public void load() {
        // Returns early when the fragment is not alive or has no pack, since the view fields may
        // not be bound.
        if (!isLiving()) {
            return;
        }

        if (currentTexturePack == null) {
            return;
        }

        // The icon and name are refreshed on every call, but the pack's content is loaded only
        // once, until something such as the low-memory switch reloads it directly.
        ivIcon.setImageBitmap(currentTexturePack.getPackIcon());
        tvName.setText(currentTexturePack.getName());

        if (!currentTexturePack.isLoaded()) {
            new LoadTexturePack().execute();
        }
    }

    /**
     * Starts the background save only while the fragment is alive and holds a pack; failures
     * surface as an error alert from SaveTexturePack.
     */
    private void save() {
        if (!isLiving()) {
            return;
        }

        if (currentTexturePack == null) {
            return;
        }
        new SaveTexturePack().execute();
    }

    private void showPackIconPicker() {
        utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().
                setCategory("Textures Creator").setAction("Icon").setLabel("Click").build());
        // Asks the picker app with the given package to choose an image. The request code 18871 is
        // matched in onActivityResult to start cropping.
        startActivityForResult(new Intent("luminous.ACTION_PICK")
                        .putExtra("color", -12756226)
                        .setPackage("io.utk.creator.skin"),
                18871
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A null intent means no data came back, which covers both the picker result and the crop
        // result.
        if (!isLiving() || intent == null || currentTexturePack == null) {
            // Oops
            return;
        }

        if (requestCode == 18871) {
            // Pick - Crop - Resize Pack icon
            File rawFile = new File(intent.getStringExtra("single_path"));
            // The crop is fixed to a 1:1 aspect so the later 64x64 scale does not distort the
            // image. The output goes to the external cache directory as the original name plus
            // "-cropped".
            Crop.of(Uri.fromFile(rawFile), Uri.fromFile(new File(getActivity().getExternalCacheDir(), rawFile.getName() + "-cropped")))
                    .withAspect(1, 1)
                    .start(getActivity());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCroppedImage(intent);
        }
    }

    private void handleCroppedImage(Intent intent) {
        // Crop stores either an error or an output Uri in the result intent; either a missing
        // output or an error is treated as failure.
        Throwable error = Crop.getError(intent);
        Uri result = Crop.getOutput(intent);

        if (error != null || result == null) {
            // Failed to crop image.
            String errorMessage = "Failed to crop image.";
            if (error != null) {
                // The localized message is appended on its own line when an error object exists.
                errorMessage += "\n" + error.getLocalizedMessage();
            }
            LogUtils.log(TexturePackCreatorFragment.class, errorMessage, error);
            Helper.showErrorAlert(getActivity(), errorMessage, error, true);
        } else {
            // Resize
            try {
                // Writes the resized image directly over the pack's own icon file.
                resizePackIcon(new File(result.getPath()), currentTexturePack.getPackIconFile());
            } catch (IOException ex) {
                Helper.showErrorAlert(getActivity(), "Failed to resize image (Path: " + result.getPath() + ")", ex, true);
            }

            // Picasso's cached image for the icon file is invalidated so later loads of that file
            // see the new bytes. load() then puts getPackIcon() back into ivIcon.
            currentTexturePack.resetPackIcon();
            Picasso.get().invalidate(currentTexturePack.getPackIconFile());
            load();
        }
    }

    /**
     * Produces a 64x64 icon. Large sources are first decoded at a reduced sample size to keep
     * memory low, then any source is scaled to exactly 64x64.
     */
    private void resizePackIcon(File rawSource, File target) throws IOException {
        Bitmap rawSourceBitmap, finalBitmap;
        int targetDimensions = 64;
        // The first value of the returned pair is used as the side length, which relies on the 1:1
        // crop above producing a square.
        int actualDimensions = ImageUtils.getBitmapSizeFromFile(rawSource).first;

        LogUtils.log(TexturePackCreatorFragment.class, "Raw source has width/height: " + actualDimensions);

        // Only images larger than 64 pixels are downsampled while decoding; smaller ones are
        // decoded in full and scaled up below.
        if (actualDimensions > targetDimensions) {
            int maxSize = Math.min(actualDimensions / targetDimensions, actualDimensions / targetDimensions);
            int min = (int) Math.round(Math.floor(maxSize));

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // The sample size is the side divided by 64. For example, a 256-pixel crop gives 4 and
            // decodes at about 64 pixels; 200 gives 3, which the decoder rounds down to 2, giving
            // about 100 pixels before the final scale.
            options.inSampleSize = min;
            rawSourceBitmap = BitmapFactory.decodeFile(rawSource.getAbsolutePath(), options);

            // BitmapFactory returns null rather than throwing when a file can't be decoded, so
            // null is turned into an IOException for handleCroppedImage to report.
            if (rawSourceBitmap == null) {
                throw new IOException("Failed to sample decode image file (" + rawSource.getAbsolutePath() + ")");
            }
            LogUtils.log(TexturePackCreatorFragment.class, String.format(Constants.STRING_FORMAT_LOCALE, "Sampled pack icon has size: %dx%d", rawSourceBitmap.getWidth(), rawSourceBitmap.getHeight()));
        } else {
            rawSourceBitmap = BitmapFactory.decodeFile(rawSource.getAbsolutePath());
            if (rawSourceBitmap == null) {
                throw new IOException("Failed to decode image file (" + rawSource.getAbsolutePath() + ")");
            }
        }

        // Filtering is off, so the final 64x64 scale uses nearest-neighbour sampling, which keeps
        // hard pixel edges.
        finalBitmap = Bitmap.createScaledBitmap(rawSourceBitmap, targetDimensions, targetDimensions, false);
        ImageUtils.saveBitmap(finalBitmap, target);

        // Both bitmaps are recycled only after saveBitmap has written the file.
        rawSourceBitmap.recycle();
        finalBitmap.recycle();
    }

    /**
     * Loads the pack's content in the background, then refreshes the icon and resolution label and
     * shows the showcase overlay.
     */
    private class LoadTexturePack extends AsyncTask<String, String, String> {
        /**
         * Captured in the background so onPostExecute can fill in the label without calling into
         * the pack again.
         */
        private int resolution;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.texturescreator_loading_progress));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                currentTexturePack.load();
                resolution = currentTexturePack.getResolution(true);
            } catch (Exception ex) {
                LogUtils.log(LoadTexturePack.class, "Failed to load Texture Pack (extract)", ex);
                return "" + ex.getLocalizedMessage(); // We do this weird string-concat because exceptions can produce
                // null messages.
            }
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            // Returns early when the fragment is no longer alive, before touching dialogs or
            // views.
            if (!isLiving()) {
                // Oops
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            // Any string other than the sentinel is an error message, which is shown inside the
            // loading-error text.
            if (!result.equals("success")) {
                Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_loading_error, result));
                return;
            }

            ivIcon.setImageBitmap(currentTexturePack.getPackIcon());
            // The resolution fills both placeholders of the label; for example, 16 supplies 16 for
            // each.
            tvResolution.setText(getString(R.string.texturescreator_change_resolution_label, resolution, resolution));

            // Runs after every successful load, including reloads triggered by the low-memory
            // switch.
            showShowcaseOverlay();
        }
    }

    /**
     * Writes the pack's edits in the background; success only logs, and failure shows an alert
     * with the error text.
     */
    private class SaveTexturePack extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.texturescreator_save_progress_title));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                currentTexturePack.save();
            } catch (Exception ex) {
                LogUtils.log(LoadTexturePack.class, "Failed to save Texture Pack", ex);
                return "" + ex.getLocalizedMessage(); // We do this weird string-concat because exceptions can produce
                // null messages.
            }
            return "success";
        }

        @Override
        @DebugLog
        protected void onPostExecute(String result) {
            if (!isLiving()) {
                // Oops
                return;
            }

            // This task runs from onPause, when the activity may be tearing down. Dismissing a
            // dialog whose window is no longer attached throws IllegalArgumentException, so that
            // case is logged instead.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.cancel();
                } catch (IllegalArgumentException ex) {
                    LogUtils.log(TexturePackCreatorFragment.class, "Failed to cancel ProgressDialog.", ex);
                }
            }

            if (!result.equals("success")) {
                Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_save_error, result));
            } else {
                LogUtils.log(SaveTexturePack.class, "Saved Texture Pack");
            }
        }
    }

    /**
     * Installs the pack into the resource packs directory, then offers to open the app passed to
     * AppUtils.open.
     */
    private class ApplyTexturePack extends AsyncTask<Boolean, String, String> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(getActivity(), R.string.texturescreator_apply_progress, Toast.LENGTH_LONG).show();
            progressDialog.setMessage(getString(R.string.texturescreator_apply_progress));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Boolean... overwriteDuplicate) {
            try {
                // The single Boolean comes from the duplicate check in onClick: true means
                // overwrite.
                currentTexturePack.apply(overwriteDuplicate[0]);
            } catch (IOException | JSONException ex) {
                LogUtils.log(LoadTexturePack.class, "Failed to apply Resource Pack", ex);
                return ex.getLocalizedMessage();
            }
            return "success";
        }

        @Override
        @DebugLog
        protected void onPostExecute(String result) {
            if (!isLiving()) {
                return;
            }

            if (isLiving() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            if (!result.equals("success")) {
                Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_apply_error, result));
            } else {
                // Show success message
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.texturescreator_apply_success_title)
                        .setMessage(R.string.texturescreator_apply_success_body)
                        .setPositiveButton(R.string.texturescreator_apply_success_open_mc, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.open(getActivity(), "com.mojang.minecraftpe");
                            }
                        })
                        .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();
                Toast.makeText(getActivity(), R.string.texturescreator_apply_success_body, Toast.LENGTH_LONG).show();
            }
            // The short 100 ms vibration runs after both success and failure, as long as the
            // fragment is still alive.
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Vibrate
                vibrator.vibrate(100);
            }
        }
    }

    /**
     * Writes the pack to the chosen zip file, then opens the upload screen with that file.
     */
    private class ExportAndUploadTexturePack extends AsyncTask<File, String, String> {
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.texturescreator_export_progress));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(File... files) {
            try {
                // Exports to the target file built in onClick; the share branch later reads
                // getExportedFile() after this export.
                currentTexturePack.export(files[0]);
            } catch (IOException | ZipException ex) {
                LogUtils.log(LoadTexturePack.class, "Failed to export Texture Pack", ex);
                return ex.getLocalizedMessage();
            }
            return "success";
        }

        @Override
        @DebugLog
        protected void onPostExecute(String result) {
            if (!isLiving()) {
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            if (!result.equals("success")) {
                Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_export_error, result));
            } else {
                // Index 6 and the exported file are passed to AddContentTabs.
                utkActivity.switchFragments(AddContentTabs.newInstance(6, currentTexturePack.getExportedFile()));
            }
        }
    }

    /**
     * Rescales the pack to a validated power-of-two resolution and updates the label on success.
     */
    private class ChangeResolution extends AsyncTask<Integer, String, String> {
        int resolution;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.texturescreator_change_resolution_progress));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Integer... values) {
            // Stored in a field so onPostExecute can use the value after the background step.
            resolution = values[0];
            try {
                currentTexturePack.setResolution(resolution);
            } catch (IOException | NullPointerException ex) {
                LogUtils.log(ChangeResolution.class, "Failed to change resolution to " + resolution, ex);
                return "" + ex.getLocalizedMessage(); // Exceptions can produce null messages.
            }
            return "success";
        }

        @Override
        @DebugLog
        protected void onPostExecute(String result) {
            if (!isLiving()) {
                // Oops
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            if (!result.equals("success")) {
                Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_change_resolution_error, result));
            } else {
                // Values of 32 and above check the low-memory switch. If it was off, this fires
                // onCheckedChanged, which enables the mode and reloads the pack. For example, 64
                // triggers it and 16 leaves the switch as it was.
                if (resolution >= 32) {
                    // Force low memory mode
                    lowMemorySwitch.setChecked(true);
                }
                Toast.makeText(getActivity(), R.string.texturescreator_change_resolution_success, Toast.LENGTH_LONG).show();
                // The label is updated from the requested value, with the same number filling both
                // placeholders.
                tvResolution.setText(getString(R.string.texturescreator_change_resolution_label, resolution, resolution));
            }
        }
    }

    /**
     * Each target pairs a view with a title, a subtitle and a numeric id (81 to 84), passed in the
     * order icon, name, apply, upload.
     */
    private void showShowcaseOverlay() {
        ShowcaseOverlay.show(
                this,
                new ShowcaseOverlay.ShowcaseTarget(81, ivIcon, getString(R.string.showcase_textures_change_icon_title), getString(R.string.showcase_textures_change_icon_subtitle)),
                new ShowcaseOverlay.ShowcaseTarget(82, tvName, getString(R.string.showcase_textures_creator_rename_title), getString(R.string.showcase_textures_creator_rename_subtitle)),
                new ShowcaseOverlay.ShowcaseTarget(83, btnApply, getString(R.string.showcase_textures_creator_apply_title), getString(R.string.showcase_textures_creator_apply_subtitle)),
                new ShowcaseOverlay.ShowcaseTarget(84, btnUpload, getString(R.string.showcase_textures_creator_upload_title), getString(R.string.showcase_textures_creator_upload_subtitle))
        );
    }
}
