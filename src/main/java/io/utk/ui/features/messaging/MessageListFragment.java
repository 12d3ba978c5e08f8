/*
 * Shows one personal or group chat: it lists messages cached in Realm, refreshes them from the
 * server, sends text and image messages, and lets the user pick a chat wallpaper. A factory method
 * sets recipientUid, recipientName and conversationType, and onCreate restores them after
 * recreation. init builds the views, and onViewCreated loads the wallpaper, restores the draft and
 * looks up the Realm conversation row. load then gets the cached message query from getMessages
 * and posts a fetch request; ChatParserTransaction writes the response into Realm and setUpList
 * attaches the adapter. send posts a message and calls load again when the server accepts it.
 */
package io.utk.ui.features.messaging;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.analytics.HitBuilders;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.squareup.picasso.Picasso;

import hugo.weaving.DebugLog;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;
import io.utk.Constants;
import io.utk.common.glide.GlideApp;
import io.utk.common.glide.GlideFileTarget;
import io.utk.common.showcase.ShowcaseOverlay;
import io.utk.ui.features.messaging.group.info.GroupInfoFragment;
import io.utk.ui.features.messaging.model.Conversation;
import io.utk.ui.features.messaging.model.GroupConversation;
import io.utk.ui.features.messaging.model.ImageMessageData;
import io.utk.ui.features.messaging.model.Message;
import io.utk.ui.features.messaging.model.MessageType;
import io.utk.ui.features.messaging.model.PersonalConversation;
import io.utk.ui.features.messaging.model.RealmConversation;
import io.utk.ui.features.messaging.model.UnsupportedConversationTypeException;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;
import io.utk.util.ProgressDialogUtils;
import io.utk.util.RecyclerViewUtils;
import io.utk.util.ViewUtils;
import io.utk.widget.LocalImageDownloaderView;
import io.utk.widget.PhotoViewDialog;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's click listener so the MessagesAdapter created in setUpList reports
 * message taps, long presses, avatar taps and image taps back to this fragment.
 */
