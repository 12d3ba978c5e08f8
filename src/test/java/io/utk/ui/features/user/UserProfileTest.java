/*
 * Tests a user's profile screens and what one user does on another's profile. Other users are
 * created straight on the server with register and act through userPost, while a different user
 * signs in on the device. openProfileFromSeeds reaches a profile by posting a seed as that user
 * and tapping the creator name on the Seeds list. awaitProfile waits for the display name before
 * each next step. Replies are read from toasts or from the dialog on screen via answer and
 * AccountFlowTest.dialogMessage. Server state is then checked directly with userPost, get and
 * post.
 */
package io.utk.ui.features.user;

import static io.utk.authentication.AccountFlowTest.dialogMessage;
import static io.utk.authentication.AccountFlowTest.fillDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import io.utk.authentication.AuthHelper;
import io.utk.creator.skin.R;
import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Screen;
import io.utk.ui.activity.UTKActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A user's profile, its uploads and what one user does on another's profile. */
public class UserProfileTest extends AppTest {

    @Test
    public void drawerHeaderOpensOwnProfileWithItsUploads() throws Exception {
        // signIn returns the device Account, which upload uses to post a seed as that user before
        // launch.
        upload(signIn("Maker", "maker-pass"), "Flat lands");
        UTKActivity utk = (UTKActivity) AppHost.launch();

        Screen.drawer(utk).findViewById(io.utk.R.id.drawer_layout_clickable_field).performClick();
        awaitProfile(utk, "Maker");
        // On the own profile Edit is shown and Follow is gone.
        assertEquals(View.VISIBLE, utk.findViewById(io.utk.R.id.layout_account_btn_edit).getVisibility());
        assertEquals(View.GONE, utk.findViewById(io.utk.R.id.layout_account_btn_follow).getVisibility());

        ((TabLayout) utk.findViewById(R.id.tabs)).getTabAt(3).select();
        AppHost.await("the uploaded seed", () -> Screen.textView(utk, "1. Flat lands") != null);
        // Rows prefix a position number to the name, as in "1. Flat lands". The creator shows in
        // uppercase, read from the row's parent view.
        assertEquals("MAKER", ((TextView) ((View) Screen.textView(utk, "1. Flat lands").getParent())
                .findViewById(io.utk.R.id.list_item_content_creator)).getText().toString());
    }

    @Test
    public void followShowsWhomToFollowNextAndFollowingAgainUnfollows() throws Exception {
        JSONObject maker = register("Maker");
        JSONObject third = register("Third");
        // Maker already follows Third, the user the screen is expected to suggest once Viewer
        // follows Maker.
        userPost(maker, "/user/" + third.getLong("uid") + "/follow");
        signIn("Viewer", "viewer-pass");
        UTKActivity utk = (UTKActivity) AppHost.launch();
        openProfileFromSeeds(utk, maker, "Maker");
        TextView follow = utk.findViewById(io.utk.R.id.layout_account_btn_follow);
        assertEquals(utk.getString(R.string.generic_follow), follow.getText().toString());
        // Suspend stays hidden for a regular viewer; the moderator test expects it shown.
        assertFalse(utk.findViewById(io.utk.R.id.layout_account_btn_suspend).isShown());

        follow.performClick();
        AppHost.await("the follow", () -> follow.getText().toString().equals(utk.getString(R.string.generic_unfollow)));
        // The follower counter reads 1 after following and returns to 0 after unfollowing below.
        assertEquals("1", ((TextView) utk.findViewById(io.utk.R.id.layout_account_followers)).getText().toString());
        AppHost.await("whom to follow next", () -> Screen.textView(utk, "Third") != null);
        assertTrue(get("/user/" + maker.getLong("uid") + "/followers/1").contains("\"name\":\"Viewer\""));

        follow.performClick();
        AppHost.await("the unfollow", () -> follow.getText().toString().equals(utk.getString(R.string.generic_follow)));
        assertEquals("0", ((TextView) utk.findViewById(io.utk.R.id.layout_account_followers)).getText().toString());
        // With no followers left, page 1 of Maker's followers replies with code 404.
        assertTrue(get("/user/" + maker.getLong("uid") + "/followers/1").contains("\"code\":404"));
    }

    @Test
    public void followersAndFollowingsListTheUsersAndOpenTheirProfiles() throws Exception {
        JSONObject maker = register("Maker");
        // Fan_1 follows Maker and Maker follows Third, one entry in each list.
        userPost(register("Fan_1"), "/user/" + maker.getLong("uid") + "/follow");
        userPost(maker, "/user/" + register("Third").getLong("uid") + "/follow");
        signIn("Viewer", "viewer-pass");
        UTKActivity utk = (UTKActivity) AppHost.launch();
        openProfileFromSeeds(utk, maker, "Maker");

        // A plain click on the counter opens the followers; the long click below opens the
        // followings.
        utk.findViewById(io.utk.R.id.layout_account_followers_container).performClick();
        AppHost.await("the followers", () -> Screen.textView(utk, "Fan_1") != null);
        utk.onBackPressed();
        awaitProfile(utk, "Maker");

        utk.findViewById(io.utk.R.id.layout_account_followers_container).performLongClick();
        AppHost.await("the followings", () -> Screen.textView(utk, "Third") != null);
        ListView list = Screen.top(utk).getView().findViewById(android.R.id.list);
        // Row 0 is Third, the only user Maker follows.
        list.performItemClick(list.getChildAt(0), 0, 0);
        awaitProfile(utk, "Third");
    }

