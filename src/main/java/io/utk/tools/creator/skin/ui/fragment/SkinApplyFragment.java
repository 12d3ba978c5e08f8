/*
 * Lets the user apply a CreateSkin that newInstance stores directly in fields, by one of three
 * buttons that all route to onClick. Each click first saves the skin to a file and shows ads, then
 * branches on the button id. One branch sends the saved PNG to a launcher app through an intent,
 * one exports into LocalSkin's custom skin file and enables it, and one uploads the file to Imgur
 * and opens a skin page with the returned link. load shows or hides the missing-launcher notice,
 * and both onClick and load do nothing while name or skin is null.
 */
package io.utk.tools.creator.skin.ui.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.common.Toast;
import io.utk.creator.skin.R;
import io.utk.tools.creator.skin.model.CreateSkin;
import io.utk.ui.features.localcontent.model.LocalSkin;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.AdUtils;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user apply a created Skin
 */
public class SkinApplyFragment extends BaseFragment {

    // The Views
    private TextView tvBlockLauncherMissing;
    private Button btnBlockLauncher, btnMinecraftPe, btnMinecraftNet;
    private ProgressDialog progressDialog;
    // The Variables
    private String name;
    private CreateSkin skin;

    /**
     * Creates new Instance
     *
     * @param name The Skin name
     * @param skin The Skin to apply
     * @return Created Instance of SkinApplyFragment
     */
    public static SkinApplyFragment newInstance(String name, CreateSkin skin) {
        SkinApplyFragment fragment = new SkinApplyFragment();
        // name and skin are plain fields, not arguments; the title and every click depend on them
        // being set here.
        fragment.name = name;
        fragment.skin = skin;
        return fragment;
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
    public int actionBarColor() {
        return -16537100;
    }

    @Override
    public CharSequence actionBarTitle() {
        // The skin name is formatted into the title string resource.
        return getString(R.string.skincreator_apply_title, name);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);
        // itemSearch is set up by the base class; the search item is hidden and disabled here only
        // when both the menu and the item exist.
        if (menu != null && itemSearch != null) {
            itemSearch.setEnabled(false);
            itemSearch.setVisible(false);
        }
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_apply_skin, parent, false);
        tvBlockLauncherMissing = (TextView) rootView.findViewById(io.utk.R.id.layout_apply_skin_blocklauncher_not_found);
        btnBlockLauncher = (Button) rootView.findViewById(io.utk.R.id.layout_apply_skin_btn_blocklauncher);
        btnMinecraftPe = (Button) rootView.findViewById(io.utk.R.id.layout_apply_skin_btn_minecraftpe);
        btnMinecraftNet = (Button) rootView.findViewById(io.utk.R.id.layout_apply_skin_btn_minecraftnet);
        // One dialog is created per view and reused by every upload; making it non-cancelable
        // keeps the user from dismissing it mid-upload.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        // ripple returns the same button, so the fragment can be attached as its click listener;
        // onClick then tells the buttons apart by id.
        ViewUtils.ripple(btnBlockLauncher).setOnClickListener(this);
        ViewUtils.ripple(btnMinecraftPe).setOnClickListener(this);
        ViewUtils.ripple(btnMinecraftNet).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Clicks are ignored when the base class reports the fragment is no longer living, or when
        // no skin was given.
        if (!isLiving() || skin == null) {
            return;
        }

        // try to save the skin for export
        File exportedSkin;
        // save/export the skin, get the saved skin file
        try {
            // The skin is saved for every button, including the branch that exports separately; if
            // saving fails, an error alert is shown and nothing below runs, including the ads.
            exportedSkin = skin.save();
        } catch (IOException e) {
            Helper.showErrorAlert(getActivity(), "Failed to save " + skin.getName(), e, true);
            return;
        }
        // show some ads
        AdUtils.showSomeAds(getActivity(), 2);

