/*
 * Tests a content card in Home's Seeds list: its heart, the share prompt that follows a like, and
 * the Boost and Delete entries of its long-press menu. Each test uploads a seed as Alice, launches
 * the app as some viewer and opens the list, usually through openSeeds, which also sets the shared
 * fields seedId and utk. The other helpers read those fields. Rank checks are set on the test
 * server before the launch. The share prompt depends on the static ShareUtils field last_shown, so
 * tests that need the prompt reset it to 0 first.
 */
package io.utk.ui.features.contentlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import io.utk.testing.AppHost;
import io.utk.testing.ContentJobTest;
import io.utk.testing.Screen;
import io.utk.testing.Uploader;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.ShareUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of a list card: its heart with the share prompt, and its long-press menu (boost, delete). */
public class ContentListFragmentTest extends ContentJobTest {

    /**
     * Id the test server gave the seeded upload; used to build server paths and the expected share
     * link.
     */
    private long seedId;
    /**
     * Activity launched by openSeeds or by the test itself; every card lookup goes through it.
     */
    private UTKActivity utk;

    /** Alice's seed in Home's Seeds list, seen by the signed-in user of that name. */
    private void openSeeds(String viewer) throws Exception {
        seedId = seed(new Uploader("Alice"), "Village Seed");
        utk = launchAs(viewer);
        openList(utk, io.utk.R.id.layout_home_btn_seeds, "Village Seed");
    }

    /** Long-presses the card and takes the entry of its menu. */
    private void onCard(String entry) {
        // The dialog showing now, kept so the await can tell when a newer dialog has appeared.
        Dialog before = Screen.dialog();
        AppHost.await("the menu of the card", () -> {
            // The lambda long-presses the card each time it is evaluated. It is done only once the
            // latest dialog is no longer the one from before.
            card(utk, "Village Seed").performLongClick();
            return Screen.dialog() != before;
        });
        // Picks the named entry from the menu that just opened.
        choose(entry);
    }

    private void likeOnCard() {
        // The tap goes to the heart's container, not to the card, so the card's own click (opening
        // the upload) is not triggered.
        card(utk, "Village Seed").findViewById(io.utk.R.id.list_item_content_like_container).performClick();
    }

    /** The count of likes the card shows. */
    private String likes() {
        return ((TextView) card(utk, "Village Seed").findViewById(io.utk.R.id.list_item_content_likes)).getText().toString();
    }

    /** WhatsApp on the device, and no share prompt shown lately. */
    private static void whatsAppInstalled() {
        // A bare PackageInfo with only the package name is enough for the package manager to
        // report the package as installed.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
        // Clears the time the prompt was last shown, so an earlier prompt in the same process
        // cannot hold back this one.
        ReflectionHelpers.setStaticField(ShareUtils.class, "last_shown", 0L);
    }

