/*
 * Drives the app's authenticator screen from the intro, through the same views and dialogs a user
 * taps. Test users are registered, or their password reset, directly against the ApiServer with
 * post. Each flow then checks the signed-in user, the password and e-mail that AccountManager
 * stored, and that the server still accepts the user's token through a heartbeat request. The
 * static helpers (open the authenticator, click, type, fill a dialog, read a dialog's message) are
 * public so that other tests can reuse the same steps. Every click idles the app, so the effects
 * of synchronous handlers can be asserted straight after.
 */
package io.utk.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.utk.creator.skin.R;
import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Screen;
import io.utk.ui.activity.UTKActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding an account from the intro through the app's authenticator. */
public class AccountFlowTest extends AppTest {

    @Test
    public void introLogsInAnExistingUserAndStartsAsThatUser() throws Exception {
        // The user exists on the server before the app starts, so only the login path is
        // exercised.
        post("http://api.contenthub.example/nocache/user/register",
                "name", "Alex_1", "email", "alex@mail.example", "password", "secret-pass");
        // The launched activity hands over to the intro, which is the activity that the helpers
        // below start from.
        Activity hello = AppHost.next(AppHost.launch());
        Activity auth = openAuthenticator(hello);

        // The first click switches to the login form and the second picks the app's own account
        // type, which shows the name and password fields.
        click(auth, io.utk.R.id.layout_authentication_tv_login);
        click(auth, io.utk.R.id.layout_authentication_btn_login_utk_account);
        type(auth, io.utk.R.id.layout_authentication_login_name, "Alex_1");
        type(auth, io.utk.R.id.layout_authentication_login_password, "secret-pass");
        click(auth, io.utk.R.id.layout_authentication_btn_login);
        // A successful login finishes the authenticator, and the intro then starts UTKActivity.
        AppHost.await("the login", auth::isFinishing);

        UTKActivity utk = (UTKActivity) AppHost.next(hello);
        assertEquals("Alex_1", utk.currentUser.getName());
        // The account is the first one of the app's type. Its password and e-mail must match what
        // the server holds.
        Account account = AccountManager.get(utk).getAccountsByType(AuthHelper.ACCOUNT_TYPE)[0];
        assertEquals("secret-pass", AccountManager.get(utk).getPassword(account));
        assertEquals("alex@mail.example", AccountManager.get(utk).getUserData(account, AuthHelper.USER_DATA_EMAIL));
        // A heartbeat with the stored uid and token shows that the server accepted the session the
        // app keeps.
        assertTrue(heartbeat(utk.currentUser.getUid(), utk.currentUser.getToken()));
    }

    @Test
    public void introRegistersANewUser() throws Exception {
        Activity hello = AppHost.next(AppHost.launch());
        Activity auth = openAuthenticator(hello);

        click(auth, io.utk.R.id.layout_authentication_tv_register);
        click(auth, io.utk.R.id.layout_authentication_btn_register_utk_account);
        type(auth, io.utk.R.id.layout_authentication_register_name, "New-User");
        type(auth, io.utk.R.id.layout_authentication_register_email, "new@mail.example");
        type(auth, io.utk.R.id.layout_authentication_register_password, "first-pass");
        click(auth, io.utk.R.id.layout_authentication_btn_register);
        AppHost.await("the registration", auth::isFinishing);

        UTKActivity utk = (UTKActivity) AppHost.next(hello);
        assertEquals("New-User", utk.currentUser.getName());
        assertTrue(heartbeat(utk.currentUser.getUid(), utk.currentUser.getToken()));
        // Logging in directly against the server proves that the registration really stored the
        // name and password.
        assertTrue(post("http://api.contenthub.example/nocache/user/login", "name", "New-User", "password", "first-pass")
                .contains("\"success\":1"));
    }

