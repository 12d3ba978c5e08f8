/*
 * Drives the actions on a seed's content page against the test server. Each test uploads a seed
 * through an Uploader, launches the app as another user or as a guest, and opens the page from
 * Home's Seeds list. It then clicks a button and checks both the screen and the server's own read
 * endpoints. Results that arrive asynchronously are polled with AppHost.await rather than asserted
 * at once. The fields alice and seedId are set only by openAlicesSeed, so tests that skip it must
 * not read them.
 */
package io.utk.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import io.utk.testing.AppHost;
import io.utk.testing.ContentJobTest;
import io.utk.testing.Pictures;
import io.utk.testing.Screen;
import io.utk.testing.Uploader;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.contentview.ShareContentFragment;
import io.utk.ui.features.user.UserListFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** The jobs of a content page: like, likers, report, share, follow the creator, delete, hide. */
public class ContentViewFragmentStaticActionsTest extends ContentJobTest {

    /**
     * Alice's session, used with send() to act on the server directly, past the page, and for her
     * uid in the followers path.
     */
    private Uploader alice;
    /** Alice's "Village Seed". */
    private long seedId;

    /** Alice's seed, opened by the signed-in user of that name from Home's Seeds list. */
    private Fragment openAlicesSeed(String viewer) throws Exception {
        // The upload happens before launching, so Home's Seeds list already holds the seed when it
        // is opened.
        alice = new Uploader("Alice");
        seedId = seed(alice, "Village Seed");
        return openFromHome(launchAs(viewer), io.utk.R.id.layout_home_btn_seeds, "Village Seed");
    }

    /**
     * Reads the seed straight from the server; tests check its "code" (404 once deleted, 200
     * otherwise) and the status of the first "seeds" entry.
     */
    private static JSONObject single(long id) throws Exception {
        return new JSONObject(read("/seeds/" + id));
    }

    @Test
    public void likeAndUnlikeOnThePage() throws Exception {
        Fragment page = openAlicesSeed("Bobby");
        TextView likes = page.getView().findViewById(io.utk.R.id.layout_view_content_like);
        assertEquals("0", likes.getText().toString());

        click(page, io.utk.R.id.layout_view_content_like_container);
        AppHost.await("the like", () -> likes.getText().toString().equals("1"));
        // Confirms the like reached the server, not only the counter.
        String likers = read("/3/" + seedId + "/likers/1");
        assertTrue(likers, likers.contains("\"name\":\"Bobby\""));

        click(page, io.utk.R.id.layout_view_content_like_container);
        AppHost.await("the unlike", () -> likes.getText().toString().equals("0"));
        // After the unlike, the likers page answers with code 404 rather than listing anyone.
        assertTrue(read("/3/" + seedId + "/likers/1").contains("\"code\":404"));
    }

    @Test
    public void aLikeThatFailsCanBeTriedAgain() throws Exception {
        Fragment page = openAlicesSeed("Bobby");
        // Waits until the comments child fragment is attached, so the page's own load is done
        // before the seed is deleted and only the like request meets the deletion.
        AppHost.await("the page's own load", () -> page.getChildFragmentManager()
                .findFragmentById(io.utk.R.id.layout_view_content_comment_fragment_container) != null);
        // Deletes the seed as Alice behind the page's back, so the like sent next fails.
        send(alice, "/3/" + seedId + "/delete");
        View heart = page.getView().findViewById(io.utk.R.id.layout_view_content_like_container);
        click(page, io.utk.R.id.layout_view_content_like_container);
        // The heart must become enabled again after the failed request, letting the user tap once
        // more; the await fails if it stays disabled.
        AppHost.await("the heart after the failed like", heart::isEnabled);
    }

    @Test
    public void aGuestIsAskedToJoinToLike() throws Exception {
        seed(new Uploader("Alice"), "Village Seed");
        // A guest has no session, so tapping the heart opens the join dialog instead of sending a
        // like.
        UTKActivity guest = Screen.asGuest();
        Fragment page = openFromHome(guest, io.utk.R.id.layout_home_btn_seeds, "Village Seed");
        click(page, io.utk.R.id.layout_view_content_like_container);
        assertTrue(Screen.dialog().isShowing());
        assertNotNull(Screen.dialog().findViewById(io.utk.R.id.dialog_join_now_btn_register));
    }

