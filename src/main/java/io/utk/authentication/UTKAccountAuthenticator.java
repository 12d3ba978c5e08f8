/*
 * Answers the AccountManager's requests for this app's accounts. Adding an account and re-entering
 * credentials both return an intent for UTKAuthenticatorActivity, built by loginIntent, which the
 * framework starts for the user. getAuthToken first takes a cached token. Failing that, it logs in
 * again on the spot through blockingLogin, using the user-data password or else the account
 * password, and caches what it gets. When neither works it falls back to updateCredentials, so a
 * caller gets either a token bundle or an intent, never both.
 */
package io.utk.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.koushikdutta.ion.Ion;

import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LocaleUtils;
import io.utk.util.LogUtils;

import org.json.JSONObject;

/**
 * The authenticator of "io.utk.account" accounts: adding one opens UTKAuthenticatorActivity,
 * whose result is the request's answer; a token is the stored one, else a new one from logging
 * in again with the stored password, else the login screen for that account.
 */
public class UTKAccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Context of the hosting service, used for the AccountManager, the login request and the
     * activity intents.
     */
    private final Context context;

    public UTKAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // options may be null; then, as when it lacks the key, the initial screen is 0.
        final Intent intent = loginIntent(response, accountType, authTokenType)
                .putExtra("INITIAL_SCREEN", options != null ? options.getInt("INITIAL_SCREEN", 0) : 0)
                .putExtra("IS_ADDING_ACCOUNT", true);
        final Bundle result = new Bundle();
        // A bundle with KEY_INTENT tells the AccountManager to start that activity; the response
        // extra inside lets the activity deliver the final result.
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        final AccountManager accountManager = AccountManager.get(context);
        // peekAuthToken only reads the cache and gives null when no token of this type is stored.
        String authToken = accountManager.peekAuthToken(account, authTokenType);

        if (TextUtils.isEmpty(authToken)) {
            // A password changed in the app is kept in the user data (EditAccountFragment)
            String password = accountManager.getUserData(account, "USER_PASS");
            if (TextUtils.isEmpty(password)) {
                // The account's own stored password counts only when the user data has none.
                password = accountManager.getPassword(account);
            }
            if (!TextUtils.isEmpty(password)) {
                authToken = blockingLogin(account.name, password);
                if (!TextUtils.isEmpty(authToken)) {
                    // Cached under the requested type, so the next call is answered by
                    // peekAuthToken without a request.
                    accountManager.setAuthToken(account, authTokenType, authToken);
                }
            }
        }

        if (TextUtils.isEmpty(authToken)) {
            // The user must sign in again: the login screen with the account's name filled in
            return updateCredentials(response, account, authTokenType, options);
        }
        final Bundle result = new Bundle();
        // Name, type and token are the keys the AccountManager expects in a successful token
        // result.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        final Bundle result = new Bundle();
        // Unlike addAccount, the screen is always 1 and the account's name is passed along, while
        // no IS_ADDING_ACCOUNT extra is set.
        result.putParcelable(AccountManager.KEY_INTENT, loginIntent(response, account.type, authTokenType)
                .putExtra("ACCOUNT_NAME", account.name)
                .putExtra("INITIAL_SCREEN", 1));
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type string itself serves as its label.
        return authTokenType;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        final Bundle result = new Bundle();
        // No feature is ever reported, whatever is asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    private Intent loginIntent(AccountAuthenticatorResponse response, String accountType, String authTokenType) {
        // The extras common to both login intents; the response lets the activity answer the
        // waiting AccountManager request.
        return new Intent(context, UTKAuthenticatorActivity.class)
                .putExtra("ACCOUNT_TYPE", accountType)
                .putExtra("AUTH_TYPE", authTokenType)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
    }

    /**
     * The login request of UTKAuthenticatorActivity, made on the calling (binder) thread. Null
     * when the server refuses the stored password or can't be reached.
     */
    private String blockingLogin(String name, String password) {
        try {
            // asString().get() blocks this thread until the server answers or the request fails.
            // Any failure, including a reply that isn't JSON, lands in the catch.
            final JSONObject result = new JSONObject(Ion.with(context)
                    .load(API.URL_USER_LOGIN)
                    .setMultipartParameter("name", name)
                    .setMultipartParameter("password", password)
                    .setMultipartParameter("deviceId", Helper.getDeviceId(context))
                    .setMultipartParameter("language", Integer.toString(LocaleUtils.getUserLanguage().getId()))
                    .setMultipartParameter("accountSource", "-1")
                    .asString().get());
            // Both success 1 and code 200 are needed; a reply without either key makes getInt
            // throw, which also gives null.
            if (result.getInt("success") == 1 && result.getInt("code") == 200) {
                return result.getString("token");
            }
            // optString gives an empty string when the reply has no message.
            LogUtils.log(UTKAccountAuthenticator.class, "Login with the stored password refused: " + result.optString("message"));
        } catch (Exception e) {
            LogUtils.log(UTKAccountAuthenticator.class, "Login with the stored password failed.", e);
        }
        return null;
    }
}
