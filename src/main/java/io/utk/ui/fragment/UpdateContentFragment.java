/*
 * Lets a signed-in user upload a new file and release details for an existing piece of content of
 * type 1, 2, 5 or 6. Each content type has its own picker, which stores the chosen file in a
 * type-specific field; map and mod folders are first compressed by background tasks. submitContent
 * then checks the version fields, the changelog and that stored file, and doSubmit posts
 * everything as a multipart request and handles the server's JSON reply. One ProgressDialog is
 * shared by the compression tasks and the upload.
 */
package io.utk.ui.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import hugo.weaving.DebugLog;

import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.content.MapUtil;
import io.utk.content.PickContent;
import io.utk.content.model.Content;
import io.utk.content.model.Map;
import io.utk.content.model.Mod;
import io.utk.content.model.Skin;
import io.utk.content.model.TexturePack;
import io.utk.creator.skin.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.localcontent.model.LocalContent;
import io.utk.ui.features.localcontent.model.LocalMap;
import io.utk.ui.features.localcontent.model.LocalMod;
import io.utk.ui.features.localcontent.model.LocalSkin;
import io.utk.ui.features.localcontent.model.LocalTexturePack;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects to be built through newInstance so that content and user are set before the fragment is
 * attached; every handler returns early when content is null.
 */
