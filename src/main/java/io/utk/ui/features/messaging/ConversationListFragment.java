/*
 * Shows the logged-in user's conversations from a live Realm query, newest last message first, and
 * pages more in from the messaging API. Each request posts page, user id and token. A successful
 * reply is written to Realm in an async transaction, and the Realm change listener, rather than
 * the request callback, puts the list on screen. Refresh, scrolling and request callbacks share
 * currentPage and isLoadingMore: the page is advanced before each request and stepped back on
 * failure, and the flag keeps loads from overlapping. Taps, long-presses and avatar taps open a
 * conversation or the other person's profile, and the button starts a new conversation.
 */
package io.utk.ui.features.messaging;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import hugo.weaving.DebugLog;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;
import io.utk.common.showcase.ShowcaseOverlay;
import io.utk.creator.skin.R;
import io.utk.ui.features.messaging.group.CreateGroupFragment;
import io.utk.ui.features.messaging.model.Conversation;
import io.utk.ui.features.messaging.model.GroupConversation;
import io.utk.ui.features.messaging.model.PersonalConversation;
import io.utk.ui.features.messaging.model.RealmConversation;
import io.utk.ui.features.messaging.model.UnsupportedConversationTypeException;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.LogUtils;
import io.utk.util.NetworkUtils;
import io.utk.util.RecyclerViewUtils;
import io.utk.util.ViewUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListFragment extends BaseFragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Created once in setUpList and kept while this fragment lives.
     */
    private ConversationsAdapter adapter;
    /**
     * Built lazily by getConversations and reused afterwards.
     */
    private RealmResults<RealmConversation> conversations;
    private FloatingActionButton fab;
    private Future<String> conversationsRequest;

    /**
     * Keeps page loads from overlapping. Refresh, scrolling and the cached first-page path set it.
     * The save inside the Realm transaction, or a failed request, sets it back to false.
     */
    private AtomicBoolean isLoadingMore = new AtomicBoolean(false);
    /**
     * Last page requested. 0 means a fresh start and sends the next load down the cache path; it
     * is advanced before each request, so the first request asks for page 1.
     */
    private int currentPage = 0;

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.conversations_title);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        // The subtitle names the active account only when more than one account is logged in.
        if (utkActivity.currentUser != null
                && utkActivity.loggedInUsers != null
                && utkActivity.loggedInUsers.size() > 1) {
            return utkActivity.currentUser.getName();
        }
        return null;
    }

    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);

        if (menu != null && itemSearch != null) {
            // Search is not available for conversations.
            itemSearch.setEnabled(false);
            itemSearch.setVisible(false);
        }
        // Group chats are created from here.
        if (menu != null && menu.findItem(io.utk.R.id.menu_new_group) == null) {
            // The findItem check keeps repeated menu rebuilds from adding a second copy. Order 30
            // with SHOW_AS_ACTION_NEVER puts the item in the overflow menu.
            menu.add(Menu.NONE, io.utk.R.id.menu_new_group, 30, R.string.conversations_create_group_title)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == io.utk.R.id.menu_new_group) {
            utkActivity.switchFragments(new CreateGroupFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int actionBarColor() {
        return -12876154;
    }

    @Override
    public boolean needsInternet() {
        // The cached Realm list can be shown without a connection, and loadConversations reports
        // being offline itself.
        return false;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_conversations, container, false);

        // Init ViewGroup and views
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(io.utk.R.id.layout_conversations_swipe_refresh);
        recyclerView = (RecyclerView) view.findViewById(io.utk.R.id.layout_conversations_recycler_view);
        fab = (FloatingActionButton) view.findViewById(io.utk.R.id.layout_conversations_fab);
        fab.setOnClickListener(this);

        ViewUtils.initSwipeRefreshLayoutColors(swipeRefreshLayout).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh while a page is loading is ignored, not queued. Otherwise paging
                // restarts at 0, so the next request asks for page 1 again.
                if (isLoadingMore.get()) {
                    LogUtils.log(ConversationListFragment.class, "Already loading, no need to load again.");
                    return;
                }
                isLoadingMore.set(true);
                currentPage = 0;
                loadConversations();
            }
        });

        // Deferred until the view is posted, and skipped if the fragment is gone or nobody is
        // logged in. This way no query or adapter is built without a user.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (!isLiving()) {
                    return;
                }
                if (utkActivity.currentUser != null) {
                    setUpList();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches onChange from the Realm results. isValid guards against results whose Realm is
        // already closed.
        if (getConversations() != null && getConversations().isValid()) {
            getConversations().removeAllChangeListeners();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == fab.getId()) {
            utkActivity.switchFragments(NewConversationFragment.newInstance());
        } else {
            super.onClick(v);
        }
    }

    /** Load conversations and show them in the list. */
    @Override
    public void load() {
        if (utkActivity.currentUser == null) {
            showError(true, getString(R.string.conversations_login_or_register_first));
        } else {
            loadConversations();
        }
    }

    /**
     * Load the current page of conversations for the {@link #utkActivity utkActivity's} currently logged in user.
     */
    private void loadConversations() {

        // These guards return before any state changes, so an early exit leaves currentPage as it
        // was.
        if (!isLiving()) {
            return;
        }

        // At 2 or above, the API status stops the request and shows the heavy-load error instead.
        if (utkActivity.utkApplication.API_STATUS >= 2) {
            showError(true, getString(R.string.failure_heavy_load_body));
            return;
        }

        // Page 0 is a first load or a refresh. With cached rows and no adapter yet, the cache
        // shows at once and a request runs behind the spinner; offline, the cache stays and
        // nothing is sent. An empty cache shows the progress view, and null stops the load. On a
        // pull-to-refresh the adapter is already attached, so no branch matches and the request
        // goes straight out.
        if (currentPage == 0) {
            LogUtils.logv(ConversationListFragment.class, "We're on page 0");
            if (getConversations() != null && !getConversations().isEmpty()
                    && recyclerView.getAdapter() == null) {
                int cachedCount = getConversations().size();
                LogUtils.logv(ConversationListFragment.class, cachedCount + " conversations in cache.");
                showMain(true);
                if (!NetworkUtils.isOnline(getActivity())) {
                    Snackbar.make(recyclerView, R.string.failure_no_network_body, Snackbar.LENGTH_SHORT).show();
                    return;
                } else {
                    isLoadingMore.set(true);
                    swipeRefreshLayout.setRefreshing(true);
                }
            } else if (getConversations() != null && getConversations().isEmpty()){
                LogUtils.logv(ConversationListFragment.class, "No conversations in cache loading initial conversation loading.");
                showProgress(true);
            } else if (getConversations() == null) {
                LogUtils.log(ConversationListFragment.class, "getConversations returned null");
                return;
            }
        }

        // Move on to the next page for this request.
        currentPage++;

        // Perform the load request.
        conversationsRequest = Ion.with(getActivity()).load(API.URL_USER_MESSAGING_CONVERSATIONS)
                .setMultipartParameter("page", Integer.toString(currentPage))
                .setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
                .setMultipartParameter("token", utkActivity.currentUser.getToken())
                .asString().setCallback(new FutureCallback<String>() {
                    // currentPage was advanced before the request, so here it is the page just
                    // asked for, for example 1 on the first load.
                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, String json) {
                        // The response can arrive after the fragment is gone, and then no view is
                        // touched.
                        if (!isLiving()) {
                            return;
                        }

                        swipeRefreshLayout.setRefreshing(false);

                        // An exception or an empty body counts as failure. A cancelled request is
                        // only logged, while other failures reach the user.
                        if (e != null || TextUtils.isEmpty(json)) {
                            // The next load asks for the failed page again.
                            currentPage--;
                            isLoadingMore.set(false);
                            if (e instanceof CancellationException) {
                                LogUtils.log(ConversationListFragment.class, "Conversation list request cancelled, not an error.", e);
                            } else {
                                LogUtils.log(ConversationListFragment.class, "Failed to get conversation list.", e);
                                // With nothing cached, the whole screen shows the error; with
                                // cached rows, the list stays and a snackbar appears instead.
                                if (getConversations().isEmpty()) {
                                    showError(true, e != null ? e.getMessage() : "No Error Message.");
                                } else {
                                    Snackbar.make(recyclerView, R.string.conversations_error_load_generic, Snackbar.LENGTH_LONG).show();
                                }
                            }
                            return;
                        }

                        try {
                            final JSONObject responseJsonObject = new JSONObject(json);
                            // Only success 1 with code 200 is stored. Any other reply shows the
                            // empty-list message on the first page and is ignored on later pages.
                            if (responseJsonObject.getInt("success") == 1
                                    && responseJsonObject.getInt("code") == 200) {

                                // Saving runs on Realm's background thread. After commit, the live
                                // results update and their change listener shows the list, so
                                // nothing touches the UI here on success.
                                utkActivity.realm.executeTransactionAsync(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        try {
                                            JSONArray conversationsArray = responseJsonObject.getJSONArray("conversations");
                                            // The JSONException is caught inside execute, so
                                            // conversations copied before a bad entry still commit
                                            // with the transaction.
                                            saveConversations(realm, conversationsArray);
                                            // Written from the background thread. AtomicBoolean
                                            // makes the new value visible to the scroll listener
                                            // and refresh on the main thread.
                                            isLoadingMore.set(false);
                                        } catch (JSONException exc) {
                                            LogUtils.log(ConversationListFragment.class, "Failed to parse conversation list", exc);
                                            // execute runs off the main thread, so the error UI is
                                            // posted to the RecyclerView instead.
                                            recyclerView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Page 1 failing means nothing from the server is
                                                    // shown yet, so the full error screen is used.
                                                    if (currentPage == 1) {
                                                        showError(true, "Failed to parse conversation list");
                                                    } else {
                                                        Snackbar.make(recyclerView, R.string.conversations_error_load_generic, Snackbar.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                if (currentPage == 1) {
                                    showError(true, "No conversations found.\n\nTo send a user a message, open their profile page and click on their name.");
                                }
                            }
                        } catch (Exception ee) {
                            // Catches, among others, a body that is not JSON or lacks the success
                            // or code key.
                            LogUtils.log(ConversationListFragment.class, "Failed to get conversation list.", ee);
                            if (getConversations().isEmpty()) {
                                showError(true, ee.getLocalizedMessage());
                            } else {
                                Snackbar.make(recyclerView, R.string.conversations_error_load_generic, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    /**
     * This checks for a valid {@link #adapter} and then sets up the list.
     */
    @DebugLog
    private void setUpList() {

        if (!isLiving()) {
            return;
        }

        // Returns if a list is already attached, so the adapter, scroll listener and showcase are
        // set up at most once per RecyclerView.
        if (recyclerView.getAdapter() != null) {
            return;
        }

        // Init the adapter for the list.
        if (adapter == null && getConversations() != null) {
            // Wraps the Realm results; the listener below routes taps, long-presses and avatar
            // taps back to this fragment.
            adapter = new ConversationsAdapter(getActivity(), getConversations());
            adapter.setOnItemClickListener(new ConversationsAdapter.ConversationClickListener() {
                @Override
                public void onItemClick(Conversation convo) {
                    conversationClick(convo);
                }

                @Override
                public void onItemLongClick(Conversation convo) {
                    conversationLongClick(convo);
                }

                @Override
                public void onAvatarClick(Conversation convo) {
                    // Only personal conversations have a single recipient profile to open. Group
                    // avatars do nothing, and other types are logged.
                    if (convo instanceof PersonalConversation) {
                        PersonalConversation personalConversation = (PersonalConversation) convo;
                        utkActivity.switchFragments(UserContentTabs.newInstance(
                                personalConversation.getRecipientUid(),
                                personalConversation.getRecipientName()
                        ),  Long.toString(personalConversation.getRecipientUid()), true);
                    } else if (!(convo instanceof GroupConversation)) {
                        LogUtils.log(ConversationListFragment.class, "Unsupported conversation type " + convo.getClass().getSimpleName());
                    }
                }
            });
        }

        // Set up the list if no adapter is attached yet.
        if (recyclerView.getAdapter() == null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(new RecyclerViewUtils.EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Starts the next page once the last visible row is within 10 of the end. With
                    // first visible 20, 8 visible and 35 total, 20 + 1 + 8 = 29 > 25, so a load
                    // starts unless one is already running.
                    if (firstVisibleItem + 1 + visibleItemCount > totalItemCount - 10
                            && !isLoadingMore.get()) {
                        LogUtils.log(ConversationListFragment.class, "Attempting to load more items.");
                        // Set before the request so further scroll events don't start a second
                        // load for the same page.
                        isLoadingMore.set(true);
                        loadConversations();
                    }
                }
            });

            // Show showcase overlay.
            showShowcaseOverlay();
        }
    }

    /**
     * Returns null when nobody is logged in or the Realm instance is missing or closed. The two
     * Realm cases also replace the screen with an error.
     */
    private RealmResults<RealmConversation> getConversations() {
        if (utkActivity.currentUser == null) {
            return null;
        }
        if (utkActivity.realm == null) {
            LogUtils.log(ConversationListFragment.class, "Can't load conversations because Realm instance is null.");
            showError(true, "Failed to load database. Please contact support@app.example with your device model.");
            return null;
        }
        if (utkActivity.realm.isClosed()) {
            LogUtils.log(ConversationListFragment.class, "Can't load conversations because Realm instance is already closed.");
            showError(true, "Failed to access database. Please try restarting the app and contact support@app.example if the problem persists.");
            return null;
        }
        // Built once: rows whose meUid equals the current user's uid, newest lastMessage.time
        // first. As live Realm results, they change as transactions commit.
        if (conversations == null) {
            conversations = utkActivity.realm.where(RealmConversation.class).equalTo("meUid", Long.valueOf(utkActivity.currentUser.getUid()))
                    .sort("lastMessage.time", Sort.DESCENDING)
                    .findAll();
            conversations.addChangeListener(new RealmChangeListener<RealmResults<RealmConversation>>() {
                @Override
                public void onChange(RealmResults<RealmConversation> element) {
                    if (!isLiving()) {
                        return;
                    }
                    // An empty result leaves the current progress or error view in place. Once
                    // rows exist, the list is shown, which is how a first load without cache
                    // reaches the main view after saving.
                    if (!element.isEmpty()) {
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                showMain(true);
                            }
                        });
                    }
                }
            });
        }

        return conversations;
    }

    /**
     * Writes each entry by its type with copyToRealmOrUpdate, so a conversation already stored is
     * updated rather than duplicated. Unknown types are logged and skipped, and a malformed entry
     * throws JSONException and stops the loop.
     */
    private void saveConversations(Realm realm, JSONArray conversationsArray) throws JSONException {
        for (int i = 0; i < conversationsArray.length(); i++) {
            JSONObject conversationObject = conversationsArray.getJSONObject(i);
            int conversationType = conversationObject.getInt("type");
            if (conversationType == Conversation.Type.PERSONAL.getType()) {
                realm.copyToRealmOrUpdate(
                        RealmConversationUtils.parsePersonalConversation(
                                utkActivity.currentUser.getUid(),
                                conversationObject
                        ));
            } else if (conversationType == Conversation.Type.GROUP.getType()) {
                realm.copyToRealmOrUpdate(
                        RealmConversationUtils.parseGroupConversation(
                                utkActivity.currentUser.getUid(),
                                conversationObject
                        )
                );
            } else {
                LogUtils.log(ConversationListFragment.class, "Can't process conversation of type " + conversationType);
            }
        }
    }

    /** Handles typical list clicks **/
    private void conversationClick(Conversation conversation) {
        try {
            // newInstance throws for conversation types it cannot show, and the snackbar reports
            // that. The fragment is tagged with the conversation id.
            utkActivity.switchFragments(MessageListFragment.newInstance(conversation),
                    String.valueOf(conversation.getId()), true);
        } catch (UnsupportedConversationTypeException e) {
            Snackbar.make(recyclerView, R.string.conversations_error_unsupported_type_short, Snackbar.LENGTH_LONG).show();
        }
    }

    /** Handles long-clicks. **/
    private void conversationLongClick(final Conversation conversation) {
        String[] options = new String[2];             // 0 = Open; 1 = View Profile.
        options[0] = getString(R.string.generic_open);
        // The second row is labelled with the conversation's preview name.
        options[1] = conversation.getPreviewName();
        new AlertDialog.Builder(getActivity())
                .setAdapter(new ArrayAdapter<>(getActivity(),
                                android.R.layout.simple_list_item_1, options),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // whichButton is the index of the tapped row in options.
                                switch (whichButton) {
                                    case 0:
                                        try {
                                            utkActivity.switchFragments(MessageListFragment.newInstance(conversation),
                                                    String.valueOf(conversation.getId()), true);
                                        } catch (UnsupportedConversationTypeException e) {
                                            Snackbar.make(recyclerView, R.string.conversations_error_unsupported_type_short, Snackbar.LENGTH_LONG).show();
                                        }
                                        break;
                                    case 1:
                                        // Only a personal conversation opens a profile; for a
                                        // group, nothing is opened.
                                        if (conversation instanceof PersonalConversation) {
                                            PersonalConversation personalConversation = (PersonalConversation) conversation;
                                            utkActivity.switchFragments(UserContentTabs.newInstance(
                                                    personalConversation.getRecipientUid(),
                                                    personalConversation.getRecipientName()
                                            ),  Long.toString(personalConversation.getRecipientUid()), true);
                                        } else if (conversation instanceof GroupConversation) {
                                            GroupConversation groupConversation = (GroupConversation) conversation;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                ).show();
    }

    /** Show the Material ShowcaseView for this Fragment. */
    private void showShowcaseOverlay() {
        // Target is the new conversation button
        ShowcaseOverlay.show(this, new ShowcaseOverlay.ShowcaseTarget(31, fab,
                getString(R.string.showcase_conversations_new_title),
                getString(R.string.showcase_conversations_new_subtitle)));
    }
}
