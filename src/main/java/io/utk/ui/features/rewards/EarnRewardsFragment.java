/*
 * Shows the reward tasks a logged-in user can complete for diamonds and reacts to taps on them.
 * load checks for a current user, and then loadAvailableRewards posts the user's id and token to
 * the rewards endpoint with Ion. The callback parses the JSON into RewardTask objects, naming each
 * one from string arrays indexed by its action number, and setUpList hands the list to
 * EarnRewardsAdapter. Tapping a row dispatches on the task's action number to an info dialog, a
 * rewarded video or the social-network handler. RewardTask carries one task, and its comparator
 * fixes the row order.
 */
package io.utk.ui.features.rewards;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.common.Toast;
import io.utk.creator.skin.R;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.AdUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EarnRewardsFragment extends BaseFragment {

    private ListView listView;
    /**
     * Created empty in init and only appended to by the network callback; the adapter later sorts
     * it in place.
     */
    private ArrayList<RewardTask> availableRewards;

    /**
     * Returns the default [ActionBar] title. The implementing [Fragment]
     * can use this to set its desired title to the [ActionBar].
     */
    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.navigation_drawer_diamonds);
    }

    /**
     * Returns the default [ActionBar] sub-title. The implementing [Fragment]
     * can use this to set its desired sub-title to the [ActionBar].
     */
    @Override
    public CharSequence actionBarSubTitle() {
        // The subtitle is the current user's name, or null when there is no activity or nobody is
        // logged in.
        if(utkActivity != null && utkActivity.currentUser != null) return utkActivity.currentUser.getName();

        return null;
    }

    /**
     * Called to initialize the [Fragment]. The implementing [Fragment]
     * should load required Views and other components when this is called.
     *
     * @param inflater <a href="http://developer.android.com/reference/android/view/LayoutInflater.html">LayoutInflater</a>
     * @param container <a href="http://developer.android.com/reference/android/view/ViewGroup.html">ViewGroup</a>
     *
     * @return [mainView].
     */
    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        final View mainView = inflater.inflate(R.layout.layout_rewards_earn, container, false);

        listView = (ListView) mainView.findViewById(android.R.id.list);
        // init must run before load, because the callback and setUpList both use this list and
        // listView.
        availableRewards = new ArrayList<>();

        return mainView;
    }

    /**
     * The implementing [Fragment] can load any data and Views here.
     */
    @Override
    public void load() {
        // Without a user there is no id or token to send, so the request is skipped and an error
        // is shown instead.
        if(utkActivity == null || utkActivity.currentUser == null) {
            showError(true, "Please login.");
            return;
        }

        loadAvailableRewards();
    }

    private void loadAvailableRewards() {
        // Each step that touches the UI first checks isLiving(), both here and again in the
        // callback, which may arrive after the screen is gone.
        if(!isLiving()) return;

        showProgress(true);

        final LoggedInUser currentUser = utkActivity.currentUser;
        // The uid is formatted into the URL and is also sent as the "me" part, together with page
        // 1 and the token, as multipart form fields.
        Ion.with(getActivity())
                .load(String.format(API.URL_GET_USER_REWARDS_AVAILABLE, currentUser.getUid()))
                .setMultipartParameter("page", Integer.toString(1))
                .setMultipartParameter("me", Long.toString(currentUser.getUid()))
                .setMultipartParameter("token", currentUser.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, String json) {
                        if(!isLiving()) return;

                        JSONObject response;
                        // A transport error and an empty body both end here; the message shown is
                        // the exception's message, or a fixed text when only the body was empty.
                        if(e != null || TextUtils.isEmpty(json)) {
                            LogUtils.log(EarnRewardsFragment.class, "Failed to get rewards.", e);
                            showError(true, e != null ? e.getMessage() : "No Error Message.");
                            return;
                        }

                        JSONArray jaRewards;
                        try {
                            response = new JSONObject(json);

                            // Both fields must match. For example, success 1 with code 200 fills
                            // the list, success 0 with code 404 shows the empty state, and
                            // anything else shows a generic error. A missing key makes getInt
                            // throw, which lands in the catch below.
                            if(response.getInt("success") == 1 && response.getInt("code") == 200) {
                                jaRewards = response.getJSONArray("rewards");

                                JSONObject reward;
                                for(int i = 0; i < jaRewards.length(); i++) {
                                    reward = jaRewards.getJSONObject(i);
                                    // The action number is read three times: once to store it and
                                    // once each to look up the title and the description. A
                                    // malformed entry throws and aborts the whole list.
                                    availableRewards.add(new RewardTask(reward.getInt("action"), reward.getInt("amount"), getRewardTitle(reward.getInt("action")), getRewardDescription(reward.getInt("action")), reward.getBoolean("enabled")));
                                }
                                setUpList();
                            } else if(response.getInt("code") == 404) {
                                LogUtils.log(EarnRewardsFragment.class, "No rewards to earn found.");
                                showEmpty(true);
                            } else {
                                LogUtils.log(EarnRewardsFragment.class, "Failed to get rewards.");
                                showError(true, "Failed to get rewards.");
                            }
                        } catch (JSONException e1) {
                            LogUtils.log(EarnRewardsFragment.class, "Failed to get rewards.", e1);
                            showError(true, e1.getLocalizedMessage());
                        }
                    }
                });
    }

    private void setUpList() {
        if(!isLiving()) return;

        // A success response with an empty "rewards" array reaches here and shows the empty state
        // rather than a blank list.
        if(availableRewards.isEmpty()) {
            showEmpty(true);
            return;
        }

        showMain(true);

        final EarnRewardsAdapter adapter = new EarnRewardsAdapter(getActivity(), availableRewards);
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);

        // The swing-in adapter needs the list view to run its animations, so it is attached before
        // the adapter is chosen.
        animationAdapter.setAbsListView(listView);

        listView.setDrawSelectorOnTop(true);
        listView.setDividerHeight(0);
        // The plain adapter is used when animations are off; both paths show the same rows, since
        // the animation adapter wraps the plain one.
        listView.setAdapter(!Constants.ENABLE_ANIMATIONS ? adapter : animationAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the plain adapter, whose list is in sorted order, so the position
                // matches the row that was tapped.
                final RewardTask task = adapter.getItem(position);
                // Action numbers not listed here, such as 0 or 12, produce no reaction at all.
                switch (task.getAction()) {
                    case 1:
                        // The referral hint embeds the current user's name taken from the
                        // activity.
                        showInfoDialog("Tell your friends to download the app and enter your username (" + utkActivity.currentUser.getName() + ") into the \"referrer\" field when they register.\n\nNOTE: You CAN NOT use your own username as a referrer to create a new account yourself. Your account will be suspended if you do that.", task.isEnabled());
                        break;
                    case 2:
                        showInfoDialog("You'll receive a reward every day you sign-in on the UTK.io app.", task.isEnabled());
                        break;
                    case 3:
                        // A video is shown only when one is available for the "Diamond Rewards"
                        // placement; otherwise a toast says none are left for today.
                        if(AdUtils.isRewardedVideoAvailable(getActivity(), "Diamond Rewards")) {
                            AdUtils.showRewardedVideo(getActivity(), "Diamond Rewards");
                        } else {
                            Toast.makeText(getActivity(), "No more videos for today", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 4:
                        // Actions 4 to 7 and action 11 all share this one handler.
                        doSocialNetworkTask(task);
                        break;
                    case 5:
                        doSocialNetworkTask(task);
                        break;
                    case 6:
                        doSocialNetworkTask(task);
                        break;
                    case 7:
                        doSocialNetworkTask(task);
                        break;
                    case 8:
                        showInfoDialog("Go to your account and upload a nice looking profile picture (e.g. a Minecraft head).",  task.isEnabled());
                        break;
                    case 9:
                        showInfoDialog("Go to your account and upload a nice looking banner for your profile.",  task.isEnabled());
                        break;
                    case 10:
                        showInfoDialog("Go to your account and write something about yourself in your bio.", task.isEnabled());
                        break;
                    case 11:
                        doSocialNetworkTask(task);
                        break;
                }
            }
        });
    }

    private String getRewardTitle(int id) {
        final String[] rewardsTitles = getResources().getStringArray(R.array.rewards_available_titles);
        // Action numbers are 1-based, so id 3 reads index 2. An id of 0, or anything past the
        // array's length, yields "No title".
        return id < 1 || id > rewardsTitles.length ? "No title" : rewardsTitles[id - 1];
    }

    private String getRewardDescription(int id) {
        final String[] rewardsDescriptions = getResources().getStringArray(R.array.rewards_available_descriptions);
        // Uses the same 1-based lookup as the title, giving "No description" for ids outside 1 to
        // the array's length.
        return id < 1 || id > rewardsDescriptions.length ? "No description" : rewardsDescriptions[id - 1];
    }

    private void showInfoDialog(String informationText, boolean taskEnabled) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setMessage(informationText)
                .setCancelable(true);

        // A task that is no longer enabled has already been completed.
        if(!taskEnabled) dialog.setTitle("Done!");

        dialog.show();

    }

    private void doSocialNetworkTask(RewardTask task) {
        // A disabled task gets an error dialog saying it has already been completed or is
        // unavailable.
        if(!task.isEnabled()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage("This task has already been completed or is not available at the moment.")
                    .show();
        }

        // The text asks for the username on the network named by the task's title, with the title
        // in upper case.
        final String descriptionText = "Enter your username ON " + task.getTitle().toUpperCase() + " so we can verify that you completed the task.";
    }

    @Override
    public int actionBarColor() {
        return -12876154;
    }

    /**
     * An immutable value for one earnable task: its action number, diamond amount, display title
     * and description, and whether it can still be done.
     */
    public static class RewardTask {
        private int action;
        private int amount;
        private String title, description;
        private boolean enabled;

        public RewardTask(int action, int amount, String title, String description, boolean enabled) {
            this.action = action;
            this.amount = amount;
            this.title = title;
            this.description = description;
            this.enabled = enabled;
        }

        public int getAction() {
            return action;
        }

        public int getAmount() {
            return amount;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String toString() {
            return "RewardTask{" +
                    "action=" + action +
                    ", amount=" + amount +
                    ", title='" + title + '\'' +
                    ", description='" + description + '\'' +
                    ", enabled=" + enabled +
                    '}';
        }

        /**
         * Enabled status decides first, so an enabled task worth 10 sorts before a disabled one
         * worth 500. Two disabled tasks, like two enabled ones, fall through to the amount
         * comparison, so each group is ordered by amount.
         */
        public static class TasksComparator implements Comparator<RewardTask> {
            @Override
            public int compare(RewardTask left, RewardTask right) {
                // A disabled task sorts after an enabled one;
                // otherwise higher amounts come first.

                if(!left.isEnabled() && right.isEnabled()) return 1;
                else if(!right.isEnabled() && left.isEnabled()) return -1;
                else return Helper.compare(right.getAmount(), left.getAmount());
            }
        }
    }
}