    @Test
    public void aNewFollowerWhileTheListIsOpenMakesNoUserShowTwice() throws Exception {
        JSONObject maker = register("Maker");
        // Twenty-five followers, all listed before the late follow below.
        for (int i = 1; i <= 25; i++) {
            userPost(register("Fan_" + i), "/user/" + maker.getLong("uid") + "/follow");
        }
        signIn("Viewer", "viewer-pass");
        UTKActivity utk = (UTKActivity) AppHost.launch();
        openProfileFromSeeds(utk, maker, "Maker");
        utk.findViewById(io.utk.R.id.layout_account_followers_container).performClick();
        AppHost.await("the followers", () -> Screen.textView(utk, "Fan_25") != null);
        ListView list = Screen.top(utk).getView().findViewById(android.R.id.list);
        assertEquals(25, list.getCount());

        // A follow after the list has loaded shifts the server's pages, so a later page can repeat
        // a user already shown.
        userPost(register("Late_Fan"), "/user/" + maker.getLong("uid") + "/follow");
        // Selecting the last row makes the list ask for more.
        list.setSelection(24);
        // Page 3 is asked for once page 2 has been added
        Fragment followers = Screen.top(utk);
        // currentPage is a private field of the list fragment, read by reflection.
        AppHost.await("the next page", () -> (int) ReflectionHelpers.getField(followers, "currentPage") >= 3);
        Set<Long> shown = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            // HashSet.add returns false on a uid already seen, which fails the assert.
            assertTrue(shown.add(((UserListFragment.User) list.getItemAtPosition(i)).getUid()));
        }
    }

    @Test
    public void blockAndUnblockAUser() throws Exception {
        JSONObject maker = register("Maker");
        signIn("Viewer", "viewer-pass");
        UTKActivity utk = (UTKActivity) AppHost.launch();
        openProfileFromSeeds(utk, maker, "Maker");
        // Path for Maker following Viewer; the server's reply shows whether the block is in force.
        String followViewer = "/user/" + utk.currentUser.getUid() + "/follow";

        utk.findViewById(io.utk.R.id.layout_account_icon_block).performClick();
        answer(utk, DialogInterface.BUTTON_POSITIVE, "Maker is blocked.");
        // While blocked, Maker's follow is refused with 403.
        assertTrue(userPost(maker, followViewer).contains("\"code\":403"));

        utk.findViewById(io.utk.R.id.layout_account_icon_block).performClick();
        answer(utk, DialogInterface.BUTTON_NEGATIVE, "Maker is not blocked anymore.");
        // The same icon and the negative button lift the block, and Maker's follow succeeds.
        assertTrue(userPost(maker, followViewer).contains("\"followed\":1"));
    }

    @Test
    public void sendDiamondsToAUser() throws Exception {
        JSONObject maker = register("Maker");
        signIn("Viewer", "viewer-pass");
        // Friend registers with Viewer as referer. This is what lets Viewer send 20 here, while
        // the next test, without it, is refused at 10.
        post(API + "/nocache/user/register", "name", "Friend", "email", "friend@mail.example", "password", "friend-pass",
                "referer", "Viewer");
        UTKActivity utk = (UTKActivity) AppHost.launch();
        openProfileFromSeeds(utk, maker, "Maker");

        sendDiamonds(utk, "20");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm body is formatted with sender, amount and receiver.
        assertEquals(utk.getString(R.string.account_send_diamonds_confirm_dialog_body, "Viewer", 20, "Maker"), dialogMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.awaitToast(utk.getString(R.string.account_send_diamonds_success));
        // Maker's info now shows the 20 diamonds received.
        assertTrue(userPost(maker, "/user/" + maker.getLong("uid") + "/info").contains("\"diamonds\":20"));
    }

    @Test
    public void diamondAmountsAreChecked() throws Exception {
        JSONObject maker = register("Maker");
        signIn("Viewer", "viewer-pass");
        UTKActivity utk = (UTKActivity) AppHost.launch();
        openProfileFromSeeds(utk, maker, "Maker");

        sendDiamonds(utk, "");
        // An empty amount is invalid, 9 is below the minimum, and 10 passes the local checks only
        // for the server to refuse it.
        assertEquals(utk.getString(R.string.account_send_diamonds_error_invalid), ShadowToast.getTextOfLatestToast());
        sendDiamonds(utk, "9");
        assertEquals(utk.getString(R.string.account_send_diamonds_error_min_amount), ShadowToast.getTextOfLatestToast());
        sendDiamonds(utk, "10");
        answer(utk, DialogInterface.BUTTON_POSITIVE, "You don't have enough diamonds.\n\nCode: 403");
    }

    @Test
    public void moderatorChangesRankAndSuspends() throws Exception {
        JSONObject maker = register("Maker");
        register("Mod_1");
        // The rank is set on the test server before sign-in, so the profile opens with the
        // moderator buttons.
        server.setRank("Mod_1", 9);
        signIn("Mod_1", "Mod_1-pass");
        UTKActivity utk = (UTKActivity) AppHost.launch();
        openProfileFromSeeds(utk, maker, "Maker");
        assertTrue(utk.findViewById(io.utk.R.id.layout_account_btn_suspend).isShown());

        utk.findViewById(io.utk.R.id.layout_account_btn_change_rank).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 7, 7);
        Screen.awaitToast("Rank changed");
        assertTrue(userPost(maker, "/user/" + maker.getLong("uid") + "/info").contains("\"rank\":8"));

        utk.findViewById(io.utk.R.id.layout_account_btn_suspend).performClick();
        fillDialog((AlertDialog) ShadowDialog.getLatestDialog(), "Spam");
        Screen.awaitToast("User suspended!");
        // The suspension reason appears in Maker's login reply.
        assertTrue(post(API + "/nocache/user/login", "name", "Maker", "password", "Maker-pass").contains("Spam"));
    }

    /** The send-diamonds card, the amount typed into its dialog and sent. */
    private static void sendDiamonds(UTKActivity utk, String amount) {
        utk.findViewById(io.utk.R.id.layout_account_send_diamonds_container).performClick();
        fillDialog((AlertDialog) ShadowDialog.getLatestDialog(), amount);
    }

    /** Presses the button of the dialog on screen and waits for the reply dialog with this message. */
    private static void answer(UTKActivity utk, int button, String reply) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // The reply is a new dialog, so the wait needs a dialog other than the one just pressed
        // before comparing its message.
        AppHost.await(reply, () -> ShadowDialog.getLatestDialog() != dialog && dialogMessage().equals(reply));
    }

    /** Home, Seeds, and the creator's name on the upload's card: that user's profile. */
    static void openProfileFromSeeds(UTKActivity utk, JSONObject creator, String name) throws Exception {
        // The seed is posted with the creator's uid and token, so its card on the Seeds list names
        // that creator.
        post(API + "/nocache/seeds/add", "me", creator.getString("uid"), "token", creator.getString("token"),
                "name", "Seed by " + name, "description", "A seed to try", "seed", "1234567", "language", "1");
        utk.findViewById(io.utk.R.id.layout_home_btn_seeds).performClick();
        // Creator names show in uppercase on cards, so the lookup uses name.toUpperCase().
        AppHost.await("the seeds", () -> Screen.textView(utk, name.toUpperCase()) != null);
        Screen.textView(utk, name.toUpperCase()).performClick();
        awaitProfile(utk, name);
    }

    /** A user registered on the server only (not on the device): its uid and token. */
    static JSONObject register(String name) throws Exception {
        // The password is the name plus "-pass", so register("Mod_1") gives "Mod_1-pass", the
        // password the moderator test signs in with.
        return new JSONObject(post(API + "/nocache/user/register",
                "name", name, "email", name.toLowerCase() + "@mail.example", "password", name + "-pass"));
    }

    /** A request that user makes: its reply. */
    static String userPost(JSONObject user, String path, String... fields) throws Exception {
        // Appends the user's me and token pairs after the caller's name/value fields. For example,
        // ("a", "1") becomes a, 1, me, uid, token, token value.
        String[] all = Arrays.copyOf(fields, fields.length + 4);
        all[fields.length] = "me";
        all[fields.length + 1] = user.getString("uid");
        all[fields.length + 2] = "token";
        all[fields.length + 3] = user.getString("token");
        return post(API + path, all);
    }

    static String get(String path) throws Exception {
        // A post with no fields.
        return post(API + path);
    }

    /** A seed uploaded by the account's user (seeds need no file). */
    private static void upload(Account account, String name) throws Exception {
        // peekAuthToken returns only a token already stored for the account, without asking the
        // authenticator for a new one.
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        post("http://api.contenthub.example/nocache/seeds/add",
                "me", accountManager.getUserData(account, AuthHelper.USER_DATA_UID),
                "token", accountManager.peekAuthToken(account, AuthHelper.AUTH_TOKEN_TYPE),
                "name", name, "description", "A seed to try", "seed", "1234567");
    }

    private static void awaitProfile(UTKActivity utk, String name) {
        AppHost.await("the profile of " + name, () -> {
            // The name must be shown and equal the expected one, so a profile still loading or
            // another user's profile does not match.
            TextView shown = Screen.top(utk).getView().findViewById(io.utk.R.id.layout_account_displayName);
            return shown != null && shown.isShown() && shown.getText().toString().equals(name);
        });
    }
}
