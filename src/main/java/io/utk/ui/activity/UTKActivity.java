/*
 * Hosts the app's single window: a toolbar, a navigation drawer, a notification panel and a
 * hand-kept stack of content fragments. onCreate reads preferences and accounts, checks the
 * session on a background thread and shows HomeFragment, then passes notification extras and site
 * links through handleIntent to openUser, openContent or other screens. Every screen change goes
 * through switchFragments, which keeps fragmentStack in step with the FragmentManager back stack;
 * onBackPressed and setCovered pop that stack and pause or resume the hidden screens by hand.
 * Drawer events and title clicks are forwarded to the top BaseFragment, and account changes
 * rebuild the stack from HomeFragment.
 */
package io.utk.ui.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import com.balysv.materialmenu.MaterialMenuDrawable;

import io.realm.Realm;
import io.utk.UTKApplication;
import io.utk.authentication.AuthHelper;
import io.utk.creator.skin.R;
import io.utk.ui.features.home.HomeFragment;
import io.utk.ui.features.messaging.ConversationListFragment;
import io.utk.ui.features.messaging.MessageListFragment;
import io.utk.ui.features.rewards.RewardsListFragment;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.ui.fragment.NavigationDrawerFragment;
import io.utk.ui.fragment.NotificationListFragment;
import io.utk.ui.fragment.WebViewFragment;
import io.utk.util.AccountUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NetworkUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.RateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The main screen: a toolbar, the navigation drawer and a stack of content fragments, acting for
 * the account chosen among the device's "io.utk.account" accounts (or as a guest). Started by the
 * launcher; while no account exists and the user has not chosen to go on as a guest, it hands
 * over to HelloActivity.
 */
public class UTKActivity extends AppCompatActivity implements DrawerLayout.DrawerListener {

    /** Preference holding the name of the account the app acts as. */
    public static final String KEY_PREFERRED_ACCOUNT = "preferred_account";

    public UTKApplication utkApplication;
    /**
     * Opened in onCreate after the intro check, so it stays null when the activity hands over to
     * HelloActivity; onDestroy closes it only while it is open.
     */
    public Realm realm;
    public DrawerLayout drawerLayout;
    /** The content fragments, oldest first; the last one is on screen. */
    public final List<Fragment> fragmentStack = new ArrayList<>();

    /**
     * All accounts of the app's type on the device, logged in or not; initAccounts reads them
     * again on every call.
     */
    public Account[] utkAccounts;
    public Account currentUserAccount;
    /**
     * Null while acting as a guest or when no account holds both a token and a uid;
     * currentUserAccount is null in the same cases.
     */
    public LoggedInUser currentUser;
    /**
     * initAccounts assigns a new list on every call, so anyone holding the old list does not see
     * later changes.
     */
    public List<LoggedInUser> loggedInUsers = new ArrayList<>();

    /** Divisor for downloaded image sizes (preference "image_quality", 1-6). */
    public int imageQuality = 1;

    private Toolbar toolbar;
    private DrawerArrowDrawable navigationIcon;
    private NavigationDrawerFragment navigationDrawerFragment;
    /**
     * The override that initPreferences last applied, compared with the stored setting to tell
     * whether it changed; null before the first call.
     */
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        utkApplication = (UTKApplication) getApplication();
        // Runs before super.onCreate and before any layout is inflated, so the chosen locale
        // already applies to the resources the first views load.
        initPreferences(true);
        super.onCreate(savedInstanceState);

        // New users see the intro first; it starts this activity again when they go on.
        if (!getIntent().hasExtra("isGuest")
                && AccountManager.get(this).getAccountsByType(AuthHelper.ACCOUNT_TYPE).length == 0) {
            startActivity(new Intent(this, HelloActivity.class));
            finish();
            // Returning here leaves realm and toolbar null; onDestroy and the toolbar helpers
            // check for that.
            return;
        }

