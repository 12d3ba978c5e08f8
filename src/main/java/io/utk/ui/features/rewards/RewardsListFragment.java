/*
 * Shows a paged list of reward entries for one user id, fetched as JSON through Ion. load()
 * requires a logged-in user and then calls loadRewards. Each call to loadRewards advances
 * currentPage and posts the page number along with the viewer's id and token. Its callback appends
 * the parsed rows to the shared rewards list, then either builds the list adapter through
 * setUpList or notifies the existing one. Pull-to-refresh resets paging to the first page, and the
 * scroll listener installed by setUpList requests the next page near the end of the list. mode and
 * uid survive recreation through the saved-state bundle.
 */
package io.utk.ui.features.rewards;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.creator.skin.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment initializes the rewards list.
 *
 * @see Reward
 */
public class RewardsListFragment extends BaseFragment {

    /**
     * One parsed reward row. Its fields are assigned only in the constructor, and time holds
     * milliseconds converted from the server's timestamp string.
     */
    public static class Reward {
        private long   id;
        private int    action;
        private int    amount;
        private String comment;
        private long   time;

        public Reward(long id, int action, int amount, String comment, long time) {
            this.id = id;
            this.action = action;
            this.amount = amount;
            this.comment = comment;
            this.time = time;
        }

        public int getAction() {
            return action;
        }

        public int getAmount() {
            return amount;
        }

        public String getComment() {
            return comment;
        }

