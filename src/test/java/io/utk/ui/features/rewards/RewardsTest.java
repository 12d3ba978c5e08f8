/*
 * Checks the rewards screens reached from the drawer's Diamonds item. Rewards come from friends
 * who register with Rich as their referer through the API. The list, the balance and the Earn
 * tasks then load from the server. A guest gets a join dialog instead. openEarn builds on
 * openRewards, and the Earn button appears only after a reward exists, so tests that need it
 * invite a friend or wait for it.
 */
package io.utk.ui.features.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The rewards history and balance, and the tasks that earn diamonds. */
public class RewardsTest extends AppTest {

    @Test
    public void drawerDiamondsShowsTheRewardsAndTheBalance() throws Exception {
        signIn("Rich", "rich-pass");
        invite("Friend");
        // The invite happens before launch, so the first load of the rewards already includes it.
        UTKActivity utk = (UTKActivity) AppHost.launch();
        openRewards(utk);

        AppHost.await("the rewards", () -> Screen.textView(utk, "Friend invited") != null);
        TextView balance = utk.findViewById(io.utk.R.id.layout_rewards_tv_balance);
        // One invited friend gives 50 diamonds, which shows both as the balance and as the row's
        // "+ 50".
        assertEquals("I have 50 diamonds!", balance.getText().toString());
        assertNotNull(Screen.textView(utk, "+ 50"));
    }

    @Test
    public void pullToRefreshShowsARewardEarnedSinceTheListOpened() throws Exception {
        signIn("Rich", "rich-pass");
        invite("Friend");
        UTKActivity utk = (UTKActivity) AppHost.launch();
        openRewards(utk);
        View screen = Screen.top(utk).getView();
        ListView rewards = screen.findViewById(android.R.id.list);
        // The second friend is invited only after the list shows exactly one reward. The new
        // reward then has to arrive through a refresh.
        AppHost.await("the reward", () -> rewards.getCount() == 1);
        invite("Friend2");

        // Pulled (again, while the list doesn't change) until the new reward shows
        SwipeRefreshLayout pull = screen.findViewById(io.utk.R.id.layout_basic_list_swipe_refresh);
        // Each pass re-pulls only when no refresh is running. This avoids stacking loads while
        // still retrying until the server's second reward shows.
        AppHost.await("both rewards", () -> {
            if (!pull.isRefreshing()) {
                pull.setRefreshing(true);
                // setRefreshing only shows the spinner, so the listener is called directly, read
                // from the layout's private field by reflection.
                ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
            }
            return rewards.getCount() == 2;
        });
    }

    @Test
    public void diamondsAskAGuestToLogInFirst() throws Exception {
        UTKActivity utk = Screen.asGuest();
        openRewards(utk);
        Dialog joinNow = ShadowDialog.getLatestDialog();
        // The body of the join dialog must be the string asking the user to log in first.
        assertEquals(utk.getString(R.string.rewards_list_login_first),
                ((TextView) joinNow.findViewById(io.utk.R.id.dialog_join_now_tv_body)).getText().toString());
    }

    @Test
    public void earnListsOpenTasksBestFirstAndExplainsThem() throws Exception {
        Account account = signIn("Rich", "rich-pass");
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        // The bio is set through the API with the account's stored uid and token, before the app
        // starts.
        post(API + "/user/update/bio", "bio", "Builds things", "me", accountManager.getUserData(account, AuthHelper.USER_DATA_UID),
                "token", accountManager.peekAuthToken(account, AuthHelper.AUTH_TOKEN_TYPE));
        UTKActivity utk = (UTKActivity) AppHost.launch();
        ListView tasks = openEarn(utk);
        AppHost.await("the tasks", () -> tasks.getCount() > 0);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tasks.getCount(); i++) {
            titles.add(((EarnRewardsFragment.RewardTask) tasks.getItemAtPosition(i)).getTitle());
        }
        // The tasks must appear in exactly this order, which is the best-first order the test name
        // refers to.
        assertEquals(Arrays.asList("Invite friends", "Profile picture", "Profile banner", "Daily sign-in", "Watch a video", "Bio"),
                titles);

        tap(tasks, "Watch a video");
        // The video task shows a toast instead of a dialog.
        assertEquals("No more videos for today", ShadowToast.getTextOfLatestToast());
        tap(tasks, "Profile picture");
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Go to your account and upload a nice looking profile picture (e.g. a Minecraft head).",
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        tap(tasks, "Bio");
        // The bio task's dialog says "Done!", which matches the bio posted at the start of the
        // test.
        assertNotNull(Screen.textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Done!"));
    }

    @Test
    public void noTasksToOfferShowsTheEmptyScreen() throws Exception {
        // setRewardTasks is called with no arguments before sign-in. The invite still gives Rich a
        // reward, so the Earn button appears.
        server.setRewardTasks();
        signIn("Rich", "rich-pass");
        invite("Friend");
        UTKActivity utk = (UTKActivity) AppHost.launch();
        openEarn(utk);
        View earn = Screen.top(utk).getView();
        AppHost.await("the empty screen", () -> earn.findViewById(io.utk.R.id.layout_empty_layout).isShown());
    }

    /** Diamonds, then "Earn" (shown once the user has a reward); the tasks' list. */
    private static ListView openEarn(UTKActivity utk) {
        openRewards(utk);
        // The Earn button shows only once the user has a reward, so it is waited for before the
        // click.
        AppHost.await("the earn button", () -> utk.findViewById(io.utk.R.id.layout_rewards_btn_earn).isShown());
        utk.findViewById(io.utk.R.id.layout_rewards_btn_earn).performClick();
        AppHost.idle();
        return Screen.top(utk).getView().findViewById(android.R.id.list);
    }

    private static void tap(ListView tasks, String title) {
        for (int i = 0; i < tasks.getCount(); i++) {
            if (((EarnRewardsFragment.RewardTask) tasks.getItemAtPosition(i)).getTitle().equals(title)) {
                // The position doubles as the id, and no view is passed. The click listener only
                // gets the position and the id.
                tasks.performItemClick(null, i, i);
                AppHost.idle();
                return;
            }
        }
        // A title that isn't listed fails the test instead of being skipped.
        throw new AssertionError("No task " + title);
    }

    /** A friend registers with Rich as the one who invited them, which gives Rich a reward. */
    private void invite(String friend) throws Exception {
        post(API + "/nocache/user/register", "name", friend, "email", friend.toLowerCase() + "@mail.example", "password", "friend-pass",
                "referer", "Rich");
    }

    private static void openRewards(UTKActivity utk) {
        Screen.navigate(utk, io.utk.R.id.navigation_diamonds);
    }
}
