/*
 * Runs the sign-in and sign-up screen for an Android account authenticator. It shows a chooser, a
 * login panel or a registration panel, checks the input locally, posts it to the server with Ion,
 * and on success creates or updates the device account. onCreate reads the intent extras,
 * showLayout records the visible panel and sets accountSource, and onClick sets authType and calls
 * submit. submit's callback calls finishLogin, which stores the result bundle that finish() hands
 * to the AccountAuthenticatorResponse. authType, accountSource and the credential strings are
 * static, so they are shared by every instance in the process, and showLayout must run before
 * submit so that accountSource selects the right fields.
 */
package io.utk.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import hugo.weaving.DebugLog;

import io.utk.UTKApplication;
import io.utk.common.Toast;
import io.utk.creator.skin.R;
import io.utk.gcm.ReRegisterService;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LocaleUtils;
import io.utk.util.LogUtils;
import io.utk.util.ViewUtils;
import io.utk.widget.KenBurnsView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which displays login screen to the user.
 *
 */
public class UTKAuthenticatorActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Background view that animates between the two drawables set in onCreate.
     */
    private KenBurnsView ivBackground;
    /**
     * The three panels are stacked, and bringToFront decides which one is on top and takes
     * touches.
     */
    private ViewGroup layoutChoose, layoutLogin, layoutRegister;
    private TextView tvLogin, tvRegister;
    /**
     * Input wrappers: the text is read through getEditText() and validation messages are shown
     * with setError on the wrapper.
     */
    private TextInputLayout etLoginName, etLoginPassword, etRegisterName, etRegisterEmail, etRegisterPassword, etRegisterReferrer;
    private Button btnLoginUTKAccount, btnLoginGooglePlus, btnLoginTwitter, btnLoginFacebook, btnLogin;
    private Button btnRegisterUTKAccount, btnRegisterGooglePlus, btnRegisterTwitter, btnRegisterFacebook, btnRegister;
    private TextView tvResetPassword, tvLoginBack, tvRegisterBack;

    /**
     * authType is -1 for login and -2 for register, set by onClick just before submit;
     * accountSource is -1 or -2, set by showLayout(1) or showLayout(2), and is sent to the server.
     * Both are static, so a value set by one instance is seen by the next instance in the same
     * process.
     */
    private static int authType, accountSource;
    private ProgressDialog progressDialog;

    private AccountManager accountManager;
    /**
     * Static copies of the trimmed form values, filled by submit; of these, only userName is read
     * again, for the already-logged-in check.
     */
    private static String userName, email, password, avatarUrl;
    /**
     * Token type under which finishLogin stores the auth token; it comes from the AUTH_TYPE extra
     * or the full-access default set in onCreate.
     */
    private String authTokenType;
    /**
     * True when the activity was started with an ACCOUNT_NAME extra; it lets submit continue for a
     * name already present on the device.
     */
    private static boolean isReLoginRequired;

    /**
     * Non-null only when the activity was launched through AccountManager with a response extra;
     * finish() answers it once and then clears it.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    /**
     * Bundle that finish() delivers as the authenticator result; while it is null, finish()
     * reports a cancel.
     */
    private Bundle mResultBundle = null;

    @DebugLog
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_authentication);

        // onRequestContinued tells the waiting AccountManager caller that the request is still in
        // progress while the user interacts with this screen.
        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }

        accountManager = AccountManager.get(getBaseContext());

        ivBackground = (KenBurnsView) findViewById(io.utk.R.id.layout_authentication_background);
        layoutChoose = (ViewGroup) findViewById(io.utk.R.id.layout_authentication_choose);
        layoutLogin = (ViewGroup) findViewById(io.utk.R.id.layout_authentication_login);
        layoutRegister = (ViewGroup) findViewById(io.utk.R.id.layout_authentication_register);
        tvLogin = (TextView) findViewById(io.utk.R.id.layout_authentication_tv_login);
        tvRegister = (TextView) findViewById(io.utk.R.id.layout_authentication_tv_register);
        etLoginName = (TextInputLayout) findViewById(io.utk.R.id.layout_authentication_login_name);
        etLoginPassword = (TextInputLayout) findViewById(io.utk.R.id.layout_authentication_login_password);
        etRegisterName = (TextInputLayout) findViewById(io.utk.R.id.layout_authentication_register_name);
        etRegisterEmail = (TextInputLayout) findViewById(io.utk.R.id.layout_authentication_register_email);
        etRegisterPassword = (TextInputLayout) findViewById(io.utk.R.id.layout_authentication_register_password);
        etRegisterReferrer = (TextInputLayout) findViewById(io.utk.R.id.layout_authentication_register_referrer);
        btnLoginUTKAccount = (Button) findViewById(io.utk.R.id.layout_authentication_btn_login_utk_account);
        btnLoginGooglePlus = (Button) findViewById(io.utk.R.id.layout_authentication_btn_login_google_plus);
        btnLoginTwitter = (Button) findViewById(io.utk.R.id.layout_authentication_btn_login_twitter);
        btnLoginFacebook = (Button) findViewById(io.utk.R.id.layout_authentication_btn_login_facebook);
        btnLogin = (Button) findViewById(io.utk.R.id.layout_authentication_btn_login);
        btnRegisterUTKAccount = (Button) findViewById(io.utk.R.id.layout_authentication_btn_register_utk_account);
        btnRegisterGooglePlus = (Button) findViewById(io.utk.R.id.layout_authentication_btn_register_google_plus);
        btnRegisterTwitter = (Button) findViewById(io.utk.R.id.layout_authentication_btn_register_twitter);
        btnRegisterFacebook = (Button) findViewById(io.utk.R.id.layout_authentication_btn_register_facebook);
        btnRegister = (Button) findViewById(io.utk.R.id.layout_authentication_btn_register);
        tvResetPassword = (TextView) findViewById(io.utk.R.id.layout_authentication_reset_password);
        tvLoginBack = (TextView) findViewById(io.utk.R.id.layout_authentication_login_back);
        tvRegisterBack = (TextView) findViewById(io.utk.R.id.layout_authentication_register_back);

        // The same drawable is passed for both slots, so the background pans over a single image.
        ivBackground.setResourceIds(com.appnext.banners.R.drawable.apnxt_banner_mute, com.appnext.banners.R.drawable.apnxt_banner_mute);

        // INITIAL_SCREEN 0, or a missing extra, brings the chooser forward without going through
        // showLayout, so layoutCurrentlyTop keeps its default of 0; 1 opens login and 2 opens
        // register through showLayout; any other value changes nothing.
        switch (getIntent().getIntExtra("INITIAL_SCREEN", 0)) {
            case 0:
                layoutChoose.bringToFront();
                break;

            case 1:
                showLayout(1, false);
                break;
            case 2:
                showLayout(2, false);
                break;
            default:
                break;
        }

        // Every clickable view reports to this activity's onClick, which tells them apart by view
        // id.
        ViewUtils.ripple(tvLogin).setOnClickListener(this);
        ViewUtils.ripple(tvRegister).setOnClickListener(this);
        ViewUtils.ripple(btnLoginUTKAccount).setOnClickListener(this);
        ViewUtils.ripple(btnLoginGooglePlus).setOnClickListener(this);
        ViewUtils.ripple(btnLoginTwitter).setOnClickListener(this);
        ViewUtils.ripple(btnLoginFacebook).setOnClickListener(this);
        ViewUtils.ripple(btnLogin).setOnClickListener(this);
        ViewUtils.ripple(btnRegisterUTKAccount).setOnClickListener(this);
        ViewUtils.ripple(btnRegisterGooglePlus).setOnClickListener(this);
        ViewUtils.ripple(btnRegisterTwitter).setOnClickListener(this);
        ViewUtils.ripple(btnRegisterFacebook).setOnClickListener(this);
        ViewUtils.ripple(btnRegister).setOnClickListener(this);
        ViewUtils.ripple(tvResetPassword).setOnClickListener(this);
        ViewUtils.ripple(tvLoginBack).setOnClickListener(this);
        ViewUtils.ripple(tvRegisterBack).setOnClickListener(this);

        // setCustomSelectionActionModeCallback exists only from Honeycomb on; onCreateActionMode
        // returning false stops the copy/paste bar from ever starting, and one shared callback
        // object serves all six fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // Disable the text selection action mode (copy/paste) on all input fields
            ActionMode.Callback cb = new ActionMode.Callback() {
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }
            };

            etLoginName.getEditText().setCustomSelectionActionModeCallback(cb);
            etLoginPassword.getEditText().setCustomSelectionActionModeCallback(cb);
            etRegisterName.getEditText().setCustomSelectionActionModeCallback(cb);
            etRegisterEmail.getEditText().setCustomSelectionActionModeCallback(cb);
            etRegisterPassword.getEditText().setCustomSelectionActionModeCallback(cb);
            etRegisterReferrer.getEditText().setCustomSelectionActionModeCallback(cb);

        }

        // ACCOUNT_NAME is passed when credentials must be re-entered for an existing account.
        final String accountName = getIntent().getStringExtra("ACCOUNT_NAME");
        authTokenType = getIntent().getStringExtra("AUTH_TYPE");

        if (authTokenType == null) {
            // We don't know what kind of permissions we want, grant all!
            authTokenType = "io.utk.AUTH_TOKEN.FULL_ACCESS";
        }

        isReLoginRequired = !TextUtils.isEmpty(accountName);

        // Re-login path: prefill the name, open the login panel, expand the account form by
        // calling onClick directly with its button, then focus the password field. The isLogin
        // flag is ignored by showLayout case 1.
        if (isReLoginRequired) {
            Toast.makeText(this, R.string.authentication_error_relogin_required, Toast.LENGTH_LONG).show();
            etLoginName.getEditText().setText(accountName);
            showLayout(1, true);
            onClick(btnLoginUTKAccount);
            etLoginPassword.requestFocus();
        }

        // The disclaimer string is rendered as HTML by ViewUtils.
        final TextView tvDisclaimer = (TextView) findViewById(io.utk.R.id.layout_authentication_tv_disclaimer);
        final String strDisclaimer = getString(R.string.authentication_disclaimer);
        ViewUtils.setTextViewHTML(tvDisclaimer, strDisclaimer);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The Google Plus buttons stay visible only when Play services reports success or merely
        // needs an update; every other status hides both of them.
        final int playStoreAvailability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (playStoreAvailability != ConnectionResult.SUCCESS && playStoreAvailability != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            btnLoginGooglePlus.setVisibility(View.GONE);
            btnRegisterGooglePlus.setVisibility(View.GONE);
        }

        // Runs on every onStart, so returning to the activity refills the register email and
        // overwrites anything typed there. The name field gets the part before the last '@', so
        // text "name@host" yields "name".
        final String defaultEmail = Helper.getPrimaryEmail(this);

        if (etRegisterEmail != null && !TextUtils.isEmpty(defaultEmail)) {
            etRegisterEmail.getEditText().setText(defaultEmail);

            if (defaultEmail.contains("@")) {
                etRegisterName.getEditText().setText(defaultEmail.substring(0, defaultEmail.lastIndexOf("@")));
            }
        }

        // Records a screen view under the class's canonical name.
        final UTKApplication application = (UTKApplication) getApplication();
        application.getTracker().setScreenName(getClass().getCanonicalName());
        application.sendTrackerEvent(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a still-showing progress dialog, for example when the activity is destroyed while
        // a request is pending.
        cancelProgressDialog();
    }

    @Override
    public void onBackPressed() {
        // From the chooser (0), back finishes, which reports a cancel unless a result was set.
        // From login (1), isLogin is true, so the login panel slides out; from register (2), it is
        // false, so the register panel slides out.
        if (layoutCurrentlyTop == 0) {
            UTKAuthenticatorActivity.this.finish();
        } else {
            this.showLayout(0, layoutCurrentlyTop == 1);
        }
    }

    @DebugLog
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the menu key so no options menu opens.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // consume the menu key
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by comparing view ids; the Google Plus, Twitter and Facebook buttons have no
        // branch here.
        if (v.getId() == tvLogin.getId()) {
            showLayout(1, false);
        } else if (v.getId() == tvRegister.getId()) {
            showLayout(2, false);
        } else if (v.getId() == tvLoginBack.getId()) {
            // true makes showLayout slide the login panel out, and false makes it slide the
            // register panel out.
            showLayout(0, true);
        } else if (v.getId() == tvRegisterBack.getId()) {
            showLayout(0, false);
        } else if (v.getId() == tvResetPassword.getId()) {
            doPasswordResetPlzz();
        } else if (v.getId() == btnLoginUTKAccount.getId()) {
            // Pressing an account button reveals its hidden credential form and hides the button
            // itself.
            findViewById(io.utk.R.id.layout_authentication_login_with_utk_account).setVisibility(View.VISIBLE);
            btnLoginUTKAccount.setVisibility(View.GONE);
        } else if (v.getId() == btnRegisterUTKAccount.getId()) {
            findViewById(io.utk.R.id.layout_authentication_register_with_utk_account).setVisibility(View.VISIBLE);
            btnRegisterUTKAccount.setVisibility(View.GONE);
        } else if (v.getId() == btnLogin.getId()) {
            // Previous errors are cleared first, so only the first failing check shows a message.
            // These checks use the untrimmed text, while submit checks again on trimmed text and
            // also applies the username character rule.
            etLoginName.setError(null);
            etLoginPassword.setError(null);

            if (!Helper.checkLength(etLoginName.getEditText().getText().toString(), 4, 32)) {
                etLoginName.setError(getString(R.string.authentication_error_username_min_length, 4));
            } else if (!Helper.checkLength(etLoginPassword.getEditText().getText().toString(), 8, 100)) {
                etLoginPassword.setError(getString(R.string.authentication_error_password_min_length, 8));
            } else {
                // authType -1 selects the login branch of submit, which reads accountSource to
                // decide which fields feed the static strings.
                authType = -1;
                submit();
            }

        } else if (v.getId() == btnRegister.getId()) {
            // Order of checks: name length, password length, email length, then email format; the
            // referrer field is not checked here.
            etRegisterName.setError(null);
            etRegisterPassword.setError(null);
            etRegisterEmail.setError(null);

            if (!Helper.checkLength(etRegisterName.getEditText().getText().toString(), 4, 32)) {
                etRegisterName.setError(getString(R.string.authentication_error_username_min_length, 4));
            } else if (!Helper.checkLength(etRegisterPassword.getEditText().getText().toString(), 8, 100)) {
                etRegisterPassword.setError(getString(R.string.authentication_error_password_min_length, 8));
            } else if (!Helper.checkLength(etRegisterEmail.getEditText().getText().toString(), 6, 100)) {
                etRegisterEmail.setError(getString(R.string.authentication_error_email_length, 6, 100));
            } else if (!Helper.isValidEmail(etRegisterEmail.getEditText().getText().toString())) {
                etRegisterEmail.setError(getString(R.string.authentication_error_email_invalid));
            } else {
                // authType -2 selects the registration branch of submit.
                authType = -2;
                submit();
            }
        }
    }

    private void showProgressDialog() {
        // One dialog is created lazily and reused for every request.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.generic_loading));
        // Not cancelable, so the user cannot dismiss it while a request runs; each request
        // callback closes it through cancelProgressDialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void cancelProgressDialog() {
        // Does nothing when no dialog exists or it is already hidden, so callers such as onDestroy
        // can call it at any time.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Set the result that is to be sent as the result of the request that caused this
     * Activity to be launched. If result is null or this method is never called then
     * the request will be canceled.
     *
     * @param result this is returned as the result of the AbstractAccountAuthenticator request
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    /**
     * Sends the result or a canceled error if a result isn't present.
     */
    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Clearing the response makes sure it is answered only once, even if finish runs
            // again.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    /**
     * 0 means chooser, 1 login and 2 register; it is read by onBackPressed and is 0 until
     * showLayout first runs.
     */
    private int layoutCurrentlyTop;

    /**
     * isLogin is used only by case 0, to choose which panel slides out. Each case clears the text
     * of the panels being left, and the referrer field is left as it is.
     */
    private void showLayout(int layoutToTop, boolean isLogin) {
        switch (layoutToTop) {
            case 0: // Show choices
                if (isLogin) {
                    YoYo.with(Techniques.SlideOutLeft).playOn(layoutLogin);
                } else {
                    YoYo.with(Techniques.SlideOutRight).playOn(layoutRegister);
                }

                layoutChoose.bringToFront();
                YoYo.with(Techniques.SlideInUp).playOn(layoutChoose);

                etLoginName.getEditText().setText(null);
                etLoginPassword.getEditText().setText(null);
                etRegisterName.getEditText().setText(null);
                etRegisterEmail.getEditText().setText(null);
                etRegisterPassword.getEditText().setText(null);
                break;

            case 1: // Show login
                // Login sets accountSource to -1, which submit uses to read the login fields and
                // sends as the accountSource parameter.
                accountSource = -1;

                YoYo.with(Techniques.SlideOutDown).playOn(layoutChoose);
                // The panel not in use is made INVISIBLE as well as sent behind, so it neither
                // shows nor receives touches.
                layoutLogin.setVisibility(View.VISIBLE);
                layoutRegister.setVisibility(View.INVISIBLE);

                layoutLogin.bringToFront();
                YoYo.with(Techniques.SlideInLeft).playOn(layoutLogin);

                etRegisterName.getEditText().setText(null);
                etRegisterEmail.getEditText().setText(null);
                etRegisterPassword.getEditText().setText(null);
                break;

            case 2: // Show register
                accountSource = -2;

                YoYo.with(Techniques.SlideOutDown).playOn(layoutChoose);

                layoutLogin.setVisibility(View.INVISIBLE);
                layoutRegister.setVisibility(View.VISIBLE);

                layoutRegister.bringToFront();
                YoYo.with(Techniques.SlideInRight).playOn(layoutRegister);

                etLoginName.getEditText().setText(null);
                etLoginPassword.getEditText().setText(null);
                break;

            default:
                break;
        }

        // Recorded after the switch, so onBackPressed sees the panel just requested.
        layoutCurrentlyTop = layoutToTop;
    }

    /**
     * Recursively walks the view tree and shakes each EditText that Helper.isEmpty reports empty;
     * nested groups, such as the input wrappers, are searched too.
     */
    private static void shakeAll(ViewGroup vg) {
        int numChildren = vg.getChildCount();

        for (int i = 0; i < numChildren; i++) {
            View v = vg.getChildAt(i);

            if (v instanceof ViewGroup) {
                shakeAll((ViewGroup) v);
            } else if (v instanceof EditText) {

                if (Helper.isEmpty((EditText) v)) {
                    shake(v);
                }

            }
        }
    }

    private static void shake(View v) {
        // Each shake starts after a 100 ms delay.
        YoYo.with(Techniques.Shake).delay(100).playOn(v);
    }

    private void submit() {
        // The ACCOUNT_TYPE extra becomes the type of the account created in finishLogin.
        final String accountType = getIntent().getStringExtra("ACCOUNT_TYPE");

        // remove whitespaces before/after etc.
        if (accountSource == -1) {
            this.avatarUrl = "";
            this.userName = etLoginName.getEditText().getText().toString().trim();
            this.password = etLoginPassword.getEditText().getText().toString().trim();
        } else if (accountSource == -2) {
            this.avatarUrl = "";
            this.userName = etRegisterName.getEditText().getText().toString().trim();
            this.email = etRegisterEmail.getEditText().getText().toString().trim();
            this.password = etRegisterPassword.getEditText().getText().toString().trim();
        }

        // Stops a second account with the same name from being added, except in the re-login flow,
        // where that name is expected to exist.
        if (AuthHelper.isAccountLoggedIn(accountManager, userName) && !isReLoginRequired) {
            Helper.showErrorAlert(this, getString(R.string.authentication_error_already_logged_in, userName));
            return;
        }

        if (authType == -1) {
            // The values sent are re-read and trimmed here, matching what checkUsername and
            // checkPassword validate.
            final String name = etLoginName.getEditText().getText().toString().trim();
            final String password = etLoginPassword.getEditText().getText().toString().trim();

            // A failing check has already put its message on the field, so the method just returns
            // without a request.
            if (!checkUsername(etLoginName) || !checkPassword(etLoginPassword)) {
                return;
            }

            showProgressDialog();
            // The button stays disabled until the callback re-enables it after a failure, which
            // blocks duplicate submissions.
            btnLogin.setEnabled(false);

            // Multipart POST to the login endpoint; accountSource is sent as text, for example
            // "-1" for a login.
            Ion.with(this)
                    .load(API.URL_USER_LOGIN)
                    .setMultipartParameter("name", name)
                    .setMultipartParameter("password", password)
                    .setMultipartParameter("deviceId", Helper.getDeviceId(this))
                    .setMultipartParameter("language", Integer.toString(LocaleUtils.getUserLanguage().getId()))
                    .setMultipartParameter("accountSource", "" + accountSource)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        @DebugLog
                        public void onCompleted(Exception exception, String response) {
                            // the response contains the auth token, so only its length is logged
                            LogUtils.log(getClass(), "Server Response length: " + (response != null ? response.length() : 0));

                            // The dialog is closed before the outcome is handled, so it disappears
                            // on success and on error alike.
                            cancelProgressDialog();
                            Bundle data = new Bundle();

                            try {
                                if (exception != null || TextUtils.isEmpty(response)) {
                                    data.putString("ERR_MSG", exception != null ? exception.getMessage() : "No Error Message.");
                                } else {
                                    JSONObject result = new JSONObject(response);

                                    // Success needs both success == 1 and code 200; a missing
                                    // success, code, token or uid key throws JSONException, whose
                                    // message becomes the error. email and rank use opt lookups
                                    // and fall back to "" and 0.
                                    if (result.getInt("success") == 1 && result.getInt("code") == 200) {
                                        data.putString(AccountManager.KEY_ACCOUNT_NAME, name);
                                        data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                                        data.putString(AccountManager.KEY_AUTHTOKEN, result.getString("token"));
                                        data.putString("USER_ID", Long.toString(result.getLong("uid")));
                                        data.putString("USER_PASS", password);
                                        data.putString("USER_EMAIL", result.optString("email"));
                                        data.putString("USER_RANK", Integer.toString(result.optInt("rank")));

                                        final Intent res = new Intent();
                                        res.putExtras(data);

                                        // On success the method returns without re-enabling the
                                        // button, because finishLogin finishes the activity.
                                        finishLogin(res);

                                        return;
                                    } else {
                                        data.putString("ERR_MSG", result.getString("message"));
                                    }
                                }
                            } catch (JSONException e) {
                                data.putString("ERR_MSG", e.getMessage());
                            }

                            // Every failure path reaches this point with ERR_MSG set, then the
                            // button is re-enabled for a retry.
                            Helper.showErrorAlert(UTKAuthenticatorActivity.this, data.getString("ERR_MSG"), null, true);

                            btnLogin.setEnabled(true);
                        }
                    });
        } else if (authType == -2) {
            // Registration reads and trims all four register fields; the referrer is not validated
            // beyond the checks below.
            final String name = etRegisterName.getEditText().getText().toString().trim();
            final String email = etRegisterEmail.getEditText().getText().toString().trim();
            final String password = etRegisterPassword.getEditText().getText().toString().trim();
            String referer = etRegisterReferrer.getEditText().getText().toString().trim();

            if (!checkUsername(etRegisterName) || !checkEmail(etRegisterEmail) || !checkPassword(etRegisterPassword)) {
                return;
            }

            // A referrer matching an account already on this device is rejected: the field shows
            // an error and an empty referrer is sent, but registration still proceeds.
            if (AuthHelper.isAccountLoggedIn(accountManager, referer)) {
                etRegisterReferrer.setError("You're not allowed to enter your own account");
                referer = "";
            }

            showProgressDialog();
            btnRegister.setEnabled(false);

            // The referrer is sent empty when longer than 50 characters, so a 51-character value
            // goes out as "".
            Ion.with(this)
                    .load(API.URL_USER_REGISTER)
                    .setMultipartParameter("name", name)
                    .setMultipartParameter("email", email)
                    .setMultipartParameter("password", password)
                    .setMultipartParameter("deviceId", Helper.getDeviceId(this))
                    .setMultipartParameter("referer", referer.length() > 50 ? "" : referer)
                    .setMultipartParameter("language", Integer.toString(LocaleUtils.getUserLanguage().getId()))
                    .setMultipartParameter("accountSource", "" + accountSource)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        @DebugLog
                        public void onCompleted(Exception exception, String response) {
                            // the response contains the auth token, so only its length is logged
                            LogUtils.log(getClass(), "Server Response length: " + (response != null ? response.length() : 0));

                            cancelProgressDialog();
                            Bundle data = new Bundle();

                            try {
                                if (exception != null || TextUtils.isEmpty(response)) {
                                    data.putString("ERR_MSG", exception != null ? exception.getMessage() : "No Error Message.");
                                } else {
                                    JSONObject result = new JSONObject(response);

                                    // Registration success is code 201 rather than 200; rank is
                                    // fixed to "1" and the email comes from the form, not the
                                    // response.
                                    if (result.getInt("success") == 1 && result.getInt("code") == 201) {
                                        data.putString(AccountManager.KEY_ACCOUNT_NAME, name);
                                        data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                                        data.putString(AccountManager.KEY_AUTHTOKEN, result.getString("token"));
                                        data.putString("USER_ID", Long.toString(result.getLong("uid")));
                                        data.putString("USER_PASS", password);
                                        data.putString("USER_EMAIL", email);
                                        data.putString("USER_RANK", "1");

                                        final Intent res = new Intent();
                                        res.putExtras(data);

                                        finishLogin(res);

                                        return;
                                    } else {
                                        data.putString("ERR_MSG", result.getString("message"));
                                    }
                                }
                            } catch (JSONException e) {
                                data.putString("ERR_MSG", e.getMessage());
                            }

                            Helper.showErrorAlert(UTKAuthenticatorActivity.this, data.getString("ERR_MSG"), null, true);

                            btnRegister.setEnabled(true);
                            // After a failed registration the referrer field is emptied while the
                            // other fields keep their text.
                            etRegisterReferrer.getEditText().setText("");
                        }
                    });
        } else {
            // Any other authType shakes every empty field under the root view instead of sending a
            // request.
            UTKAuthenticatorActivity.shakeAll((ViewGroup) this.findViewById(io.utk.R.id.rootView));
        }
    }

    private void finishLogin(Intent intent) {
        // USER_ID and USER_RANK are the strings built in submit's callbacks from a long and an
        // int, so the parse calls below read back the same numbers.
        String uid = intent.getStringExtra("USER_ID");
        String username = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String password = intent.getStringExtra("USER_PASS");
        String email = intent.getStringExtra("USER_EMAIL");
        String rank = intent.getStringExtra("USER_RANK");
        final Account account = new Account(username, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));

        // IS_ADDING_ACCOUNT true creates the device account with password and user data, then
        // stores the token under authTokenType. Otherwise, as in re-login, only the stored
        // password of the existing account is replaced and no token is stored.
        if (getIntent().getBooleanExtra("IS_ADDING_ACCOUNT", false)) {
            String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            String authTokenType = this.authTokenType;

            // Creating the account on the device and setting the auth token
            // we got (Not setting the auth token will cause another call to the
            // server to authenticate the user)
            final Bundle userData = AuthHelper.buildUserDataBundle(Long.parseLong(uid), email, Integer.parseInt(rank));
            accountManager.addAccountExplicitly(account, password, userData);
            accountManager.setAuthToken(account, authTokenType, authToken);
        } else {
            accountManager.setPassword(account, password);
        }

        // the extras hold the password and auth token, so only their keys are logged
        final String strBundle = intent.getExtras().keySet().toString();
        LogUtils.log(UTKAuthenticatorActivity.class, "Created account with bundle: " + strBundle);

        // Schedule the re-registration if it isn't running yet
        if (!ReRegisterService.isRunning(this)) {
            ReRegisterService.scheduleNow();
        }

        // The result is stored before finish() so finish() delivers it to the authenticator
        // response; setResult also serves callers that used startActivityForResult.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void doPasswordResetPlzz() {
        // Builds the reset dialog in code: a padded vertical layout holding an email field and a
        // new-password field.
        final LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        final int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        ll.setPadding(padding, padding, padding, padding);

        final TextInputLayout ilEmail = new TextInputLayout(this);
        ilEmail.addView(new TextInputEditText(this));
        ilEmail.setHint(getString(R.string.generic_email));
        ilEmail.getEditText().setSingleLine();
        ilEmail.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        final TextInputLayout ilNewPassword = new TextInputLayout(this);
        ilNewPassword.addView(new TextInputEditText(this));
        ilNewPassword.setHint(getString(R.string.generic_password_new));
        ilNewPassword.getEditText().setSingleLine();
        ilNewPassword.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        ll.addView(ilEmail);
        ll.addView(ilNewPassword);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.generic_password_reset))
                .setView(ll)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // AlertDialog buttons dismiss the dialog after their handler runs, so a
                        // failed check shows a toast and the user has to open the dialog again.
                        if (!checkEmail(ilEmail)) {
                            Toast.makeText(UTKAuthenticatorActivity.this, getString(R.string.authentication_error_email_invalid), Toast.LENGTH_LONG).show();
                        } else if (!checkPassword(ilNewPassword)) {
                            Toast.makeText(UTKAuthenticatorActivity.this, getString(R.string.authentication_error_password_min_length, 8), Toast.LENGTH_LONG).show();
                        } else {
                            final String email = ilEmail.getEditText().getText().toString().trim();
                            final String newPassword = ilNewPassword.getEditText().getText().toString().trim();

                            showProgressDialog();

                            // Sends the email and the new password; the progress dialog is closed
                            // by the callback on every outcome.
                            Ion.with(UTKAuthenticatorActivity.this)
                                    .load(API.URL_USER_RESET_PASSWORD)
                                    .setMultipartParameter("email", email)
                                    .setMultipartParameter("newPassword", newPassword)
                                    .asString()
                                    .setCallback(new FutureCallback<String>() {
                                        @DebugLog
                                        @Override
                                        public void onCompleted(Exception exception, String response) {
                                            cancelProgressDialog();
                                            JSONObject json;

                                            // Uses the exception's localized message when there is
                                            // one, and a fixed text otherwise.
                                            if (exception != null || TextUtils.isEmpty(response)) {
                                                Helper.showErrorAlert(UTKAuthenticatorActivity.this, exception != null && !TextUtils.isEmpty(exception.getLocalizedMessage()) ? exception.getLocalizedMessage() : "No exception Message.", exception, true);
                                                return;
                                            }

                                            try {
                                                json = new JSONObject(response);

                                                // Success (success == 1 and code 200) shows a
                                                // message naming the email; a parse failure shows
                                                // the raw response text.
                                                if (json.getInt("success") == 1 && json.getInt("code") == 200) {
                                                    new AlertDialog.Builder(UTKAuthenticatorActivity.this)
                                                            .setMessage(getString(R.string.authentication_password_reset_link_sent, email))
                                                            .setCancelable(true)
                                                            .show();
                                                } else {
                                                    Helper.showErrorAlert(UTKAuthenticatorActivity.this, "Request failed. Message: " + json.getString("message"), null, true);
                                                }
                                            } catch (JSONException e) {
                                                Helper.showErrorAlert(UTKAuthenticatorActivity.this, "Parsing the server response failed, " + response, e, true);
                                            }
                                        }
                                    });
                        }
                    }
                })
                .setNegativeButton(R.string.generic_cancel, null)
                .show();
    }

    /**
     * Trims the text, checks its length against 4 and 32, then the allowed characters. For
     * example, "ab_c!" passes the length check but fails on '!'. This method only sets errors;
     * clearing old ones is left to callers such as onClick.
     */
    private boolean checkUsername(TextInputLayout etName) {
        // our username rules:
        // - allowed characters: a-z, A-Z, 0-9, _ and -
        // - at least 4 characters in length and max 32

        if (!Helper.checkLength(etName.getEditText().getText().toString().trim(), 4, 32)) {
            etName.setError(getString(R.string.authentication_error_username_min_length, 4));
        } else {
            if (!etName.getEditText().getText().toString().trim().matches("^[a-zA-Z0-9-_]+$")) {
                etName.setError(getString(R.string.authentication_error_username_illegal_characters));
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks the trimmed text for length against 6 and 100, then Helper.isValidEmail; on failure
     * the matching error is set and false is returned.
     */
    private boolean checkEmail(TextInputLayout etEmail) {
        // we've to make sure that the user enters an VALID EMAIL ADDRESS

        if (!Helper.checkLength(etEmail.getEditText().getText().toString().trim(), 6, 100)) {
            etEmail.setError(getString(R.string.authentication_error_email_length, 6, 100));
        } else {
            if (!Helper.isValidEmail(etEmail.getEditText().getText().toString().trim())) {
                etEmail.setError(getString(R.string.authentication_error_email_invalid));
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Only a length check on the trimmed text, against 8 and 100; the trimmed value is also what
     * submit sends.
     */
    private boolean checkPassword(TextInputLayout etPassword) {
        // we'll perform one check here, then call the server

        if (!Helper.checkLength(etPassword.getEditText().getText().toString().trim(), 8, 100)) {
            etPassword.setError(getString(R.string.authentication_error_password_min_length, 8));
        } else {
            return true;
        }

        return false;
    }
}