    @Test
    public void heartOnTheCardLikesAndOffersToShare() throws Exception {
        whatsAppInstalled();
        openSeeds("Bobby");
        Dialog before = Screen.dialog();
        likeOnCard();
        // Waits for both a new dialog (the share prompt) and the count going from 0 to 1.
        AppHost.await("the like", () -> Screen.dialog() != before && likes().equals("1"));
        // The like is checked on the server too: Bobby appears on the first page of the upload's
        // likers.
        assertTrue(read("/3/" + seedId + "/likers/1").contains("\"name\":\"Bobby\""));

        Screen.press(DialogInterface.BUTTON_POSITIVE);
        Intent share = shadowOf(utk).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        // The link ends in the seed's id and its name with the space turned into an underscore:
        // "Village Seed" becomes Village_Seed.
        assertEquals("Do you like this? Share it with your friends!\nhttps://share.example/seeds/" + seedId + "/Village_Seed",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theSharePromptWaitsFiveMinutesAndStopsWhenRefused() throws Exception {
        whatsAppInstalled();
        openSeeds("Bobby");
        Dialog first = Screen.dialog();
        likeOnCard();
        AppHost.await("the prompt", () -> Screen.dialog() != first);
        Dialog prompt = Screen.dialog();
        // Declines without ticking the box; the next like later in this test does prompt again
        // once last_shown is cleared.
        Screen.press(DialogInterface.BUTTON_NEGATIVE);

        // The second tap removes the like (1 to 0). The latest dialog must still be the declined
        // prompt, so no new one opened.
        likeOnCard();
        AppHost.await("the unlike", () -> likes().equals("0"));
        assertTrue(Screen.dialog() == prompt);

        // Clears last_shown so that only the ticked box can hold back the prompt in the next
        // round.
        ReflectionHelpers.setStaticField(ShareUtils.class, "last_shown", 0L);
        likeOnCard();
        AppHost.await("the prompt again", () -> Screen.dialog() != prompt);
        // Ticks the first checkbox in the prompt before declining.
        Screen.all(Screen.dialog().getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        Screen.press(DialogInterface.BUTTON_NEGATIVE);
        Dialog refused = Screen.dialog();
        ReflectionHelpers.setStaticField(ShareUtils.class, "last_shown", 0L);
        likeOnCard();
        AppHost.await("the unlike", () -> likes().equals("0"));
        // After the ticked refusal, even with last_shown cleared, no new dialog appears.
        assertTrue(Screen.dialog() == refused);
    }

    @Test
    public void heartOnTheCardCountsOnFromTheLikesOfOthers() throws Exception {
        seedId = seed(new Uploader("Alice"), "Village Seed");
        // Carla's like reaches the server before Bobby launches, so the card starts at 1. Bobby's
        // like must give 2 and his unlike 1, not 1 and 0.
        send(new Uploader("Carla"), "/3/" + seedId + "/like");
        utk = launchAs("Bobby");
        openList(utk, io.utk.R.id.layout_home_btn_seeds, "Village Seed");
        likeOnCard();
        AppHost.await("the like", () -> likes().equals("2"));
        likeOnCard();
        AppHost.await("the unlike", () -> likes().equals("1"));
    }

    @Test
    public void boostUpFeaturesTheUpload() throws Exception {
        new Uploader("Nina");
        // Rank 9 is set before the launch and is enough for Boost.
        server.setRank("Nina", 9);
        openSeeds("Nina");
        onCard("Boost");
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        Screen.awaitToast("Boosted up.");
        // The boosted seed appears on the first page of the featured seeds.
        assertTrue(read("/seeds/featured/1").contains("\"name\":\"Village Seed\""));
    }

    @Test
    public void deleteFromTheCardMenu() throws Exception {
        Uploader dora = new Uploader("Dora");
        // Rank 10 is the rank this test uses for a delete the server accepts.
        server.setRank("Dora", 10);
        openSeeds("Dora");
        onCard("Delete");
        // The reason typed here returns as the log entry's message.
        type("Stolen");
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        Screen.awaitToast("Deleted");
        AppHost.await("the card gone", () -> card(utk, "Village Seed") == null);
        // Reading a deleted seed gives a JSON reply with code 404.
        assertEquals(404, new JSONObject(read("/seeds/" + seedId)).getInt("code"));
        JSONObject logged = send(dora, "/content/moderation/log").getJSONArray("log").getJSONObject(0);
        // The newest log entry joins moderator, action, name and message: "Dora" "deleted"
        // "Village Seed" "Stolen".
        assertEquals("Dora deleted Village Seed Stolen", logged.getString("moderator") + " " + logged.getString("action")
                + " " + logged.getString("name") + " " + logged.getString("message"));
    }

    @Test
    public void deleteNeedsRankTenOnTheServer() throws Exception {
        new Uploader("Nina");
        // Rank 9 is enough to see Delete, but the server answers 403.
        server.setRank("Nina", 9);
        openSeeds("Nina");
        onCard("Delete");
        Dialog asked = Screen.dialog();
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        // Skips the ProgressDialog shown while the request runs and waits for the error dialog
        // that follows it.
        AppHost.await("the refusal", () -> Screen.dialog() != asked && !(Screen.dialog() instanceof ProgressDialog));
        assertTrue(texts(Screen.dialog().getWindow().getDecorView()).contains(
                "You are not allowed to change this upload.\n\nError Code: 403"));
        // The seed still reads without a 404, so nothing was deleted.
        assertFalse(read("/seeds/" + seedId).contains("\"code\":404"));
    }

    @Test
    public void aLongPressOnACardIsConsumed() throws Exception {
        openSeeds("Bobby");
        Dialog before = Screen.dialog();
        // Not consumed, the long press's release would open the upload under its menu too
        AppHost.await("the card's menu", () -> {
            // performLongClick returns true only when a listener consumed the press.
            assertTrue(card(utk, "Village Seed").performLongClick());
            return Screen.dialog() != before;
        });
    }
}
