/*
 * Provides a base screen for an activity that keeps its own fragment stack. Subclasses supply
 * their content view through init, plus a title, subtitle and action bar color, and the base wraps
 * that content in an animator layout whose children are progress, empty, error and no-network
 * views. The lifecycle drives the flow: onAttach captures the activity and drawer, onCreateView
 * builds the wrapper, onViewCreated shows the content, sets the bar and calls load, and onStart
 * switches to the no-network view when offline. Transition animations raise isAnimationRunning,
 * which defers initActionBar until they finish, and blend the bar color from the screen below
 * toward this one's.
 */
package io.utk.ui.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.authentication.JoinNowDialog;
import io.utk.ui.features.base.BaseContract;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NetworkUtils;
import io.utk.util.SearchUtils;
import io.utk.widget.BetterViewAnimator;

/**
 * Subclasses should return a non-null view from init; onCreateView only logs a null result, and
 * getViews then fails inside its try block when it reads the content view's parent.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, BaseContract.View {

    /** Layouts */
    private DrawerLayout drawerLayout;
    /**
     * Set in onAttach only when the host is a UTKActivity; many methods dereference it without a
     * null check.
     */
    public UTKActivity utkActivity;
    public Menu menu;
    /**
     * These are replaced every time addMenuItems rebuilds the menu.
     */
    public MenuItem itemSearch, itemAddContent;

    /**
     * Found in the failure layout by getViews; they stay null when needsFailureLayout returns
     * false, which is why every show method checks that flag first.
     */
    public ViewGroup progressLayout, emptyLayout, errorLayout, noNetworkLayout;
    public View topLayout, contentLayout;
    public BetterViewAnimator animatorView;

    private Button btnError, btnNoNetwork;
    private TextView tvError;

    private ProgressBar progressWheel;

    /** Animations */
    public boolean isAnimationRunning;
    /**
     * The current color-blend animator; it is ended and dropped before a new one starts, so two
     * blends never write the bar at the same time.
     */
    private ValueAnimator animator;
    /**
     * Holds the last state reported by onDrawerStateChanged.
     */
    private int drawerState;

    /** Base Methods */
    @DebugLog
    public abstract View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Hook called after the view is created and again when the error or no-network retry button is
     * pressed; the default does nothing.
     */
    public void load() {  }

    public abstract CharSequence actionBarTitle();

    public abstract CharSequence actionBarSubTitle();

    public abstract int actionBarColor();

    /**
     * When true, onStart shows the no-network view while offline, and the no-network retry button
     * waits for connectivity.
     */
    public boolean needsInternet() { return true; }

    /**
     * Returning false makes onCreateView return the bare content view and turns the show methods
     * into no-ops.
     */
    public boolean needsFailureLayout() { return true; }

    public boolean onBackPressed() { return false; }

    public boolean onTitleClick() { return false; }

    public boolean onSearchClick() {
        // Returning true tells onOptionsItemSelected that the event was consumed.
        SearchUtils.showSearchDialog(utkActivity, 1);
        return true;
    }

    public boolean onAddContentClick() {
        // Upload requires a current user and at least one logged-in user; otherwise a join dialog
        // appears instead of the upload tabs.
        if (utkActivity.currentUser == null || utkActivity.loggedInUsers == null || utkActivity.loggedInUsers.size() <= 0) {
            final JoinNowDialog registrationDialog = new JoinNowDialog(utkActivity, io.utk.creator.skin.R.string.upload_error_login_first);
            registrationDialog.show();
        } else {
            utkActivity.switchFragments(new AddContentTabs());
        }
        return true;
    }

    /** The notification list is the activity's end drawer. */
    public boolean onNotificationsClick() { drawerLayout.openDrawer(Gravity.END); return true; }

    public boolean overrideBackPress() { return false; }

    /** Initialize the action bar title, icon and color. */
    @DebugLog
    public void initActionBar() {
        // The early return for a running animation or a non-living fragment applies only while
        // ENABLE_ANIMATIONS is on; with animations off the bar is set even mid-transition.
        if ((!isLiving() || isAnimationRunning) && Constants.ENABLE_ANIMATIONS) { return; }
        // A screen hidden under another (its exit animation ends after the one shown) leaves the bar alone.
        if (isHidden()) { return; }

        setProgressWheelColor(actionBarColor());
        utkActivity.setActionBarTitle(actionBarTitle(), actionBarSubTitle());
        utkActivity.setActionBarIcon(iconState());

        // While either drawer is open, the title and icon still update but the bar color is left
        // unchanged.
        if (drawerLayout != null && (drawerLayout.isDrawerOpen(Gravity.START) || drawerLayout.isDrawerOpen(Gravity.END))) { return; }
        utkActivity.setActionBarColor(actionBarColor());
    }

    /** Styling on the menu items */
    public void addMenuItems(Menu menu) {
        if (!isLiving() || menu == null || utkActivity == null) { return; }
        // Clearing first keeps repeated calls from onPrepareOptionsMenu and onResume from adding
        // duplicate items.
        menu.clear();
        itemSearch = menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.generic_search)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        itemAddContent = menu.add(Menu.NONE, R.id.menu_upload, Menu.NONE, R.string.generic_upload)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Order 90 places notifications after the two items added with Menu.NONE order, and with
        // no show-as-action flag it goes to the overflow.
        menu.add(Menu.NONE, R.id.menu_notifications, 90, R.string.notifications_title);
        for (int i = 0; i < menu.size(); i++) { Helper.tintMenuItem(menu.getItem(i), Color.WHITE); }
    }

    /** Helper method, overridable. */
    public MaterialMenuDrawable.IconState iconState() { return MaterialMenuDrawable.IconState.ARROW; }

    public void onDrawerSlide(View drawerView, float slideOffset) { }

    public void onDrawerStateChanged(int newState) { drawerState = newState; }

    public void onDrawerClosed(View drawerView) {
        if (!isLiving() || drawerLayout == null) { return; }
    }

    public void onDrawerOpened(View drawerView) {
        if (!isLiving() || drawerLayout == null) { return; }
    }

    /** Animations */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // Falls back to loading the resource id when the superclass supplies nothing; a nextAnim
        // of 0 yields no animation and leads to the else branch below.
        if (anim == null && nextAnim != 0) { anim = AnimationUtils.loadAnimation(utkActivity, nextAnim); }

        if (anim != null) {
            if (getView() != null) {
                // The hardware layer is posted so it is set once the view is ready, and it is
                // removed the same way in onAnimationEnd.
                getView().post(new Runnable() {
                    public void run() {
                        if (!isLiving()) { return; }
                        ViewCompat.setLayerType(getView(), View.LAYER_TYPE_HARDWARE, null);
                    }
                });
            }

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimationRunning = true;
                    // Blending is skipped when this screen has no color (0) or there is no screen
                    // below it, meaning fewer than two entries on the stack.
                    if (actionBarColor() == 0 || !isLiving() ||
                            utkActivity.fragmentStack.size() < 2) { return; }

                    if (animator != null) {
                        if (animator.isRunning() || animator.isStarted()) { animator.end(); animator = null; }
                        animator = null;
                    }

                    // Used when the screen below is not a BaseFragment; it equals the value
                    // getColor returns for its default case.
                    int previousColor = -12876154;
                    // The second-from-top entry is taken as the previous screen, which relies on
                    // this fragment already sitting on top of the stack.
                    Fragment previous = utkActivity.fragmentStack.get(utkActivity.fragmentStack.size() - 2);
                    if (previous instanceof BaseFragment) { previousColor= ((BaseFragment) previous).actionBarColor(); }

                    // Only entering animations blend. The value runs from 0 to 1 over the medium
                    // animation time, or 0 ms with animations off, and each step hands the
                    // fraction to Helper.blendColors with this screen's color and the previous
                    // one.
                    if (enter) {
                        animator = ValueAnimator.ofFloat(0, 1);
                        animator.setDuration(Constants.ENABLE_ANIMATIONS ? getResources().getInteger(android.R.integer.config_mediumAnimTime) : 0);
                        animator.setRepeatCount(0);
                        final int finalPreviousColor = previousColor;
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float fraction = (float) animation.getAnimatedValue();
                                int blended = Helper.blendColors(actionBarColor(), finalPreviousColor, fraction);
                                utkActivity.setActionBarColor(blended);
                            }
                        });
                        animator.start();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The flag must be cleared before initActionBar, which returns early while it
                    // is set, so the final title, icon and color can be applied.
                    isAnimationRunning = false;
                    if (animator != null) {
                        if (animator.isRunning() || animator.isStarted()) { animator.end(); animator = null; }
                        animator = null;
                    }
                    initActionBar();

                    if (getView() != null) {
                        getView().post(new Runnable() {
                            public void run() {
                                if (!isLiving()) { return; }
                                ViewCompat.setLayerType(getView(), View.LAYER_TYPE_NONE, null);
                            }
                        });
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

        } else { isAnimationRunning = false; initActionBar(); }

        return anim;
    }

    /**
     * Blends the bar between this screen's color and the given color using the same animator field
     * as the transition blend.
     */
    public void onResumeAnimation(final int color){
        isAnimationRunning = true;
        if (actionBarColor() == 0 || !isLiving()) { return; }

        if (animator != null) {
            if (animator.isRunning() || animator.isStarted()) { animator.end(); animator = null; }
        }

        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(Constants.ENABLE_ANIMATIONS ? getResources().getInteger(android.R.integer.config_mediumAnimTime) : 0);
        animator.setRepeatCount(0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                int blended = Helper.blendColors(actionBarColor(), color, fraction);
                utkActivity.setActionBarColor(blended);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isAnimationRunning = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When the blend ends, the flag is cleared and initActionBar applies the final bar
                // state rather than leaving the last blended step.
                isAnimationRunning = false;
                initActionBar();
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

        animator.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Setting the flag at attach time makes initActionBar calls before the transition starts
        // return early; onCreateAnimation's listener or its no-animation branch clears it.
        isAnimationRunning = true;

        // Uses the context first and falls back to getActivity; if neither is a UTKActivity,
        // utkActivity and drawerLayout stay null.
        if (context instanceof UTKActivity) {
            utkActivity = ((UTKActivity) context);
            drawerLayout = utkActivity.drawerLayout;
        } else {
            if (getActivity() instanceof UTKActivity) {
                utkActivity = ((UTKActivity) getActivity());
                drawerLayout = utkActivity.drawerLayout;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This makes the framework call onPrepareOptionsMenu, which rebuilds this screen's menu
        // items.
        setHasOptionsMenu(true);
        contentLayout = init(inflater, container, savedInstanceState);
        if (contentLayout == null) { LogUtils.log(getClass(), "init may not return null."); }
        return getViews();
    }

    @DebugLog
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!isLiving()) { return; }

        // Exceptions from a subclass's load are logged so view creation does not crash.
        try {
            showMain(true);
            initActionBar();
            load();

        } catch (final Exception e) { LogUtils.log(getClass(), "Failed to create layout", e); }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Kept so that onResume can rebuild the items; it is null until the first prepare call,
        // and addMenuItems returns early on null.
        this.menu = menu;
        menu.clear();
        addMenuItems(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Each case falls through to the superclass only when its handler returns false.
            case R.id.menu_notifications: if (onNotificationsClick()) { return true; } else { break; }
            case R.id.menu_upload : if (onAddContentClick()) { return true; } else { break; }
            case R.id.menu_search: if (onSearchClick()) { return true; } else { break; }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isLiving()) { return; }
        if (!NetworkUtils.isOnline(utkActivity) && needsInternet()) { showNoNetwork(true); }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update menus and action bar only if this fragment is on top of the stack.
        if (utkActivity == null) { return; }
        if (utkActivity.fragmentStack == null || utkActivity.fragmentStack.isEmpty()) { return; }
        Fragment current = utkActivity.fragmentStack.get(utkActivity.fragmentStack.size() - 1);
        // Fragment.equals compares by identity here.
        if (!current.equals(this)) { return; }

        addMenuItems(menu);
        initActionBar();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference so the next onCreateView attaches the new view returned by init.
        contentLayout = null;
    }

    @Override
    public void onClick(View v) {
        if (!isLiving()) { return; }
        switch (v.getId()) {
            case R.id.layout_btn_error: {
                load();
                break;
            }
            case R.id.layout_btn_no_network: {
                // Retry proceeds only when the device is online or the screen does not need
                // internet; otherwise the no-network view stays.
                if (NetworkUtils.isOnline(utkActivity) || !needsInternet()) {
                    load();
                    showMain(true);
                } else { break; }
            }
        }
    }

    /** Utility methods */
    public String getSafeString(int stringID) {
        // Returns an empty string instead of throwing when there is no activity or the fragment is
        // detached.
        if (isDetached() || getActivity() == null || getResources() == null) { return ""; }
        else { return getString(stringID); }
    }

    public void hide() {
        View v = getView();
        if (v != null) { v.setVisibility(View.GONE); }
    }

    public void show() {
        View v = getView();
        if (v != null) { v.setVisibility(View.VISIBLE); }
    }

    public boolean isLiving() {
        // Posted runnables and animation listeners check this because they can run after the
        // fragment has been removed or has lost its view.
        return getActivity() != null && isAdded() && !isDetached() && !isRemoving() && getView() != null;
    }

    /**
     * The fragment's root view; throws when it has none yet (support-fragment 28 lacks this).
     */
    @android.support.annotation.NonNull
    public final View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " has no view yet.");
        }
        return view;
    }

    /**
     * Maps a type code to a fixed color int; -1, 0 and any unlisted code all give the same value.
     */
    public static int getColor(int type) {
        switch (type) {
            case -1: return -12876154;
            case 0: return -12876154;
            case 1: return -15753896;
            case 2: return -43230;
            case 3: return -16557429;
            case 4: return -2818048;
            case 5: return -16537100;
            case 6: return -12756226;
            case 7: return -6543440;
            default: return -12876154;
        }
    }

    /** Layouts */
    @DebugLog
    private View getViews() {
        if (!needsFailureLayout()) { return contentLayout; }
        try {
            // Inflated without a parent; onCreateView hands the returned root to the framework.
            View layout = LayoutInflater.from(utkActivity).inflate(io.utk.creator.skin.R.layout.include_failure, null);
            topLayout = layout.findViewById(R.id.top_layout);

            // The top_layout view must be a BetterViewAnimator; a failed cast is caught and
            // logged, and topLayout is returned as found.
            animatorView = ((BetterViewAnimator) topLayout);
            progressLayout = (ViewGroup) layout.findViewById(R.id.layout_progress_layout);
            emptyLayout = (ViewGroup) layout.findViewById(R.id.layout_empty_layout);
            errorLayout = (ViewGroup) layout.findViewById(R.id.layout_error_layout);
            noNetworkLayout = (ViewGroup) layout.findViewById(R.id.layout_no_network_layout);

            tvError = ((TextView) layout.findViewById(R.id.layout_error_text));

            btnError = (Button) layout.findViewById(R.id.layout_btn_error);
            btnNoNetwork = (Button) layout.findViewById(R.id.layout_btn_no_network);

            // The content is added only when it has no parent, because addView on a view that
            // already has one throws.
            if (topLayout instanceof ViewGroup && contentLayout.getParent() == null) {
                ((ViewGroup) topLayout).addView(contentLayout);
            }

            btnError.setOnClickListener(this);
            btnNoNetwork.setOnClickListener(this);
        } catch (final Exception e) { LogUtils.log(getClass(), "Failed to get Views.", e); }
        return topLayout;
    }

    public void setProgressWheelColor(int color) {
        if (!isLiving() || topLayout == null) { return; }
        // Looked up once and cached for later calls.
        if (progressWheel == null) { progressWheel = ((ProgressBar) topLayout.findViewById(R.id.progresswheel)); }
        if (progressWheel != null) {
            // The indeterminate tint setter exists only from Lollipop on; older devices keep the
            // default tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressWheel.setIndeterminateTintList(ColorStateList.valueOf(color));
            }
        }
    }

    @DebugLog
    public void showMain(boolean show) {
        // Passing false leaves the displayed child as it is; only true switches to the content.
        if (!needsFailureLayout() || !show) {
            if (!needsFailureLayout()) { return; }
        } else { animatorView.setDisplayedChild(contentLayout); }
    }

    @DebugLog
    public void showProgress(boolean show) {
        // Unlike the other show methods, this one needs topLayout from getViews before it can look
        // up the wheel.
        if (progressWheel == null) { progressWheel = ((ProgressBar) topLayout.findViewById(R.id.progresswheel)); }
        progressWheel.setIndeterminate(show);
        if (!needsFailureLayout() || !show) {
            if (!needsFailureLayout()) { return; }
        } else { animatorView.setDisplayedChild(progressLayout); }
    }

    @DebugLog
    public void showEmpty(boolean show) {
        if (!needsFailureLayout() || !show) {
            if (!needsFailureLayout()) { return; }
        } else { animatorView.setDisplayedChild(emptyLayout); }
    }

    @DebugLog
    public void showError(boolean show, String error) {
        // The message text is set only when the error view is shown.
        if (!needsFailureLayout() || !show) {
            if (!needsFailureLayout()) { return; }
        } else { animatorView.setDisplayedChild(errorLayout); tvError.setText(error); }
    }

    @DebugLog
    public void showNoNetwork(boolean show) {
        if (!needsFailureLayout() || !show) {
            if (!needsFailureLayout()) { return; }
        } else { animatorView.setDisplayedChild(noNetworkLayout); }
    }

    @Override
    public void showLoading(int mainColor, int footerColor) {
        // The footer color is not used here; only the main color tints the wheel before the
        // progress view is shown.
        setProgressWheelColor(mainColor);
        showProgress(true);
    }

    public void showError(String message) { showError(true, message); }
}
