/*
 * Exercises an upload's comment list against the test server. Each test seeds an upload with one
 * comment by its uploader, opens the list as a named signed-in user, acts through the list's
 * dialogs, and then checks both the screen and the comments the server returns. openComments fills
 * the seedId and utk fields that comments and onComment read, so it must run first in every test.
 * Server reads go through page 1 of the upload's comments, where the uploader's comment is entry 0
 * and the next one posted is entry 1.
 */
package io.utk.ui.features.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import io.utk.authentication.AuthHelper;
import io.utk.testing.AppHost;
import io.utk.testing.ContentJobTest;
import io.utk.testing.Screen;
import io.utk.testing.Uploader;
import io.utk.ui.activity.UTKActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The comments of an upload, read, posted, replied to, reported and deleted. */
public class CommentListFragmentTest extends ContentJobTest {

    /**
     * Set by openComments; every comment path on the server is built from it.
     */
    private long seedId;
    private UTKActivity utk;

    /**
     * Alice's seed with a comment of hers and, when given, one of the other user; the page
     * opened as the signed-in user of that name, then the full comment list from its preview.
     */
    private Fragment openComments(String viewer, String otherComment) throws Exception {
        Uploader alice = new Uploader("Alice");
        seedId = seed(alice, "Village Seed");
        // Parent "0" posts a top-level comment; a reply carries the id of the comment it answers
        // instead.
        send(alice, "/3/" + seedId + "/comments/create", "comment", "Nice find here", "parent", "0");
        if (otherComment != null) {
            // The other comment is the viewer's own when the viewer is "Bobby", so that viewer can
            // delete it as theirs; for any other viewer it comes from a third user, as the
            // moderator test needs.
            send(new Uploader(viewer.equals("Bobby") ? "Bobby" : "Carol"), "/3/" + seedId + "/comments/create",
                    "comment", otherComment, "parent", "0");
        }
        utk = launchAs(viewer);
        Fragment page = openFromHome(utk, io.utk.R.id.layout_home_btn_seeds, "Village Seed");
        // The upload page's preview must show the first comment before its container can open the
        // full list.
        AppHost.await("the preview", () -> shows(page, "Nice find here"));
        click(page, io.utk.R.id.layout_view_content_comment_container);
        AppHost.await("the comments", () -> top(utk) instanceof CommentListFragment && shows(top(utk), "Nice find here"));
        return top(utk);
    }

    private JSONArray comments() throws Exception {
        JSONObject reply = new JSONObject(read("/3/" + seedId + "/comments/1"));
        // A reply without a "comments" key yields an empty array, so callers see length 0 instead
        // of an exception.
        return reply.has("comments") ? reply.getJSONArray("comments") : new JSONArray();
    }

    /** Taps the comment showing the text and takes the entry of its menu. */
    private void onComment(String text, String entry) {
        Dialog before = Screen.dialog();
        // A row is a view whose parent is the RecyclerView and whose texts include the comment;
        // the tap counts as done only once a dialog other than the one noted before is up.
        tap("the menu of " + text, () -> Screen.all(top(utk).getView(), View.class).stream()
                .filter(v -> v.getParent() instanceof RecyclerView && texts(v).contains(text))
                .findFirst().get(), () -> Screen.dialog() != before);
        choose(entry);
    }

    @Test
    public void readAndPost() throws Exception {
        Fragment list = openComments("Bobby", null);
        click(list, io.utk.R.id.layout_comment_list_create_clickable_area);
        type("Found the village too");
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        Screen.awaitToast("Comment posted.");
        AppHost.idle();
        assertTrue(shows(list, "Found the village too"));
        assertEquals("Found the village too", comments().getJSONObject(1).getString("comment"));
        assertEquals("Bobby", comments().getJSONObject(1).getString("authorName"));
    }

    @Test
    public void replyReportAndDeleteOwn() throws Exception {
        openComments("Bobby", "My old comment");
        long aliceComment = comments().getJSONObject(0).getLong("id");

        onComment("Nice find here", "Reply");
        EditText field = Screen.all(Screen.dialog().getWindow().getDecorView(), EditText.class).get(0);
        // Reply prefills the field with an at-mention of the comment's author and a space, so the
        // appended text follows it.
        assertEquals("@Alice ", field.getText().toString());
        field.append("thanks!");
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        Screen.awaitToast("Comment posted.");
        JSONObject reply = comments().getJSONObject(1);
        assertEquals("@Alice thanks!", reply.getString("comment"));
        // The reply is stored with the answered comment's id as its parent.
        assertEquals(aliceComment, reply.getLong("parent"));

        onComment("Nice find here", "Report");
        Screen.awaitToast("Comment reported.");

        onComment("My old comment", "Delete");
        Screen.awaitToast("Comment deleted.");
        assertFalse(comments().toString().contains("My old comment"));
    }

    @Test
    public void moderatorRemovesAnothersCommentWithAReason() throws Exception {
        Uploader mona = new Uploader("Mona");
        server.setRank("Mona", 8);
        openComments("Mona", "You all are fools");

        onComment("You all are fools", "Delete");
        type("Be kind");
        // The category is chosen after the reason is typed, yet the moderation log stores the
        // category first and the reason on the next line.
        choose("Insult");
        Screen.awaitToast("Comment deleted.");
        assertFalse(comments().toString().contains("You all are fools"));
        JSONObject logged = send(mona, "/content/moderation/log").getJSONArray("log").getJSONObject(0);
        assertEquals("Insult\nBe kind", logged.getString("message"));
    }

    @Test
    public void anEmptyOrShortCommentIsNotSent() throws Exception {
        Fragment list = openComments("Bobby", null);
        click(list, io.utk.R.id.layout_comment_list_create_clickable_area);
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please write a comment first.", ShadowToast.getTextOfLatestToast());

        click(list, io.utk.R.id.layout_comment_list_create_clickable_area);
        type("Hi!");
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        // "Hi!" has 3 characters, one below the minimum of 4, so it is refused on the device.
        assertEquals("A comment must be between 4 and 1024 characters long.", ShadowToast.getTextOfLatestToast());
        // Only the uploader's comment is on the server: neither refused comment was sent.
        assertEquals(1, comments().length());
    }

    @Test
    public void reportWithAnAccountWhoseTokenWasRefusedAsksToJoin() throws Exception {
        openComments("Bobby", null);
        // The session check's refused token, then the accounts read again, as the app does
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account bobby = accounts.getAccountsByType(AuthHelper.ACCOUNT_TYPE)[0];
        // Invalidating the stored token and rereading the accounts leaves the app with an account
        // whose token is gone, which makes Report ask the user to join.
        accounts.invalidateAuthToken(AuthHelper.ACCOUNT_TYPE, accounts.peekAuthToken(bobby, AuthHelper.AUTH_TOKEN_TYPE));
        utk.initAccounts();

        onComment("Nice find here", "Report");
        assertNotNull(Screen.dialog().findViewById(io.utk.R.id.dialog_join_now_btn_register));
    }
}
