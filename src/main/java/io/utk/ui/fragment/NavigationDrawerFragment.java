/*
 * Builds the side navigation drawer for UTKActivity: a header with the user's name, avatar, banner
 * and rank badge, and a menu that switches the activity's content fragment. onCreateView wires the
 * menu and the add-account button and returns the view hidden. initUser runs on every resume and
 * can be called from outside; it fills the header for either the logged-out or the current user
 * and replaces its click handlers. Menu items that need a login show a join dialog when nobody is
 * signed in. Logging out removes the account through the system account manager, then asks the
 * activity to reload its accounts.
 */
package io.utk.ui.fragment;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.uservoice.uservoicesdk.UserVoice;

import hugo.weaving.DebugLog;

import io.utk.creator.skin.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.adapter.RanksAdapter;
import io.utk.ui.features.authentication.JoinNowDialog;
import io.utk.ui.features.home.HomeFragment;
import io.utk.ui.features.messaging.ConversationListFragment;
import io.utk.ui.features.rewards.RewardsListFragment;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.ui.features.user.UserContentTabs;

public class NavigationDrawerFragment extends Fragment {
    private NavigationView navigationView;
    /*
     *  @var Menu The Navigation Menu
     */
    private Menu navigationMenu;
    /*
     *  @var ViewGroup Container of Header
     */
    private ViewGroup headerView;
    /**
     * The host activity, cast once in onCreateView; every handler here reads user and account
     * state from it, so a host of another type fails that cast.
     */
    private UTKActivity utkActivity;
    private ImageView ivAvatar, ivBanner, ivRankBadge, ivAddUser, ivMultipleUsers;
    private TextView tvName;
    /*
     * @var Group Container with action buttons that should be hidden together
     */
    private Group btnContainer;