    @Test
    public void longPressOnTheLikesListsWhoLiked() throws Exception {
        Uploader carol = new Uploader("Carol");
        Fragment page = openAlicesSeed("Bobby");
        // Carol likes through the server directly, so her name in the list shows the likers are
        // fetched from the server.
        send(carol, "/3/" + seedId + "/like");
        UTKActivity utk = (UTKActivity) page.getActivity();

        page.getView().findViewById(io.utk.R.id.layout_view_content_like_container).performLongClick();
        // The top fragment must be a UserListFragment and must show Carol's name.
        AppHost.await("the likers", () -> top(utk) instanceof UserListFragment && shows(top(utk), "Carol"));
    }

    @Test
    public void reportWithReasonAndText() throws Exception {
        Fragment page = openAlicesSeed("Bobby");
        click(page, io.utk.R.id.layout_view_content_btn_report);
        // The reason is picked first and the free text typed second; the positive button submits
        // both.
        choose("Stolen content");
        type("Copied from my world");
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        Screen.awaitToast("Reported");

        Uploader mona = new Uploader("Mona");
        // Mona is ranked 8 before the moderation reports are read; Bobby's report is the only one,
        // hence entry 0.
        server.setRank("Mona", 8);
        JSONObject report = send(mona, "/content/moderation/reports").getJSONArray("reports").getJSONObject(0);
        // The reason "Stolen content" is stored as report_type 2.
        assertEquals(2, report.getInt("report_type"));
        assertEquals("Copied from my world", report.getString("message"));
        assertEquals("Bobby", report.getString("reporter"));
    }

