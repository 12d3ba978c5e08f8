/*
 * Keeps the app's rules for its device accounts in one place: the account and token type names,
 * the user-data keys, and how their values are stored. isAccountLoggedIn scans the accounts of the
 * type. buildUserDataBundle makes the bundle an account is added with. renameAccount changes an
 * account's name through the AccountManager and blocks until it answers.
 */
package io.utk.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

/**
 * The app's accounts on the device: type "io.utk.account", one per user name, with the user's
 * id, email and rank kept as the account's user data.
 */
public final class AuthHelper {

    public static final String ACCOUNT_TYPE = "io.utk.account";
    public static final String AUTH_TOKEN_TYPE = "io.utk.AUTH_TOKEN.FULL_ACCESS";

    /* User data keys: the names of the login result's extras (EditAccountFragment writes
       USER_EMAIL and USER_PASS under them too). */
    public static final String USER_DATA_UID = "USER_ID";
    public static final String USER_DATA_EMAIL = "USER_EMAIL";
    public static final String USER_DATA_RANK = "USER_RANK";

    /**
     * True when an account of this app with the given user name (ignoring case) is on the device.
     */
    public static boolean isAccountLoggedIn(AccountManager accountManager, String userName) {
        // Case is ignored, so asking for "Steve" finds an account named "steve".
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equalsIgnoreCase(userName)) {
                return true;
            }
        }
        return false;
    }

    public static Bundle buildUserDataBundle(long uid, String email, int rank) {
        Bundle userData = new Bundle();
        // User data holds only strings, so numbers are stored as text: uid 42 becomes "42" and
        // must be parsed back when read.
        userData.putString(USER_DATA_UID, Long.toString(uid));
        userData.putString(USER_DATA_EMAIL, email);
        userData.putString(USER_DATA_RANK, Integer.toString(rank));
        return userData;
    }

    /**
     * Gives the device account the user's new name; its password, user data and tokens stay.
     * False when the account manager refused.
     */
    public static boolean renameAccount(AccountManager accountManager, Account account, String newName) {
        try {
            // getResult() blocks until the rename is done. On the main thread the framework
            // refuses the call, which ends in the catch and gives false.
            Account renamed = accountManager.renameAccount(account, newName, null, null).getResult();
            // The name must match exactly here, case included, unlike in isAccountLoggedIn.
            return renamed != null && renamed.name.equals(newName);
        } catch (Exception e) {
            return false;
        }
    }
}
