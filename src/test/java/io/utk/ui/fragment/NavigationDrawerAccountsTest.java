/*
 * Uses the drawer header to switch between accounts on the device, add another through the sign-in
 * screen and log one out. After each step it checks the current user, the header's name label and,
 * at the end, the device's account list. Two accounts are signed in before launch, while a third
 * exists only on the server, so it can reach the device only through the add flow.
 */
package io.utk.ui.fragment;

import static io.utk.authentication.AccountFlowTest.click;
import static io.utk.authentication.AccountFlowTest.dialogMessage;
import static io.utk.authentication.AccountFlowTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import io.utk.authentication.AuthHelper;
import io.utk.creator.skin.R;
import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Screen;
import io.utk.ui.activity.UTKActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Switching, adding and logging out accounts from the drawer's header. */
public class NavigationDrawerAccountsTest extends AppTest {

    @Test
    public void headerSwitchesAddsAndLogsOutAccounts() throws Exception {
        signIn("Anna", "anna-pass");
        signIn("Bert", "bert-pass");
        // Registered on the server only; the device holds no account for this user yet.
        post("http://api.contenthub.example/nocache/user/register",
                "name", "Carl", "email", "carl@mail.example", "password", "carl-pass");
        UTKActivity utk = (UTKActivity) AppHost.launch();
        // The first account signed in is the current user at launch.
        assertEquals("Anna", utk.currentUser.getName());
        View header = Screen.drawer(utk);

        // Switch: the picker lists the logged-in accounts
        header.findViewById(io.utk.R.id.drawer_layout_header_buttons_multiple_users).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 in the picker is the second logged-in account.
        picker.getListView().performItemClick(null, 1, 1);
        AppHost.idle();
        assertEquals("Bert", utk.currentUser.getName());
        assertEquals("Bert", headerName(header));

        // Add: an account already on the device is refused, a new one becomes the current user
        header.findViewById(io.utk.R.id.drawer_layout_header_buttons_add).performClick();
        AppHost.idle();
        Activity auth = AppHost.next(utk);
        click(auth, io.utk.R.id.layout_authentication_tv_login);
        type(auth, io.utk.R.id.layout_authentication_login_name, "anna");
        type(auth, io.utk.R.id.layout_authentication_login_password, "anna-pass");
        click(auth, io.utk.R.id.layout_authentication_btn_login);
        // The lowercase name still matches an account already on the device, so login is refused
        // and the message names the account as it was typed.
        assertEquals(auth.getString(R.string.authentication_error_already_logged_in, "anna"), dialogMessage());
        type(auth, io.utk.R.id.layout_authentication_login_name, "Carl");
        type(auth, io.utk.R.id.layout_authentication_login_password, "carl-pass");
        click(auth, io.utk.R.id.layout_authentication_btn_login);
        // Login finishes in the background, so the check waits for the current user to change.
        AppHost.await("the new account", () -> utk.currentUser.getName().equals("Carl"));
        assertEquals("Carl", headerName(header));

        // Log out: a long press on the header, confirmed
        header.findViewById(io.utk.R.id.drawer_layout_clickable_field).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await("the account removed", () -> !utk.currentUser.getName().equals("Carl"));
        Account[] accounts = AccountManager.get(utk).getAccountsByType(AuthHelper.ACCOUNT_TYPE);
        // Three accounts were on the device; only the logged-out one is gone.
        assertEquals(2, accounts.length);
        assertFalse(Arrays.asList(accounts).contains(new Account("Carl", AuthHelper.ACCOUNT_TYPE)));
        // With the current account removed, the current user falls back to the first account.
        assertEquals("Anna", utk.currentUser.getName());
        assertEquals("Anna", headerName(header));
    }

    private static String headerName(View header) {
        return ((TextView) header.findViewById(io.utk.R.id.drawer_layout_user_name)).getText().toString();
    }
}