    @Test
    public void shareTheLinkAndTheScreenshot() throws Exception {
        // Unlike openAlicesSeed, this upload carries a screenshot, which is what the image share
        // option depends on; each Map.entry pairs a file name with its bytes.
        long id = new Uploader("Alice").upload("seeds", "name", "Village Seed", "description", "A village.", "seed", "1234",
                "pics[]", Map.entry("village.png", Pictures.PNG));
        UTKActivity utk = launchAs("Bobby");
        Fragment page = openFromHome(utk, io.utk.R.id.layout_home_btn_seeds, "Village Seed");
        click(page, io.utk.R.id.layout_view_content_btn_share);
        AppHost.await("the share screen", () -> top(utk) instanceof ShareContentFragment && top(utk).getView() != null);
        // The expected link ends in the id and the name with its space turned into an underscore,
        // for example id 7 gives seeds/7/Village_Seed.
        String link = "https://share.example/seeds/" + id + "/Village_Seed";

        click(top(utk), io.utk.R.id.layout_share_content_btn_link);
        // Robolectric records started activities instead of launching them, and each
        // getNextStartedActivity call consumes one, so the link checks read them in click order.
        Intent send = shadowOf(utk).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));

        click(top(utk), io.utk.R.id.layout_share_content_btn_link_open);
        assertEquals(link, shadowOf(utk).getNextStartedActivity().getDataString());

        click(top(utk), io.utk.R.id.layout_share_content_btn_link_copy);
        ClipboardManager clipboard = (ClipboardManager) utk.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying starts no activity; the link only lands in the clipboard's first item.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(top(utk).getView().findViewById(io.utk.R.id.layout_share_content_btn_image).isShown());
        click(top(utk), io.utk.R.id.layout_share_content_btn_image);
        // Waits for the image intent, since the screenshot is written to a file first; peek leaves
        // the intent queued for the next line.
        AppHost.await("the shared screenshot", () -> shadowOf(utk).peekNextStartedActivity() != null);
        Intent image = shadowOf(utk).getNextStartedActivity();
        assertEquals("image/*", image.getType());
        File shared = new File(((Uri) image.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The shared file must hold exactly the uploaded PNG bytes.
        assertArrayEquals(Pictures.PNG, Files.readAllBytes(shared.toPath()));
    }

    @Test
    public void withoutAScreenshotNoImageIsOffered() throws Exception {
        Fragment page = openAlicesSeed("Bobby");
        UTKActivity utk = (UTKActivity) page.getActivity();
        click(page, io.utk.R.id.layout_view_content_btn_share);
        AppHost.await("the share screen", () -> top(utk) instanceof ShareContentFragment && top(utk).getView() != null);
        assertTrue(top(utk).getView().findViewById(io.utk.R.id.layout_share_content_btn_link).isShown());
        // The seed from openAlicesSeed has no pics, so only the link option is shown.
        assertFalse(top(utk).getView().findViewById(io.utk.R.id.layout_share_content_btn_image).isShown());
    }

    @Test
    public void followFollowsTheCreator() throws Exception {
        Fragment page = openAlicesSeed("Bobby");
        click(page, io.utk.R.id.layout_view_content_btn_follow);
        String followers = "/user/" + alice.uid + "/followers/1";
        // Polls page 1 of Alice's followers, found by her uid, until Bobby appears there.
        AppHost.await("the follow", () -> read(followers).contains("\"name\":\"Bobby\""));
    }

    @Test
    public void creatorDeletesWithAReason() throws Exception {
        // Bobby's own seed is deleted, while Alice's must survive the deletion.
        long own = seed(new Uploader("Bobby"), "My Seed");
        long id = seed(new Uploader("Alice"), "Village Seed");
        UTKActivity utk = launchAs("Bobby");
        Fragment page = openFromHome(utk, io.utk.R.id.layout_home_btn_seeds, "My Seed");
        // The owner sees delete, but the page hides the visibility toggle from him.
        assertEquals(View.VISIBLE, page.getView().findViewById(io.utk.R.id.layout_view_content_btn_delete).getVisibility());
        assertEquals(View.GONE, page.getView().findViewById(io.utk.R.id.layout_view_content_btn_visibility).getVisibility());

        click(page, io.utk.R.id.layout_view_content_btn_delete);
        type("Made a better one");
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        Screen.awaitToast("Deleted");
        AppHost.idle();
        // The deleted page must also be dropped from the activity's fragment stack.
        assertFalse(utk.fragmentStack.contains(page));
        assertEquals(404, single(own).getInt("code"));
        assertEquals(200, single(id).getInt("code"));
    }

    @Test
    public void moderatorHidesWithANoticeAndRestores() throws Exception {
        new Uploader("Mona");
        server.setRank("Mona", 8);
        Fragment page = openAlicesSeed("Mona");
        View buttons = page.getView();
        // A moderator who does not own the upload gets neither delete nor edit, only the
        // visibility toggle.
        assertEquals(View.GONE, buttons.findViewById(io.utk.R.id.layout_view_content_btn_delete).getVisibility());
        assertEquals(View.GONE, buttons.findViewById(io.utk.R.id.layout_view_content_btn_edit).getVisibility());

        click(page, io.utk.R.id.layout_view_content_btn_visibility);
        // The hide flow takes the message first and the reason second; the notice is posted as a
        // comment, hence the "Comment Posted" toast.
        type("Not a village");
        choose("Wrong category");
        Screen.awaitToast("Comment Posted");
        // Status 0 marks the seed hidden, and restoring sets it back to 1.
        assertEquals(0, single(seedId).getJSONArray("seeds").getJSONObject(0).getInt("status"));
        String comments = read("/3/" + seedId + "/comments/1");
        // The raw JSON carries escaped newlines, so the reason and the message are matched with
        // "\\n" between them.
        assertTrue(comments, comments.contains("Reason for the removal:\\nWrong category\\n\\nAdditional message:\\nNot a village"));

        click(page, io.utk.R.id.layout_view_content_btn_visibility);
        // With the seed hidden, the visibility dialog's neutral button restores it.
        Screen.press(DialogInterface.BUTTON_NEUTRAL);
        AppHost.await("the restoring", () -> read("/3/" + seedId + "/comments/1")
                .contains("This upload has been added to listings again."));
        assertEquals(1, single(seedId).getJSONArray("seeds").getJSONObject(0).getInt("status"));
    }
}