    @Test
    public void passwordResetTakesEffectOnceConfirmed() throws Exception {
        post("http://api.contenthub.example/nocache/user/register",
                "name", "Forgetful", "email", "forgot@mail.example", "password", "old-password");
        Activity hello = AppHost.next(AppHost.launch());
        Activity auth = openAuthenticator(hello);
        click(auth, io.utk.R.id.layout_authentication_tv_login);

        click(auth, io.utk.R.id.layout_authentication_reset_password);
        // The reset link opens an AlertDialog, which becomes the latest dialog.
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fields are filled in layout order, so the first field is the e-mail and the second the
        // new password.
        fillDialog(reset, "forgot@mail.example", "new-password");
        // A progress dialog comes up while the request runs. The reply is the first later dialog
        // that is neither the reset dialog nor that progress dialog.
        AppHost.await("the reset reply", () -> ShadowDialog.getLatestDialog() != reset
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals(auth.getString(R.string.authentication_password_reset_link_sent, "forgot@mail.example"),
                dialogMessage());
        // The new password only replaces the old one once the server records the confirmation.
        assertTrue(server.confirmPasswordReset("forgot@mail.example"));

        // The login form is still shown, so picking the account type brings back its fields for
        // the new password.
        click(auth, io.utk.R.id.layout_authentication_btn_login_utk_account);
        type(auth, io.utk.R.id.layout_authentication_login_name, "Forgetful");
        type(auth, io.utk.R.id.layout_authentication_login_password, "new-password");
        click(auth, io.utk.R.id.layout_authentication_btn_login);
        AppHost.await("the login", auth::isFinishing);
        assertEquals("Forgetful", ((UTKActivity) AppHost.next(hello)).currentUser.getName());
    }

    @Test
    public void formsShowTheirOwnMessages() throws Exception {
        post("http://api.contenthub.example/nocache/user/register",
                "name", "Alex_1", "email", "alex@mail.example", "password", "secret-pass");
        Activity auth = openAuthenticator(AppHost.next(AppHost.launch()));
        click(auth, io.utk.R.id.layout_authentication_tv_login);
        // Errors for the name are shown on this TextInputLayout and not as a toast.
        TextInputLayout name = auth.findViewById(io.utk.R.id.layout_authentication_login_name);

        // A two-letter name triggers the minimum-length error, which is formatted with 4.
        type(auth, io.utk.R.id.layout_authentication_login_name, "Al");
        type(auth, io.utk.R.id.layout_authentication_login_password, "secret-pass");
        click(auth, io.utk.R.id.layout_authentication_btn_login);
        assertEquals(auth.getString(R.string.authentication_error_username_min_length, 4), name.getError().toString());

        // The space and the exclamation mark trigger the illegal-characters error.
        type(auth, io.utk.R.id.layout_authentication_login_name, "Alex 1!");
        click(auth, io.utk.R.id.layout_authentication_btn_login);
        assertEquals(auth.getString(R.string.authentication_error_username_illegal_characters), name.getError().toString());

        type(auth, io.utk.R.id.layout_authentication_login_name, "Alex_1");
        // This attempt passes the form's own checks, so the server answers it.
        type(auth, io.utk.R.id.layout_authentication_login_password, "wrong-pass");
        click(auth, io.utk.R.id.layout_authentication_btn_login);
        View login = auth.findViewById(io.utk.R.id.layout_authentication_btn_login);
        // The login button is enabled again once the reply is handled, so that is the sign the
        // refusal has arrived.
        AppHost.await("the refusal", login::isEnabled);
        assertTrue(dialogMessage().startsWith("Wrong name or password."));
        assertFalse(auth.isFinishing());

        click(auth, io.utk.R.id.layout_authentication_reset_password);
        // An address without an at sign is refused before any request is made, and the message
        // appears as a toast.
        fillDialog((AlertDialog) ShadowDialog.getLatestDialog(), "alex-at-mail", "new-password");
        assertEquals(auth.getString(R.string.authentication_error_email_invalid), ShadowToast.getTextOfLatestToast());

        // Going back to the choice screen is what makes the registration link reachable.
        click(auth, io.utk.R.id.layout_authentication_login_back);
        click(auth, io.utk.R.id.layout_authentication_tv_register);
        type(auth, io.utk.R.id.layout_authentication_register_name, "Someone");
        // On the registration form this address is refused as well, but here the error appears on
        // its own field.
        type(auth, io.utk.R.id.layout_authentication_register_email, "someone@mail");
        type(auth, io.utk.R.id.layout_authentication_register_password, "some-pass");
        click(auth, io.utk.R.id.layout_authentication_btn_register);
        assertEquals(auth.getString(R.string.authentication_error_email_invalid),
                ((TextInputLayout) auth.findViewById(io.utk.R.id.layout_authentication_register_email)).getError().toString());
    }

    @Test
    public void refusedTokenIsRenewedByLoggingInAgainWithTheStoredPassword() throws Exception {
        // signIn leaves a stored account with its password, and the token is then replaced by one
        // the server never issued.
        Account account = signIn("Sam_Session", "stored-pass");
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, AuthHelper.AUTH_TOKEN_TYPE, "stale-token");

        UTKActivity utk = (UTKActivity) AppHost.launch();
        // The app has to get a new token by logging in again with the stored password, without any
        // prompt.
        AppHost.await("a new token", () -> utk.currentUser != null && !"stale-token".equals(utk.currentUser.getToken()));
        assertTrue(heartbeat(utk.currentUser.getUid(), utk.currentUser.getToken()));
    }

