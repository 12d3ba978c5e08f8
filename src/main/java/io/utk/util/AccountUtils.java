/*
 * Two blocking account calls: a heartbeat that reports whether the server accepted the user's
 * token, and a refresh that invalidates the cached token before fetching another. Both block the
 * calling thread.
 */
package io.utk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.koushikdutta.ion.Ion;

import hugo.weaving.DebugLog;

import org.json.JSONObject;

public final class AccountUtils {

    @DebugLog
    public static boolean blockingHeartbeat(Context context, AccountManager manager, Account account, String authToken, long userId) {
        boolean result = false;
        try {
            JSONObject object = new JSONObject(Ion.with(context)
                    .load(API.URL_USER_HEARTBEAT)
                    .setMultipartParameter("me", Long.toString(userId))
                    .setMultipartParameter("token", authToken)
                    .asString().get());
            // Any success value of 1 or more counts as accepted. A missing or non-integer
            // "success" key throws and leaves the result false.
            result = object.getInt("success") >= 1;
        } catch (Exception e) {
            // Any request or parse failure counts as a failed heartbeat.
        }
        return result;
    }

    @DebugLog
    public static String blockingInvalidateAndGetAuthToken(AccountManager manager, Account account, String authTokenType) {
        // Peeking returns the cached token so it can be invalidated, which makes the following
        // fetch ask the authenticator again.
        String authToken = manager.peekAuthToken(account, authTokenType);
        manager.invalidateAuthToken(account.type, authToken);
        String result = null;
        try {
            result = manager.blockingGetAuthToken(account, authTokenType, true);
        } catch (Exception e) {
            LogUtils.log(AccountUtils.class, "Failed to invalidate Auth Token.", e);
        }

        return result;
    }

}