        setContentView(R.layout.activity_utk);
        toolbar = (Toolbar) findViewById(R.id.activity_utk_toolbar);
        setSupportActionBar(toolbar);
        // One drawable is kept so setActionBarIcon can move it between the menu icon (progress 0)
        // and the back arrow (progress 1).
        navigationIcon = new DrawerArrowDrawable(this);
        navigationIcon.setColor(Color.WHITE);
        toolbar.setNavigationIcon(navigationIcon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This follows the icon: when there is a screen below the top one the button acts
                // as Back, otherwise it opens the start drawer.
                if (fragmentStack.size() > 1) {
                    onBackPressed();
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Title taps reach the top screen only when it is a BaseFragment.
                BaseFragment screen = getCurrentScreen();
                if (screen != null) {
                    screen.onTitleClick();
                }
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.activity_utk_drawer_layout);
        // The activity itself receives the drawer events and forwards them to the top screen.
        drawerLayout.addDrawerListener(this);

        // Realm must be initialised before the default instance is requested.
        Realm.init(this);
        realm = Realm.getDefaultInstance();

        // An account just added on the intro screen becomes the one the app acts as
        Bundle accountBundle = getIntent().getBundleExtra("accountBundle");
        if (accountBundle != null && accountBundle.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
            PreferenceUtils.save(this, KEY_PREFERRED_ACCOUNT, accountBundle.getString(AccountManager.KEY_ACCOUNT_NAME));
        }
        // Accounts are read after the preference above is saved, so a freshly added account
        // becomes current; checkSession then checks that account.
        initAccounts();
        checkSession();

        navigationDrawerFragment = new NavigationDrawerFragment();
        // commitNow attaches the drawer and notification fragments at once, before the first
        // screen is pushed and the intent is handled.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_utk_drawer_container, navigationDrawerFragment)
                .replace(R.id.activity_utk_notifications_container, new NotificationListFragment())
                .commitNow();
        // Without the back stack this clears fragmentStack, so HomeFragment is always the bottom
        // screen; a notification or link handled next is pushed on top of it.
        switchFragments(new HomeFragment(), null, false);

        handleIntent(getIntent());
        RateUtils.init(this);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // After super has resumed every added fragment, including hidden ones, all but the top one
        // are paused again by hand. Example: the stack [Home, User, Content] pauses Home and User.
        for (int i = 0; i < fragmentStack.size() - 1; i++) {
            setCovered(fragmentStack.get(i), true);
        }
    }

    @Override
    protected void onPause() {
        // Hidden screens are resumed again before super.onPause, so the framework's pause reaches
        // each of them in the resumed state and every onPause stays paired with one onResume.
        for (int i = 0; i < fragmentStack.size() - 1; i++) {
            setCovered(fragmentStack.get(i), false);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // realm is null when onCreate redirected to the intro.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * Notification taps (the push payload as extras) and links to the app's site arrive here.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * A notification payload, recognised by msg_type_id, takes precedence over a VIEW link; any
     * other intent, such as the launcher's, does nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("msg_type_id")) {
            openNotification(extras);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            openLink(intent.getData());
        }
    }

    /** Opens the screen a push notification is about (api.md's push payload). */
    private void openNotification(Bundle data) {
        try {
            // Ids arrive as strings, and missing keys fall back to "0". A value that is not a
            // number throws NumberFormatException, which the catch below turns into a log line, so
            // that notification opens nothing.
            int type = Integer.parseInt(data.getString("msg_type_id", "0"));
            switch (type) {
                case 2: // follow: the follower
                    openUser(Long.parseLong(data.getString("followed_by_id", "0")), data.getString("followed_by_name", ""));
                    break;
                case 3: // like: the liker
                    openUser(Long.parseLong(data.getString("liker_id", "0")), data.getString("liker_name", ""));
                    break;
                case 4: // comment
                case 5: // comment reply: the commenter
                    openUser(Long.parseLong(data.getString("commenter_id", "0")), data.getString("commenter_name", ""));
                    break;
                case 6: // message: the chat with the sender
                    if (data.containsKey("messaging_sender_id")) {
                        // The raw sender id string serves as both the fragment tag and the back
                        // stack name.
                        switchFragments(MessageListFragment.newPersonalInstance(Long.parseLong(data.getString("messaging_sender_id")),
                                data.getString("messaging_sender_name", "")), data.getString("messaging_sender_id"), true);
                    } else {
                        switchFragments(new ConversationListFragment());
                    }
                    break;
                case 7: // diamonds received
                    switchFragments(RewardsListFragment.newInstance(this));
                    break;
                case 10: // new rank
                    openUser(Long.parseLong(data.getString("rank_new_who_id", "0")), data.getString("rank_new_who_name", ""));
                    break;
                default:
                    // Upload notifications carry 20 plus the content type. For example,
                    // msg_type_id 23 opens content type 3 with upload_id; a missing upload_id
                    // gives 0, which openContent ignores.
                    if (type > 20 && type <= 27) { // new upload of type 1-7
                        openContent(type - 20, Long.parseLong(data.getString("upload_id", "0")));
                    } else {
                        LogUtils.log(UTKActivity.class, "No screen for notification type " + type);
                    }
            }
        } catch (NumberFormatException e) {
            LogUtils.log(UTKActivity.class, "Malformed notification extras", e);
        }
    }

