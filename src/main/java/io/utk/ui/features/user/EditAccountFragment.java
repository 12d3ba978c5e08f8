/*
 * Lets the user view and edit their own profile: it loads the user record plus avatar and banner
 * images from the server, then changes name, email, bio or password through dialogs, and replaces
 * the avatar or banner through an external picker followed by a crop step. Text edits run
 * showDialog, then getRequestParams for validation, then a multipart POST, then
 * handleRequestResponse, which on success also updates the matching local Android accounts. Image
 * edits run onClick, the picker, onActivityResult, then showImageCropper, which stashes the upload
 * target in pickAndCropBundle for handleCroppedImage to consume and upload. userId and authToken
 * must be set by newInstance or restored state before load runs, and user must be loaded before
 * any dialog opens, since the dialogs read its current values.
 */
package io.utk.ui.features.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.authentication.AuthHelper;
import io.utk.common.Toast;
import io.utk.content.GetContent;
import io.utk.content.GetContentListener;
import io.utk.creator.skin.R;
import io.utk.ui.features.user.model.User;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.ProgressDialogUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * One click listener serves every tappable view; onClick dispatches on the view id to either the
 * image picker or a text dialog.
 */
public class EditAccountFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Keys in the saved-state Bundle; onSaveInstanceState writes these three and onCreate reads
     * them back.
     */
    private static final String ID_USER = "EditAccountFragment:User";
    private static final String ID_USER_ID = "EditAccountFragment:UserId";
    private static final String ID_AUTH_TOKEN = "EditAccountFragment:AuthToken";

    /**
     * Keys inside pickAndCropBundle, plus the preference key whose saved value is compared against
     * the display name when a rename succeeds.
     */
    private static final String KEY_REQUEST_URL = "requestUrl";
    private static final String ID_KEY = "key";
    private static final String ID_IMAGE_VIEW_ID = "imageViewId";
    private static final String KEY_PREFERRED_ACCOUNT = "preferred_account";

    /**
     * Multipart parameter names sent with every text update; image uploads send the first two but
     * not the device id.
     */
    private static final String PARAMETER_USER_ID = "me";
    private static final String PARAMETER_AUTH_TOKEN = "token";
    private static final String PARAMETER_DEVICE_ID = "deviceId";

    /**
     * Request codes for the picker activity; onActivityResult maps them back to avatar or banner.
     */
    private static final int REQUEST_PICK_AVATAR = 1357;
    private static final int REQUEST_PICK_BANNER = 1358;
    // request code used by the cropping library for its result
    private static final int REQUEST_CROP = 6709;

    private FloatingActionButton fabAvatar;

    private ImageView ivAvatar, ivBanner;
    private Button btnName, btnEmail, btnBio, btnChangePassword;

    private File newAvatar, newBanner;

    private User user;
    /**
     * Carries the upload URL, multipart key and target view id from showImageCropper to
     * handleCroppedImage across the crop activity; null means no crop is pending.
     */
    private Bundle pickAndCropBundle;
    private String authToken;
    private long userId;

    public EditAccountFragment() {
        // Required empty constructor
    }

    /**
     * The fields are set directly rather than through fragment arguments, so after recreation they
     * come back only through onSaveInstanceState and onCreate.
     */
    public static EditAccountFragment newInstance(long userId, String authToken) {
        EditAccountFragment editAccountFragment = new EditAccountFragment();
        editAccountFragment.userId = userId;
        editAccountFragment.authToken = authToken;
        return editAccountFragment;
    }

    @Override
    public MaterialMenuDrawable.IconState iconState() {
        return MaterialMenuDrawable.IconState.X;
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.edit_account_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is nothing to restore and the values set by newInstance stay in
        // place.
        if (savedInstanceState == null) return;
        // The user is restored only if the stored value really is a User.
        if (savedInstanceState.containsKey(ID_USER)
                && savedInstanceState.getParcelable(ID_USER) instanceof User)
            user = savedInstanceState.getParcelable(ID_USER);
        // Id and token are restored only as a pair, so one is never replaced without the other.
        if (savedInstanceState.containsKey(ID_USER_ID) && savedInstanceState.containsKey(ID_AUTH_TOKEN)) {
            userId = savedInstanceState.getLong(ID_USER_ID);
            authToken = savedInstanceState.getString(ID_AUTH_TOKEN);
        }
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_account_edit, container, false);

        fabAvatar = (FloatingActionButton) view.findViewById(io.utk.R.id.layout_account_edit_avatar_fab);

        ivAvatar = (ImageView) view.findViewById(io.utk.R.id.layout_account_edit_avatar);
        ivBanner = (ImageView) view.findViewById(io.utk.R.id.layout_account_edit_banner);
        btnName = (Button) view.findViewById(io.utk.R.id.layout_account_edit_name);
        btnEmail = (Button) view.findViewById(io.utk.R.id.layout_account_edit_email);
        btnBio = (Button) view.findViewById(io.utk.R.id.layout_account_edit_bio);
        btnChangePassword = (Button) view.findViewById(io.utk.R.id.layout_account_edit_password);

        fabAvatar.setOnClickListener(this);
        ivAvatar.setOnClickListener(this);

        ViewUtils.ripple(ivBanner).setOnClickListener(this);
        ViewUtils.ripple(btnName).setOnClickListener(this);
        ViewUtils.ripple(btnEmail).setOnClickListener(this);
        ViewUtils.ripple(btnBio).setOnClickListener(this);
        ViewUtils.ripple(btnChangePassword).setOnClickListener(this);

        // Runs after the buttons are bound, because it sets drawables on btnName and btnEmail.
        setCompoundDrawables();

        return view;
    }

    @Override
    public int actionBarColor() {
        return -12876154;
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public void addMenuItems(Menu menu) {
        // nothing
    }

    @Override
    public void load() {
        loadUserDetails();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int req;
        int id = view.getId();
        if (id == io.utk.R.id.layout_account_edit_banner) {
            req = REQUEST_PICK_BANNER;
        } else if (id == io.utk.R.id.layout_account_edit_avatar
                || id == io.utk.R.id.layout_account_edit_avatar_fab) {
            req = REQUEST_PICK_AVATAR;
        } else {
            showDialog(view.getId());
            return;
        }

        // setPackage restricts the intent to that package; the result is expected to carry the
        // chosen file path in the "single_path" extra.
        startActivityForResult(new Intent("luminous.ACTION_PICK").putExtra("color", -12876154)
                .setPackage("io.utk.creator.skin"), req);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the user even while it is still null, before loading has finished; onCreate then
        // skips it because null is not a User.
        outState.putParcelable(ID_USER, user);
        outState.putLong(ID_USER_ID, userId);
        outState.putString(ID_AUTH_TOKEN, authToken);
    }

    @Override
    @DebugLog
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result can arrive after the fragment has left the screen, so nothing is touched
        // unless it is still living.
        if (!isLiving()) return;
        // Cancelled results and results without data are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // user picked a photo from luminous
            if ((requestCode == REQUEST_PICK_AVATAR || requestCode == REQUEST_PICK_BANNER)
                    && data.hasExtra("single_path")) {
                // The picker returns a plain filesystem path, which is wrapped in a File.
                File file = new File(data.getStringExtra("single_path"));
                ImageView ivTarget;
                String requestUrl, key;
                switch (requestCode) {
                    case REQUEST_PICK_AVATAR:
                        newAvatar = file;
                        ivTarget = ivAvatar;
                        requestUrl = API.URL_USER_UPDATE_AVATAR;
                        key = "avatar";
                        break;
                    case REQUEST_PICK_BANNER:
                        newBanner = file;
                        ivTarget = ivBanner;
                        requestUrl = API.URL_USER_UPDATE_BANNER;
                        key = "banner";
                        break;
                    default:
                        Toast.makeText(getActivity(), "Were should we display this? o.O",
                                android.widget.Toast.LENGTH_SHORT).show();
                        return;
                }
                // The avatar is cropped square (1:1) and the banner at 16:9.
                showImageCropper(file, requestCode == REQUEST_PICK_AVATAR, ivTarget, requestUrl, key);
            } else if (requestCode == REQUEST_CROP) {
                // The crop result intent is only logged here; handleCroppedImage reads the error
                // and output URI from it.
                String scannerData = data.toString();
                LogUtils.log(EditAccountFragment.class, "Cropped image, " + scannerData);
                handleCroppedImage(data);
            }
        }
    }

    private void loadUserDetails() {
        // Without a token the fragment shows an error and makes no network request.
        if (TextUtils.isEmpty(authToken)) {
            showError(true, getString(R.string.edit_account_error_auth_token));
            return;
        } else showProgress(true);

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        // Each URL template is filled with userId using the app's fixed formatting locale.
        String imagePathAvatar = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, userId);
        String imagePathBanner = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_BANNER, userId);
        // Both memory and network caching are bypassed so an image that was just replaced is not
        // shown stale.
        Picasso.get()
                .load(imagePathAvatar)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.ic_blank_avatar)
                .centerCrop()
                .fit()
                .into(ivAvatar);
        Picasso.get()
                .load(imagePathBanner)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(com.appnext.R.drawable.apnxt_ads_unmute)
                .centerCrop()
                .fit()
                .into(ivBanner);

        GetContent gc = new GetContent().setLoadListener(new GetContentListener() {
            @Override
            public void loadFinished(Exception e, Object object) {
                // The response can arrive after the fragment is gone, so no views are touched
                // then.
                if (!isLiving()) return;
                // Anything other than a User, including a null result, is treated as an invalid
                // response.
                if (object instanceof User) {
                    user = ((User) object);
                    btnName.setText(user.getDisplayName());
                    btnEmail.setText(user.getEmail());
                    // A bio containing only whitespace shows the add-bio prompt instead of an
                    // empty button.
                    btnBio.setText(!TextUtils.isEmpty(user.getBio().trim()) ? user.getBio()
                            : getString(R.string.edit_account_add_bio));

                    showMain(true);
                } else showError(true, "Invalid Server Response received.");
            }

            @Override
            public void empty() {
                showEmpty(true);
            }

            @Override
            public void error(Exception e, int responseCode, String responseLine) {
                showError(true, responseLine);
            }
        });

        // The same id is passed as both the requested user and the requester, so only the user's
        // own profile is fetched.
        gc.getUser(getActivity(), /* Request User-info */ userId, /* requestor is */userId, authToken);
    }

    @DebugLog
    private void showDialog(final int which) {
        String title = null;
        String key = null;
        String url = null;
        View customView = null;
        if (which == io.utk.R.id.layout_account_edit_name) {
            url = API.URL_USER_UPDATE_NAME;
            key = "name";
            title = getString(R.string.edit_account_edit_username);
            customView = new TextInputLayout(getActivity());
            TextInputLayout name = ((TextInputLayout) customView);
            name.addView(new TextInputEditText(getActivity()));
            name.setHint(getString(R.string.generic_username));
            // Prefilling reads user, so it must already be loaded.
            name.getEditText().setText(user.getDisplayName());
            name.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (which == io.utk.R.id.layout_account_edit_email) {
            url = API.URL_USER_UPDATE_EMAIL;
            key = "email";
            title = getString(R.string.edit_account_edit_email);
            customView = new TextInputLayout(getActivity());
            TextInputLayout email = ((TextInputLayout) customView);
            email.addView(new TextInputEditText(getActivity()));
            email.setHint(getString(R.string.generic_email));
            email.getEditText().setText(user.getEmail());
            email.getEditText().setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (which == io.utk.R.id.layout_account_edit_bio) {
            url = API.URL_USER_UPDATE_BIO;
            key = "bio";
            title = getString(R.string.edit_account_edit_bio);
            customView = new TextInputLayout(getActivity());
            TextInputLayout bio = ((TextInputLayout) customView);
            bio.addView(new TextInputEditText(getActivity()));
            bio.setHint(getString(R.string.account_about_me));
            // The bio field is multi-line and at least six lines tall.
            bio.getEditText().setMinLines(6);
            bio.getEditText().setText(user.getBio());
            bio.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else if (which == io.utk.R.id.layout_account_edit_password) {
            url = API.URL_USER_UPDATE_PASSWORD;
            title = getString(R.string.edit_account_edit_password);
            customView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.layout_account_edit_password, null, false);
            key = "password";
        }

        // Only the four known field ids reach the dialog.
        if (title == null || customView == null) return;

        // Copies into final locals so the anonymous listener and callback can capture them.
        final View finalCustomView = customView;
        final String finalUrl = url;
        final String finalKey = key;
        new CustomDialog.Builder(getActivity())
                .setTitle(title)
                .setPositiveText(R.string.generic_save)
                .setPositiveColor(-12876154)
                .setNegativeText(R.string.generic_cancel)
                .setCustomView(customView)
                .setClickListener(new CustomDialog.ClickListener() {
                    @Override
                    public void onConfirmClick(DialogInterface dialog) {
                        // we have a new value! Upload it to server
                        if (!isLiving()) return;
                        // pair.first is the new value and pair.second the multipart map; an empty
                        // map means validation failed and getRequestParams has already shown a
                        // toast.
                        final Pair<String, HashMap<String, List<String>>> pair = getRequestParams(
                                which, finalCustomView, finalKey);
                        HashMap<String, List<String>> requestParams = pair.second;
                        if (requestParams.isEmpty()) return;

                        final ProgressDialog progressDialog = ProgressDialogUtils
                                .show(getActivity(), "Updating " + finalKey);
                        Ion.with(getActivity())
                                .load(finalUrl)
                                .progressDialog(progressDialog)
                                .noCache()
                                .setTimeout(60 * 1000)
                                .setMultipartParameters(requestParams)
                                .setMultipartParameter(PARAMETER_USER_ID, Long.toString(userId))
                                .setMultipartParameter(PARAMETER_AUTH_TOKEN, authToken)
                                .setMultipartParameter(PARAMETER_DEVICE_ID, Helper
                                        .getDeviceId(getActivity()))
                                .asString()
                                .setCallback(new FutureCallback<String>() {
                                    @Override
                                    @DebugLog
                                    public void onCompleted(Exception e, String response) {
                                        // The request can finish after the fragment is gone, so
                                        // the response is dropped in that case.
                                        if (!isLiving()) return;
                                        ProgressDialogUtils.cancel(progressDialog);
                                        // A response that begins with an HTML doctype is a server
                                        // error page rather than JSON, so it is shown as a page
                                        // instead of being parsed.
                                        if (e == null && !TextUtils.isEmpty(response)
                                                && !response.startsWith("<!DOCTYPE html>")) {
                                            handleRequestResponse(which, response, finalKey, pair.first);
                                        } else {
                                            if (!TextUtils.isEmpty(response) && response.startsWith("<!DOCTYPE html>"))
                                                Helper.showErrorPage(getActivity(), finalUrl, response);
                                            else
                                                Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onCancelClick(DialogInterface dialog) {
                        // nothing
                    }
                }).show();

        // Only the single-field dialogs move the cursor to the end of the prefilled text. post
        // defers this until after the dialog has been shown.
        if (finalCustomView instanceof TextInputLayout) {
            final EditText et = ((TextInputLayout) finalCustomView).getEditText();
            et.post(new Runnable() {
                public void run() {
                    et.setSelection(et.getText().length());
                }
            });
        }
    }

    @DebugLog
    private void showImageCropper(File filePath, boolean isSquare, ImageView imageView, String requestUrl, String key) {
        Uri input = Uri.fromFile(filePath);
        Uri output = Uri.fromFile(new File(getActivity().getExternalCacheDir(), filePath.getName() + "-cropped"));

        pickAndCropBundle = new Bundle();
        pickAndCropBundle.putString(KEY_REQUEST_URL, requestUrl);
        pickAndCropBundle.putString(ID_KEY, key);
        pickAndCropBundle.putInt(ID_IMAGE_VIEW_ID, imageView.getId());

        // Example: isSquare true gives aspect 1:1, false gives 16:9.
        Crop.of(input, output)
                .withAspect(isSquare ? 1 : 16, isSquare ? 1 : 9)
                .start(getActivity());
    }

    @DebugLog
    private void handleCroppedImage(Intent data) {
        if (!isLiving()) return;
        Throwable error = Crop.getError(data);
        Uri uri = Crop.getOutput(data);
        String rawUri = String.valueOf(uri);
        String file = uri != null ? new File(uri.getPath()).getAbsolutePath() : null;
        LogUtils.log(EditAccountFragment.class, "Picked uri: " + rawUri + ", file: " + file);
        if (error == null && uri != null && pickAndCropBundle != null) {
            // begin upload
            final String requestUrl = pickAndCropBundle.getString(KEY_REQUEST_URL);
            final String key = pickAndCropBundle.getString(ID_KEY);
            int imageViewId = pickAndCropBundle.getInt(ID_IMAGE_VIEW_ID);
            // Looks up the target by the stored id inside this fragment's current view.
            ImageView imageView = (ImageView) getView().findViewById(imageViewId);
            // Cleared so that a second crop result without a new pick takes the failure branch.
            pickAndCropBundle = null;

            // set the view with the cropped image
            Picasso.get()
                    .load(uri)
                    .placeholder(R.drawable.utk_img_placeholder_small)
                    .centerCrop()
                    .fit()
                    .into(imageView);
            // Both cached image URLs are invalidated whichever one changed, so later loads fetch
            // them again.
            Picasso.get().invalidate(user.getAvatarUrl());
            Picasso.get().invalidate(user.getBannerUrl());

            final ProgressDialog progressDialog = ProgressDialogUtils.show(getActivity(), "Uploading...");
            Ion.with(getActivity())
                    .load(requestUrl)
                    .uploadProgressDialog(progressDialog)
                    .noCache()

                            // set the file to be uploaded
                    .setMultipartFile(key, new File(uri.getPath()))

                            // post values with it
                    .setMultipartParameter(PARAMETER_USER_ID, Long.toString(userId))
                    .setMultipartParameter(PARAMETER_AUTH_TOKEN, authToken)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String response) {
                            if (!isLiving()) return;
                            ProgressDialogUtils.cancel(progressDialog);
                            if (e == null && !TextUtils.isEmpty(response)
                                    && !response.startsWith("<!DOCTYPE html>")) {
                                try {
                                    JSONObject longObject = new JSONObject(response);
                                    // Success needs both success == 1 and code == 200; otherwise
                                    // the server's message and code are shown. Missing fields
                                    // throw JSONException, which leads to the parse-failure alert.
                                    if (longObject.getInt("success") == 1 && longObject.getInt("code") == 200) {
                                        Toast.makeText(getActivity(), R.string.edit_account_success,
                                                android.widget.Toast.LENGTH_LONG).show();
                                        // After a successful upload the fragment closes through
                                        // the activity's back handling.
                                        utkActivity.onBackPressed();
                                    } else
                                        Helper.showErrorAlert(getActivity(), longObject.getString("message") + "\n\nError Code: " + longObject.getInt("code"), null, true);
                                } catch (JSONException je) {
                                    Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", je, true);
                                }
                            } else {
                                if (!TextUtils.isEmpty(response) && response.startsWith("<!DOCTYPE html>"))
                                    Helper.showErrorPage(getActivity(), requestUrl, response);
                                else
                                    Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                            }
                        }
                    });
        } else {
            // failure
            final String message = "Failed to crop image.";
            // The crop library's error text is appended when there is one.
            final String error2 = message + (error != null ? "\n" + error.getLocalizedMessage() : "");
            final Throwable incident = error;
            LogUtils.log(EditAccountFragment.class, error2, incident);
            Helper.showErrorAlert(getActivity(), error2, error, true);
        }
    }

    /**
     * Validates the dialog input for the field. It returns the new value with its multipart map,
     * or a null value with an empty map after showing a toast. Callers treat the empty map as "do
     * not send".
     */
    private Pair<String, HashMap<String, List<String>>> getRequestParams(int which, View customView, String key) {
        HashMap<String, List<String>> parameters = new HashMap<>();
        Pair<String, HashMap<String, List<String>>> defPair = new Pair<>(null, parameters);
        if (which == io.utk.R.id.layout_account_edit_password) {
            TextInputLayout oldLayout = ((TextInputLayout) customView.findViewById(io.utk.R.id.layout_account_edit_password_old));
            TextInputLayout newLayout = ((TextInputLayout) customView.findViewById(io.utk.R.id.layout_account_edit_password_new));
            TextInputLayout repeatLayout = ((TextInputLayout) customView.findViewById(io.utk.R.id.layout_account_edit_password_repeat));

            String oldPass = oldLayout.getEditText().getText().toString().trim();
            String newPass = newLayout.getEditText().getText().toString().trim();
            String repeat = repeatLayout.getEditText().getText().toString().trim();
            // All three fields must be non-empty and the new password must equal the repeat after
            // trimming, so "abc " and "abc" match.
            if (TextUtils.isEmpty(oldPass) || TextUtils.isEmpty(newPass) || TextUtils.isEmpty(repeat)
                    || !newPass.equals(repeat) || !newPass.equals(repeat)) {
                Toast.makeText(getActivity(), R.string.edit_account_error_password_match, android.widget.Toast.LENGTH_LONG).show();
                return defPair;
            } else {
                parameters.put("oldPassword", Collections.singletonList(oldPass));
                parameters.put("newPassword", Collections.singletonList(newPass));
                // The new password becomes pair.first, and handleRequestResponse later stores it
                // on the local account.
                return new Pair<>(newPass, parameters);
            }
        } else {
            TextInputLayout inputLayout = ((TextInputLayout) customView);
            // Every single-field edit is first rejected if empty.
            if (Helper.isEmpty(inputLayout)) {
                Toast.makeText(getActivity(), R.string.edit_account_error_field_empty, android.widget.Toast.LENGTH_LONG)
                        .show();
                return defPair;
            }

            if (which == io.utk.R.id.layout_account_edit_bio) {
                // The bio is checked against the bounds 4 and 1000, on the untrimmed text; the
                // same bounds are filled into the error message.
                boolean checkLength = Helper
                        .checkLength(inputLayout.getEditText().getText().toString(), 4, 1000);
                if (!checkLength) {
                    Toast.makeText(getActivity(), getString(R.string.edit_account_error_bio_length, 4, 1000),
                            android.widget.Toast.LENGTH_LONG).show();
                    return defPair;
                }
            }

            if (which == io.utk.R.id.layout_account_edit_email) {
                String newEmail = inputLayout.getEditText().getText().toString().trim();

                if (user.getEmail().equalsIgnoreCase(newEmail)) {
                    Toast.makeText(getActivity(), R.string.edit_account_error_email_not_different, android.widget.Toast.LENGTH_LONG).show();
                    return defPair;
                }

                // Checks run in order: unchanged, then format, then length between 6 and 100; the
                // first failure stops the rest.
                if (!Helper.isValidEmail(newEmail)) {
                    Toast.makeText(getActivity(), R.string.edit_account_error_email_invalid, android.widget.Toast.LENGTH_LONG).show();
                    return defPair;
                }

                if (!Helper.checkLength(newEmail, 6, 100)) {
                    Toast.makeText(getActivity(), getString(R.string.authentication_error_email_length, 6, 100), android.widget.Toast.LENGTH_LONG).show();
                    return defPair;
                }
            }

            // The trimmed value is sent under the field key: "name", "email" or "bio".
            String value = inputLayout.getEditText().getText().toString().trim();
            parameters.put(key, Collections.singletonList(value));

            return new Pair<>(value, parameters);
        }
    }

    @SuppressLint("MissingPermission")
    private void handleRequestResponse(int which, String response, String title, String key) {
        try {
            JSONObject longObject = new JSONObject(response);
            if (longObject.getInt("success") == 1 && longObject.getInt("code") == 200) {
                if (which == io.utk.R.id.layout_account_edit_name) {
                    // A for-each over an array reads the array once, so reassigning utkAccounts
                    // inside the loop does not change the accounts being iterated.
                    for (Account account : utkActivity.utkAccounts) {
                        if (account.name.toLowerCase().equals(user.getDisplayName().toLowerCase())) {
                            AccountManager manager = AccountManager.get(utkActivity);
                            if (AuthHelper.renameAccount(manager, account, key)) {
                                // The preferred-account preference is moved to the new name only
                                // if it pointed at the old one.
                                if (PreferenceUtils.getSavedString(utkActivity, KEY_PREFERRED_ACCOUNT)
                                        .toLowerCase().equals(user.getDisplayName().toLowerCase())) {
                                    PreferenceUtils.save(utkActivity, KEY_PREFERRED_ACCOUNT, key);
                                    LogUtils.log(EditAccountFragment.class, "New preferred account name set to " + key);
                                }
                                utkActivity.initAccounts();
                                LogUtils.log(EditAccountFragment.class, "Renamed account to " + key);
                            } else {
                                Helper.showErrorAlert(getActivity(), getString(R.string.edit_account_error_save_username));
                            }
                            // The account list is reread after every matched account, whether or
                            // not the rename succeeded.
                            utkActivity.utkAccounts = manager.getAccountsByType("io.utk.account");
                        }
                    }
                } else if (which == io.utk.R.id.layout_account_edit_email) {
                    for (Account account : utkActivity.utkAccounts) {
                        if (account.name.toLowerCase().equals(user.getDisplayName().toLowerCase())) {
                            AccountManager manager = AccountManager.get(utkActivity);
                            // The new email is stored as account user data under "USER_EMAIL".
                            manager.setUserData(account, "USER_EMAIL", key);
                            LogUtils.logv(EditAccountFragment.class, "Email for account " + account.name + " changed to " + key);
                        }
                    }
                } else if (which == io.utk.R.id.layout_account_edit_password) {
                    for (Account account : utkActivity.utkAccounts) {
                        if (account.name.toLowerCase().equals(user.getDisplayName().toLowerCase())) {
                            AccountManager manager = AccountManager.get(utkActivity);
                            // The new password is stored as account user data under "USER_PASS".
                            manager.setUserData(account, "USER_PASS", key);
                            LogUtils.log(EditAccountFragment.class, "Password for account " + account.name + " changed.");
                        }
                    }
                }
                // The message uses the field key, for example "Updated your bio".
                Toast.makeText(getActivity(), "Updated your " + title, android.widget.Toast.LENGTH_LONG).show();
                utkActivity.onBackPressed();
            } else
                Helper.showErrorAlert(getActivity(), longObject.getString("message") + "\n\nError Code: " + longObject.getInt("code"), null, true);
        } catch (JSONException je) {
            Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", je, true);
        }
    }

    /**
     * One tinted pencil drawable is shared by the name and email buttons and placed at their end
     * side; the bio and password buttons get none.
     */
    private void setCompoundDrawables() {
        VectorDrawableCompat vdc = VectorDrawableCompat.create(getResources(),
                R.drawable.ic_pencil, null);

        DrawableCompat.setTint(vdc, -12876154);

        btnName.setCompoundDrawablesWithIntrinsicBounds(null, null, vdc, null);
        btnEmail.setCompoundDrawablesWithIntrinsicBounds(null, null, vdc, null);
    }
}
