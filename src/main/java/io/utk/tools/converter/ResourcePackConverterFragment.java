/*
 * Walks the user through converting a picked .zip resource pack in four button-gated steps: pick,
 * convert, apply, then launch the game app. updateButtons enables only the next sensible steps,
 * and each step's result decides which buttons come on next. The picked and converted files live
 * in fields that the picker callback and both background tasks read and write. ConvertResourcePack
 * and ApplyTexturePack share the fragment's single progress dialog and report failure as a string
 * starting with "Fail", so onPostExecute branches on that prefix. Both result handlers return
 * early if the fragment is no longer living.
 */
package io.utk.tools.converter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.BannerView;

import hugo.weaving.DebugLog;

import io.utk.common.Toast;
import io.utk.content.PickContent;
import io.utk.creator.skin.R;
import io.utk.tools.creator.texturepack.util.ResourcePackUtils;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.AdUtils;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.ViewUtils;

import java.io.File;

public class ResourcePackConverterFragment extends BaseFragment {

    /**
     * pickedResourcePack is set only after the picked file passes validation, and
     * convertedResourcePack only by a successful conversion. A new pick clears both, so Apply can
     * never use output from an older pack.
     */
    private File pickedResourcePack, convertedResourcePack;
    private Button btnPick, btnConvert, btnApply, btnStartMCPE;
    private TextView tvHello, tvName, tvLog;
    private BannerView bannerView;
    private ProgressDialog progressDialog;
    /**
     * Holds the last started conversion so that a second Convert click can cancel it before
     * starting a new one.
     */
    private ConvertResourcePack convertResourcePackTask;

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.home_resource_pack_converter);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public int actionBarColor() {
        return 0xFF3D5AFE;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_resource_converter, container, false);

        btnPick = (Button) v.findViewById(io.utk.R.id.layout_resource_converter_btn_pick);
        btnConvert = (Button) v.findViewById(io.utk.R.id.layout_resource_converter_btn_convert);
        btnApply = (Button) v.findViewById(io.utk.R.id.layout_resource_converter_btn_apply);
        btnStartMCPE = (Button) v.findViewById(io.utk.R.id.layout_resource_converter_btn_start_mcpe);
        tvHello = (TextView) v.findViewById(io.utk.R.id.layout_resource_converter_tv_hello);
        tvName = (TextView) v.findViewById(io.utk.R.id.layout_resource_converter_tv_name);
        tvLog = (TextView) v.findViewById(io.utk.R.id.layout_resource_converter_tv_log);

        btnPick.setOnClickListener(this);
        btnConvert.setOnClickListener(this);
        btnApply.setOnClickListener(this);
        btnStartMCPE.setOnClickListener(this);

        ViewUtils.setTextViewHTML(tvHello, getSafeString(R.string.resource_converter_hello));

        // A single non-cancelable dialog serves both tasks, so the user cannot touch the buttons
        // while work is running.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        bannerView = (BannerView) v.findViewById(io.utk.R.id.layout_resource_converter_banner_view);
        AdinCube.Banner.setEventListener(bannerView, new AdUtils.AdinCubeBannerCallbacks(getActivity()));
        AdinCube.Banner.load(bannerView);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case io.utk.R.id.layout_resource_converter_btn_apply:
                onClickApply();
                break;
            case io.utk.R.id.layout_resource_converter_btn_convert:
                onClickConvert();
                break;
            case io.utk.R.id.layout_resource_converter_btn_pick:
                onClickPick();
                break;
            case io.utk.R.id.layout_resource_converter_btn_start_mcpe:
                onClickStartMCPE();
                break;
        }
    }

    /**
     * Flags are in the order pick, convert, apply, start. For example, after a valid pick the call
     * is (true, true, false, false), which leaves only Pick and Convert usable.
     */
    private void updateButtons(boolean p, boolean c, boolean a, boolean s) {
        btnPick.setEnabled(p);
        btnConvert.setEnabled(c);
        btnApply.setEnabled(a);
        btnStartMCPE.setEnabled(s);
    }

    /**
     * Sends each message to the app log and appends it to the on-screen log, with a blank line
     * between entries.
     */
    private void log(String message) {
        LogUtils.log(ResourcePackConverterFragment.class, message);
        tvLog.append(message + "\n\n");
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // hasVibrator only exists from API 11 on, so older devices skip the check and vibrate for
        // 80 ms.
        if (Build.VERSION.SDK_INT < 11 || v.hasVibrator()) {
            v.vibrate(80);
        }
    }

    /**
     * Resets all state before the picker opens, so that a cancelled or invalid pick leaves nothing
     * stale to convert or apply.
     */
    private void onClickPick() {
        pickedResourcePack = null;
        convertedResourcePack = null;
        tvName.setVisibility(View.GONE);
        updateButtons(true, false, false, false);
        progressDialog.dismiss();

        new PickContent().setListener(new PickContent.PickerListener() {
            @Override
            public void filePicked(File file) {
                // The picker can answer after the fragment is gone, so the callback returns before
                // touching views.
                if (!isLiving()) return;

                log("Picked " + file.getAbsolutePath());

                // The file must exist, be a regular non-empty file, and have a name ending in .zip
                // in any letter case. On rejection pickedResourcePack stays null and only Pick
                // remains enabled.
                if (!file.exists() || !file.isFile() || file.length() <= 0 || !file.getName().toLowerCase().endsWith(".zip")) {
                    Toast.makeText(getActivity(), "Invalid file picked. Must be a valid Minecraft PC resource pack compressed as a .zip archive.", Toast.LENGTH_LONG).show();
                    log("Invalid file picked. Must be a valid Minecraft PC resource pack compressed as a .zip archive.");
                    return;
                }

                pickedResourcePack = file;
                tvName.setVisibility(View.VISIBLE);
                // The replace is case-sensitive, so "Pack.zip" shows as "Pack" but "Pack.ZIP"
                // shows unchanged.
                tvName.setText(pickedResourcePack.getName().replace(".zip", ""));
                updateButtons(true, true, false, false);
            }
        }).showDialog(getActivity(), Environment.getExternalStorageDirectory());
    }

    public void onClickConvert() {
        if (pickedResourcePack != null) {
            // cancel(true) asks the old task to interrupt. A cancelled AsyncTask gets onCancelled
            // instead of onPostExecute, so its result never reaches the fragment.
            if (convertResourcePackTask != null) {
                convertResourcePackTask.cancel(true);
            }
            convertResourcePackTask = new ConvertResourcePack(this, progressDialog);
            convertResourcePackTask.execute(pickedResourcePack);
        } else {
            updateButtons(true, false, false, false);
            Toast.makeText(getActivity(), "Pick a PC resource pack first", Toast.LENGTH_LONG).show();
        }
    }

    public void onClickApply() {
        if (convertedResourcePack != null) {
            new ApplyTexturePack().execute(true);
        } else if (pickedResourcePack != null) {
            updateButtons(true, true, false, false);
            Toast.makeText(getActivity(), "Convert a resource pack first", Toast.LENGTH_LONG).show();
        } else if (pickedResourcePack == null) {
            updateButtons(true, false, false, false);
            Toast.makeText(getActivity(), "Pick a PC resource pack first", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Launchers are tried in a fixed order and only the first installed one is opened. The second
     * branch opens both of its package names in turn.
     */
    public void onClickStartMCPE() {
        if (AppUtils.isMinecraftPEInstalled(getActivity())) {
            AppUtils.open(getActivity(), "com.mojang.minecraftpe");
        } else if (AppUtils.isBlockLauncherInstalled(getActivity())) {
            AppUtils.open(getActivity(), "net.zhuoweizhang.mcpelauncher");
            AppUtils.open(getActivity(), "net.zhuoweizhang.mcpelauncher.pro");
        } else if (AppUtils.isMCPEMasterInstalled(getActivity())) {
            AppUtils.open(getActivity(), "com.groundhog.mcpemaster");
        } else {
            Helper.showErrorAlert(getActivity(), "Minecraft PE not installed on your device.", null, true);
        }
    }

    /**
     * This is a non-static inner class, so it reads convertedResourcePack and progressDialog
     * straight from the enclosing fragment.
     */
    private class ApplyTexturePack extends AsyncTask<Boolean, String, String> {

        @Override
        protected void onPreExecute() {
            Toast.makeText(getActivity(), "Applying Resource Pack...", Toast.LENGTH_LONG).show();
            progressDialog.setMessage("Applying Resource Pack...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Boolean... strings) {
            try {
                // Any exception becomes a "Fail: " string, so onPostExecute only has to handle one
                // result type.
                return ResourcePackUtils.apply(convertedResourcePack, strings[0]);
            } catch (Exception e) {
                return "Fail: " + e.getLocalizedMessage();
            }
        }

        @Override
        @DebugLog
        protected void onPostExecute(String s) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            // The result can arrive after the fragment is gone. This guard stops it from
            // touching its views or activity.
            if (!isLiving()) return;

            // Any result not starting with "Fail" counts as success. Success enables only Pick and
            // Start, while failure leaves the buttons unchanged.
            if (s.startsWith("Fail")) {
                log("Failed to apply Texture Pack, " + s);
            } else {
                updateButtons(true, false, false, true);
                log("Texture Pack applied, restart Minecraft PE to play it.");
                Toast.makeText(getActivity(), "Texture Pack applied, restart Minecraft PE to play it.", Toast.LENGTH_LONG).show();
            }

            vibrate();
        }
    }

    /**
     * This is a static class holding explicit references to the fragment and the dialog. Its
     * results are written back through the fragment's private fields and methods.
     */
    public static class ConvertResourcePack extends AsyncTask<File, String, Pair<String, File>> {

        private ResourcePackConverterFragment fragment;
        private ProgressDialog progressDialog;

        public ConvertResourcePack(ResourcePackConverterFragment fragment, ProgressDialog progressDialog) {
            this.fragment = fragment;
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AdUtils.showSomeAds(fragment.getActivity(), 11);

            Toast.makeText(fragment.getActivity(), "Converting Resource Pack...", Toast.LENGTH_LONG).show();
            progressDialog.setMessage("Converting...");
            progressDialog.show();
        }

        @Override
        protected Pair<String, File> doInBackground(File... files) {
            try {
                // A missing argument is turned into an exception, so it ends up on the same "Fail:
                // " path as conversion errors.
                if (files == null || files.length == 0) {
                    throw new IllegalArgumentException("No resource pack file in params");
                }

                // Passing this lets the converter report steps through progressUpdate while it
                // works off the UI thread.
                return ResourcePackUtils.convert(this, fragment.getActivity(), files[0]);
            } catch (Exception e) {
                return new Pair<>("Fail: " + e.getLocalizedMessage(), null);
            }
        }

        /**
         * publishProgress is protected, so this public wrapper lets outside code post messages.
         * They arrive on the UI thread in onProgressUpdate.
         */
        public void progressUpdate(String s) {
            publishProgress(s);
        }

        @Override
        @DebugLog
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // Only the first message of each batch is shown, and only while the dialog is visible.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setMessage(values[0]);
            }
        }

        @Override
        @DebugLog
        protected void onPostExecute(Pair<String, File> s) {
            super.onPostExecute(s);
            if (progressDialog != null && progressDialog.isShowing()) {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached. The error is logged instead of crashing.
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    LogUtils.log(ConvertResourcePack.class, "Failed to dismiss ProgressDialog", e);
                }
            }

            // The result can arrive after the fragment is gone. This guard stops it from
            // touching its views or activity.
            if (!fragment.isLiving()) return;

            // A failure keeps Convert enabled for a retry. A success stores the output file and
            // enables Apply, with the converter's message shown as both log and toast.
            if (s.first.startsWith("Fail")) {
                fragment.updateButtons(true, true, false, false);
                fragment.log("Converting finished unsuccessfully, maybe try a different resource pack?\n" + "Message: " + s.first);
            } else {
                fragment.convertedResourcePack = s.second;
                fragment.updateButtons(true, false, true, false);
                fragment.log(s.first);
                Toast.makeText(fragment.getActivity(), s.first, Toast.LENGTH_LONG).show();
            }

            fragment.vibrate();
        }
    }
}