    /**
     * Links to the app's site name a section and an id: /maps/12/name, /skins/7/name, ... Other
     * pages open in the in-app browser (setting "internal_browser", on by default) or the device's.
     */
    private void openLink(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // The section's position plus one is the content type passed to openContent: for
        // /skins/7/name, skins is at index 4, so the result is openContent(5, 7).
        List<String> sections = Arrays.asList("maps", "mods", "seeds", "servers", "skins", "texturepacks", "blogs");
        // A section and a numeric id segment are both required; /maps alone or /maps/abc falls
        // through to the browser branches.
        if (segments.size() >= 2 && sections.contains(segments.get(0)) && TextUtils.isDigitsOnly(segments.get(1))) {
            openContent(sections.indexOf(segments.get(0)) + 1, Long.parseLong(segments.get(1)));
        } else if (PreferenceUtils.getSavedBoolean(this, "internal_browser", true)) {
            switchFragments(WebViewFragment.newInstance(uri.toString(), BaseFragment.getColor(0)));
        } else {
            Intent browser = new Intent(Intent.ACTION_VIEW, uri);
            // The selector limits resolution to browser apps, so the link does not come back to
            // this activity through its own link handling.
            browser.setSelector(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER));
            startActivity(browser);
        }
    }

    public void openContent(int type, long id) {
        // A type or id that is not positive opens nothing, which covers the "0" defaults used by
        // openNotification.
        if (type > 0 && id > 0) {
            // The id becomes the fragment tag, and the screen always goes on the back stack.
            switchFragments(ContentViewFragmentStatic.newInstance(null, type, id), Long.toString(id), true);
        }
    }

    private void openUser(long uid, String name) {
        switchFragments(UserContentTabs.newInstance(uid, name), Long.toString(uid), true);
    }

    /* Fragments */

    public void switchFragments(Fragment fragment) {
        // No tag is given, and the screen goes on the back stack.
        switchFragments(fragment, null, true);
    }

    public void switchFragments(Fragment fragment, boolean addToBackStack) {
        switchFragments(fragment, null, addToBackStack);
    }

    /**
     * Shows the fragment in the content area. With addToBackStack the one shown before is hidden,
     * keeping its view and state, and paused until Back shows and resumes it; without it the
     * fragment becomes the only one.
     */
    public void switchFragments(Fragment fragment, String tag, boolean addToBackStack) {
        // Once the activity is finishing nothing changes, so late callbacks cannot push screens.
        if (isFinishing()) {
            return;
        }
        // POP_BACK_STACK_INCLUSIVE with a null name pops every back stack entry at once, and
        // fragmentStack is emptied to match; an empty stack is reset the same way even when
        // addToBackStack is set.
        if (!addToBackStack || fragmentStack.isEmpty()) {
            getSupportFragmentManager().popBackStackImmediate(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentStack.clear();
        }
        // The screens set up the action bar when their enter animation ends (BaseFragment)
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        // The bottom screen replaces whatever is in the container and gets no back stack entry, so
        // Back on it finishes the activity instead of popping.
        if (fragmentStack.isEmpty()) {
            transaction.replace(R.id.activity_utk_container, fragment, tag);
        } else {
            // The screen being covered is paused by hand before it is hidden; popping the entry
            // later reverses the hide and the add, and onBackPressed then resumes it.
            setCovered(getCurrentFragment(), true);
            transaction.hide(getCurrentFragment()).add(R.id.activity_utk_container, fragment, tag).addToBackStack(tag);
        }
        // fragmentStack is updated at once, although the transaction runs later, so
        // getCurrentFragment already returns the new screen.
        fragmentStack.add(fragment);
        // The commit is allowed even after the activity's state was saved, in which case the
        // transaction is not part of that saved state.
        transaction.commitAllowingStateLoss();
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * A screen hidden under another is paused, and resumed when Back shows it again, as it, its
     * lifecycle's observers and the screens inside it would be on a resumed activity.
     */
    private static void setCovered(Fragment screen, boolean covered) {
        // Only fragments the framework holds as resumed are touched, and each child is checked the
        // same way.
        if (!screen.isResumed()) {
            return;
        }
        // Observers hear of a pause before onPause runs and of a resume after onResume, the same
        // order a fragment's own pause and resume use.
        if (covered) {
            ((LifecycleRegistry) screen.getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
            screen.onPause();
        } else {
            screen.onResume();
            ((LifecycleRegistry) screen.getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        }
        // Children follow their parent, so screens nested inside a screen pause and resume with
        // it.
        for (Fragment inside : screen.getChildFragmentManager().getFragments()) {
            setCovered(inside, covered);
        }
    }

    private Fragment getCurrentFragment() {
        return fragmentStack.isEmpty() ? null : fragmentStack.get(fragmentStack.size() - 1);
    }

    /** The screen on top when it is one of the app's BaseFragments, else null. */
    private BaseFragment getCurrentScreen() {
        Fragment current = getCurrentFragment();
        return current instanceof BaseFragment ? (BaseFragment) current : null;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer on either side.
        if (drawerLayout != null && (drawerLayout.isDrawerOpen(GravityCompat.START) || drawerLayout.isDrawerOpen(GravityCompat.END))) {
            drawerLayout.closeDrawers();
            return;
        }
        BaseFragment screen = getCurrentScreen();
        // A top BaseFragment that returns true consumes Back, and the stack stays as it is.
        if (screen != null && screen.onBackPressed()) {
            return;
        }
        // The list entry is removed before the synchronous pop, so getCurrentFragment then names
        // the revealed screen, which is resumed by hand. When only one screen is left, Back
        // finishes the activity.
        if (fragmentStack.size() > 1) {
            fragmentStack.remove(fragmentStack.size() - 1);
            getSupportFragmentManager().popBackStackImmediate();
            setCovered(getCurrentFragment(), false);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started with this activity (the cropper, for one) go to the
        // screen on top, which asked for them.
        // Requests a fragment started itself carry its index in the upper bits and have already
        // reached it through super.
        Fragment current = getCurrentFragment();
        // Example: a request code of 5 gives 0 after the shift and is forwarded; a code carrying a
        // fragment index, such as 0x10005, gives 1 and is left alone.
        if ((requestCode >> 16) == 0 && current != null && current.isAdded()) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The screens fill the menu (BaseFragment.addMenuItems).
        return true;
    }

    /* Action bar */

    public void setActionBarTitle(CharSequence title, CharSequence subtitle) {
        if (getSupportActionBar() != null) {
            // Both values are always set, so a null subtitle clears an earlier one.
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /** ARROW: back when there is a screen to go back to, else the drawer's menu icon; X: close. */
    public void setActionBarIcon(MaterialMenuDrawable.IconState iconState) {
        if (toolbar == null) {
            return;
        }
        if (iconState == MaterialMenuDrawable.IconState.X) {
            // X replaces the shared drawable with the clear icon; the next call with any other
            // state puts navigationIcon back.
            toolbar.setNavigationIcon(R.drawable.abc_ic_clear_material);
        } else {
            // Progress 1 draws the arrow and 0 draws the menu icon, using the same size test as
            // the navigation click listener.
            navigationIcon.setProgress(fragmentStack.size() > 1 ? 1f : 0f);
            toolbar.setNavigationIcon(navigationIcon);
        }
    }

    public void setActionBarColor(int color) {
        // A color of 0 leaves both the toolbar and the status bar unchanged.
        if (toolbar == null || color == 0) {
            return;
        }
        toolbar.setBackgroundColor(color);
        // Status bar coloring is available from Lollipop on; its shade is the toolbar color
        // blended with black by Helper.blendColors at 0.8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Helper.blendColors(color, Color.BLACK, 0.8f));
        }
    }

    /* Drawer */

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (navigationDrawerFragment != null && navigationDrawerFragment.getView() != null) {
            navigationDrawerFragment.getView().setVisibility(View.VISIBLE);
        }
        BaseFragment screen = getCurrentScreen();
        if (screen != null) {
            screen.onDrawerSlide(drawerView, slideOffset);
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        BaseFragment screen = getCurrentScreen();
        if (screen != null) {
            screen.onDrawerOpened(drawerView);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        BaseFragment screen = getCurrentScreen();
        if (screen != null) {
            screen.onDrawerClosed(drawerView);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        BaseFragment screen = getCurrentScreen();
        if (screen != null) {
            screen.onDrawerStateChanged(newState);
        }
    }

    /* Preferences */

    /**
     * Reads the settings the app applies itself: image quality and the language override. A
     * changed language recreates the screen unless this is the first call.
     */
    public void initPreferences(boolean firstTime) {
        // Stored values below 1 become 1, because the value divides image sizes: a saved 0 gives
        // 1.
        imageQuality = Math.max(1, PreferenceUtils.getSavedInt(this, "image_quality", 1));
        String newLanguage = PreferenceUtils.getSavedString(this, "override_language");
        // TextUtils.equals treats two nulls as equal, so an unset override counts as unchanged;
        // the first call always goes on, because nothing has been applied yet.
        if (TextUtils.equals(language, newLanguage) && !firstTime) {
            return;
        }
        language = newLanguage;
        // An empty override changes no configuration.
        if (!TextUtils.isEmpty(language)) {
            Configuration configuration = getResources().getConfiguration();
            configuration.setLocale(new Locale(language));
            // updateConfiguration changes the shared Resources, so later lookups use the new
            // locale.
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
        if (!firstTime) {
            // Recreating rebuilds the screen with the new strings; onCreate's first call skips it
            // because its views are not built yet.
            recreate();
        }
    }

    /* Accounts */

    /**
     * Reads the device's accounts; every one holding a token is logged in. The preferred one
     * (or else the first) is the current user.
     */
    public void initAccounts() {
        AccountManager accountManager = AccountManager.get(this);
        // The accounts are read again on every call, and the fields below are reset first, so an
        // account removed since the last call does not stay current.
        utkAccounts = accountManager.getAccountsByType(AuthHelper.ACCOUNT_TYPE);
        loggedInUsers = new ArrayList<>();
        currentUser = null;
        currentUserAccount = null;
        String preferred = PreferenceUtils.getSavedString(this, KEY_PREFERRED_ACCOUNT);
        for (Account account : utkAccounts) {
            // peekAuthToken only reads a cached token and never asks the authenticator, so this
            // loop needs no network.
            String token = accountManager.peekAuthToken(account, AuthHelper.AUTH_TOKEN_TYPE);
            String uid = accountManager.getUserData(account, AuthHelper.USER_DATA_UID);
            // Accounts without a token or uid are skipped, so they never appear in loggedInUsers
            // or in the picker.
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(uid)) {
                continue;
            }
            String rank = accountManager.getUserData(account, AuthHelper.USER_DATA_RANK);
            LoggedInUser user = new LoggedInUser(Long.parseLong(uid), token, account.name,
                    TextUtils.isEmpty(rank) ? 1 : Integer.parseInt(rank));
            loggedInUsers.add(user);
            // The first usable account is taken and then replaced by one whose name matches the
            // preference, ignoring case. Example: usable accounts "alpha" and "beta" with the
            // preference "BETA" give beta; with no match, alpha stays current.
            if (currentUser == null || account.name.equalsIgnoreCase(preferred)) {
                currentUser = user;
                currentUserAccount = account;
            }
        }
        // On the first call from onCreate the drawer fragment does not exist yet, so only later
        // calls refresh it.
        if (navigationDrawerFragment != null) {
            navigationDrawerFragment.initUser();
        }
    }

    /**
     * Asks the server whether the current account's token is still good (heartbeat); a token it
     * refuses is replaced through the authenticator, which logs in again with the stored password
     * (or, failing that, asks the user to sign in), and the accounts are read again.
     */
    private void checkSession() {
        // Account and user are captured on the UI thread, so the background check works on one
        // consistent pair even if initAccounts replaces the fields meanwhile.
        final Account account = currentUserAccount;
        final LoggedInUser user = currentUser;
        // Guests and offline starts skip the check.
        if (account == null || !NetworkUtils.isOnline(this)) {
            return;
        }
        // The blocking AccountManager and network calls run on a plain thread, away from the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AccountManager accountManager = AccountManager.get(UTKActivity.this);
                // A true result means the server still accepts the token, and nothing more is
                // done.
                if (AccountUtils.blockingHeartbeat(UTKActivity.this, accountManager, account, user.getToken(), user.getUid())) {
                    return;
                }
                // The result is not read here; initAccounts picks up whatever token the account
                // holds afterwards.
                AccountUtils.blockingInvalidateAndGetAuthToken(accountManager, account, AuthHelper.AUTH_TOKEN_TYPE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // initAccounts runs back on the UI thread, and is skipped once the
                        // activity is finishing.
                        if (!isFinishing()) {
                            initAccounts();
                        }
                    }
                });
            }
        }).start();
    }

    /** Makes the logged-in account with this name the one the app acts as. */
    private void switchAccount(String name) {
        // initAccounts matches this name ignoring case; a name that belongs to no logged-in
        // account leaves the first usable account current.
        PreferenceUtils.save(this, KEY_PREFERRED_ACCOUNT, name);
        initAccounts();
        // Every screen opened for the old account is dropped, and HomeFragment becomes the only
        // one.
        switchFragments(new HomeFragment(), null, false);
    }

    /**
     * Starts the add-account flow (the app's authenticator shows the login screen); the new
     * account becomes the current one.
     */
    public void addNewAccount() {
        // Passing the activity lets AccountManager start the authenticator's login screen itself;
        // with a null handler the callback runs on the main thread.
        AccountManager.get(this).addAccount(AuthHelper.ACCOUNT_TYPE, AuthHelper.AUTH_TOKEN_TYPE, null, null, this,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // getResult throws OperationCanceledException when the user backs out,
                            // and the other two exceptions when the authenticator or its IO fails.
                            Bundle result = future.getResult();
                            LogUtils.log(UTKActivity.class, "New Account added: " + result.keySet());
                            switchAccount(result.getString(AccountManager.KEY_ACCOUNT_NAME));
                        } catch (OperationCanceledException e) {
                            // The user went back: nothing changes
                        } catch (IOException | AuthenticatorException e) {
                            Helper.showErrorAlert(UTKActivity.this, "Failed to add an Account", e, true);
                        }
                    }
                }, null);
    }

    /** Lets the user choose which logged-in account the app acts as. */
    public void showAccountPickerDialog() {
        // names follows the order of loggedInUsers, so the dialog's which index maps back to the
        // same user.
        final String[] names = new String[loggedInUsers.size()];
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = loggedInUsers.get(i).getName();
            // The comparison is by identity, since currentUser is one of the list's own objects;
            // -1 leaves no item checked when there is no current user.
            if (loggedInUsers.get(i) == currentUser) {
                checked = i;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.navigation_drawer_accounts_title)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // switchAccount saves the name and rebuilds both the accounts and the
                        // screen stack.
                        switchAccount(names[which]);
                    }
                })
                .setPositiveButton(R.string.navigation_drawer_accounts_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog's positive button dismisses it before the add-account flow
                        // starts.
                        addNewAccount();
                    }
                })
                .show();
    }
}
