/*
 * Checks the account editor end to end. edit walks from wherever the activity is to the edit
 * screen, taps one field and fills its dialog through AccountFlowTest.fillDialog. Each test then
 * waits for the toast or reply dialog that follows. The first test chains four edits, each edit
 * call reusing the screen already open. It then checks the changes in the server's info and login
 * replies and in the device's AccountManager entry. The avatar test acts as the image picker and
 * the cropper itself, and the last test reads back each dialog's rejection.
 */
package io.utk.ui.features.user;

import static io.utk.authentication.AccountFlowTest.dialogMessage;
import static io.utk.authentication.AccountFlowTest.fillDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.widget.TextView;

import io.utk.authentication.AuthHelper;
import io.utk.creator.skin.R;
import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Pictures;
import io.utk.testing.Screen;
import io.utk.ui.activity.UTKActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Editing one's own account from the own profile's "Edit". */
public class EditAccountTest extends AppTest {

    @Test
    public void editsReachTheServerAndTheDeviceAccount() throws Exception {
        signIn("Editor", "editor-pass");
        UTKActivity utk = (UTKActivity) AppHost.launch();
        // The uid is taken before the edits and used for the server lookups at the end.
        long uid = utk.currentUser.getUid();

        edit(utk, io.utk.R.id.layout_account_edit_bio, "Builder of flat worlds");
        Screen.awaitToast("Updated your bio");
        // Each toast is awaited before the next edit. edit then waits for the name field to equal
        // currentUser's name, which this change updates.
        edit(utk, io.utk.R.id.layout_account_edit_name, "Editor_2");
        Screen.awaitToast("Updated your name");
        edit(utk, io.utk.R.id.layout_account_edit_email, "editor2@mail.example");
        Screen.awaitToast("Updated your email");
        // Password dialog values, in order: old password, new one, and the new one repeated.
        edit(utk, io.utk.R.id.layout_account_edit_password, "editor-pass", "better-pass", "better-pass");
        Screen.awaitToast("Updated your password");

        String info = post(API + "/user/" + uid + "/info", "me", Long.toString(uid), "token", utk.currentUser.getToken());
        assertTrue(info, info.contains("\"bio\":\"Builder of flat worlds\"") && info.contains("\"email\":\"editor2@mail.example\""));
        // Logging in with the new name and new password shows both edits reached the server.
        assertTrue(post(API + "/nocache/user/login", "name", "Editor_2", "password", "better-pass").contains("\"success\":1"));
        assertEquals("Editor_2", utk.currentUser.getName());
        // The device account of the app's type must also carry the new name and email, not only
        // the server.
        Account account = AccountManager.get(utk).getAccountsByType(AuthHelper.ACCOUNT_TYPE)[0];
        assertEquals("Editor_2", account.name);
        assertEquals("editor2@mail.example", AccountManager.get(utk).getUserData(account, AuthHelper.USER_DATA_EMAIL));
    }

    @Test
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        signIn("Editor", "editor-pass");
        // An 8x8 picture whose exact bytes the avatar URL must serve at the end.
        File picture = Pictures.image("Pictures/face.png", 8, 8);
        UTKActivity utk = (UTKActivity) AppHost.launch();
        long uid = utk.currentUser.getUid();
        edit(utk, io.utk.R.id.layout_account_edit_avatar_fab);

        // The image picker: the picture found on the device's storage, chosen
        Pictures.pick(utk, "face.png");

        // The cropper (the host's part): its square crop written where it was asked to
        Intent crop = shadowOf(utk).getNextStartedActivityForResult().intent;
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(picture.toPath(), new File(output.getPath()).toPath());
        shadowOf(utk).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        Screen.awaitToast(utk.getString(R.string.edit_account_success));

        try (InputStream avatar = new URL("http://s.blockcdn.example/user/" + uid + "/avatar").openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), avatar.readAllBytes());
        }
    }

    @Test
    public void editDialogsShowTheirOwnMessages() throws Exception {
        signIn("Editor", "editor-pass");
        UTKActivity utk = (UTKActivity) AppHost.launch();

        // A single space counts as an empty field.
        edit(utk, io.utk.R.id.layout_account_edit_name, " ");
        assertEquals(utk.getString(R.string.edit_account_error_field_empty), ShadowToast.getTextOfLatestToast());
        utk.findViewById(io.utk.R.id.layout_account_edit_bio).performClick();
        fillDialog(ShadowDialog.getLatestDialog(), "Hi");
        // "Hi" has 2 characters, under the lower bound 4 passed to the message along with 1000.
        assertEquals(utk.getString(R.string.edit_account_error_bio_length, 4, 1000), ShadowToast.getTextOfLatestToast());
        utk.findViewById(io.utk.R.id.layout_account_edit_email).performClick();
        // This address is refused as not different from the current email.
        fillDialog(ShadowDialog.getLatestDialog(), "EDITOR@mail.example");
        assertEquals(utk.getString(R.string.edit_account_error_email_not_different), ShadowToast.getTextOfLatestToast());
        utk.findViewById(io.utk.R.id.layout_account_edit_password).performClick();
        // New password and its repeat differ, so the dialog refuses before any request.
        fillDialog(ShadowDialog.getLatestDialog(), "editor-pass", "better-pass", "other-pass");
        assertEquals(utk.getString(R.string.edit_account_error_password_match), ShadowToast.getTextOfLatestToast());

        utk.findViewById(io.utk.R.id.layout_account_edit_password).performClick();
        fillDialog(ShadowDialog.getLatestDialog(), "wrong-pass", "better-pass", "better-pass");
        // A wrong old password passes the local checks; the server refuses it, and the reply
        // dialog shows the message with code 403.
        AppHost.await("the refusal", () -> dialogMessage().equals("The old password is wrong.\n\nError Code: 403"));
    }

    /** Own profile (drawer header, unless on it), "Edit" (unless on it already), the field tapped and its dialog filled and saved. */
    static void edit(UTKActivity utk, int field, String... values) {
        Fragment top = Screen.top(utk);
        // Already on the edit screen: the field is tapped at once. On the own profile: only Edit
        // is pressed. Elsewhere: the drawer header comes first.
        if (!(top instanceof EditAccountFragment)) {
            if (!(top instanceof UserContentTabs)) {
                Screen.drawer(utk).findViewById(io.utk.R.id.drawer_layout_clickable_field).performClick();
                // The drawer slides shut as it is drawn, which the host doesn't do: it ends shut
                utk.drawerLayout.closeDrawer(GravityCompat.START, false);
            }
            // The button must be shown as well as present, since the profile's views can exist
            // before they are visible.
            AppHost.await("the own profile", () -> utk.findViewById(io.utk.R.id.layout_account_btn_edit) != null
                    && utk.findViewById(io.utk.R.id.layout_account_btn_edit).isShown());
            utk.findViewById(io.utk.R.id.layout_account_btn_edit).performClick();
        }
        // Matching the name to currentUser shows the screen has loaded the account before a field
        // is tapped.
        AppHost.await("the account's details", () -> {
            TextView name = utk.findViewById(io.utk.R.id.layout_account_edit_name);
            return name != null && name.isShown() && name.getText().toString().equals(utk.currentUser.getName());
        });
        utk.findViewById(field).performClick();
        // With no values only the tap happens, as with the avatar button, which opens a picker
        // rather than a text dialog.
        if (values.length > 0) {
            fillDialog(ShadowDialog.getLatestDialog(), values);
        }
    }
}
