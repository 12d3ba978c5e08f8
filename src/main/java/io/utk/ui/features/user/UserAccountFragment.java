/*
 * Shows one user's profile. It fetches the user by id or reuses a saved copy, then fills in
 * counters, images, rank and bio, and offers follow, block, chat and diamond gifting. Accounts
 * holding permission 9 also get rank change and suspension. init only inflates and wires views;
 * load decides whether a fetch is needed and passes the user to populateViews, which sets the
 * screen up for either an own profile or someone else's. The follow, block, diamond, rank and
 * suspend actions are Ion requests carrying a "me" uid and a "token", and each Ion callback checks
 * isLiving before touching views. The user, userId and recommended users are kept across
 * recreation in the saved-instance bundle.
 */
package io.utk.ui.features.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.google.android.gms.analytics.HitBuilders;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.common.StartSnapHelper;
import io.utk.common.Toast;
import io.utk.common.showcase.ShowcaseOverlay;
import io.utk.content.GetContent;
import io.utk.content.GetContentListener;
import io.utk.creator.skin.R;
import io.utk.ui.adapter.RanksAdapter;
import io.utk.ui.features.messaging.MessageListFragment;
import io.utk.ui.features.user.adapter.RecommendedUser;
import io.utk.ui.features.user.adapter.RecommendedUsersAdapter;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.ui.features.user.model.User;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.UserPermissions;
import io.utk.util.ViewUtils;
import io.utk.widget.PhotoViewDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Id of the profile to show. newInstance assigns it directly instead of through fragment
     * arguments, so it survives recreation only through the "UserAccountFragment:uid" bundle
     * entry. load and populateViews do nothing while it is 0.
     */
    private long userId;
    /**
     * Profile from the server or from saved state. It is null until the GetContent callback
     * delivers a User, and most click handlers read it.
     */
    private User user;

    private ImageView ivAvatar;
    private ImageView ivBanner;
    private ImageView ivIconChat;
    private ImageView ivIconBlock;
    private ImageView ivRankBadge;
    private LinearLayout layoutFollowers;
    private LinearLayout layoutLikes;
    private LinearLayout layoutDiamonds;
    private LinearLayout layoutSendDiamonds;
    private LinearLayout layoutRank;
    private LinearLayout layoutOpenChat;
    private Group layoutModeration;
    private RecyclerView recyclerViewRecommendations;
    private Button btnFollow;
    private Button btnEdit;
    private Button btnSuspend;
    private Button btnChangeRank;
    private Button btnInfo;
    private TextView tvDisplayName;
    private TextView tvFollowers;
    private TextView tvTotalLikes;
    private TextView tvDiamonds;
    private TextView tvSendDiamonds;
    private TextView tvRankName;
    private TextView tvLastSeen;
    private TextView tvFirstSeen;
    private TextView tvBio;

    /**
     * Suggestions fetched after a successful follow, with the viewed user left out. They are saved
     * in the bundle so load can redraw them without another request.
     */
    private ArrayList<RecommendedUser> recommendedUsers;

    /**
     * Only the id is set here; the profile itself is fetched later by load.
     */
    public static UserAccountFragment newInstance(long userId) {
        UserAccountFragment fragment = new UserAccountFragment();
        fragment.userId = userId;
        return fragment;
    }

    /**
     * Null until the user is loaded; after that the display name becomes the title.
     */
    @Override
    public CharSequence actionBarTitle() {
        return user == null ? null : user.getDisplayName();
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    /**
     * The same colour value also tints the progress wheel, the links in the bio and the user lists
     * opened from the followers counter.
     */
    @Override
    public int actionBarColor() {
        return -12876154;
    }

    @Override
    public void initActionBar() {

    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to an error layout when there are no accounts, no active account or logged-in
        // users, or when the application's API_STATUS is 2 or more. No profile view fields are
        // assigned in this branch.
        if (utkActivity.utkAccounts == null || utkActivity.utkAccounts.length == 0 || utkActivity.currentUserAccount == null || utkActivity.currentUser == null || utkActivity.loggedInUsers == null || utkActivity.loggedInUsers.isEmpty() || utkActivity.utkApplication.API_STATUS >= 2) {
            View view = inflater.inflate(R.layout.include_failure, container, false);
            view.findViewById(io.utk.R.id.layout_error_layout).setVisibility(View.VISIBLE);
            view.findViewById(io.utk.R.id.layout_error_layout).bringToFront();
            // When both conditions hold, the heavy-load message wins over the login prompt.
            if (utkActivity.utkApplication.API_STATUS >= 2) {
                ((TextView) view.findViewById(io.utk.R.id.layout_error_text)).setText(R.string.failure_heavy_load_body);
            } else {
                ((TextView) view.findViewById(io.utk.R.id.layout_error_text)).setText(R.string.account_login_register_first);
            }

            return view;
        }

        // Reads back what onSaveInstanceState stored. The instanceof test skips a stored null,
        // which leaves user null so load fetches it again.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("UserAccountFragment:user") && savedInstanceState.getParcelable("UserAccountFragment:user") instanceof User)
                user = (User) savedInstanceState.getParcelable("UserAccountFragment:user");

            if (savedInstanceState.containsKey("UserAccountFragment:uid"))
                userId = savedInstanceState.getLong("UserAccountFragment:uid");

            // A null or empty saved list leaves recommendedUsers unchanged; a non-empty one is
            // copied into a new ArrayList.
            ArrayList<RecommendedUser> tempList = savedInstanceState.getParcelableArrayList("UserAccountFragment:recommendedUsers");
            if (tempList != null && !tempList.isEmpty())
                recommendedUsers = new ArrayList<>(tempList);
        }

        View view = inflater.inflate(R.layout.layout_account, container, false);

        ivAvatar = (ImageView) view.findViewById(io.utk.R.id.layout_account_avatar);
        ivBanner = (ImageView) view.findViewById(io.utk.R.id.layout_account_banner);
        ivIconChat = (ImageView) view.findViewById(io.utk.R.id.layout_account_icon_chat);
        ivIconBlock = (ImageView) view.findViewById(io.utk.R.id.layout_account_icon_block);
        ivRankBadge = (ImageView) view.findViewById(io.utk.R.id.layout_account_rank_badge);
        layoutFollowers = (LinearLayout) view.findViewById(io.utk.R.id.layout_account_followers_container);
        layoutLikes = (LinearLayout) view.findViewById(io.utk.R.id.layout_account_likes_container);
        layoutDiamonds = (LinearLayout) view.findViewById(io.utk.R.id.layout_account_diamonds_container);
        layoutSendDiamonds = (LinearLayout) view.findViewById(io.utk.R.id.layout_account_send_diamonds_container);
        layoutRank = (LinearLayout) view.findViewById(io.utk.R.id.layout_account_rank_container);
        layoutOpenChat = (LinearLayout) view.findViewById(io.utk.R.id.layout_account_open_chat);
        layoutModeration = (Group) view.findViewById(io.utk.R.id.layout_account_user_moderator_actions);
        recyclerViewRecommendations = (RecyclerView) view.findViewById(io.utk.R.id.layout_account_recycler_view_recommendations);

        btnFollow = (Button) view.findViewById(io.utk.R.id.layout_account_btn_follow);
        btnEdit = (Button) view.findViewById(io.utk.R.id.layout_account_btn_edit);
        btnChangeRank = (Button) view.findViewById(io.utk.R.id.layout_account_btn_change_rank);
        btnInfo = (Button) view.findViewById(io.utk.R.id.layout_account_btn_info);
        btnSuspend = (Button) view.findViewById(io.utk.R.id.layout_account_btn_suspend);
        tvDisplayName = (TextView) view.findViewById(io.utk.R.id.layout_account_displayName);
        tvFollowers = (TextView) view.findViewById(io.utk.R.id.layout_account_followers);
        tvTotalLikes = (TextView) view.findViewById(io.utk.R.id.layout_account_total_content_likes);
        tvDiamonds = (TextView) view.findViewById(io.utk.R.id.layout_account_diamonds_count);
        tvSendDiamonds = (TextView) view.findViewById(io.utk.R.id.layout_account_send_diamonds_label);
        tvRankName = (TextView) view.findViewById(io.utk.R.id.layout_account_rank_name);
        tvLastSeen = (TextView) view.findViewById(io.utk.R.id.layout_account_last_seen);
        tvFirstSeen = (TextView) view.findViewById(io.utk.R.id.layout_account_first_seen);
        tvBio = (TextView) view.findViewById(io.utk.R.id.layout_account_bio);

        // All these views share onClick, which tells them apart only by view id. Adding a new
        // clickable view therefore needs both a listener here and a matching case there.
        ViewUtils.ripple(layoutFollowers).setOnClickListener(this);
        ViewUtils.ripple(layoutLikes).setOnClickListener(this);
        ViewUtils.ripple(layoutDiamonds).setOnClickListener(this);
        ViewUtils.ripple(layoutSendDiamonds).setOnClickListener(this);
        ViewUtils.ripple(layoutRank).setOnClickListener(this);
        ViewUtils.ripple(layoutOpenChat).setOnClickListener(this);
        ViewUtils.ripple(ivIconBlock).setOnClickListener(this);
        ViewUtils.ripple(btnFollow).setOnClickListener(this);
        ViewUtils.ripple(btnEdit).setOnClickListener(this);
        ViewUtils.ripple(btnChangeRank).setOnClickListener(this);
        ViewUtils.ripple(btnInfo).setOnClickListener(this);
        ViewUtils.ripple(btnSuspend).setOnClickListener(this);

        // Only the followers counter takes long clicks. A short click opens the followers list and
        // a long click opens the followings list.
        layoutFollowers.setOnLongClickListener(this);

        // The avatar, banner and both seen labels get the shared listener without the ripple
        // wrapper.
        ivAvatar.setOnClickListener(this);
        ivBanner.setOnClickListener(this);

        tvLastSeen.setOnClickListener(this);
        tvFirstSeen.setOnClickListener(this);

        // Raises the avatar using the generic elevation dimension from resources.
        ViewCompat.setElevation(ivAvatar, getResources().getDimensionPixelSize(R.dimen.elevation_generic));

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the three values init reads back, under the same keys. user and recommendedUsers
        // may be null here, and init's checks then leave them unset on restore.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("UserAccountFragment:user", user);
        savedInstanceState.putLong("UserAccountFragment:uid", userId);
        savedInstanceState.putParcelableArrayList("UserAccountFragment:recommendedUsers", recommendedUsers);
    }

    @Override
    public void load() {
        // Returns silently, without showing progress, when there is no id or no active account.
        if (!isLiving() || userId == 0 || utkActivity.currentUser == null)
            return;

        // Under heavy load the error screen replaces both the fetch and any cached user.
        if (utkActivity.utkApplication.API_STATUS >= 2) {
            showError(true, getString(R.string.failure_heavy_load_body));
            return;
        }

        // The moderator group appears when any logged-in account holds permission 9, not only the
        // active one.
        if (!UserPermissions.getUsersWithPermission(utkActivity, 9).isEmpty())
            layoutModeration.setVisibility(View.VISIBLE);

        // A cached or restored user skips the network. After rotation the screen is rebuilt from
        // the saved copy, so its counters are not refreshed.
        if (user != null) {
            populateViews();
        } else {
            // The progress wheel uses the action bar colour while the profile request is pending.
            setProgressWheelColor(actionBarColor());
            showProgress(true);

            // GetContent reports through three callbacks. loadFinished checks isLiving before
            // using the views, and it shows a result that is not a User as error 21 instead of
            // casting it.
            new GetContent().setLoadListener(new GetContentListener() {
                @Override
                public void loadFinished(Exception exception, Object result) {
                    if (!isLiving()) return;

                    if (result instanceof User) {
                        user = (User) result;
                        populateViews();
                    } else {
                        showError(true, "Error Code: 21\n" + "Error Message: " + "The returned Object is not an User Object!\n");
                    }
                }

                @Override
                public void empty() {
                    showEmpty(true);
                }

                @Override
                public void error(Exception e, int error, String errorMessage) {
                    showError(true, "Error Code: " + error + "\nError Message: " + errorMessage + "\n");
                }
            }).getUser(getActivity(), userId, utkActivity.currentUser.getUid(), utkActivity.currentUser.getToken());
        }

        // Recommended users restored from the bundle are drawn whether or not the profile still
        // needs fetching.
        if (recommendedUsers != null && !recommendedUsers.isEmpty())
            displayRecommendedUsers();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case io.utk.R.id.layout_account_avatar:
                if (user != null)
                    (new PhotoViewDialog(utkActivity, user.getAvatarUrl())).show();
                break;
            case io.utk.R.id.layout_account_banner:
                if (user != null)
                    (new PhotoViewDialog(utkActivity, user.getBannerUrl())).show();
                break;
            case io.utk.R.id.layout_account_icon_block:
                blockUser();
                break;
            case io.utk.R.id.layout_account_open_chat:
                // Opens the personal message list with the loaded user, passing the uid as a
                // string as the second argument to switchFragments.
                utkActivity.switchFragments(MessageListFragment.newPersonalInstance(user.getUid(), user.getDisplayName()), Long.toString(user.getUid()), true);
                break;
            case io.utk.R.id.layout_account_followers_container:
                // Builds the followers list URL. The %2$d placeholder is removed from the
                // template, %1$d is filled with userId, and a fresh %1$d is appended for the list
                // fragment. For example, a template of the form "a/%1$d/b/%2$d" with userId 42
                // becomes "a/42/b/%1$d".
                utkActivity.switchFragments(UserListFragment.newInstance(actionBarColor(), 5, String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_USER_FOLLOWERS.replace("%2$d", ""), userId) + "%1$d"));
                break;
            case io.utk.R.id.layout_account_send_diamonds_container:
            // The diamond counter and the send-diamonds row both open the same amount dialog.
            case io.utk.R.id.layout_account_diamonds_container:
                showSendDiamondsDialog();
                break;
            case io.utk.R.id.layout_account_rank_container:
                // Shows the ranks dialog with the viewed user's rank passed in.
                RanksAdapter.showRanksDialog(getActivity(), user.getRank());
                break;
            case io.utk.R.id.layout_account_btn_follow:
                followUser();
                break;
            case io.utk.R.id.layout_account_btn_edit: {
                // Editing is allowed only when a logged-in account has this user's uid. The edit
                // screen receives that account's uid and token, not the active account's.
                LoggedInUser loggedInUser = UserPermissions.getUserWithUid(utkActivity, user.getUid());
                if (loggedInUser != null) {
                    utkActivity.switchFragments(EditAccountFragment.newInstance(loggedInUser.getUid(), loggedInUser.getToken()), true);
                } else {
                    Toast.makeText(getActivity(), "You don't have the necessary permission", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case io.utk.R.id.layout_account_btn_change_rank:
                changeRank();
                break;
            case io.utk.R.id.layout_account_btn_info:
                loadUserDetailedDetails();
                break;
            case io.utk.R.id.layout_account_btn_suspend: {
                final FloatLabeledEditText editText = new FloatLabeledEditText(getActivity());
                // The reason is capped at 100 characters and trimmed before it is sent. The three
                // buttons map to duration codes 1 (24 hours), 2 (7 days) and 3 (1 month), which
                // suspendUser passes on unchanged.
                editText.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                editText.setHint("Reason for suspension");
                int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
                editText.setPadding(padding, 0, padding, padding);
                new AlertDialog.Builder(getActivity()).setTitle("Temporary suspend user").setMessage("For what duration do you want to suspend this user?").setView(editText).setPositiveButton("24 hours", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        suspendUser(1, editText.getTextString().trim());
                    }
                }).setNeutralButton("7 days", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        suspendUser(2, editText.getTextString().trim());
                    }
                }).setNegativeButton("1 month", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        suspendUser(3, editText.getTextString().trim());
                    }
                }).show();
                break;
            }
            // Tapping either seen label switches it between a relative and an absolute date.
            case io.utk.R.id.layout_account_last_seen:
                toggleLastSeen();
                break;
            case io.utk.R.id.layout_account_first_seen:
                toggleFirstSeen();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Builds the followings URL the same way as the followers URL in onClick, with list type 7
        // instead of 5. Returning true consumes the long press, so Android does not also deliver a
        // short click that would open the followers list.
        switch (v.getId()) {
            case io.utk.R.id.layout_account_followers_container:
                utkActivity.switchFragments(UserListFragment.newInstance(actionBarColor(), 7, String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_USER_FOLLOWINGS.replace("%2$d", ""), userId) + "%1$d"));
                return true;
            default:
                return false;
        }
    }

    private void populateViews() {
        // Repeats load's guards because this also runs from the asynchronous fetch callback. The
        // parent fragment must be a UserContentTabs, since it is cast and handed the user.
        if (!isLiving() || user == null || userId == 0 || utkActivity.currentUser == null)
            return;

        final String userString = user.toString();
        LogUtils.logv(UserAccountFragment.class, "Loaded User: " + userString);

        ((UserContentTabs) getParentFragment()).setUser(user);

        // The button label follows the user's follow flag; followUser later changes the flag and
        // the label together.
        if (user.doesFollow()) {
            btnFollow.setText(R.string.generic_unfollow);
        } else {
            btnFollow.setText(R.string.generic_follow);
        }

        tvDisplayName.setText(user.getDisplayName());
        // Counts are shortened by NumberUtils.getHumanReadableCount. The send label embeds the
        // same shortened diamond count in its format string.
        tvFollowers.setText(NumberUtils.getHumanReadableCount(user.getFollowers()));
        tvTotalLikes.setText(NumberUtils.getHumanReadableCount(user.getTotalLikes()));
        tvDiamonds.setText(NumberUtils.getHumanReadableCount(user.getDiamonds()));
        tvSendDiamonds.setText(getString(R.string.account_send_diamonds_button, NumberUtils.getHumanReadableCount(user.getDiamonds())));
        // Ranks start at 1 and the string array starts at 0, so rank 1 reads index 0 and rank 3
        // reads index 2. A rank of 0, or one above the array length, throws
        // ArrayIndexOutOfBoundsException.
        tvRankName.setText(getResources().getStringArray(R.array.ranks_names)[user.getRank() - 1]);
        // Both labels start in relative form and untagged. The toggle methods treat an untagged
        // label as relative for this reason.
        tvLastSeen.setText(getString(R.string.account_last_seen, TimeAgo.using(user.getLastSeen())));
        tvFirstSeen.setText(getString(R.string.account_first_seen, TimeAgo.using(user.getFirstSeen())));

        // The bio is rendered as HTML, with links in the action bar colour.
        ViewUtils.setTextViewHTML(utkActivity, actionBarColor(), tvBio, user.getBioHtml());

        final String avatarUrl = user.getAvatarUrl();
        final String bannerUrl = user.getBannerUrl();
        // The badge URL is the rank template filled with the rank number. The badge loads at once
        // at low priority. The avatar and banner requests are only built here, and are started
        // after the cache decision below.
        final String rankUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_RANK_BADGE, user.getRank());

        final RequestCreator avatarRequest = Picasso.get().load(avatarUrl).priority(Picasso.Priority.HIGH).placeholder(R.drawable.ic_blank_avatar).centerCrop().fit();
        final RequestCreator bannerRequest = Picasso.get().load(bannerUrl).priority(Picasso.Priority.HIGH).placeholder(com.appnext.R.drawable.apnxt_ads_unmute).centerCrop().fit();
        Picasso.get().load(rankUrl).priority(Picasso.Priority.LOW).placeholder(R.drawable.ic_launcher_actionbar).centerInside().fit().into(ivRankBadge);

        // Like the moderator group, the rank button appears when any logged-in account holds
        // permission 9.
        if (!UserPermissions.getUsersWithPermission(utkActivity, 9).isEmpty())
            btnChangeRank.setVisibility(View.VISIBLE);
        // Own-profile test: the viewed uid matches a logged-in account, or user.isMe() is true. In
        // that case follow, block, chat and diamond gifting are hidden. Clearing the chat row's
        // background and listener stops it from acting as a button.
        if (UserPermissions.getUserWithUid(utkActivity, user.getUid()) != null || user.isMe()) {
            btnEdit.setVisibility(View.VISIBLE);
            ivIconBlock.setVisibility(View.GONE);
            btnFollow.setVisibility(View.GONE);
            ivIconChat.setVisibility(View.GONE);
            layoutOpenChat.setBackgroundResource(0);
            layoutOpenChat.setOnClickListener(null);
            getView().findViewById(io.utk.R.id.layout_account_send_diamonds_container_card).setVisibility(View.GONE);
            // Own profile: skip caches so freshly edited images show up
            avatarRequest.memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE);
            bannerRequest.memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE);
        } else {
            // Another user's profile shows follow and the diamond card and hides edit. Both
            // branches set these views explicitly so the layout does not depend on XML defaults.
            btnFollow.setVisibility(View.VISIBLE);
            btnEdit.setVisibility(View.GONE);
            getView().findViewById(io.utk.R.id.layout_account_send_diamonds_container_card).setVisibility(View.VISIBLE);
            PreferenceUtils.getSavedBoolean(getActivity(), "hint_userview_follow");
        }

        // The Picasso loads start only here, after the own-profile branch may have switched off
        // memory and network caching.
        avatarRequest.into(ivAvatar);
        bannerRequest.into(ivBanner);

        // The showcase runs on every populate, after the main content is visible.
        showMain(true);
        showShowcaseView();
    }

    private void blockUser() {
        if (!isLiving()) return;

        // Blocking is refused on your own profile or with no active account. The dialog's buttons
        // pass action 1 (block) or 0 (unblock) to blockTask.
        if (user.isMe() || utkActivity.currentUser == null) return;
        new AlertDialog.Builder(getActivity()).setTitle(R.string.account_block_dialog_title).setMessage(R.string.account_block_dialog_body).setPositiveButton(getString(R.string.generic_block), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                blockTask(1);
            }
        }).setNegativeButton(getString(R.string.generic_unblock), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                blockTask(0);
            }
        }).show();
    }

    private void blockTask(int action) {
        if (!isLiving()) return;

        // A non-cancelable progress dialog blocks the screen until the request completes.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.generic_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The URL is the block template filled with userId, followed by the action and the active
        // account's uid and token as multipart fields.
        Ion.with(getActivity()).load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_BLOCK, userId)).setMultipartParameter("action", Integer.toString(action)).setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid())).setMultipartParameter("token", utkActivity.currentUser.getToken()).asString().setCallback(new FutureCallback<String>() {
            @Override
            @DebugLog
            public void onCompleted(Exception e, String result) {
                if (!isLiving()) return;

                // The progress dialog is closed before any result or error dialog is shown, on
                // every path past the isLiving check.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                if (e == null && !TextUtils.isEmpty(result)) {
                    try {
                        final JSONObject root = new JSONObject(result);

                        // The title depends on "success": 1 gives the success string and any other
                        // value gives the fail string. The server's "message" is shown either way.
                        // A missing key throws JSONException and leads to the parse-error alert,
                        // which includes the raw response.
                        String title = root.getInt("success") == 1 ? getString(R.string.generic_success) : getString(R.string.generic_fail);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        };

                        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(root.getString("message")).setNeutralButton("Done", listener).show();
                    } catch (JSONException jsonException) {
                        Helper.showErrorAlert(getActivity(), "Failed to parse server response\n\n" + result, null, true);
                    }
                } else {
                    // Handles both a transport exception and an empty body; result may be null
                    // here and is appended as text.
                    Helper.showErrorAlert(getActivity(), "Failed to perform task.\n\n" + result, e, true);
                }
            }
        });
    }

    private void followUser() {
        if (!isLiving()) return;

        // The button is disabled before anything else, so repeated taps cannot start a second
        // request while one is pending.
        disableFollowButton();

        // Your own profile and a missing active account both end here with a login prompt, before
        // any request is made.
        if (user.isMe() || utkActivity.currentUser == null) {
            LogUtils.log(UserAccountFragment.class, "No valid User Account Data, can't follow/unfollow.");

            Toast.makeText(getActivity(), R.string.generic_login_register_first, Toast.LENGTH_LONG).show();
            return;
        }

        // The target uid goes into the URL; the acting account's uid and token go in as multipart
        // fields.
        String url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_FOLLOW, userId);
        Builders.Any.M PostBuilder = Ion.with(getActivity()).load(url).setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid())).setMultipartParameter("token", utkActivity.currentUser.getToken());

        PostBuilder.asString().setCallback(new FutureCallback<String>() {
            @Override
            @DebugLog
            public void onCompleted(Exception e, String result) {
                if (!isLiving()) return;

                if (e == null && !TextUtils.isEmpty(result)) {
                    try {
                        final JSONObject root = new JSONObject(result);
                        if (root.getInt("success") == 1) {
                            // The request carries no follow or unfollow flag; "followed" in the
                            // reply gives the new state. The label is shifted by one only when
                            // the local follow flag and the server's answer differ; setFollows
                            // then moves the stored follower count with the flag.
                            if (root.getInt("followed") == 0) {
                                // Example: the user has 10 followers and the local flag says
                                // following; the server answers 0, so the label shows 9. If the
                                // flag was already false, the label stays at 10.
                                if (user.doesFollow()) {
                                    tvFollowers.setText(NumberUtils.getHumanReadableCount(user.getFollowers() - 1));
                                } else {
                                    tvFollowers.setText(NumberUtils.getHumanReadableCount(user.getFollowers()));
                                }

                                user.setFollows(false);
                                btnFollow.setText(R.string.generic_follow);
                                enableFollowButton();

                                utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().setCategory("User").setAction("Unfollow").build());
                                return;
                            } else if (root.getInt("followed") == 1) {
                                // Example: the user has 10 followers and the local flag says not
                                // following; the server answers 1, so the label shows 11. If the
                                // flag was already true, the label stays at 10.
                                if (user.doesFollow()) {
                                    tvFollowers.setText(NumberUtils.getHumanReadableCount(user.getFollowers()));
                                } else {
                                    tvFollowers.setText(NumberUtils.getHumanReadableCount(user.getFollowers() + 1));
                                }

                                user.setFollows(true);
                                btnFollow.setText(R.string.generic_unfollow);

                                enableFollowButton();
                                // A successful follow is the only thing that triggers loading
                                // recommended users.
                                initRecommendedUsers();

                                utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().setCategory("User").setAction("Follow").build());
                                return;
                            } else {
                                // Any "followed" value other than 0 or 1 marks the button as
                                // failed. Control then falls through to the disable call at the
                                // end.
                                btnFollow.setText(R.string.generic_fail);

                                utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().setCategory("User").setAction("FollowFail").build());
                            }
                        } else {
                            // On failure, code 429 or 403 adds an explanatory toast; any other
                            // code only changes the label.
                            btnFollow.setText(R.string.generic_fail);

                            if (root.getInt("success") == 0 && root.getInt("code") == 429) {
                                Toast.makeText(getActivity(), "You're trying to follow too fast. Try again later.", Toast.LENGTH_LONG).show();
                            } else if (root.getInt("success") == 0 && root.getInt("code") == 403) {
                                Toast.makeText(getActivity(), "You can't follow any more users.", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException jsonException) {
                        btnFollow.setText(R.string.generic_fail);
                    }
                } else {
                    btnFollow.setText(R.string.generic_fail);
                }

                // Only the failure paths reach this line, because both success branches return
                // early.
                disableFollowButton();
            }
        });
    }

    private void disableFollowButton() {
        // The disabled look uses secondary gray; enableFollowButton switches back to tertiary
        // gray.
        btnFollow.setTextColor(ContextCompat.getColor(getActivity(), R.color.secondary_gray));
        btnFollow.setEnabled(false);
    }

    private void enableFollowButton() {
        btnFollow.setTextColor(ContextCompat.getColor(getActivity(), R.color.tertiary_gray));
        btnFollow.setEnabled(true);
    }

    private void initRecommendedUsers() {
        // Needs an active account, because the request is keyed by the active account's uid and
        // not by the viewed user's.
        if (!isLiving() || utkActivity.currentUser == null)
            return;

        // Skips the request when suggestions are already visible with an adapter, so repeated
        // follows do not reload them.
        if (recyclerViewRecommendations.getVisibility() == View.VISIBLE && recyclerViewRecommendations.getAdapter() != null)
            return;

        Builders.Any.B builder = Ion.with(getActivity()).load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_USER_RECOMMENDATIONS, utkActivity.currentUser.getUid()));

        builder.asString().setCallback(new FutureCallback<String>() {
            @Override
            @DebugLog
            public void onCompleted(Exception e, String result) {
                if (!isLiving()) return;

                if (e == null && !TextUtils.isEmpty(result))
                    try {
                        final JSONObject root = new JSONObject(result);

                        // Requires both success 1 and code 200. Otherwise the server's "message"
                        // is only logged and the row is hidden below.
                        if (root.getInt("success") == 1 && root.getInt("code") == 200) {

                            // A successful reply replaces the previous list, even when the new
                            // list ends up empty.
                            recommendedUsers = new ArrayList<>();

                            final JSONArray usersArray = root.getJSONArray("users");
                            long uid;
                            for (int i = 0; i < usersArray.length(); i++) {
                                final JSONObject user = usersArray.getJSONObject(i);

                                uid = user.getLong("uid");

                                // The profile being viewed is left out of its own suggestions. For
                                // example, a reply with uids 5, 7 and 9 while viewing 7 keeps 5
                                // and 9.
                                if (uid != userId)
                                    recommendedUsers.add(new RecommendedUser(uid, user.getString("name"), user.getInt("mutualFollowings"), user.getInt("rank"), NumberUtils.getMillisecondsFromTimestamp(user.getString("lastOnline"))));
                            }

                            // The list is shuffled so the order changes with each fetch; the
                            // shuffled order is what gets saved and restored.
                            Collections.shuffle(recommendedUsers);

                            if (!recommendedUsers.isEmpty()) {
                                displayRecommendedUsers();

                                utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().setCategory("Recommended Users").setAction("Show").build());

                                return;
                            }
                        } else {
                            final String errorMessage = root.getString("message");
                            LogUtils.log(UserAccountFragment.class, "Failed to get recommended users. " + errorMessage);
                        }
                    } catch (JSONException jsonException) {
                        LogUtils.log(UserAccountFragment.class, "Failed to get recommended users.", jsonException);
                    }
                else {
                    LogUtils.log(UserAccountFragment.class, "Failed to get recommended users.", e);
                }

                // Reached on every failure and on an empty list; the adapter is cleared and the
                // row is hidden.
                recyclerViewRecommendations.setAdapter(null);
                recyclerViewRecommendations.setVisibility(View.GONE);
            }
        });
    }

    private void displayRecommendedUsers() {
        // A new adapter is built from recommendedUsers on each call; both callers only call this
        // with a non-empty list.
        final RecommendedUsersAdapter adapter = new RecommendedUsersAdapter(recommendedUsers);
        adapter.setClickListener(new Function1<RecommendedUser, Unit>() {
            @Override
            public Unit invoke(RecommendedUser recommendedUser) {
                if (!isLiving()) return null;
                // Clicking a suggestion opens that user's profile tabs and logs a click event.
                utkActivity.switchFragments(UserContentTabs.newInstance(recommendedUser.getUid(), recommendedUser.getDisplayName()), Long.toString(recommendedUser.getUid()), true);

                utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().setCategory("Recommended Users").setAction("Click").build());

                return null;
            }
        });

        // A single-row horizontal grid makes the suggestions scroll sideways. StartSnapHelper is
        // attached to the same RecyclerView.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false);
        (new StartSnapHelper()).attachToRecyclerView(recyclerViewRecommendations);

        // Layout transitions are enabled on the parent only when animations are switched on.
        if (Constants.ENABLE_ANIMATIONS) ViewUtils.enableLayoutTransitions((ViewGroup) recyclerViewRecommendations.getParent());
        recyclerViewRecommendations.setLayoutManager(gridLayoutManager);
        recyclerViewRecommendations.setHasFixedSize(true);
        recyclerViewRecommendations.setAdapter(adapter);
        recyclerViewRecommendations.setVisibility(View.VISIBLE);
    }

    private void showSendDiamondsDialog() {
        // Needs the loaded user for the dialog title and the active account for the confirmation
        // text.
        if (!isLiving() || user == null || utkActivity.currentUser == null)
            return;

        TextInputLayout ilAmount = new TextInputLayout(getActivity());
        ilAmount.addView(new TextInputEditText(getActivity()));
        ilAmount.setHint(getString(R.string.account_send_diamonds_dialog_hint));
        ilAmount.getEditText().setSingleLine();
        // Numeric input with at most 5 characters, so no more than 99999 can be typed.
        ilAmount.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        ilAmount.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        ilAmount.setPadding(padding, 0, padding, padding);

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.account_send_diamonds_dialog_title, user.getDisplayName())).setMessage(R.string.account_send_diamonds_dialog_body).setView(ilAmount).setPositiveButton(R.string.account_send_diamonds_dialog_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is trimmed and validated before parsing. For example, "9" gets the
                // minimum-amount toast, "250" opens the confirmation dialog, and letters get the
                // invalid-input toast.
                if (NumberUtils.isInteger(ilAmount.getEditText().getText().toString().trim())) {

                    int amount = NumberUtils.parseInt(ilAmount.getEditText().getText().toString().trim());

                    // The amount must be between 10 and 100000 inclusive before the confirmation
                    // dialog opens.
                    if (amount < 10) {
                        Toast.makeText(getActivity(), R.string.account_send_diamonds_error_min_amount, Toast.LENGTH_LONG).show();
                    } else if (amount > 100000) {
                        Toast.makeText(getActivity(), R.string.account_send_diamonds_error_max_amount, Toast.LENGTH_LONG).show();
                    } else {

                        // The confirmation names the active account, the amount and the recipient,
                        // in the order the string resource expects.
                        String message = getString(R.string.account_send_diamonds_confirm_dialog_body, utkActivity.currentUser.getName(), amount, user.getDisplayName());
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.account_send_diamonds_confirm_dialog_title).setMessage(message).setPositiveButton(R.string.account_send_diamonds_confirm_dialog_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // sendDiamonds runs only after this second confirmation.
                                // Cancelling here shows a cancelled toast instead.
                                sendDiamonds(amount);
                            }
                        }).setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), R.string.account_send_diamonds_cancelled, Toast.LENGTH_LONG).show();
                            }
                        }).show();
                    }

                } else {
                    Toast.makeText(getActivity(), R.string.account_send_diamonds_error_invalid, Toast.LENGTH_LONG).show();
                }
            }
        }).setNegativeButton(R.string.generic_cancel, negativeListener).show();
    }

    private void sendDiamonds(int amount) {
        if (!isLiving() || utkActivity.currentUser == null)
            return;

        // One progress dialog is handed both to Ion's progress hook and to the callback, which
        // closes it.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.account_send_diamonds_progress));
        progressDialog.show();

        // The recipient is the loaded user's uid in the URL; the amount and the active account's
        // credentials are multipart fields.
        Ion.with(getActivity()).load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_SEND_DIAMONDS, user.getUid())).progressDialog(progressDialog).setMultipartParameter("amount", Integer.toString(amount)).setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid())).setMultipartParameter("token", utkActivity.currentUser.getToken()).asString().setCallback(new FutureCallback<String>() {
            @Override
            @DebugLog
            public void onCompleted(Exception e, String result) {
                if (!isLiving()) return;

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                if (e == null && !TextUtils.isEmpty(result))
                    try {
                        final JSONObject root = new JSONObject(result);

                        // Requires success 1 and code 200. Otherwise the alert shows the server's
                        // message and code.
                        if (root.getInt("success") == 1 && root.getInt("code") == 200) {
                            Toast.makeText(getActivity(), R.string.account_send_diamonds_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Helper.showErrorAlert(getActivity(), root.getString("message") + "\n\nCode: " + root.getString("code"), null, true);
                        }
                    } catch (JSONException jsonException) {
                        LogUtils.log(UserAccountFragment.class, "Failed to send diamonds", jsonException);
                        Helper.showErrorAlert(getActivity(), jsonException.getLocalizedMessage(), jsonException, true);
                    }
                else {
                    LogUtils.log(UserAccountFragment.class, "Failed to send diamonds", e);
                    // e can be null when only the body was empty, which is why the fallback text
                    // is used.
                    Helper.showErrorAlert(getActivity(), e != null ? e.getMessage() : "No Error Message.", e, true);
                }
            }
        });
    }

    private void toggleLastSeen() {
        if (!isLiving() || user == null) return;

        Object tag = tvLastSeen.getTag();
        String date = "";

        // An untagged or non-string tag counts as relative, matching the text populateViews sets
        // first. For example, the first tap shows the medium date and tags "absoluteDate"; the
        // second tap shows the TimeAgo text and tags "relativeDate".
        if (tag == null || !(tag instanceof String))
            tag = "relativeDate";

        if (tag.equals("relativeDate")) {
            date = parseTimestamp(user.getLastSeen());
            tvLastSeen.setTag("absoluteDate");
        } else if (tag.equals("absoluteDate")) {
            date = TimeAgo.using(user.getLastSeen());
            tvLastSeen.setTag("relativeDate");
        }

        tvLastSeen.setText(getString(R.string.account_last_seen, date));
    }

    private void toggleFirstSeen() {
        if (!isLiving() || user == null) return;

        Object tag = tvFirstSeen.getTag();
        String date = "";

        // Same state machine as toggleLastSeen, applied to the first-seen label.
        if (tag == null || !(tag instanceof String))
            tag = "relativeDate";

        if (tag.equals("relativeDate")) {
            date = parseTimestamp(user.getFirstSeen());
            tvFirstSeen.setTag("absoluteDate");
        } else if (tag.equals("absoluteDate")) {
            date = TimeAgo.using(user.getFirstSeen());
            tvFirstSeen.setTag("relativeDate");
        }

        tvFirstSeen.setText(getString(R.string.account_first_seen, date));
    }

    /**
     * new Date(long) reads the value as milliseconds since the epoch. The medium date format
     * follows the device locale.
     */
    private String parseTimestamp(long timestamp) {
        final java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(getActivity());
        final Date date = new Date(timestamp);
        return dateFormat.format(date);
    }

    private void loadUserDetailedDetails() {
    }

    private void showShowcaseView() {
        ArrayList<ShowcaseOverlay.ShowcaseTarget> targets = new ArrayList<>();

        // Uses the same own-profile test as populateViews, so the showcase only points at views
        // that are visible. Other users' profiles get follow, block and chat targets, while your
        // own profile gets edit.
        if (UserPermissions.getUserWithUid(utkActivity, user.getUid()) == null && !user.isMe()) {
            targets.add(new ShowcaseOverlay.ShowcaseTarget(26, btnFollow, getString(R.string.showcase_user_follow_title), getString(R.string.showcase_user_follow_subtitle, user.getDisplayName())));
            targets.add(new ShowcaseOverlay.ShowcaseTarget(28, ivIconBlock, getString(R.string.showcase_user_block_title), getString(R.string.showcase_user_block_subtitle, user.getDisplayName())));
            targets.add(new ShowcaseOverlay.ShowcaseTarget(21, ivIconChat, getString(R.string.showcase_user_chat_title), getString(R.string.showcase_user_chat_subtitle, user.getDisplayName())));
        } else {
            targets.add(new ShowcaseOverlay.ShowcaseTarget(27, btnEdit, getString(R.string.showcase_user_edit_title), getString(R.string.showcase_user_edit_subtitle)));
        }

        // The followers container is targeted twice, with different texts, because a short press
        // opens followers and a long press opens followings.
        targets.add(new ShowcaseOverlay.ShowcaseTarget(22, layoutFollowers, getString(R.string.showcase_user_followers_title), getString(R.string.showcase_user_followers_subtitle, user.getDisplayName())));
        targets.add(new ShowcaseOverlay.ShowcaseTarget(23, layoutFollowers, getString(R.string.showcase_user_followings_title), getString(R.string.showcase_user_followings_subtitle, user.getDisplayName())));

        ShowcaseOverlay.show(this, targets);
    }

    private void changeRank() {
        if (!isLiving()) return;

        // With one permitted account it is used directly; with several, the user picks one from a
        // list.
        final ArrayList<LoggedInUser> allowedToChange = UserPermissions.getUsersWithPermission(utkActivity, 9);

        if (allowedToChange.isEmpty()) {
            Toast.makeText(getActivity(), "You're not allowed to change the rank.", Toast.LENGTH_LONG).show();
        } else if (allowedToChange.size() == 1) {
            changeRank(allowedToChange.get(0));
        } else if (allowedToChange.size() > 1) {
            final String[] loggedInUserNames = new String[allowedToChange.size()];
            for (int i = 0; i < allowedToChange.size(); i++) {
                loggedInUserNames[i] = allowedToChange.get(i).getName();
            }

            // The names array is built in the same order as allowedToChange, so the picked index
            // maps straight back to the account. The list cannot be dismissed without a choice.
            new AlertDialog.Builder(getActivity()).setCancelable(false).setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, loggedInUserNames), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!isLiving()) return;
                    final LoggedInUser loggedInUser = allowedToChange.get(which);
                    changeRank(loggedInUser);
                }
            }).show();
        }
    }

    private void changeRank(final LoggedInUser loggedInUser) {
        if (!isLiving()) return;

        final String[] ranksStrings = getResources().getStringArray(R.array.ranks_names);
        ArrayList<String> ranks = new ArrayList<>();
        int rankLevel = 1;
        // Each entry shows the rank name with its 1-based level, for example the third name
        // becomes "Name (3)".
        for (String rankString : ranksStrings) {
            ranks.add(rankString + " (" + (rankLevel++) + ")");
        }

        new AlertDialog.Builder(getActivity()).setTitle("Pick new rank").setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, ranks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isLiving()) return;

                // The button stays disabled until the request completes, so a second change cannot
                // be sent meanwhile.
                btnChangeRank.setEnabled(false);

                // Sends which+1 as the rank, so picking the third entry sends 3. The picked
                // account's uid and token are used, not the active account's.
                Ion.with(getActivity()).load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_SET_RANK, user.getUid())).setMultipartParameter("rank", Integer.toString(which + 1)).setMultipartParameter("me", Long.toString(loggedInUser.getUid())).setMultipartParameter("token", loggedInUser.getToken()).asString().setCallback(new FutureCallback<String>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, String result) {
                        if (!isLiving()) return;

                        btnChangeRank.setEnabled(true);
                        if (e == null && !TextUtils.isEmpty(result)) {
                            try {
                                final JSONObject root = new JSONObject(result);

                                // Requires success 1 and code 200; otherwise the alert shows the
                                // server's message and code.
                                if (root.getInt("success") == 1 && root.getInt("code") == 200) {
                                    Toast.makeText(getActivity(), "Rank changed", Toast.LENGTH_LONG).show();
                                } else {
                                    Helper.showErrorAlert(getActivity(), root.getString("message") + "\n\nCode: " + root.getString("code"), null, true);
                                }
                            } catch (JSONException jsonException) {
                                Helper.showErrorAlert(getActivity(), "Failed to change rank", jsonException, true);
                            }
                        } else {
                            Helper.showErrorAlert(getActivity(), "Failed to change rank", e, true);
                        }
                    }
                });
            }
        }).show();
    }

    private void suspendUser(final int duration, final String message) {
        if (!isLiving()) return;

        // Account selection works as in changeRank, so the suspension is sent with the chosen
        // account's credentials.
        final ArrayList<LoggedInUser> allowedToChange = UserPermissions.getUsersWithPermission(utkActivity, 9);

        if (allowedToChange.isEmpty()) {
            Toast.makeText(getActivity(), "You're not allowed to suspend the user.", Toast.LENGTH_LONG).show();
        } else if (allowedToChange.size() == 1) {
            suspendUser(duration, message, allowedToChange.get(0));
        } else if (allowedToChange.size() > 1) {
            final String[] loggedInUserNames = new String[allowedToChange.size()];
            for (int i = 0; i < allowedToChange.size(); i++) {
                loggedInUserNames[i] = allowedToChange.get(i).getName();
            }

            // The list cannot be dismissed without a choice; the picked index maps back to
            // allowedToChange in the same order.
            new AlertDialog.Builder(getActivity()).setCancelable(false).setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, loggedInUserNames), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!isLiving()) return;
                    final LoggedInUser loggedInUser = allowedToChange.get(which);
                    suspendUser(duration, message, loggedInUser);
                }
            }).show();
        }
    }

    private void suspendUser(final int duration, final String message, final LoggedInUser loggedInUser) {
        // The URL is the suspend template filled with the loaded user's uid; the duration code,
        // the reason and the chosen account's credentials are multipart fields.
        Ion.with(getActivity()).load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_SUSPEND, user.getUid())).setMultipartParameter("duration", Integer.toString(duration)).setMultipartParameter("message", message).setMultipartParameter("me", Long.toString(loggedInUser.getUid())).setMultipartParameter("token", loggedInUser.getToken()).asString().setCallback(new FutureCallback<String>() {
            @Override
            @DebugLog
            public void onCompleted(Exception e, String result) {
                if (!isLiving()) return;

                if (e == null && !TextUtils.isEmpty(result)) {
                    try {
                        final JSONObject root = new JSONObject(result);

                        // Success requires success 1 and code 200. Other replies show a generic
                        // alert without the server's message.
                        if (root.getInt("success") == 1 && root.getInt("code") == 200) {
                            Toast.makeText(getActivity(), "User suspended!", Toast.LENGTH_LONG).show();
                        } else {
                            Helper.showErrorAlert(getActivity(), "Failed to suspend user", null, true);
                        }
                    } catch (JSONException jsonException) {
                        Helper.showErrorAlert(getActivity(), "Failed to suspend user", jsonException, true);
                    }
                } else {
                    Helper.showErrorAlert(getActivity(), "Failed to suspend user", e, true);
                }
            }
        });
    }
}
