/*
 * Filters the activity's loggedInUsers list, either by a minimum rank or by uid; a null list
 * behaves like an empty one. Both scans run in list order, so the returned list keeps that order,
 * and getUserWithUid returns the first match when a uid appears twice.
 */
package io.utk.util;

import java.util.ArrayList;

import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.user.model.LoggedInUser;

/**
 * Which of the logged-in accounts may do what. A permission is a rank: an account holds it when
 * its rank is at least that number (8 moderate, 9 edit and change ranks, 10 delete).
 */
public final class UserPermissions {

    public static ArrayList<LoggedInUser> getUsersWithPermission(UTKActivity utkActivity, int permission) {
        ArrayList<LoggedInUser> users = new ArrayList<>();
        if (utkActivity.loggedInUsers != null) {
            for (LoggedInUser user : utkActivity.loggedInUsers) {
                // The test is rank >= permission, so a rank-10 account passes the checks for 8, 9
                // and 10.
                if (user.getRank() >= permission) {
                    users.add(user);
                }
            }
        }
        return users;
    }

    /**
     * The logged-in account with this uid, or null when none is.
     */
    public static LoggedInUser getUserWithUid(UTKActivity utkActivity, long uid) {
        if (utkActivity.loggedInUsers != null) {
            for (LoggedInUser user : utkActivity.loggedInUsers) {
                if (user.getUid() == uid) {
                    return user;
                }
            }
        }
        return null;
    }
}