        public long getTime() {
            return time;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Reward reward = (Reward) o;

            return id == reward.id;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int by XOR-ing its high and low halves. For example, id
            // 0x100000002 gives 1 ^ 2 = 3 before the other fields are mixed in with the factor 31.
            int result = (int) (id ^ (id >>> 32));
            result = 31 * result + action;
            result = 31 * result + amount;
            result = 31 * result + (int) (time ^ (time >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "Reward{" +
                    "id=" + id +
                    ", action=" + action +
                    ", amount=" + amount +
                    ", comment='" + comment + '\'' +
                    ", time=" + time +
                    '}';
        }
    }

    private ListView             listView; //ListView

    private SwipeRefreshLayout swipeRefreshLayout; //Layout

    private TextView tvBalance; //Diamond balance, if me.
    private Button   btnEarn;   //Button to earn.

    /**
     * Guards against overlapping requests. Pull-to-refresh and scroll paging both set it before
     * calling loadRewards, and the request's callback clears it when the request finishes.
     */
    private boolean isLoadingMore = false; //Flag if the user is loading more

    /** Set by a 404 (no more rewards), so scrolling asks for no further page; a refresh clears it. */
    private boolean isLastPage = false;

    /**
     * Set by the factories and saved and restored with uid. The activity-based factory always
     * passes 1.
     */
    private int mode;

    /**
     * Formatted into the request URL to pick whose rewards are fetched. It is 0 when the activity
     * factory finds no current user.
     */
    private long uid; //User ID for rewards.

    private ArrayList<Reward> rewards; //Rewards list

    private RewardsAdapter adapter; //List adapter

    /**
     * Read with optInt, so a response without "diamonds" yields 0. setUpList shows it in the
     * balance text.
     */
    private int totalDiamonds;

    /**
     * Number of the last page requested. loadRewards increments it before sending, so starting
     * from 0 the first request asks for page 1.
     */
    private int currentPage = 0; //Current list page

    public static RewardsListFragment newInstance(UTKActivity utkActivity) {
        return newInstance(1, utkActivity.currentUser == null ? 0 : utkActivity.currentUser.getUid());
    }

    /**
     * The values are stored in fields rather than arguments, so onSaveInstanceState and onCreate
     * are what carry them across recreation.
     */
    public static RewardsListFragment newInstance(int mode, long uid) {
        final RewardsListFragment rewardsListFragment = new RewardsListFragment();

        rewardsListFragment.mode = mode;
        rewardsListFragment.uid = uid;

        return rewardsListFragment;
    }

    @Override
    public int actionBarColor() {
        return 0xFF3B8686;
    }

    @Override
    public CharSequence actionBarTitle() {
        return this.getSafeString(R.string.rewards_list_title);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return this.utkActivity != null && this.utkActivity.currentUser != null ? this.utkActivity.currentUser.getName() : null;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Restores the values only when both keys are present. Otherwise the values set by the
        // factory stay.
        if (bundle != null)
            if (bundle.containsKey("RewardsListFragment:mode") && bundle.containsKey("RewardsListFragment:uid")) {
                this.mode = bundle.getInt("RewardsListFragment:mode");
                this.uid = bundle.getLong("RewardsListFragment:uid");
            }
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.layout_rewards, container, false);

        this.btnEarn = (Button) view.findViewById(io.utk.R.id.layout_rewards_btn_earn);
        this.tvBalance = (TextView) view.findViewById(io.utk.R.id.layout_rewards_tv_balance);
        this.swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(io.utk.R.id.layout_basic_list_swipe_refresh);
        this.listView = (ListView) view.findViewById(android.R.id.list);

        // The earn button's clicks go to this fragment's onClick, which opens the earn screen.
        ViewUtils.ripple(this.btnEarn).setOnClickListener(this);

        // This one list instance is later handed to the adapter. Responses append to it or clear
        // it in place, so notifyDataSetChanged sees the new rows.
        this.rewards = new ArrayList<>();

        ViewUtils.initSwipeRefreshLayoutColors(this.swipeRefreshLayout).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Refresh is skipped while a request runs, because a second request would
                // increment currentPage again and skip a page.
                if (RewardsListFragment.this.isLoadingMore) {
                    LogUtils.log(RewardsListFragment.class, "Already loading, no need to load again.");

                    RewardsListFragment.this.swipeRefreshLayout.setRefreshing(false);
                    return;
                }

                RewardsListFragment.this.isLoadingMore = true;
                // Resetting to 0 makes loadRewards send page 1. Clearing isLastPage lets scroll
                // paging resume after a refresh.
                RewardsListFragment.this.currentPage = 0;
                RewardsListFragment.this.isLastPage = false;
                RewardsListFragment.this.loadRewards();
            }

        });

        return view;
    }

    /**
     * Here we load the Rewards list, or show an error if no user is logged in.
     */
    @Override
    public void load() {
        // loadRewards reads the current user's uid and token, so without a user it shows the login
        // message instead.
        if (this.utkActivity == null || this.utkActivity.currentUser == null) {
            this.showError(true, this.getString(R.string.rewards_list_login_first));
            return;
        }

        this.loadRewards();
    }

    /**
     * Here, we save the defined mode and UID to the bundle.
     *
     * @param outState
     *         Bundle to store arguments/data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones onCreate checks, or the mode and uid are lost on
        // recreation.
        outState.putInt("RewardsListFragment:mode", this.mode);
        outState.putLong("RewardsListFragment:uid", this.uid);
    }

    /**
     * This method is called in {@link #load()}
     * Here, we load a set of rewards for the defined {@link #uid} with paging!
     * The result is parsed and added to the {@link #rewards} list OR the {@link #adapter} is
     * notified to invoke a change in view.
     *
     * @see Ion
     * @see #load()
     * @see FutureCallback
     */
    private void loadRewards() {
        if (!this.isLiving()) return;

        // Shows the full progress view only for a first load that has no swipe spinner. Scroll
        // paging sets isLoadingMore with currentPage above 0, so it loads quietly under the
        // visible list.
        if ((!this.isLoadingMore || this.currentPage == 0) && !this.swipeRefreshLayout.isRefreshing())
            this.showProgress(true);

        this.currentPage++;
        final LoggedInUser currentUser = this.utkActivity.currentUser;

        // The uid goes into the URL through format, while page, me and token are sent as multipart
        // fields.
        Ion.with(getActivity())
                .load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_USER_REWARDS, this.uid))
                .setMultipartParameter("page", Integer.toString(this.currentPage))
                .setMultipartParameter("me", Long.toString(currentUser.getUid()))
                .setMultipartParameter("token", currentUser.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {

                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, String jsonResponse) {
                        // The response can arrive after the fragment is gone, so touching views
                        // then is avoided.
                        if (!RewardsListFragment.this.isLiving()) return;

                        if (e != null || TextUtils.isEmpty(jsonResponse)) {
                            LogUtils.log(RewardsListFragment.class, "Failed to get rewards.", e);

                            // Rewards already shown stay after a later page fails, and a later scroll
                            // requests that page again.
                            if (rewards.isEmpty() || swipeRefreshLayout.isRefreshing())
                                RewardsListFragment.this.showError(true, e != null ? e.getMessage() : "No Error Message.");
                            else
                                currentPage--;
                            swipeRefreshLayout.setRefreshing(false);
                            isLoadingMore = false;
                            return;
                        }

                        try {
                            final JSONObject resultObject = new JSONObject(jsonResponse);
                            // Any non-success stops this load. Only code 404 marks the last page.
                            // When that happens on page 1, the user has no rewards at all, so the
                            // empty state is shown.
                            if (resultObject.getInt("success") != 1 || resultObject.getInt("code") != 200) {
                                if (resultObject.getInt("code") == 404) {
                                    LogUtils.log(RewardsListFragment.class, "No rewards found.");
                                    isLastPage = true;

                                    if (currentPage == 1)
                                        RewardsListFragment.this.showEmpty(true);
                                }

                                swipeRefreshLayout.setRefreshing(false);
                                isLoadingMore = false;
                                return;
                            }

                            totalDiamonds = resultObject.optInt("diamonds");

                            // On a refresh the old rows are cleared only after a valid response,
                            // so they stay visible if the refresh fails.
                            if (swipeRefreshLayout.isRefreshing())
                                rewards.clear();

                            final JSONArray array = resultObject.getJSONArray("rewards");
                            for (int i = 0; i < array.length(); i++) {
                                final JSONObject rewardObject = array.getJSONObject(i);

                                // getLong, getInt and getString throw on a missing field, which
                                // sends the whole page to the catch block. Rows parsed before the
                                // bad one remain in the list.
                                rewards.add(new Reward(rewardObject.getLong("id"),
                                                       rewardObject.getInt("action"),
                                                       rewardObject.getInt("amount"),
                                                       rewardObject.getString("comment"),
                                                       NumberUtils.getMillisecondsFromTimestamp(rewardObject.getString("time"))));
                            }

                            // The adapter is built from the first non-refresh page, or whenever
                            // none exists yet. Otherwise later pages and refreshes only notify it
                            // that the shared list grew or was replaced.
                            if (adapter == null || (currentPage == 1 && !swipeRefreshLayout.isRefreshing()))
                                setUpList();
                            else
                                adapter.notifyDataSetChanged();

                            // Clearing the flag re-enables both pull-to-refresh and scroll paging.
                            swipeRefreshLayout.setRefreshing(false);
                            isLoadingMore = false;
                        } catch (JSONException jsonException) {
                            LogUtils.log(RewardsListFragment.class, "Failed to get rewards.", jsonException);

                            // A malformed response replaces the list with the error view, even
                            // when earlier pages are loaded.
                            RewardsListFragment.this.showError(true, jsonException.getLocalizedMessage());
                            swipeRefreshLayout.setRefreshing(false);
                            isLoadingMore = false;
                        }
                    }

                });
    }

    /**
     * This method is called after the first page of rewards is loaded.
     * Here, we update the ListView with an animated Adapter.
     */
    private void setUpList() {
        if (!this.isLiving()) return;

        // With no rows, no adapter or scroll listener is installed, so no further pages are
        // requested from here.
        if (this.rewards.isEmpty()) {
            this.showEmpty(true);
            return;
        }

        this.showMain(true);

        // The count is shortened by getHumanReadableCount, and Html.fromHtml renders the bold
        // tags.
        this.tvBalance.setText(Html.fromHtml(String.format("I have <b>%1$s</b> diamonds!", NumberUtils.getHumanReadableCount(this.totalDiamonds))));
        this.tvBalance.setVisibility(View.VISIBLE);

        this.adapter = new RewardsAdapter(this.getActivity(), this.rewards);
        // The wrapper needs the ListView to animate rows. Which of the two adapters is attached
        // depends on ENABLE_ANIMATIONS.
        final SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(this.adapter);
        animationAdapter.setAbsListView(this.listView);

        this.listView.setSelector(android.R.color.transparent);
        this.listView.setDividerHeight(0);
        this.listView.setAdapter(!Constants.ENABLE_ANIMATIONS ? this.adapter : animationAdapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RewardsListFragment.this.adapter.getItem(position);
            }

        });

        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible row is within about ten of the end. For example,
                // first 5 plus 1 plus 8 visible is 14, which is greater than 20 minus 10, so it
                // loads. A short first page of 10 rows also passes at once, because 0 + 1 + 5 is
                // greater than 0.
                if (firstVisibleItem + 1 + visibleItemCount > totalItemCount - 10) {
                    //SHOULD LOAD NOW
                    if (!isLoadingMore && !isLastPage) {
                        LogUtils.log(RewardsListFragment.class, "Attempting to load more items.");
                        // The flag is set before the call so loadRewards skips the full progress
                        // view and later onScroll calls do not start a second request.
                        isLoadingMore = true;

                        loadRewards();
                    }
                }
            }

        });
    }

    /**
     * Opens the earn rewards screen when the earn button is clicked.
     *
     * @param view
     *         The clicked view.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Only the earn button is handled here. It replaces this screen with the earn rewards
        // fragment.
        if (view.getId() == io.utk.R.id.layout_rewards_btn_earn)
            this.utkActivity.switchFragments(new EarnRewardsFragment());
    }

}
