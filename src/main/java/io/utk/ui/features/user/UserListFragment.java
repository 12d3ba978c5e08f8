/*
 * A fragment that lists users fetched page by page from a URL template. loadUsers raises the page
 * counter, formats it into url, fetches with Ion and appends the parsed users to a shared list,
 * dropping duplicates. The first page builds the list adapter in setUpList; later pages only
 * notify the existing adapter. A scroll listener calls loadUsers near the end of the list, guarded
 * by isLoadingMore, and an empty page leaves that flag set, so paging stops. type picks the title,
 * and zero disables loading; color, type and url survive recreation through saved state.
 */
package io.utk.ui.features.user;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.creator.skin.R;
import io.utk.ui.adapter.UsersAdapter;
import io.utk.ui.features.authentication.JoinNowDialog;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListFragment extends BaseFragment {
    private int actionBarColor;
    private ListView listView;
    private ArrayList<User> users;
    private String url;
    private int type;
    /**
     * Set while a follow-up page is requested, and left set after an empty page so the scroll
     * listener stops asking for more.
     */
    private boolean isLoadingMore = false;
    /**
     * Number of the last page requested; 0 means none yet, and the first request asks for page 1.
     */
    private int currentPage = 0;

    public static UserListFragment newInstance(int color, int type, String url) {
        UserListFragment fragment = new UserListFragment();
        fragment.actionBarColor = color;
        fragment.type = type;
        fragment.url = url;
        return fragment;
    }

    @Override
    public int actionBarColor() {
        return actionBarColor;
    }

    @Override
    public CharSequence actionBarTitle() {
        // Any other type value gives no title.
        switch (type) {
            case 9:
                return getSafeString(R.string.user_list_likers);
            case 5:
                return getSafeString(R.string.user_list_followers);
            case 7:
                return getSafeString(R.string.user_list_followings);
        }
        return null;
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance sets plain fields, which a recreated fragment does not have, so they are
        // read back from the saved bundle when it holds them.
        if (savedInstanceState != null && savedInstanceState.containsKey("UserListFragment:actionBarColor")) {
            actionBarColor = savedInstanceState.getInt("UserListFragment:actionBarColor");
            type = savedInstanceState.getInt("UserListFragment:type");
            url = savedInstanceState.getString("UserListFragment:url");
        }
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_basic_list, container, false);
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.layout_background));
        listView = (ListView) view.findViewById(android.R.id.list);
        int padding = getResources().getDimensionPixelSize(R.dimen.layout_margin);
        listView.setPadding(padding, listView.getPaddingTop(), padding, listView.getPaddingBottom());
        users = new ArrayList<>();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("UserListFragment:actionBarColor", actionBarColor);
        outState.putInt("UserListFragment:type", type);
        outState.putString("UserListFragment:url", url);
    }

    @Override
    public void load() {
        loadUsers();
    }

    public void loadUsers() {
        // type 0 means there is nothing to fetch.
        if (!isLiving() || type == 0)
            return;
        // When API_STATUS is 2 or more, an error is shown and no request is made.
        if (utkActivity.utkApplication.API_STATUS >= 2) {
            showError(true, getString(R.string.failure_heavy_load_body));
        } else {
            // The spinner replaces the list only for the first page or a call not started by
            // scrolling, so scroll-triggered loads keep the list visible.
            if (!isLoadingMore || currentPage == 0) {
                showProgress(true);
            }

            // Raised before the request, and url must hold a format specifier for it: a template
            // ending in page=%d first requests page=1.
            currentPage++;

            Ion.with(getActivity())
                    .load(String.format(Constants.STRING_FORMAT_LOCALE, url, currentPage))
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @DebugLog
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // The response can arrive after the fragment is gone, so it is dropped
                            // then.
                            if (!isLiving()) return;
                            if (e == null && !TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject mainObject = new JSONObject(result);
                                    // Both success 1 and code 200 are required; anything else
                                    // falls through to the message branch.
                                    if (mainObject.getInt("success") == 1 && mainObject.getInt("code") == 200) {
                                        JSONArray array = mainObject.getJSONArray("users");
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.getJSONObject(i);
                                            // Every field is required; a missing one throws
                                            // JSONException, and users parsed before it stay in
                                            // the list.
                                            User user = new User(object.getLong("uid"), object.getString("name"), object.getString("avatar"), object.getInt("rank"), NumberUtils.getMillisecondsFromTimestamp(object.getString("time")));
                                            users.add(user);
                                        }
                                        // Relies on User.equals comparing uid only, so a user
                                        // repeated on a later page is kept once.
                                        Helper.removeDuplicates(users);
                                        // Past page 1 the list is already set up, so only the
                                        // adapter needs to see the added users.
                                        if (currentPage > 1) {
                                            UsersAdapter adapter = null;
                                            // The adapter may be wrapped in the animation
                                            // decorator, depending on ENABLE_ANIMATIONS, so both
                                            // forms are unwrapped.
                                            if (listView.getAdapter() instanceof SwingBottomInAnimationAdapter)
                                                adapter
                                                        = (UsersAdapter) (((SwingBottomInAnimationAdapter) (listView.getAdapter()))).getDecoratedBaseAdapter();
                                            else if (listView.getAdapter() instanceof UsersAdapter) {
                                                adapter = (UsersAdapter) listView.getAdapter();
                                            }
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            } else {
                                                // With no adapter to notify, loading restarts from
                                                // page 1; users already in the list are not cleared,
                                                // and removeDuplicates absorbs the repeats.
                                                currentPage = 0;
                                                listView.setAdapter(null);
                                                loadUsers();
                                            }
                                            // An empty page means the list is exhausted, so paging stays stopped.
                                            isLoadingMore = array.length() == 0;
                                        } else {
                                            // First page: builds the list, or the empty view if no
                                            // users came back.
                                            setUpList();
                                        }
                                    } else if (users.isEmpty()) {
                                        // A failure message is shown only while nothing is listed;
                                        // otherwise the shown list is kept.
                                        showError(true, mainObject.getString("message"));
                                    }
                                } catch (JSONException e1) {
                                    LogUtils.log(UserListFragment.class, "Failed to get users.", e1);
                                    // A parse error shows the error view even if users are already
                                    // listed.
                                    showError(true, e1.getLocalizedMessage());
                                }
                            } else {
                                LogUtils.log(UserListFragment.class, "Failed to get users.", e);
                                if (users.isEmpty()) {
                                    showError(true, e != null ? e.getMessage() : "No Error Message.");
                                } else {
                                    // Keep the shown users and let a later scroll request this page again.
                                    currentPage--;
                                    isLoadingMore = false;
                                }
                            }
                        }
                    });
        }
    }

    /**
     * The adapter wraps the same users list that loadUsers appends to, which is why
     * notifyDataSetChanged is enough for later pages.
     */
    private void setUpList() {
        if (!isLiving()) return;
        if (users.isEmpty()) {
            showEmpty(true);
        } else {
            showMain(true);
            final UsersAdapter adapter = new UsersAdapter(getActivity(), users);
            SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
            animationAdapter.setAbsListView(listView);
            listView.setDividerHeight(0);
            // The animated decorator is used only when ENABLE_ANIMATIONS is on; the plain adapter
            // otherwise.
            listView.setAdapter(!Constants.ENABLE_ANIMATIONS ? adapter : animationAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!isLiving()) return;
                    // Opening a profile needs a signed-in user and account; otherwise the join
                    // dialog is shown.
                    if (utkActivity.currentUser == null || utkActivity.currentUserAccount == null) {
                        new JoinNowDialog(utkActivity).show();
                    } else {
                        User user = adapter.getItem(position);
                        // The user's uid string is the tag for the new fragment.
                        utkActivity.switchFragments(UserContentTabs.newInstance(user.getUid(), user.getName()), Long.toString(user.getUid()), true);
                    }
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires within about ten rows of the end: with 30 rows, first visible 15 and 6
                    // visible, 15 + 1 + 6 = 22 > 20, so the next page loads.
                    if ((firstVisibleItem + 1 + visibleItemCount) > (totalItemCount - 10)) {
                        // Prevents a second request while scrolling continues before the current
                        // page returns.
                        if (!isLoadingMore) {
                            LogUtils.log(UserListFragment.class, "Attempting to load more items.");
                            isLoadingMore = true;
                            loadUsers();
                        }
                    }
                }
            });
        }
    }

    /**
     * Row model built from one JSON entry; equality and hash use the uid alone.
     */
    public static class User {
        private long uid;
        private String name;
        private String avatar;
        private int rank;
        private long time;

        public User(long uid, String name, String avatar, int rank, long time) {
            this.uid = uid;
            this.name = name;
            this.avatar = avatar;
            this.rank = rank;
            this.time = time;
        }

        public long getUid() {
            return uid;
        }

        public String getName() {
            return name;
        }

        public String getAvatar() {
            // A null avatar, or the text null coming from JSON, falls back to an avatar URL built
            // from the uid.
            return avatar != null && !avatar.equals("null") ? avatar : String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, getUid());
        }

        public long getTime() {
            return time;
        }

        // One entry per user: Helper.removeDuplicates drops a user a later page repeats
        @Override
        public boolean equals(Object o) {
            return o instanceof User && ((User) o).uid == uid;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit uid into an int the same way Long.hashCode does, matching equals.
            return (int) (uid ^ (uid >>> 32));
        }
    }
}
