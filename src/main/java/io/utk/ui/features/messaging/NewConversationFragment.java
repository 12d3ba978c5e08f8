/*
 * Lets a signed-in user search for other users by name and open either a personal conversation or
 * a profile from the results. Text typed into the query field is pushed into a BehaviorSubject.
 * load() subscribes to it with duplicate filtering and a 500 ms debounce, and each query that gets
 * through triggers loadUsers, which cancels the previous request and posts a new multipart request
 * carrying the user's id and token. The JSON reply fills userList, which setUpList hands to the
 * adapter (creating the adapter on first use), while small helpers switch between the loading,
 * error and list views. The query is saved in instance state and restored once the field is laid
 * out; without saved state it is taken from the arguments.
 */
package io.utk.ui.features.messaging;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import hugo.weaving.DebugLog;

import io.utk.common.glide.GlideApp;
import io.utk.creator.skin.R;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

public class NewConversationFragment extends BaseFragment {
    private NewConversationAdapter adapter;
    private Subscription querySubscription = null;
    /**
     * A BehaviorSubject replays its latest value to a new subscriber, so a query emitted before
     * load() subscribes is still delivered.
     */
    private BehaviorSubject<String> querySubject = BehaviorSubject.create();
    private ImageView ivBackground;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private EditText etQuery;
    private TextView tvErrorMessage;
    // The pending user search request, cancelled before a new one starts.
    private Future<String> request = null;
    /**
     * These are the fragment-side results; the adapter keeps its own copy, and showErrorMessage
     * empties this list.
     */
    private List<User> userList = new ArrayList<>();

    public static NewConversationFragment newInstance() {
        return newInstance("");
    }