public class MessageListFragment extends BaseFragment
        implements MessagesAdapter.MessageClickListener {
    /**
     * Static, so every instance reads and writes the same wallpaper path. loadWallpaper reads it,
     * onWallpaperImagePicked overwrites it, and its last-modified time is used as the Glide cache
     * signature.
     */
    private static final File WALLPAPER_FILE = new File(
            Environment.getExternalStorageDirectory(), "UTK/images/wallpaper.jpg");
    private MessagesAdapter adapter;
    /**
     * For personal chats this holds the other user's uid; for group chats newGroupInstance stores
     * the group id here. It is sent as "friend" or "groupId" when loading and as "receiver" when
     * sending.
     */
    private long recipientUid;
    private String recipientName;
    /**
     * Holds the int from Conversation.Type.getType() and is compared with PERSONAL and GROUP
     * getType() throughout. As an int it can be saved with putInt.
     */
    private int conversationType;
    private EditText etMessage;
    private ImageButton btnSend, btnImage;
    /**
     * The Realm row found in onViewCreated, or null when no messages have been exchanged yet. It
     * feeds the title, the group subtitle and the saved recipient name.
     */
    private RealmConversation conversation;
    /**
     * A live query built once by getMessages and cached. The adapter and both change listeners are
     * attached to this same instance.
     */
    private RealmResults<Message> messages;
    private RecyclerView recyclerView;
    private ImageView ivBackgroundMessage;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String myName;
    /**
     * Cached by actionBarTitle on the first non-null result, so later changes to recipientName or
     * conversation do not change the title.
     */
    private CharSequence toolbarTitle;
    /**
     * Shows the empty-chat background image while the results are empty and hides it otherwise.
     * getMessages registers it and also calls it once directly, so the first state appears before
     * any change event arrives.
     */
    private RealmChangeListener<RealmResults<Message>> showEmptyLayoutListener =
            new RealmChangeListener<RealmResults<Message>>() {
                @Override @DebugLog
                public void onChange(RealmResults<Message> results) {
                    if (results.isEmpty()) {
                        ivBackgroundMessage.setVisibility(View.VISIBLE);
                    } else {
                        ivBackgroundMessage.setVisibility(View.GONE);
                    }
                }
            };

    // how to create a chat fragment with a clicked conversation
    public static MessageListFragment newInstance(Conversation conversation) {
        // Chooses the factory by runtime subtype. Any Conversation that is neither personal nor
        // group throws UnsupportedConversationTypeException with its simple class name.
        if (conversation instanceof PersonalConversation) {
            PersonalConversation personalConversation = (PersonalConversation) conversation;
            return newPersonalInstance(personalConversation.getRecipientUid(),
                    personalConversation.getRecipientName());
        } else if (conversation instanceof GroupConversation) {
            GroupConversation groupConversation = (GroupConversation) conversation;
            return newGroupInstance(groupConversation.getId(), groupConversation.getName());
        } else {
            throw new UnsupportedConversationTypeException(String.format("Conversations of type " +
                    "%1$s are not supported.", conversation.getClass().getSimpleName()));
        }
    }

    // creates a fragment for a personal chat
    public static MessageListFragment newPersonalInstance(long recipient, String recipientName) {
        return newInstance(recipient, recipientName, Conversation.Type.PERSONAL);
    }

    // creates a fragment for a group chat
    public static MessageListFragment newGroupInstance(long groupId, String groupName) {
        return newInstance(groupId, groupName, Conversation.Type.GROUP);
    }

    // how to create a new instance of this fragment
    public static MessageListFragment newInstance(long recipient, String recipientName,
                                                  Conversation.Type conversationType) {
        MessageListFragment fragment = new MessageListFragment();
        fragment.recipientUid = recipient;
        fragment.recipientName = recipientName;
        fragment.conversationType = conversationType.getType();
        return fragment;
    }

    @Override
    public CharSequence actionBarTitle() {
        // Resolves the title in order: the passed recipientName, then the Realm conversation's
        // name. If both are missing it logs and returns null without caching, so a later call can
        // try again. For example, newGroupInstance(5, "") gives null before onViewCreated and the
        // stored group name once the row is found.
        if (toolbarTitle == null) {
            if (!TextUtils.isEmpty(recipientName)) {
                toolbarTitle = recipientName;
            } else if (conversation != null) {
                toolbarTitle = conversation.getRecipientName();
            } else {
                LogUtils.log(MessageListFragment.class, "RecipientName and conversation are null.");
                return null;
            }
        }
        return toolbarTitle;
    }

    @Override
    public CharSequence actionBarSubTitle() {
        CharSequence subtitle = null;
        // Only group chats that already have a Realm row get a subtitle of joined participant
        // names; personal chats and unknown groups get null.
        if (conversationType == Conversation.Type.GROUP.getType() && conversation != null) {
            subtitle = RealmConversationUtils.joinGroupParticipantNames(conversation);
        }
        return subtitle;
    }

    @Override
    public boolean onTitleClick() {
        // For groups recipientUid is the group id, so it opens that group's info. Returning false
        // for personal chats leaves the click unhandled.
        if (conversationType == Conversation.Type.GROUP.getType()) {
            utkActivity.switchFragments(GroupInfoFragment.newInstance(recipientUid));
            return true;
        }
        return false;
    }

    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);
        // The search and add-content items are set up by the base fragment; they are hidden here,
        // and the null checks cover the case where they were never created.
        if (menu == null) {
            return;
        } else if (itemSearch != null) {
            itemSearch.setEnabled(false).setVisible(false);
        }
        if (itemAddContent != null) {
            itemAddContent.setEnabled(false).setVisible(false);
        }
        // The findItem check stops repeated addMenuItems calls from adding duplicate wallpaper
        // entries; the item sits at order 30 and only in the overflow menu.
        if (menu.findItem(io.utk.R.id.menu_change_wallpaper) == null) {
            menu.add(Menu.NONE, io.utk.R.id.menu_change_wallpaper, 30,
                    io.utk.creator.skin.R.string.conversations_chat_change_wallpaper)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Request code 804 is what onActivityResult routes to onWallpaperImagePicked. Returning
        // true consumes the click; every other item goes to the superclass.
        if (item.getItemId() == io.utk.R.id.menu_change_wallpaper) {
            showImagePicker(804);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores state only when all three keys are present, which onSaveInstanceState always
        // writes together. The draft text is restored later, in onViewCreated, because the input
        // view does not exist yet.
        if (savedInstanceState == null) {
            return;
        } else if (savedInstanceState.containsKey("MessageListFragment:recipientUid") &&
                savedInstanceState.containsKey("MessageListFragment:recipientName") &&
                savedInstanceState.containsKey("MessageListFragment:conversationType")) {
            recipientUid = savedInstanceState.getLong("MessageListFragment:recipientUid");
            recipientName = savedInstanceState.getString("MessageListFragment:recipientName");
            conversationType = savedInstanceState.getInt("MessageListFragment:conversationType");
        }
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the chat layout and binds the views that the rest of the fragment reads.
        View view = inflater.inflate(io.utk.creator.skin.R.layout.layout_messaging, container, false);
        ivBackgroundMessage = (ImageView) view.findViewById(io.utk.R.id.layout_messaging_iv_background_message);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(io.utk.creator.skin.R.id.layout_messaging_swipe_refresh);
        recyclerView = (RecyclerView) view.findViewById(io.utk.R.id.layout_messaging_recycler_view);
        etMessage = (EditText) view.findViewById(io.utk.creator.skin.R.id.layout_messaging_et_message);
        btnSend = (ImageButton) view.findViewById(io.utk.creator.skin.R.id.layout_messaging_btn_send);
        btnImage = (ImageButton) view.findViewById(io.utk.creator.skin.R.id.layout_messaging_btn_image);

        // Both buttons share this fragment's onClick, which tells them apart by view id.
        btnSend.setOnClickListener(this);
        btnImage.setOnClickListener(this);

        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The image button shows only while the input is empty and the user's rank is at
                // least 2. For example, a rank 3 user sees it on an empty field and loses it after
                // typing "h"; a rank 1 user never sees it here.
                if (s.length() == 0 && utkActivity.currentUser != null &&
                        utkActivity.currentUser.getRank() >= 2) {
                    btnImage.setVisibility(View.VISIBLE);
                } else {
                    btnImage.setVisibility(View.GONE);
                }
            }
        });
        etMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action goes through the same onClick path as the send
                // button, so both apply the same validation in send.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onClick(btnSend);
                    return true;
                }
                return false;
            }
        });
        // Layout transitions on the button row animate the image button appearing and
        // disappearing.
        if (Constants.ENABLE_ANIMATIONS) {
            ViewUtils.enableLayoutTransitions((ViewGroup) btnImage.getParent());
        }
        // Pull-to-refresh calls load again, which re-posts the fetch request and re-parses the
        // response.
        ViewUtils.initSwipeRefreshLayoutColors(swipeRefreshLayout)
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override public void onRefresh() {
                        load();
                    }
                });
        // If Realm is missing or closed when the view is built, the error is posted so it runs
        // after the view is attached; the view is still returned.
        if (utkActivity.realm == null || utkActivity.realm.isClosed()) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    showError(true, "Failed to load database. " +
                            "Please contact support@chatapp.example with your device model.");
                }
            });
            LogUtils.log(MessageListFragment.class, "Failed to load realm");
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here rather than in init because loadWallpaper needs getView(), which is only
        // non-null after init has returned.
        loadWallpaper();
        if (savedInstanceState != null &&
                savedInstanceState.containsKey("MessageListFragment:currentMessageInput")) {
            final String lastInputText = savedInstanceState.getString(
                    "MessageListFragment:currentMessageInput", "");
            // The restore is posted to the input's queue and guarded by isLiving. setSelection
            // puts the cursor at the end; for example, a saved "hel" comes back with the cursor at
            // 3.
            etMessage.post(new Runnable() {
                @Override public void run() {
                    if (!isLiving()) return;
                    etMessage.setText(lastInputText);
                    etMessage.setSelection(lastInputText.length());
                }
            });
        }
        // Make one Realm query to re-use the conversation model
        if (utkActivity.realm != null && utkActivity.currentUser != null) {
            // Looks up the row by the current user's uid, the int type and recipientUid; findFirst
            // gives null when no row matches.
            conversation = utkActivity.realm
                    .where(RealmConversation.class).equalTo("meUid", utkActivity.currentUser.getUid()).and()
                    .equalTo("type", conversationType).and()
                    .equalTo("recipientUid", recipientUid).findFirst();
            if (conversation == null) {
                LogUtils.log(MessageListFragment.class, "No messages exchanged with this user yet.");
            } else {
                // When a row is found, its stored uid and name replace the passed values, which
                // then feed the title, the requests and the saved state.
                recipientUid = conversation.getRecipientUid();
                recipientName = conversation.getRecipientName();
            }
        } else {
            LogUtils.log(MessageListFragment.class,  "Can't load conversation because currentUser == null");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved name prefers the Realm conversation's name. The draft is saved as an empty
        // string if the views were never created.
        outState.putLong("MessageListFragment:recipientUid", recipientUid);
        outState.putString("MessageListFragment:recipientName",
                conversation == null ? recipientName : conversation.getRecipientName());
        outState.putInt("MessageListFragment:conversationType", conversationType);
        outState.putString("MessageListFragment:currentMessageInput",
                etMessage == null ? "" : etMessage.getText().toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes both listeners that getMessages added: the empty-state one and the scroll-to-end
        // one. The isValid check skips results whose Realm is already closed.
        if (getMessages() != null && getMessages().isValid()) {
            getMessages().removeAllChangeListeners();
        }
        LocalImageDownloaderView.cancelAll();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arriving after the fragment is gone are ignored. Only RESULT_OK results with a
        // "single_path" extra are handled: 803 comes from the image button and sends a picture,
        // and 804 comes from the menu and sets the wallpaper.
        if (!isLiving()) {
            return;
        }
        String path;
        if (resultCode == Activity.RESULT_OK && data.hasExtra("single_path")) {
            path = data.getStringExtra("single_path");
            switch (requestCode) {
                case 803:
                    onImagePicked(path);
                    break;
                case 804:
                    onWallpaperImagePicked(path);
                    break;
                default:
                    LogUtils.log(MessageListFragment.class, "Unknown requestCode in onActivityResult");
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Both buttons hide the keyboard first. The image button opens the picker with 803; the
        // send button sends a TEXT message with no file.
        if (v.getId() == btnImage.getId()) {
            Helper.hideKeyboard(getActivity());
            showImagePicker(803);
        } else if (v.getId() == btnSend.getId()) {
            Helper.hideKeyboard(getActivity());
            send(MessageType.TEXT, null);
        }
    }

    @Override
    public void load() {
        // Runs its checks in order: fragment alive, user logged in, API status below 2, and
        // message query available. Each failed check shows an error or returns before any network
        // request is made.
        if (!isLiving()) {
            return;
        } else if (utkActivity.currentUser == null) {
            showError(true, getString(io.utk.creator.skin.R.string.conversations_login_or_register_first));
            return;
        } else if (utkActivity.currentUser.getRank() >= 2) {
            btnImage.setVisibility(View.VISIBLE);
        }
        myName = utkActivity.currentUser.getName();
        // An API status of 2 or more is treated as heavy load: an error is shown and no request is
        // sent.
        if (utkActivity.utkApplication.API_STATUS >= 2) {
            showError(true, getString(io.utk.creator.skin.R.string.failure_heavy_load_body));
            return;
        }
        final RealmResults<Message> cachedMessages = getMessages();
        // getMessages returns null when Realm is missing or closed, and it has already shown an
        // error in that case. So when Realm is open here, the null came from an unsupported
        // conversation type.
        if (cachedMessages == null) {
            if (utkActivity.realm != null && !utkActivity.realm.isClosed()) {
                LogUtils.log(MessageListFragment.class, "Can't handle conversation type " + conversationType);
                showError(true, getString(io.utk.creator.skin.R.string.conversations_error_unsupported_type_long));
            }
            return;
        }
        // An empty cache shows the full progress view; a non-empty one keeps the cached list on
        // screen with only the refresh spinner.
        if (cachedMessages.isEmpty()) {
            LogUtils.logv(MessageListFragment.class, "No messages in cache loading initial message loading.");
            setUpList();
            showProgress(true);
        } else {
            swipeRefreshLayout.setRefreshing(true);
            setUpList();
        }
        Builders.Any.M request;
        String recipient = Long.toString(recipientUid);
        LogUtils.logv(MessageListFragment.class, "recipient: " + recipient);
        // Picks the endpoint and id parameter by type: personal sends recipientUid as "friend",
        // group sends it as "groupId".
        if (conversationType == Conversation.Type.PERSONAL.getType()) {
            request = Ion.with(getActivity()).load(API.URL_USER_MESSAGING_GET)
                    .setMultipartParameter("friend", Long.toString(recipientUid));
        } else if (conversationType == Conversation.Type.GROUP.getType()) {
            request = Ion.with(getActivity()).load(API.URL_MESSAGING_GROUP_GET)
                    .setMultipartParameter("groupId", Long.toString(recipientUid));
        } else {
            LogUtils.log(MessageListFragment.class, "Can't handle conversation type " + conversationType);
            showError(true, getString(io.utk.creator.skin.R.string.conversations_error_unsupported_type_long));
            return;
        }

        // Both endpoints get the same credentials: the user's uid as "me" and the session token.
        request.setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
                .setMultipartParameter("token", utkActivity.currentUser.getToken())
                .asString().setCallback(new FutureCallback<String>() {
            @Override @DebugLog
            public void onCompleted(Exception e, String result) {
                // Responses that arrive after the fragment is gone are dropped.
                if (!isLiving()) return;
                if (e == null && !TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // Only success 1 with code 200 is parsed. ChatParserTransaction receives
                        // the user's uid, name and the JSON, and runs as an asynchronous Realm
                        // transaction. Its success callback posts setUpList and stops the spinner
                        // through the view's queue so they run on the UI thread.
                        if (json.getInt("success") == 1 && json.getInt("code") == 200) { // response ok
                            utkActivity.realm.executeTransactionAsync(
                                    new ChatParserTransaction(utkActivity.currentUser.getUid(),
                                            utkActivity.currentUser.getName(), json,
                                            new Function0<Unit>() {
                                                @Override
                                                public Unit invoke() {
                                                    swipeRefreshLayout.post(new Runnable() {
                                                        @Override public void run() {
                                                            setUpList();
                                                            swipeRefreshLayout.setRefreshing(false);
                                                        }
                                                    });
                                                    return null;
                                                }
                                            },
                                            new Function1<Throwable, Unit>() {
                                                @Override
                                                public Unit invoke(final Throwable throwable) {
                                                    LogUtils.log(MessageListFragment.class,
                                                            "Failed to parse message list.", throwable);
                                                    recyclerView.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // On a parse failure, a full error screen is shown
                                                            // only when there is nothing cached; otherwise a
                                                            // snackbar appears and the existing messages stay
                                                            // visible.
                                                            if (getMessages().isEmpty()) {
                                                                showError(true, throwable.getLocalizedMessage());
                                                            } else {
                                                                Snackbar.make(recyclerView, io.utk.creator.skin.R.string.conversations_chat_error_load_generic, Snackbar.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                                    return null;
                                                }
                                            }));
                        } else {
                            // Any other success or code value is only logged, and the spinner
                            // stops.
                            LogUtils.log(MessageListFragment.class, "No messages found");
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        // Runs in both branches, so the main layout replaces the progress view
                        // while an asynchronous parse may still be running.
                        showMain(true);
                    } catch (JSONException e2) {
                        // Malformed JSON or missing keys use the same split: an error screen when
                        // the cache is empty, a snackbar otherwise.
                        LogUtils.log(MessageListFragment.class, "Failed to get message list.", e2);
                        if (getMessages() != null && getMessages().isEmpty()) {
                            showError(true, e2.getLocalizedMessage());
                        } else {
                            Snackbar.make(recyclerView, io.utk.creator.skin.R.string.conversations_chat_error_load_generic, Snackbar.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // A network error or an empty body uses the same split; the shown text falls
                    // back to a fixed message when no exception was given.
                    LogUtils.log(MessageListFragment.class, "Failed to get message list.", e);
                    if (getMessages() != null && getMessages().isEmpty()) {
                        showError(true, e != null ? e.getMessage() : "No Error Message.");
                    } else {
                        Snackbar.make(recyclerView, io.utk.creator.skin.R.string.conversations_chat_error_load_generic, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @DebugLog
    private void setUpList() {
        // Safe to call repeatedly: the adapter is created once over the cached results and
        // attached once. Later calls only switch to the main layout.
        if (!isLiving()) {
            return;
        }
        showMain(true);

        if (adapter == null) {
            adapter = new MessagesAdapter(utkActivity.currentUser.getUid(), getMessages());
            adapter.setOnItemClickListener(this);
        }
        if (recyclerView.getAdapter() == null) {
            LinearLayoutManager layout = new LinearLayoutManager(getActivity());
            // Stacking from the end starts the list at the bottom, where the newest message sits
            // because getMessages sorts by time ascending.
            layout.setStackFromEnd(true);
            recyclerView.setLayoutManager(layout);
            recyclerView.setHasFixedSize(false);
            recyclerView.setAdapter(adapter);

            // The showcase overlay is shown only the first time the adapter is attached.
            showShowcaseOverlay();
        }
    }

    /**
     * Builds the multipart request first: receiver is recipientUid, receiverType is the int
     * conversation type, and "me" and token are added. Validation comes after, and any failure
     * returns before the progress dialog is shown.
     */
    private void send(MessageType type, File file) {
        if (!isLiving()) {
            return;
        }
        final ProgressDialog progressDialog = ProgressDialogUtils
                .make(getActivity(), io.utk.creator.skin.R.string.conversations_chat_sending_progress);
        Builders.Any.M request = Ion.with(getActivity()).load(API.URL_USER_MESSAGING_ADD)
                .uploadProgressDialog(progressDialog)
                .setMultipartParameter("receiver", Long.toString(recipientUid))
                .setMultipartParameter("receiverType", Integer.toString(conversationType))
                .setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()));

        request.setMultipartParameter("token", utkActivity.currentUser.getToken());

        if (type == MessageType.TEXT) {
            // The text is trimmed first, so "   " becomes empty and gets the no-message error.
            // Text outside the 1 to 512 range passed to Helper.checkLength gets the too-long
            // error.
            String message = etMessage.getText().toString().trim();
            if (TextUtils.isEmpty(message)) {
                etMessage.setError(getString(io.utk.creator.skin.R.string.conversations_chat_error_no_message));
                return;
            } else if (!Helper.checkLength(message, 1, 512)) {
                etMessage.setError(getString(io.utk.creator.skin.R.string.conversations_chat_error_message_too_long));
                return;
            } else {
                request.setMultipartParameter("message", message);
            }
            // Text uploads use an indeterminate dialog. Image uploads use a determinate one
            // starting at 0, which the dialog given to uploadProgressDialog then advances.
            progressDialog.setIndeterminate(true);
        } else if (type == MessageType.IMAGE) {
            // The image must be an existing, readable, non-empty file. The message field is the
            // fixed text "Image" and the file goes in the "image" part.
            if (file == null || !file.isFile() || !file.canRead() || file.length() == 0) {
                LogUtils.log(MessageListFragment.class, "Invalid image file supplied to send function (" + file + ")");
                etMessage.setError("Invalid image file");
                return;
            } else {
                request.setMultipartParameter("message", "Image");
                request.setMultipartFile("image", file);
            }
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0);
        }
        progressDialog.show();
        request.asString().setCallback(new FutureCallback<String>() {
            @Override @DebugLog
            public void onCompleted(Exception e, String result) {
                if (!isLiving()) {
                    return;
                }
                // The dialog is cancelled before the result is inspected, so it closes on every
                // outcome.
                ProgressDialogUtils.cancel(progressDialog);
                if (e == null && !TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // A send succeeds only with code 201. The input is then cleared and load
                        // runs, so the new message comes back through the server fetch. Other
                        // responses show the server's message and code.
                        if (json.getInt("success") == 1 && json.getInt("code") == 201) {
                            Snackbar.make(swipeRefreshLayout, io.utk.creator.skin.R.string.conversations_chat_sending_success, Snackbar.LENGTH_SHORT).show();
                            etMessage.setText("");
                            load();
                        } else {
                            Helper.showErrorAlert(getActivity(), json.getString("message") + "\n\nCode: " + json.getString("code"));
                        }
                    } catch (JSONException e2) {
                        LogUtils.log(MessageListFragment.class, getString(io.utk.creator.skin.R.string.conversations_chat_sending_error), e2);
                        Helper.showErrorAlert(getActivity(), e2.getLocalizedMessage(), e2, true);
                    }
                } else {
                    LogUtils.log(MessageListFragment.class, getString(io.utk.creator.skin.R.string.conversations_chat_sending_error), e);
                    Helper.showErrorAlert(getActivity(), e != null ? e.getMessage() : "No Error Message.", e, true);
                }
            }
        });
    }

    @Override
    public void onMessageClick(Message message) {
        // Only image messages respond to a tap, using image data parsed from the message.
        if (message.getType() == MessageType.IMAGE) {
            onImageClick(message, ImageMessageData.fromJson(message));
        }
    }

    @Override
    public void onMessageLongClick(Message message) {
        if (!isLiving()) {
            return;
        }
        // A long press opens the message context menu, but only while the fragment is alive.
        MessageContextMenu.show(getActivity(), message);
    }

    @Override
    public void onAvatarClick(Message message) {
        // Opens the sender's user content tabs, tagged with the sender's uid as a string.
        utkActivity.switchFragments(UserContentTabs.newInstance(
                message.getSenderUid(), message.getSenderName()),
                Long.toString(message.getSenderUid()), true);
    }

    @Override
    public void onImageClick(Message message, ImageMessageData imageMessageData) {
        // Prefers the downloaded local file; otherwise the dialog loads the image's remote URL.
        if (MessageListUtilities.isImageDownloaded(message)) {
            // Load offline image file
            new PhotoViewDialog(utkActivity, MessageListUtilities.getImageFilePath(message)).show();
        } else { // Load remote URL
            new PhotoViewDialog(utkActivity, imageMessageData.getUrl()).show();
        }
    }

    @Override
    public int actionBarColor() {
        return -12876154;
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    private void showShowcaseOverlay() {
        // Sets up two showcase steps: one pointing at the send button and one at the image button.
        ShowcaseOverlay.show(this, new ShowcaseOverlay.ShowcaseTarget(1, btnSend, getString(io.utk.creator.skin.R.string.showcase_chat_send_message_title),
                getString(io.utk.creator.skin.R.string.showcase_chat_send_message_subtitle)),
                new ShowcaseOverlay.ShowcaseTarget(3, btnImage, getString(io.utk.creator.skin.R.string.showcase_chat_send_image_title),
                        getString(io.utk.creator.skin.R.string.showcase_chat_send_image_subtitle)));
    }

    private void loadWallpaper() {
        if (!isLiving()) {
            return;
        }
        // Does nothing if the layout has no wallpaper view. Glide center-crops the wallpaper file
        // and falls back to a bundled drawable when loading fails, for example when no wallpaper
        // has been saved. The lastModified signature gives a rewritten file a new cache key, and a
        // 1% thumbnail shows first.
        ImageView ivWallpaper = (ImageView) getView().findViewById(io.utk.R.id.layout_messaging_iv_background_wallpaper);
        if (ivWallpaper != null) {
            GlideApp.with(this).load(WALLPAPER_FILE)
                    .error(GlideApp.with(this)
                            .load(com.appnext.R.drawable.apnxt_loader)
                            .centerCrop())
                    .centerCrop()
                    .signature(new ObjectKey(WALLPAPER_FILE.lastModified()))
                    .thumbnail(0.01f)
                    .into(ivWallpaper);
        }
    }

    private void showImagePicker(int requestCode) {
        // Starts an activity for a custom pick action, limited to one package; the request code
        // comes back in onActivityResult. The tracker event is sent when the picker opens, whether
        // or not an image is then picked.
        startActivityForResult(new Intent("luminous.ACTION_PICK")
                .putExtra("color", -12876154)
                .setPackage("io.utk.creator.skin"),
                requestCode);
        utkActivity.utkApplication.sendTrackerEvent(
                new HitBuilders.EventBuilder().setCategory("Chat Wallpaper Image").setAction("Picker opened").build());
    }

    private void onImagePicked(String imagePath) {
        final File imageFile = new File(imagePath);
        // The picked file must exist and be non-empty, and both sides must be at least 32 pixels.
        // For example, a 640x20 image is rejected as too small.
        if (!imageFile.isFile() || imageFile.length() == 0) {
            Snackbar.make(swipeRefreshLayout, io.utk.creator.skin.R.string.conversations_chat_error_image_invalid, Snackbar.LENGTH_LONG).show();
            return;
        }
        final Pair<Integer, Integer> wh = ImageUtils.getBitmapSizeFromFile(imageFile);
        final int w = wh.first;
        final int h = wh.second;
        if (w < 32 || h < 32) {
            Snackbar.make(swipeRefreshLayout, io.utk.creator.skin.R.string.conversations_chat_error_image_too_small, Snackbar.LENGTH_LONG).show();
            return;
        }
        // Compress a copy of original to the external cache dir
        final File previewFile = new File(getContext().getExternalCacheDir(),
                                          Integer.toString(imageFile.getAbsolutePath().hashCode()));
        // Fits the bitmap inside 1024x1024 without cropping; for example, 4000x3000 becomes
        // 1024x768. The result is saved to the preview file.
        GlideApp.with(this)
                .asBitmap()
                .load(imageFile)
                .override(1024)
                .centerInside()
                .into(new GlideFileTarget(previewFile, 1024) {
                    @Override
                    public void onFileSaved(final File file) {
                        if (!isLiving()) {
                            return;
                        }
                        // The preview dialog shows the compressed file, and confirming sends that
                        // file rather than the original. Cancelling only sends a tracker event.
                        AppCompatImageView imageView = new AppCompatImageView(getActivity());
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        Picasso.get().load(file)
                                .placeholder(io.utk.creator.skin.R.drawable.utk_img_placeholder_small)
                                .into(imageView);

                        // attempt to send
                        new AlertDialog.Builder(getActivity())
                                .setTitle(io.utk.creator.skin.R.string.conversations_chat_send_image_preview_title)
                                .setView(imageView)
                                .setPositiveButton(io.utk.creator.skin.R.string.generic_send, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                                                .setCategory("Chat Send Image").setAction("Send confirmed").build());
                                        send(MessageType.IMAGE, file);
                                    }
                                })
                                .setNegativeButton(io.utk.creator.skin.R.string.generic_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                                                .setCategory("Chat Send Image").setAction("Preview cancelled").build());
                                    }
                                }).show();
                        utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
                                .setCategory("Chat Send Image").setAction("Preview shown").build());
                    }

                    @Override
                    public void onFileSaveError(Throwable throwable) {
                        if (!isLiving()) {
                            return;
                        }
                        // Compression failure shows an alert naming the original file.
                        Helper.showErrorAlert(getActivity(), getString(io.utk.creator.skin.R.string.conversations_chat_error_image_compress_failure, imageFile), throwable, true);
                    }
                });
    }

    private void onWallpaperImagePicked(String imagePath) {
        utkActivity.utkApplication.sendTrackerEvent(
                new HitBuilders.EventBuilder().setCategory("Chat Wallpaper Image").setAction("Image picked").build());
        final File imageFile = new File(imagePath);
        if (!imageFile.isFile() || imageFile.length() == 0) {
            Snackbar.make(swipeRefreshLayout, io.utk.creator.skin.R.string.conversations_chat_error_image_invalid, Snackbar.LENGTH_LONG).show();
            return;
        }
        final Pair<Integer, Integer> wh = ImageUtils.getBitmapSizeFromFile(imageFile);
        final int w = wh.first;
        final int h = wh.second;
        if (w < 32 || h < 32) {
            Snackbar.make(swipeRefreshLayout, io.utk.creator.skin.R.string.conversations_chat_error_image_too_small, Snackbar.LENGTH_LONG).show();
            return;
        }
        // Uses the same fit inside 1024x1024, but writes straight to the shared wallpaper file.
        GlideApp.with(this)
                .asBitmap()
                .load(imageFile)
                .override(1024)
                .centerInside()
                .into(new GlideFileTarget(WALLPAPER_FILE, 1024) {
                    @Override
                    public void onFileSaved(File file) {
                        if (!isLiving()) {
                            return;
                        }
                        // Updating the modification time changes the Glide signature in
                        // loadWallpaper, so the new file is read instead of a cached image.
                        WALLPAPER_FILE.setLastModified(System.currentTimeMillis());
                        loadWallpaper();
                        utkActivity.utkApplication.sendTrackerEvent(
                                new HitBuilders.EventBuilder().setCategory("Chat Wallpaper Image").setAction("Image saved and set").build());
                    }

                    @Override
                    public void onFileSaveError(Throwable throwable) {
                        if (!isLiving()) {
                            return;
                        }
                        // Also updates the modification time and reloads on failure, so whatever
                        // is now on disk is read again before the error alert appears.
                        WALLPAPER_FILE.setLastModified(System.currentTimeMillis());
                        loadWallpaper();
                        Helper.showErrorAlert(getActivity(), getString(io.utk.creator.skin.R.string.conversations_chat_error_image_compress_failure, imageFile), throwable, true);
                        utkActivity.utkApplication.sendTrackerEvent(
                                new HitBuilders.EventBuilder().setCategory("Chat Wallpaper Image").setAction("Image save error: " + throwable.getLocalizedMessage()).build());
                    }
                });
    }

    private RealmResults<Message> getMessages() {
        // Returns null for no user, for a missing or closed Realm (after showing an error) and for
        // an unsupported type. Otherwise it builds the query once; later calls return the cached
        // results even if recipientUid has changed since.
        if (utkActivity.currentUser == null) {
            return null;
        }
        if (utkActivity.realm == null) {
            LogUtils.log(ConversationListFragment.class, "Can't load conversations because Realm instance is null.");
            showError(true, "Failed to load database. Please contact support@chatapp.example with your device model.");
            return null;
        } else if (utkActivity.realm.isClosed()) {
            LogUtils.log(ConversationListFragment.class, "Can't load conversations because Realm instance is already closed.");
            showError(true, "Failed to access database. Please try restarting the app and contact support@chatapp.example if the problem persists.");
            return null;
        }
        if (messages == null) {
            if (conversationType == Conversation.Type.PERSONAL.getType()) {
                // A personal chat keeps rows with status above 0 and this type, sent in either
                // direction between the two users, oldest first. With me = 7 and recipient = 9,
                // messages 7→9 and 9→7 match, but 7→8 does not.
                messages = utkActivity.realm
                        .where(Message.class).greaterThan("status", 0).and()
                        .equalTo("conversationTypeId", conversationType)
                        .and().beginGroup()
                            .beginGroup()
                                .equalTo("senderUid", utkActivity.currentUser.getUid())
                                .equalTo("receiverUid", recipientUid)
                            .endGroup()
                            .or()
                            .beginGroup()
                                .equalTo("senderUid", recipientUid)
                                .equalTo("receiverUid", utkActivity.currentUser.getUid())
                            .endGroup()
                        .endGroup()
                        .sort("time", Sort.ASCENDING).findAll();
            } else if (conversationType == Conversation.Type.GROUP.getType()) {
                // A group chat matches every row addressed to the group id, whatever the sender.
                messages = utkActivity.realm
                        .where(Message.class).greaterThan("status", 0).and()
                        .equalTo("conversationTypeId", conversationType)
                        .and().beginGroup()
                            .equalTo("receiverUid", recipientUid)
                        .endGroup()
                        .sort("time", Sort.ASCENDING).findAll();
            } else {
                LogUtils.log(MessageListFragment.class, "Can't query messages for unsupported conversation type " + conversationType);
                return null;
            }
            // Listeners are attached only when the query is first built, which keeps them from
            // being added twice. The scroll listener is bound to the current recyclerView.
            messages.addChangeListener(showEmptyLayoutListener);
            messages.addChangeListener(new RecyclerViewUtils.ScrollToEndOnInsertionChangeListener(recyclerView));
            // apply the initial empty state
            showEmptyLayoutListener.onChange(messages);
        }

        return messages;
    }
}