    @DebugLog
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not retained, so the fragment and its view references are rebuilt together with the
        // activity.
        setRetainInstance(false);
        View view = inflater.inflate(R.layout.layout_navigation_drawer, container, false);
        // Init UTKActivity
        utkActivity = (UTKActivity) getActivity();
        // Init header and navigation views
        navigationView = (NavigationView) view.findViewById(io.utk.R.id.drawer_layout_navigation_view);
        navigationMenu = navigationView.getMenu();
        // The first header view holds all the user widgets looked up below.
        headerView = (ViewGroup) navigationView.getHeaderView(0);
        // Init views inside header
        btnContainer = (Group) headerView.findViewById(io.utk.R.id.drawer_layout_header_buttons_container);
        // Every header widget is looked up once here and reused by initUser, which returns early
        // through its getView check if it runs before this view exists.
        ivAvatar = (ImageView) headerView.findViewById(io.utk.R.id.drawer_layout_user_avatar);
        ivBanner = (ImageView) headerView.findViewById(io.utk.R.id.drawer_layout_user_banner);
        ivRankBadge = (ImageView) headerView.findViewById(io.utk.R.id.drawer_layout_user_rank_badge);
        ivAddUser = (ImageView) headerView.findViewById(io.utk.R.id.drawer_layout_header_buttons_add);
        ivMultipleUsers = (ImageView) headerView.findViewById(io.utk.R.id.drawer_layout_header_buttons_multiple_users);
        tvName = (TextView) headerView.findViewById(io.utk.R.id.drawer_layout_user_name);
        // Set onClickListeners
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            // Every path through this handler returns false, so the tapped item is not shown as
            // selected; it also returns early when the fragment is no longer attached.
            @Override
            public boolean onNavigationItemSelected (MenuItem menuItem) {
                // Check if actively attached to Activity
                if(getActivity() == null || !isAdded() || isDetached() || isRemoving() || getView() == null)
                    return false;
                // Main switch
                switch (menuItem.getItemId()) {
                    // Help is handled before the login check: it opens the UserVoice screen and
                    // leaves the drawer open.
                    case io.utk.R.id.navigation_help_and_feedback:
                        AboutFragment.initUserVoice(utkActivity);
                        UserVoice.launchUserVoice(getActivity());
                        return false;
                }

                // Variable to hold fragment to switch to
                final boolean isLoggedIn = utkActivity.currentUser != null && utkActivity.loggedInUsers != null && utkActivity.loggedInUsers.size() > 0;
                // Logged in here means a current user plus a non-empty list of logged-in users;
                // initUser judges the header by utkAccounts instead, so the two are separate
                // checks.
                Fragment fragment = null;
                // String resource shown in the join dialog when a login-only item is picked while
                // logged out.
                int messageRes = 0;
                // Secondary switch
                switch (menuItem.getItemId()) {
                    // Home, about and settings open for everyone; conversations, rewards and
                    // upload need isLoggedIn.
                    case io.utk.R.id.navigation_about:
                        fragment = new AboutFragment();
                        break;
                    case io.utk.R.id.navigation_conversations:
                        if(!isLoggedIn)
                            messageRes = R.string.conversations_login_or_register_first;
                        else
                            fragment = new ConversationListFragment();
                        break;
                    case io.utk.R.id.navigation_diamonds:
                        if(!isLoggedIn)
                            messageRes = R.string.rewards_list_login_first;
                        else
                            fragment = RewardsListFragment.newInstance(utkActivity);
                        break;
                    case io.utk.R.id.navigation_home:
                        fragment = new HomeFragment();
                        break;
                    case io.utk.R.id.navigation_upload:
                        if(!isLoggedIn)
                            messageRes = R.string.upload_error_login_first;
                        else
                            fragment = new AddContentTabs();
                        break;
                    case io.utk.R.id.navigation_settings:
                        fragment = new SettingsFragment();
                        break;
                }
                // Switch to Content Fragment
                if(fragment != null) {
                    // Only a chosen fragment closes the drawer; otherwise the drawer stays open
                    // under the join dialog.
                    utkActivity.switchFragments(fragment, true);
                    // Close Main Drawer
                    utkActivity.drawerLayout.closeDrawers();
                } else
                    new JoinNowDialog(utkActivity, messageRes).show();
                
                return false;
            }
        });
        // Show the Account action buttons
        btnContainer.setVisibility(View.VISIBLE);
        // Layout tweaks
        ViewCompat.setElevation(ivAvatar, getResources().getDimensionPixelSize(R.dimen.elevation_generic));
        // Set OnClick Listener for "Add Another Account"
        ivAddUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Adds an account through the activity, the same action the logged-out header
                // offers.
                utkActivity.addNewAccount();
            }
        });
        // Initial visibility
        view.setVisibility(View.GONE);
        // The view starts out GONE, and no method here makes it visible.
        return view;
    }

    @DebugLog
    @Override
    public void onResume () {
        // Refreshes the header each time the fragment resumes, so account changes made elsewhere
        // show up when the drawer comes back.
        super.onResume();
        // Set User
        initUser();
    }

    /**
     *  Populate the fields with user details
     */
    @DebugLog
    public void initUser () {
        // Check if actively attached to Activity
        if(getActivity() == null || getContext() == null || !isAdded() || isDetached() || isRemoving() || getView() == null)
            return;
        // Check if user is currently logged in
        if(utkActivity.utkAccounts == null || utkActivity.utkAccounts.length == 0 || utkActivity.currentUser == null) {
            // Set fields for logged out user
            Picasso.get().load(R.drawable.ic_blank_avatar)
                    .priority(Picasso.Priority.HIGH)
                    .centerCrop()
                    .fit()
                    .into(ivAvatar);

            // With no logged-in user the avatar and banner get fixed drawables at high priority,
            // replacing any images loaded for a previous user.
            Picasso.get().load(com.appnext.R.drawable.apnxt_ads_unmute)
                    .priority(Picasso.Priority.HIGH)
                    .centerCrop()
                    .fit()
                    .into(ivBanner);

            // In the logged-out state, tapping the header field starts adding an account.
            tvName.setText(R.string.navigation_drawer_header_login);
            headerView.findViewById(io.utk.R.id.drawer_layout_clickable_field).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View view) {
                    utkActivity.addNewAccount();
                }
            });
            // Skip the next steps
            return;
        }
        // Set fields for logged in user
        tvName.setText(utkActivity.currentUser.getName());
        // Rank Badge OnClick
        ivRankBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                // Reads currentUser at click time, so the dialog shows the rank of whoever is
                // current then, not when initUser ran.
                RanksAdapter.showRanksDialog(getActivity(), utkActivity.currentUser.getRank());
            }
        });
        // Multiple Users OnClick
        ivMultipleUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                utkActivity.showAccountPickerDialog();
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        // Set User's Avatar, Banner, and Rank Badge when API status is 0
        if(utkActivity.utkApplication.API_STATUS == 0) {
            // Set User's Avatar
            Picasso.get().load(utkActivity.currentUser.getAvatarUrl())
                    .priority(Picasso.Priority.HIGH)
                    .placeholder(R.drawable.ic_blank_avatar)
                    .centerCrop()
                    .fit()
                    .into(ivAvatar);
            // Set User's Banner
            Picasso.get().load(utkActivity.currentUser.getBannerUrl())
                    .priority(Picasso.Priority.HIGH)
                    .placeholder(com.appnext.banners.R.drawable.apnxt_banner_empty_star)
                    .centerCrop()
                    .fit()
                    .into(ivBanner);
            // Set User's Rank Badge
            Picasso.get().load(utkActivity.currentUser.getRankBadgeUrl())
                    .priority(Picasso.Priority.LOW)
                    .placeholder(R.drawable.ic_launcher_actionbar)
                    .centerInside()
                    .fit()
                    .into(ivRankBadge);
        }
        // Clickable header field of current user
        View clickableField = headerView.findViewById(io.utk.R.id.drawer_layout_clickable_field);
        // Navigate to User's page on click
        clickableField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Opens the user's content tabs and tags the fragment with the user id as a
                // string; like the rank handler, it reads currentUser when clicked.
                utkActivity.switchFragments(UserContentTabs.newInstance(utkActivity.currentUser.getUid(), utkActivity.currentUser.getName()), Long.toString(utkActivity.currentUser.getUid()), true);
            }
        });
        // Logout on Long click
        clickableField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick (View v) {
                // Create a dialog asking the user if he really wants to logout
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                // What happens on Positive click
                DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialogInterface, int i) {
                        // Removes the current account from the system AccountManager, and only
                        // after that does the callback have the activity reload its accounts.
                        AccountManager.get(utkActivity).removeAccount(utkActivity.currentUserAccount, new AccountManagerCallback<Boolean>() {
                            @Override
                            public void run (AccountManagerFuture<Boolean> future) {
                                // Runs when the removal completes whether or not it succeeded,
                                // since the future's result is never read.
                                utkActivity.initAccounts();
                            }
                        }, null);
                    }
                };
                // What happens on Negative click
                DialogInterface.OnClickListener negativeOnClickListener = new DialogInterface.OnClickListener() {
                    // Cancelling does nothing beyond the dialog's own dismissal.
                    @Override
                    public void onClick (DialogInterface dialogInterface, int i) {
                    }
                };
                // Set dialog properties
                alertDialogBuilder.setTitle(R.string.navigation_drawer_logout_title)
                        .setMessage(R.string.navigation_drawer_logout_body)
                        .setPositiveButton(R.string.navigation_drawer_logout_positive, positiveOnClickListener)
                        .setNegativeButton(R.string.navigation_drawer_logout_negative, negativeOnClickListener).show();
                // Returning true consumes the long click, so the ordinary click does not also open
                // the user's page.
                return true;
            }
        });
    }
}