        switch (v.getId()) {
            case io.utk.R.id.layout_apply_skin_btn_blocklauncher: {
                // check if BlockLauncher (Pro) is installed
                if (!AppUtils.isBlockLauncherInstalled(getActivity())) {
                    Toast.makeText(getActivity(), "BlockLauncher is not installed on your device!", Toast.LENGTH_LONG).show();
                    break;
                }
                // create the Intent to set the skin with BlockLauncher
                Intent setSkin = new Intent("net.zhuoweizhang.mcpelauncher.action.SET_SKIN");
                // The saved file's absolute path is passed as the intent data with the image/png
                // type.
                setSkin.setDataAndType(Uri.parse(exportedSkin.getAbsolutePath()), "image/png");
                // FLAG_ACTIVITY_NEW_TASK starts the launcher's activity in its own task.
                setSkin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(setSkin);
                break;
            }
            case io.utk.R.id.layout_apply_skin_btn_minecraftpe: {
                if (!AppUtils.isMinecraftPEInstalled(getActivity())) {
                    Toast.makeText(getActivity(), "Minecraft PE is not installed on your device!", Toast.LENGTH_LONG).show();
                    break;
                }
                try {
                    // enableCustomSkin runs only if the export succeeds, because an IOException
                    // jumps straight to the catch and skips it.
                    skin.export(LocalSkin.CUSTOM_SKIN_FILE, true);
                    LocalSkin.enableCustomSkin();
                    Toast.makeText(getActivity(), "Imported. Enjoy your new Skin!", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    Helper.showErrorAlert(getActivity(), "Failed to save Skin to " + LocalSkin.CUSTOM_SKIN_FILE, e, true);
                }
                break;
            }
            case io.utk.R.id.layout_apply_skin_btn_minecraftnet: {
                // show a progress dialog
                progressDialog.setMessage("Uploading Skin...");
                progressDialog.setIndeterminate(false);
                progressDialog.show();
                // upload using Imgur API
                Ion.with(getActivity())
                        .load("https://api.imgur.com/3/image.json")
                        .uploadProgressDialog(progressDialog)
                        .addHeader("Authorization", new StringBuilder("Client-ID ")
                                .append("YOUR_IMGUR_CLIENT_ID")
                                .toString())
                        .setMultipartFile("image", exportedSkin)
                        .asString().setCallback(new FutureCallback<String>() {
                    @DebugLog
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The callback can arrive after the fragment is gone, so it stops before
                        // touching the dialog or the activity.
                        if (!isLiving()) {
                            return;
                        }
                        // check for dialog
                        if (progressDialog != null && progressDialog.isShowing()) {
                            // The dialog is closed before the result is checked, so it never stays
                            // open on either outcome.
                            progressDialog.cancel();
                        }

                        // A failed request, an empty body, or a body that starts as an HTML page
                        // all count as failure. In the last two cases e is null when it is passed
                        // to the alert.
                        if (e != null || TextUtils.isEmpty(result) || result.startsWith("<!DOCTYPE html>")) {
                            // alert with the error message
                            Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                        } else {
                            try {
                                // parse the server response
                                JSONObject response = new JSONObject(result);
                                // Success needs both "success" true and "status" 200; if either
                                // key is missing, a JSONException is thrown and leads to the
                                // parse-error alert. A well-formed but unsuccessful response shows
                                // nothing after the dialog closes.
                                if (response.getBoolean("success") && response.getInt("status") == 200) {
                                    LogUtils.log(SkinApplyFragment.class, "Skin uploaded! raw: " + result);
                                    Toast.makeText(getActivity(), "Skin successfully uploaded! Opening browser now", Toast.LENGTH_SHORT).show();
                                    JSONObject data = response.getJSONObject("data");
                                    // Without a "link" in data, the success toast still shows but
                                    // no browser is opened.
                                    if (data.has("link")) {
                                        try {
                                            // The returned link is inserted as-is into the url
                                            // parameter of the skin page address, using the app's
                                            // formatting locale.
                                            String url = String.format(Constants.STRING_FORMAT_LOCALE, "https://minecraft.net/profile/skin/remote?url=%1$s", data.getString("link"));
                                            Intent open = new Intent(Intent.ACTION_VIEW);
                                            open.setData(Uri.parse(url));
                                            getActivity().startActivity(open);
                                        } catch (ActivityNotFoundException ane) {
                                            Toast.makeText(getActivity(), "No app found to handle the request", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            } catch (JSONException je) {
                                // Error parsing the raw server response
                                Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", je, true);
                            }
                        }
                    }
                });
            }
            // The upload branch has no break inside its braces, so this break ends it.
            break;
        }
    }

    @Override
    public void load() {
        super.load();
        // The view can only be updated while the fragment is attached and was given a name and a
        // skin.
        if (!isAdded() || name == null || skin == null) {
            return;
        }
        // check if BlockLauncher (Pro) is installed
        if (AppUtils.isBlockLauncherInstalled(getActivity())) {
            tvBlockLauncherMissing.setVisibility(View.GONE);
        } else {
            tvBlockLauncherMissing.setVisibility(View.VISIBLE);
        }
    }
}