    @Test
    public void refusedPasswordAsksTheUserToSignInAgain() throws Exception {
        Account account = signIn("Sam_Session", "stored-pass");
        // The password is changed on the server, so the stored password is refused as well as the
        // token.
        post("http://api.contenthub.example/nocache/user/password/reset", "email", "sam_session@mail.example", "newPassword", "other-pass");
        server.confirmPasswordReset("sam_session@mail.example");
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, AuthHelper.AUTH_TOKEN_TYPE, "stale-token");

        UTKActivity utk = (UTKActivity) AppHost.launch();
        // With both credentials refused, the app signs the user out instead of starting a session.
        AppHost.await("the session check", () -> utk.currentUser == null);
        NotificationManager notifications = (NotificationManager) utk.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is the sign-in screen, started here the way a tap on
        // it would.
        Notification signIn = shadowOf(notifications).getAllNotifications().get(0);
        Activity auth = AppHost.start(shadowOf(signIn.contentIntent).getSavedIntent());
        assertEquals(auth.getString(R.string.authentication_error_relogin_required), ShadowToast.getTextOfLatestToast());
        // The login form comes with the stored account's name already filled in, so only the
        // password is typed.
        assertEquals("Sam_Session", ((TextInputLayout) auth.findViewById(io.utk.R.id.layout_authentication_login_name))
                .getEditText().getText().toString());

        type(auth, io.utk.R.id.layout_authentication_login_password, "other-pass");
        click(auth, io.utk.R.id.layout_authentication_btn_login);
        AppHost.await("the login", auth::isFinishing);
        // A fresh launch picks up the account that the new login stored.
        UTKActivity again = (UTKActivity) AppHost.launch();
        assertEquals("Sam_Session", again.currentUser.getName());
        assertTrue(heartbeat(again.currentUser.getUid(), again.currentUser.getToken()));
    }

    /** The intro's "Log in or register" button: the authenticator's screen, started from the intro. */
    public static Activity openAuthenticator(Activity hello) throws Exception {
        hello.findViewById(io.utk.R.id.layout_hello_tv_go).performClick();
        // Idling runs the click's posted work, so the started intent exists before next reads it.
        AppHost.idle();
        Activity auth = AppHost.next(hello);
        assertTrue(auth instanceof UTKAuthenticatorActivity);
        return auth;
    }

    public static void click(Activity activity, int id) {
        // Clicks and idles in one step, so callers can assert the outcome at once.
        activity.findViewById(id).performClick();
        AppHost.idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextInputLayout) activity.findViewById(id)).getEditText().setText(text);
    }

    /** Types the values into the dialog's text fields, in order, and presses its positive button. */
    public static void fillDialog(Dialog dialog, String... values) {
        // Fields are collected in view-tree order, and values are matched to them by position.
        // Passing more values than there are fields throws.
        List<EditText> fields = Screen.all(dialog.getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
        // android.R.id.button1 is the AlertDialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        AppHost.idle();
    }

    public static String dialogMessage() {
        // Reads the message view of whichever dialog was shown last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    public static boolean heartbeat(long uid, String token) throws Exception {
        // The server's JSON reply counts as success only when it contains success set to 1.
        return post("http://api.contenthub.example/nocache/user/heartbeat", "me", Long.toString(uid), "token", token)
                .contains("\"success\":1");
    }
}