public class UpdateContentFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, so it is shared by all instances and holds the activity of whichever instance ran
     * onCreate last; the upload callback uses it to leave the screen after a successful update.
     */
    private static UTKActivity utkActivity;

    /**
     * Holds the major, minor and patch parts of the new version, in that order, matching the
     * version_major, version_minor and version_patch form fields.
     */
    private EditText[] etVersion = new EditText[3];
    private FloatLabeledEditText etChangelog;
    private Spinner targetVersion;
    private SeekBar contentProgress;
    private TextView tvProgress, tvFilePath, tvProgressTitle;

    private Button btnChooseFile, btnSubmit;
    private ProgressDialog progressDialog;

    private LoggedInUser user;
    /**
     * Its getContentType value (1, 2, 5 or 6) chooses the layout, the picker, the validation
     * branch, the upload field and the title index CONTENT_TITLES[type - 1].
     */
    private Content content;

    /**
     * Set to null when the map picker opens and never read after that; maps are uploaded from
     * compressedMapFile, which is filled either by a direct sdcard pick or by CompressMapTask.
     */
    private File mapFile;
    private File compressedMapFile;
    /**
     * modFile, skinFile and texturePackFile each stay null until their picker succeeds, which
     * makes submitContent reject the upload until a file is chosen.
     */
    private File modFile;
    private File skinFile;
    private File texturePackFile;

    /**
     * Passes the fields straight into the new instance, not through an arguments Bundle.
     */
    public static UpdateContentFragment newInstance(Content content, LoggedInUser user){
        UpdateContentFragment fragment = new UpdateContentFragment();
        fragment.content = content;
        fragment.user = user;
        return fragment;
    }

    /**
     * Walks the view tree depth first, recursing into every ViewGroup and shaking each EditText
     * that Helper.isEmpty reports as empty. Other leaf views are ignored.
     */
    private static void shakeAll(ViewGroup viewGroup){
        int count = viewGroup.getChildCount();
        for(int i=0; i<count; i++){
            View view = viewGroup.getChildAt(i);
            if(!(view instanceof ViewGroup)){
                if(view instanceof EditText){
                    EditText editText = (EditText) view;
                    if(Helper.isEmpty(editText))
                        shake(view);
                }
            }else{
                shakeAll((ViewGroup) view);
            }
        }
    }

    /**
     * Plays a shake animation on the view after a 100 ms delay.
     */
    private static void shake(View view){
        YoYo.with(Techniques.Shake).delay(100).playOn(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be a UTKActivity; any other host throws
        // ClassCastException here.
        utkActivity = (UTKActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_content_update, container, false);

        etVersion[0] = (EditText) rootView.findViewById(io.utk.R.id.layout_update_content_version_1);
        etVersion[1] = (EditText) rootView.findViewById(io.utk.R.id.layout_update_content_version_2);
        etVersion[2] = (EditText) rootView.findViewById(io.utk.R.id.layout_update_content_version_3);

        etChangelog = (FloatLabeledEditText) rootView.findViewById(io.utk.R.id.layout_update_content_changelog);

        tvFilePath = (TextView) rootView.findViewById(io.utk.R.id.layout_update_content_file_path);
        tvProgressTitle = (TextView) rootView.findViewById(io.utk.R.id.layout_update_content_progress_title);
        tvProgress = (TextView) rootView.findViewById(io.utk.R.id.layout_update_content_progress_count);

        targetVersion = (Spinner) rootView.findViewById(io.utk.R.id.layout_update_content_target_version_spinner);

        contentProgress = (SeekBar) rootView.findViewById(io.utk.R.id.layout_update_content_progress_seekbar);

        btnChooseFile = (Button) rootView.findViewById(io.utk.R.id.layout_update_content_file_choose_btn);
        btnSubmit = (Button) rootView.findViewById(io.utk.R.id.layout_update_content_submit_btn);

        // Not cancellable, so the user cannot dismiss it while a compression task or an upload is
        // running; only the task or callback that showed it closes it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        ViewUtils.ripple(btnChooseFile).setOnClickListener(this);
        ViewUtils.ripple(btnSubmit).setOnClickListener(this);

        // Mirrors the seek bar value into tvProgress as a percentage label, so a value of 40 shows
        // "40%".
        contentProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tvProgress.setText(i + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Content types: 1 = Map, 2 = Mod, 5 = Skin, 6 = Texture Pack
        if(content != null &&
                (content.getContentType() == 1 ||
                        content.getContentType() == 2 ||
                        content.getContentType() == 5 ||
                        content.getContentType() == 6)){
            // Stays 0 only when the switch below matches no case, which the enclosing condition
            // rules out.
            int progress = 0;

            switch(content.getContentType()){
                case 1:
                    Map map = (Map) content;
                    progress = map.getProgress();
                    break;

                case 2:
                    Mod mod = (Mod) content;
                    progress = mod.getProgress();
                    break;

                case 5:
                    Skin skin = (Skin) content;
                    progress = skin.getProgress();
                    break;

                case 6:
                    TexturePack texturePack = (TexturePack) content;
                    progress = texturePack.getProgress();
                    break;
            }

            // Sets the seek bar to the progress stored on the content, which also fires the
            // listener above and updates the percentage label.
            contentProgress.setProgress(progress);

            // Runs on every resume, but the placeholder text is rewritten only the first time,
            // since the first replace removes "%contentName%".
            prepareLayout();
        }
    }

    @Override
    public void onClick(View view) {
        // Both buttons depend on the content type, so clicks do nothing without content.
        if(content == null)
            return;

        int id = view.getId();
        // Content types other than 1, 2, 5 and 6 match no case here, so the choose-file button
        // does nothing for them.
        if(id == io.utk.R.id.layout_update_content_file_choose_btn){
            switch(content.getContentType()){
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
            }
        }else if(id == io.utk.R.id.layout_update_content_submit_btn){
            submitContent();
        }
    }

    /**
     * Hides the progress, target-version and choose-file rows, then shows again only the rows that
     * fit the content type. The parent of each widget is hidden, so its whole row, labels
     * included, goes away.
     */
    private void prepareLayout(){
        if(content == null)
            return;

        ((ViewGroup) contentProgress.getParent()).setVisibility(View.GONE);
        ((ViewGroup) targetVersion.getParent()).setVisibility(View.GONE);
        ((ViewGroup) btnChooseFile.getParent()).setVisibility(View.GONE);

        // Fills "%contentName%" in four labels with the type's title; for a skin, type 5, the
        // title comes from CONTENT_TITLES[4]. The type must be at least 1 and no greater than the
        // array length, or this throws ArrayIndexOutOfBoundsException.
        tvFilePath.setText(tvFilePath.getText().toString().trim().replace("%contentName%",
                AddContentTabs.CONTENT_TITLES[content.getContentType() - 1]));
        tvProgressTitle.setText(tvProgressTitle.getText().toString().trim().replace("%contentName%",
                AddContentTabs.CONTENT_TITLES[content.getContentType() - 1]));
        btnChooseFile.setText(btnChooseFile.getText().toString().trim().replace("%contentName%",
                AddContentTabs.CONTENT_TITLES[content.getContentType() - 1]));
        btnSubmit.setText(btnSubmit.getText().toString().trim().replace("%contentName%",
                AddContentTabs.CONTENT_TITLES[content.getContentType() - 1]));

        // Types 2 and 6 also show the target-version spinner; types 1 and 5 show only the progress
        // and file rows.
        switch(content.getContentType()){
            case 1:
                ((ViewGroup) contentProgress.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup) btnChooseFile.getParent()).setVisibility(View.VISIBLE);
                break;
            case 2:
                ((ViewGroup) contentProgress.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup) targetVersion.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup) btnChooseFile.getParent()).setVisibility(View.VISIBLE);
                break;
            case 5:
                ((ViewGroup) contentProgress.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup) btnChooseFile.getParent()).setVisibility(View.VISIBLE);
                break;
            case 6:
                ((ViewGroup) contentProgress.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup) targetVersion.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup) btnChooseFile.getParent()).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Checks run in order and only the first failure is reported: version, then changelog
     * presence, then changelog length, then the type-specific file check. The progress dialog is
     * shown and doSubmit called only when all of them pass.
     */
    private void submitContent(){
        if(content == null)
            return;

        // Runs before any check, so every empty field shakes on each press, even when a later
        // check is the one that fails.
        if(getView() instanceof ViewGroup) //Don't crash if it isn't a ViewGroup...
            shakeAll((ViewGroup) getView());

        // Each of the three version parts must be non-empty and parse as an integer once trimmed;
        // "1", "0", "12" passes, while "1", "", "3" or "1", "a", "3" shows the toast.
        if(   Helper.isEmpty(etVersion[0]) ||
                Helper.isEmpty(etVersion[1]) ||
                Helper.isEmpty(etVersion[2]) ||
                !NumberUtils.isInteger(etVersion[0].getText().toString().trim()) ||
                !NumberUtils.isInteger(etVersion[1].getText().toString().trim()) ||
                !NumberUtils.isInteger(etVersion[2].getText().toString().trim()))
            Toast.makeText(getActivity(), "You have to enter a new version number", Toast.LENGTH_LONG).show();
        else if(Helper.isEmpty(etChangelog))
            etChangelog.setError("Enter a Changelog here");
        else if(!Helper.checkLength(etChangelog.getTextString(), 10, 255))
            etChangelog.setError("You should use between 10 and 255 characters");
        else{
            // Each case returns after showing an alert when its stored file is unusable; only the
            // else branches fall through to show the dialog and upload.
            switch(content.getContentType()){
                case 1:
                    // A map must be an existing regular file of at least 1024 bytes; a 900-byte
                    // file is rejected here.
                    if(compressedMapFile == null || !compressedMapFile.isFile() || compressedMapFile.length() < 1024){
                        Helper.showErrorAlert(getActivity(), "Something is wrong with your selected Map, please try choosing one again.", null, true);
                        return;
                    }else if(compressedMapFile.length() > 50000000){
                        Helper.showErrorAlert(getActivity(), "Selected Map size (" + NumberUtils.getHumanReadableByteCount(compressedMapFile.length(), true) + ") is to big to be submitted, please pick one" +
                                "with less than 50 Megabytes.", null, true);
                        return;
                    }else
                        progressDialog.setMessage("Submitting Map...");
                    break;

                case 2:
                    // Mods need only to exist as a regular file of at least 32 bytes.
                    if(modFile == null || !modFile.isFile() || modFile.length() < 32){
                        Helper.showErrorAlert(getActivity(), "Something is wrong with your selected Mod, please try choosing one again.", null, true);
                        return;
                    }else
                        progressDialog.setMessage("Submitting Mod...");
                    break;

                case 5:
                    // Skins are checked by content through Skin.isValidSkin, not by size.
                    if(skinFile == null || !skinFile.isFile() || !Skin.isValidSkin(skinFile)){
                        Helper.showErrorAlert(getActivity(), "Your selected Skin is invalid.", null, true);
                        return;
                    }else
                        progressDialog.setMessage("Submitting Skin...");
                    break;

                case 6:
                    // Texture packs must be regular files whose name ends in lowercase ".zip" and
                    // that are at least 1024 bytes long; "pack.ZIP" is rejected.
                    if(texturePackFile == null || !texturePackFile.isFile() || !texturePackFile.getName().endsWith(".zip") || texturePackFile.length() < 1024){
                        Helper.showErrorAlert(getActivity(), "The selected Texture Pack is invalid.", null, true);
                        return;
                    }else
                        progressDialog.setMessage("Submitting Texture Pack...");
                    break;

                default:
                    return;
            }

            // Set to indeterminate here, though the compression tasks set it to false;
            // uploadProgressDialog in doSubmit receives this dialog for the upload.
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            doSubmit();
        }
    }

    /**
     * Chooses the file and the multipart field name from the content type, then posts the form
     * with Ion. The target-version value is sent for every type, even when its spinner row is
     * hidden.
     */
    private void doSubmit(){
        // API.URL_CONTENT_UPDATE is filled with the content type and then the content id, in that
        // order.
        String url = String.format(API.URL_CONTENT_UPDATE, content.getContentType(), content.getId());

        String formField;
        File file;

        switch(content.getContentType()){
            case 1:
                file = compressedMapFile;
                formField = "map";
                break;
            case 2:
                file = modFile;
                formField = "mod";
                break;
            case 5:
                file = skinFile;
                formField = "skin";
                break;
            case 6:
                file = texturePackFile;
                formField = "texturepack";
                break;
            default:
                return;
        }

        // noCache keeps Ion from answering the request from its cache; the request is
        // authenticated by the user's uid in "me" and the session token in "token".
        Ion.with(getActivity()).load(url)
                .uploadProgressDialog(progressDialog)
                .noCache()
                .setMultipartFile(formField, file)
                .setMultipartParameter("progress", Integer.toString(contentProgress.getProgress()))
                .setMultipartParameter("changelog", etChangelog.getTextString().trim())
                .setMultipartParameter("target", (String) targetVersion.getItemAtPosition(targetVersion.getSelectedItemPosition()))
                .setMultipartParameter("version_major", etVersion[0].getText().toString().trim())
                .setMultipartParameter("version_minor", etVersion[1].getText().toString().trim())
                .setMultipartParameter("version_patch", etVersion[2].getText().toString().trim())
                .setMultipartParameter("me", Long.toString(user.getUid()))
                .setMultipartParameter("token", user.getToken())
                .asString().setCallback(new FutureCallback<String>() {
            @Override @DebugLog
            public void onCompleted(Exception e, String result) {
                // The callback can arrive after the user has left the screen; without this guard
                // getActivity() could be null for the dialogs and toasts below.
                if(!isAdded() || isDetached() || isRemoving())
                    return;

                // Closes the dialog that submitContent showed before any outcome is reported.
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.cancel();

                // Three failure shapes: an exception, an empty body, or an HTML page instead of
                // JSON. An HTML page is shown to the user through showErrorPage; the other two get
                // a generic alert with the exception, if any.
                if(e != null || TextUtils.isEmpty(result) || result.startsWith("<!DOCTYPE html>")){
                    if(!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>"))
                        Helper.showErrorPage(getActivity(), url, result);
                    else
                        Helper.showErrorAlert(getActivity(), "Something went wrong.",
                                e, true);
                    return;
                }

                try{
                    JSONObject object = new JSONObject(result);

                    // Success needs both success == 1 and code == 200; a reply with success == 0
                    // and code 429 shows the submit-too-fast toast, and any other pair shows the
                    // server's message with its code.
                    if(object.getInt("success") == 1 && object.getInt("code") == 200){
                        Toast.makeText(getActivity(), "Updated!", Toast.LENGTH_LONG).show();
                        utkActivity.onBackPressed();
                    }
                    else if(object.getInt("success") == 0 && object.getInt("code") == 429)
                        Toast.makeText(getActivity(), "You're trying to submit too fast. Try again later.", Toast.LENGTH_LONG).show();
                    else
                        Helper.showErrorAlert(getActivity(), object.getString("message") + "\n\nError Code: " +
                                object.getInt("code"), null, true);
                }catch(final JSONException e1){
                    // Also reached when the reply lacks a "success", "code" or "message" key,
                    // since getInt and getString throw JSONException for a missing key.
                    Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.",
                            e1, true);
                }
            }
        });
    }

    /**
     * The first list entry opens an sdcard file picker; every later entry i stands for localMaps[i
     * - 1].
     */
    private void showMapPicker(){
        // Clearing the old selection means a dismissed dialog leaves nothing to upload.
        mapFile = null;

        List<String> mapNames = new ArrayList<>();
        LocalMap[] localMaps = ContentUtil.getMaps();
        int mapCount = localMaps.length;

        mapNames.add("Pick from sdcard");

        for(LocalMap localMap : localMaps)
            mapNames.add(localMap.getName());

        new AlertDialog.Builder(getActivity()).setTitle("Select a " + AddContentTabs.CONTENT_TITLES[0]).setCancelable(true)
                .setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mapNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(i == 0) //"Pick from sdcard"
                            new PickContent().setListener(new PickContent.PickerListener() {
                                @Override
                                public void filePicked(File mapFile) {
                                    // A file picked from the sdcard is used as the already
                                    // compressed map as is; no compression task runs for it.
                                    if(!mapFile.exists() || !mapFile.isFile())
                                        Helper.showErrorAlert(getActivity(), "Invalid Map selected. Path: " + mapFile.getAbsolutePath(), null, true);
                                    else{
                                        compressedMapFile = mapFile;
                                        tvFilePath.setVisibility(View.VISIBLE);
                                        tvFilePath.setText(compressedMapFile.getAbsolutePath() +
                                                " (" + NumberUtils.getHumanReadableByteCount(compressedMapFile.length(), true) + ")");
                                    }
                                }
                            }).showDialog(getActivity(), Environment.getExternalStorageDirectory());
                        else{ //Map selected from list
                            // Index i - 1 accounts for the "Pick from sdcard" entry at position 0;
                            // with two local maps, i == 2 picks localMaps[1].
                            File mapFile = localMaps[i - 1].getFile();

                            // A listed map must be an existing folder with at least one entry
                            // before it is handed to CompressMapTask, which sets compressedMapFile
                            // when it finishes.
                            if(!mapFile.exists() || !mapFile.isDirectory() || mapFile.listFiles().length <= 0)
                                Helper.showErrorAlert(getActivity(), "Invalid Map selected. Path: " + mapFile.getAbsolutePath(), null, true);
                            else
                                new CompressMapTask().execute(mapFile);
                        }
                    }
                }).show();
    }

    /**
     * Works like showMapPicker: an sdcard file is used as modFile directly, and a listed mod
     * folder is compressed by CompressModTask first.
     */
    private void showModPicker(){
        modFile = null;

        List<String> localModNames = new ArrayList<>();
        LocalMod[] localMods = ContentUtil.getMods();
        int modCount = localMods.length;

        localModNames.add("Pick from sdcard");

        for(LocalMod localMod : localMods)
            localModNames.add(localMod.getName());

        new AlertDialog.Builder(getActivity()).setTitle("Select a " + AddContentTabs.CONTENT_TITLES[1]).setCancelable(true)
                .setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, localModNames), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(i == 0) //"Pick from sdcard"
                            new PickContent().setListener(new PickContent.PickerListener() {
                                @Override
                                public void filePicked(File localModFile) {
                                    if(!localModFile.exists() || !localModFile.isFile())
                                        Helper.showErrorAlert(getActivity(), "Invalid Mod selected.", null, true);
                                    else{
                                        modFile = localModFile;
                                        tvFilePath.setVisibility(View.VISIBLE);
                                        tvFilePath.setText(modFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(modFile.length(), true) + ")");
                                    }
                                }
                            }).showDialog(getActivity(), Environment.getExternalStorageDirectory());
                        else{ //Mod selected from list
                            // The folder is found by the displayed name under
                            // ContentUtil.MOD_DIRECTORY, not through the LocalMod object; name
                            // index i lines up because position 0 holds the "Pick from sdcard"
                            // entry.
                            File localMod = new File(ContentUtil.MOD_DIRECTORY, localModNames.get(i));

                            if(!localMod.exists() || !localMod.isDirectory() || localMod.listFiles().length <= 0)
                                Helper.showErrorAlert(getActivity(), "Invalid Mod selected.", null, true);
                            else
                                new CompressModTask().execute(localMod);
                        }
                    }
                }).show();
    }

    /**
     * No compression is needed for skins: both an sdcard pick and a list pick set skinFile
     * directly once the file exists and is a regular file.
     */
    private void showSkinPicker(){
        skinFile = null;

        List<Object> skinList = new ArrayList<>();
        LocalSkin[] localSkins = ContentUtil.getSkins();
        int skinCount = localSkins.length;

        skinList.add("Pick from sdcard");
        // The LocalSkin objects themselves go into the list, so the adapter shows each one through
        // its toString, and position i maps back to the same object in the click handler.
        skinList.addAll(Arrays.asList(localSkins));

        new AlertDialog.Builder(getActivity()).setTitle("Select a " + AddContentTabs.CONTENT_TITLES[4]).setCancelable(true)
                .setAdapter(new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_list_item_1, skinList), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(i == 0) //"Pick from sdcard"
                            new PickContent().setListener(new PickContent.PickerListener() {
                                @Override
                                public void filePicked(File localSkinFile) {
                                    if(!localSkinFile.exists() || !localSkinFile.isFile())
                                        Helper.showErrorAlert(getActivity(), "Invalid Skin selected.", null, true);
                                    else{
                                        skinFile = localSkinFile;
                                        tvFilePath.setVisibility(View.VISIBLE);
                                        tvFilePath.setText(skinFile.getAbsolutePath());
                                    }
                                }
                            }).showDialog(getActivity(), Environment.getExternalStorageDirectory());
                        else{ //Skin selected from list
                            // Position 0 is the "Pick from sdcard" string, so only positions 1 and
                            // above are cast to LocalContent.
                            File localSkinFile = ((LocalContent) skinList.get(i)).getFile();

                            if(!localSkinFile.exists() || !localSkinFile.isFile())
                                Helper.showErrorAlert(getActivity(), "Invalid Skin selected.", null, true);
                            else{
                                skinFile = localSkinFile;
                                tvFilePath.setVisibility(View.VISIBLE);
                                tvFilePath.setText(skinFile.getAbsolutePath());
                            }
                        }
                    }
                }).show();
    }

    /**
     * Lists only the compressed texture packs from ContentUtil, so a listed entry is a single file
     * that can be uploaded without further work.
     */
    private void showTexturePackPicker(){
        texturePackFile = null;

        List<Object> texturePacks = new ArrayList<>();
        LocalTexturePack[] compressedTexturePacks = ContentUtil.getCompressedTexturePacks();
        int count = compressedTexturePacks.length;

        texturePacks.add("Pick from sdcard");
        texturePacks.addAll(Arrays.asList(compressedTexturePacks));

        new AlertDialog.Builder(getActivity()).setTitle("Select a " + AddContentTabs.CONTENT_TITLES[5]).setCancelable(true)
                .setAdapter(new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_list_item_1, texturePacks), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(i == 0) //"Pick from sdcard"
                            new PickContent().setListener(new PickContent.PickerListener() {
                                @Override
                                public void filePicked(File texturePackFile) {
                                    if(!texturePackFile.exists() || !texturePackFile.isFile())
                                        Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);
                                    else{
                                        // The listener parameter hides the field of the same name,
                                        // so the field is written through
                                        // UpdateContentFragment.this.
                                        UpdateContentFragment.this.texturePackFile = texturePackFile;
                                        tvFilePath.setVisibility(View.VISIBLE);
                                        tvFilePath.setText(UpdateContentFragment.this.texturePackFile.getAbsolutePath() +
                                                " (" + NumberUtils.getHumanReadableByteCount(UpdateContentFragment.this.texturePackFile.length(), true) + ")");
                                    }
                                }
                            }).showDialog(getActivity(), Environment.getExternalStorageDirectory());
                        else{ //Texture Pack selected from list
                            // As with skins, the list holds the objects themselves, and position i
                            // is cast back to LocalContent to get its file.
                            File textureFile = ((LocalContent) texturePacks.get(i)).getFile();

                            if(!textureFile.exists() || !textureFile.isFile())
                                Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);
                            else{
                                texturePackFile = textureFile;
                                tvFilePath.setVisibility(View.VISIBLE);
                                tvFilePath.setText(texturePackFile.getAbsolutePath() + " (" +
                                        NumberUtils.getHumanReadableByteCount(texturePackFile.length(), true) + ")");
                            }
                        }
                    }
                }).show();
    }

    /**
     * Compresses the chosen map folder off the main thread and reports either the output path or a
     * message beginning with "FAIL", so doInBackground never throws back into the task.
     */
    private class CompressMapTask extends AsyncTask<File, Integer, String>{

        @Override
        public void onPreExecute(){
            // Shown before the background work starts; onPostExecute closes the dialog unless the
            // fragment is no longer added.
            progressDialog.setMessage("Compressing Map...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(File... maps) {
            try{
                // The string passed to the compressor is the user's name and uid joined with "|";
                // for a user named "sam" with uid 42 it is "sam|42".
                return MapUtil.compressMapSynchronous(getActivity(), maps[0], user.getName() + "|" + user.getUid()).getAbsolutePath();
            }catch(Exception e){
                LogUtils.log(CompressMapTask.class, "Failed to compress Map.", e);
                // Any exception becomes a string result with a "FAIL " prefix, which onPostExecute
                // uses to tell errors from paths.
                return "FAIL " + e.getLocalizedMessage();
            }
        }

        @Override
        public void onPostExecute(String result){
            // Skips the result when the fragment has left the activity, because getActivity() and
            // the views may no longer be usable.
            if(!isAdded() || isDetached() || isRemoving())
                return;

            progressDialog.cancel();

            // replaceFirst removes only the first "FAIL", so "FAIL disk full" is shown as " disk
            // full", leading space included.
            if(result.startsWith("FAIL"))
                Helper.showErrorAlert(getActivity(), result.replaceFirst("(FAIL)", ""), null, true);
            else{
                compressedMapFile = new File(result);
                tvFilePath.setVisibility(View.VISIBLE);
                tvFilePath.setText(compressedMapFile.getAbsolutePath() + " (" +
                        NumberUtils.getHumanReadableByteCount(compressedMapFile.length(), true) + ")");
            }
        }
    }

    /**
     * Same flow as CompressMapTask for a mod folder; on success modFile points at the compressed
     * output and its path and size are shown.
     */
    private class CompressModTask extends AsyncTask<File, Integer, String>{

        @Override
        public void onPreExecute(){
            progressDialog.setMessage("Compressing Mod...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(File... mods) {
            try{
                // Unlike the map task, no user string is passed to the compressor.
                return MapUtil.compressModSynchronous(getActivity(), mods[0]).getAbsolutePath();
            }catch(Exception e){
                LogUtils.log(CompressModTask.class, "Failed to compress Mod.", e);
                return "FAIL " + e.getLocalizedMessage();
            }
        }

        @Override
        public void onPostExecute(String result){
            if(!isAdded() || isDetached() || isRemoving())
                return;

            progressDialog.cancel();

            // Errors are told apart from paths by the "FAIL" prefix, as in CompressMapTask.
            if(result.startsWith("FAIL"))
                Helper.showErrorAlert(getActivity(), result.replaceFirst("(FAIL)", ""), null, true);
            else{
                modFile = new File(result);
                tvFilePath.setVisibility(View.VISIBLE);
                tvFilePath.setText(modFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(modFile.length(), true) + ")");
            }
        }
    }
}