    public static NewConversationFragment newInstance(String initialQuery) {
        final NewConversationFragment ret = new NewConversationFragment();
        final Bundle args = new Bundle();

        // The query is stored under the same key that onSaveInstanceState uses, so init reads it
        // the same way from either bundle.
        args.putString("NewConversationFragment:query", initialQuery);
        ret.setArguments(args);

        return ret;
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.conversations_new_title);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public int actionBarColor() {
        return 0xFF3B8686;
    }

    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);

        if(menu != null && itemSearch != null) {
            itemSearch.setEnabled(false);
            itemSearch.setVisible(false);
        }
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container,
                     final Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.layout_new_conversation, container, false);

        ivBackground = (ImageView) ret.findViewById(io.utk.R.id.layout_new_conversation_iv_background);
        progressBar = (ProgressBar) ret.findViewById(io.utk.R.id.layout_new_conversation_progress_bar);
        tvErrorMessage = (TextView) ret.findViewById(io.utk.R.id.layout_new_conversation_tv_error);
        recyclerView = (RecyclerView) ret.findViewById(io.utk.R.id.layout_new_conversation_recycler_view);
        etQuery = (EditText) ret.findViewById(io.utk.R.id.layout_new_conversation_et);

        etQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit goes through the subject, including the setText in the restore step;
                // duplicates and rapid changes are filtered downstream.
                querySubject.onNext(editable.toString().trim());
            }
        });

        etQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Pressing search re-sends the current text; if it matches the last emitted
                    // query, distinctUntilChanged drops it and no new request is made.
                    querySubject.onNext(textView.getText().toString().trim());
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Restore the saved or initial query, then focus the field and show the keyboard.
        etQuery.post(new Runnable() {
            @Override
            public void run() {
                String query = "";

                // Saved state wins over the arguments, so a rotation keeps what the user typed
                // rather than the initial query; with neither, the field starts empty.
                if (savedInstanceState != null && savedInstanceState.containsKey("NewConversationFragment:query")) {
                    query = savedInstanceState.getString("NewConversationFragment:query", "");
                } else if (NewConversationFragment.this.getArguments() != null &&
                        NewConversationFragment.this.getArguments().containsKey("NewConversationFragment:query")) {
                    query = NewConversationFragment.this.getArguments().getString("NewConversationFragment:query", "");
                }

                etQuery.setText(query);
                // Places the cursor after the restored text, for example after the 3rd character
                // for "abc".
                etQuery.setSelection(query.length());
                etQuery.setFocusableInTouchMode(true);
                etQuery.requestFocus();

                Helper.showKeyboard(etQuery);
            }
        });

        return ret;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The query is saved trimmed, matching what the subject receives.
        outState.putString("NewConversationFragment:query", etQuery.getText().toString().trim());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the debounced pipeline so that no loadUsers call arrives after the fragment is
        // destroyed.
        if(querySubscription != null && !querySubscription.isUnsubscribed()) {
            querySubscription.unsubscribe();
        }

        if(request != null && !request.isDone()) {
            // Cancel the pending request.
            if(!request.isCancelled()) {
                request.cancel(true);
                request = null;
            }
        }
    }

    @Override
    public void load() {
        super.load();

        // Set the background image.
        GlideApp.with(this)
                .load(com.appnext.R.drawable.apnxt_loader)
                .centerCrop()
                .into(ivBackground);

        // Without a signed-in user no subscription is made, so typing never starts a search.
        if(utkActivity.currentUser == null) {
            showError(true, getString(R.string.conversations_login_or_register_first));
            return;
        }

        // Typing "a", "ab", "abc" with less than 500 ms between keys emits only "abc", 500 ms
        // after the last key. debounce emits on a background scheduler by default, so observeOn
        // moves delivery back to the main thread before loadUsers touches views.
        querySubscription = querySubject.distinctUntilChanged()
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String query) {
                        loadUsers(query);
                        // Each query that reaches the search is also sent as a tracker event, with
                        // the quoted query as its label.
                        utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                                .setCategory("New Conversation")
                                .setAction("Query")
                                .setLabel(String.format("\"%s\"", query))
                                .build());
                    }
                });
    }

    private void loadUsers(final String query) {
        // Shows the spinner and the searching text before any early return; the help-message path
        // below hides the spinner again.
        setLoading();

        // A request that is still running is cancelled before the new one takes its place in the
        // field.
        if(request != null && !request.isDone()) {
            // Cancel the pending request.
            if(!request.isCancelled()) {
                request.cancel(true);
                request = null;
            }
        }

        // Empty queries and queries over 50 characters are not sent; the list is emptied instead.
        // setUpList first shows the empty-list message, then showErrorMessage replaces it with the
        // help text.
        if(TextUtils.isEmpty(query) || query.length() > 50) {
            userList.clear();
            setUpList();
            showErrorMessage(getSafeString(R.string.conversations_new_enter_username_help));
            return;
        }

        request = Ion.with(getActivity())
                .load(API.URL_USER_MESSAGING_CONVERSATIONS_NEW)
                .setMultipartParameter("query", query)
                .setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
                .setMultipartParameter("token", utkActivity.currentUser.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @DebugLog
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The reply can arrive after the fragment is gone; returning here keeps
                        // the views from being updated then.
                        if(!isLiving()) {
                            return;
                        }

                        // A network error or an empty body shows a failure message, with the
                        // exception text appended when there is one.
                        if(e != null || TextUtils.isEmpty(result)) {
                            LogUtils.log(NewConversationFragment.class, "Failed to query user list.", e);
                            showErrorMessage("Failed to load user list.\n\n" + (e != null ? e.getLocalizedMessage() : ""));
                            return;
                        }

                        try {
                            final JSONObject json = new JSONObject(result);

                            // Results are read only when success is 1 and code is 200. A missing
                            // field makes getInt throw, which lands in the parse-failure branch
                            // below.
                            if(json.getInt("success") == 1 && json.getInt("code") == 200) {
                                userList.clear();

                                final JSONArray users = json.getJSONArray("users");

                                // Each user entry needs uid, displayName and avatarUrl; if any is
                                // missing, an exception is thrown and the whole reply is reported
                                // as unparsable.
                                for (int i = 0; i < users.length(); i++) {
                                    final JSONObject user = users.getJSONObject(i);

                                    userList.add(new User(
                                            user.getLong("uid"),
                                            user.getString("displayName"),
                                            user.getString("avatarUrl")));
                                }

                                setUpList();
                            } else if(json.getInt("code") == 404) {
                                LogUtils.log(NewConversationFragment.class, "No user for query " + query + " found.");
                                showErrorMessage(getSafeString(R.string.conversations_new_no_user_found));
                            } else {
                                final int code = json.getInt("code");
                                final String message = json.getString("message");
                                LogUtils.log(NewConversationFragment.class, "Server returned error. Code: " + code + ", Message: " + message);
                                showErrorMessage("Failed to load users.\n\n" + json.getString("message"));
                            }
                        } catch (Exception error) {
                            LogUtils.log(NewConversationFragment.class, "Failed to query user list.", error);
                            showErrorMessage("Failed to parse server response.\n\n" + error.getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     * Returns early once the fragment is no longer living, so a late call does not touch views.
     */
    private void setUpList() {
        if(!isLiving()) {
            return;
        }

        hideLoading();

        // An empty result shows the generic empty-body message in place of the list.
        if(userList.isEmpty()) {
            showErrorMessage(getSafeString(R.string.failure_empty_body));
        } else {
            hideErrorMessage();
        }

        // The adapter is created only on the first call; later calls diff the new results into it
        // and scroll back to the top.
        if(recyclerView.getAdapter() != null) {
            adapter.setUserList(userList);
            recyclerView.scrollToPosition(0);
        } else {
            adapter = new NewConversationAdapter(userList);
            adapter.setOnItemClickListener(new NewConversationAdapter.UserClickListener() {
                @Override
                public void onUserClick(User user) {
                    NewConversationFragment.this.userClick(user);
                }

                @Override
                public void onAvatarClick(User user) {
                    NewConversationFragment.this.avatarClick(user);
                }
            });

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
        }
    }

    private void userClick(User user) {
        // Opens a personal message list with the chosen user and passes the uid as a string along
        // with it.
        utkActivity.switchFragments(
                MessageListFragment.newPersonalInstance(user.getUid(), user.getDisplayName()),
                Long.toString(user.getUid()), true);

        utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                .setCategory("New Conversation")
                .setAction("Click")
                .setLabel("User")
                .build());
    }

    private void avatarClick(User user) {
        // Opens the user's content tabs instead of a conversation.
        utkActivity.switchFragments(
                UserContentTabs.newInstance(user.getUid(), user.getDisplayName()),
                Long.toString(user.getUid()), true);

        utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                .setCategory("New Conversation")
                .setAction("Click")
                .setLabel("Avatar")
                .build());
    }

    private void setLoading() {
        progressBar.setVisibility(View.VISIBLE);
        // The error text view's text is replaced with the searching message, but its visibility is
        // left as it was.
        tvErrorMessage.setText(R.string.generic_searching);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the list and empties both the fragment's data and the adapter's data, so old results
     * are not kept behind the error text.
     */
    private void showErrorMessage(final String message) {
        hideLoading();
        tvErrorMessage.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(message);
        recyclerView.setVisibility(View.GONE);
        userList.clear();

        if(adapter != null) {
            adapter.setUserList(userList);
        }
    }

    private void hideErrorMessage() {
        tvErrorMessage.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Holds the data for one search result; the adapter uses the uid as the row id and for
     * diffing.
     */
    public static class User {
        private long uid;
        private String displayName;
        private String avatarUrl;

        public User(long uid, String displayName, String avatarUrl) {
            this.uid = uid;
            this.displayName = displayName;
            this.avatarUrl = avatarUrl;
        }

        public long getUid() {
            return uid;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }
    }
}
