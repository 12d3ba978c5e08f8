/*
 * A fragment that shows one user's content as a tab strip over a pager of eight pages: the first
 * page shows the account, the others show content lists for the same uid. init builds the views
 * and the adapter, but load attaches them later through a runnable posted to the pager, and it
 * rechecks that everything still exists. A page-change listener keeps currentContentType and
 * currentColor in step with the visible page and tints the tab strip and action bar. With
 * animations on, the tint blends while dragging; otherwise it jumps when a page is selected. uid
 * and userName come from newInstance, saved state or setUser.
 */
package io.utk.ui.features.user;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.utk.Constants;
import io.utk.creator.skin.R;
import io.utk.ui.features.contentlist.ContentListFragment;
import io.utk.ui.features.user.model.User;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

public class UserContentTabs extends BaseFragment {
    private TabLayout tabs;
    private ViewPager pager;
    private UserContentPagerAdapter adapter;
    /**
     * The currently loaded content type.
     */
    private int currentContentType = -1;
    /**
     * Starts nonzero, so actionBarColor returns this value rather than looking up a page color.
     */
    private int currentColor = -12876154;
    private long uid;
    private String userName;
    private User user;
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (!Constants.ENABLE_ANIMATIONS)
                return;
            int newColor = getColor(position);
            int newNextColor = getColor(position + 1);
            // Mixes the colors of this page and the next by the drag fraction, so the tint moves
            // gradually across the strip.
            currentColor = Helper.blendColors(newNextColor, newColor, positionOffset);
            tabs.setBackgroundColor(currentColor);
            // While isAnimationRunning is set, only the tab strip follows the drag and the action
            // bar is left alone.
            if (!isAnimationRunning) {
                utkActivity.setActionBarColor(currentColor);
                initActionBar();
            }
        }

        @Override
        public void onPageSelected(int position) {
            // With animations on, onPageScrolled already handles the color and
            // onPageScrollStateChanged records the page, so selection does nothing here.
            if (Constants.ENABLE_ANIMATIONS) return;
            currentContentType = position;
            currentColor = getColor(currentContentType);
            tabs.setBackgroundColor(currentColor);
            initActionBar();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // This runs in both modes once the pager settles, so currentContentType ends on the
            // page actually shown.
            if (state != ViewPager.SCROLL_STATE_IDLE)
                return;
            currentContentType = pager.getCurrentItem();
            currentColor = getColor(currentContentType);
        }
    };

    public static UserContentTabs newInstance(long uid, String name) {
        UserContentTabs fragment = new UserContentTabs();
        fragment.uid = uid;
        fragment.userName = name;
        return fragment;
    }

    @Override
    public int actionBarColor() {
        // Zero counts as unset and falls back to the color of the current page.
        return currentColor == 0 ? getColor(currentContentType) : currentColor;
    }

    @Override
    public CharSequence actionBarTitle() {
        if (user != null) {
            return user.getDisplayName();
        } else if (!TextUtils.isEmpty(userName)) {
            return userName;
        }
        return "User";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_tabs, container, false);
        // Saved state wins over a user set earlier; only the uid key is checked, and the name is
        // read alongside it.
        if (savedInstanceState != null && savedInstanceState.containsKey("UserContentTabs:uid")) {
            uid = savedInstanceState.getLong("UserContentTabs:uid");
            userName = savedInstanceState.getString("UserContentTabs:name");
        } else if (user != null) {
            uid = user.getUid();
            userName = user.getDisplayName();
        }
        adapter = new UserContentPagerAdapter(getChildFragmentManager());
        tabs = (TabLayout) view.findViewById(R.id.tabs);
        pager = (ViewPager) view.findViewById(R.id.pager);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Prefers the loaded user's values over the ones passed to newInstance.
        outState.putLong("UserContentTabs:uid", user != null ? user.getUid() : uid);
        outState.putString("UserContentTabs:name", user != null ? user.getDisplayName() : userName);
    }

    @Override
    public void load() {
        // Does nothing until init has built the views; the posted runnable checks again because
        // the fragment may die before it runs.
        if (tabs == null || pager == null || adapter == null) return;
        pager.post(new Runnable() {
            @Override
            public void run() {
                if (!isLiving() || tabs == null || pager == null || adapter == null) return;
                pager.addOnPageChangeListener(pageChangeListener);
                pager.setAdapter(adapter);
                pager.setOffscreenPageLimit(2);
                // On a first load currentContentType is still -1, so the first page is selected.
                if (currentContentType == -1) pager.setCurrentItem(0);
                pager.setCurrentItem(currentContentType);
                tabs.setBackgroundColor(getColor(currentContentType));
                // Called after setAdapter so the tabs take their labels from getPageTitle.
                tabs.setupWithViewPager(pager);
            }
        });
    }

    @Override
    public void onDetach() {
        // Unhooks the listener and the adapter; a failure is logged and ignored, and the null
        // adapter makes any later load return early.
        if (isLiving() && pager != null) {
            try {
                pager.removeOnPageChangeListener(pageChangeListener);
                pager.setAdapter(null);
            } catch (Exception e) {
                LogUtils.log(UserContentTabs.class, "Failed to set ViewPager adapter to null", e);
            }
        }
        adapter = null;
        super.onDetach();
    }

    /**
     * user must not be null; the action bar is refreshed so the title switches to the display
     * name.
     */
    public void setUser(User user) {
        this.userName = user.getDisplayName();
        this.user = user;
        initActionBar();
    }

    /**
     * The titles array sets the page count and order, and a page's index doubles as the content
     * type passed to ContentListFragment.
     */
    private class UserContentPagerAdapter extends FragmentStatePagerAdapter {
        private final int[] titles = {R.string.account_tab_about, R.string.account_tab_maps,
                R.string.account_tab_mods, R.string.account_tab_seeds,
                R.string.account_tab_servers, R.string.account_tab_skins,
                R.string.account_tab_textures, R.string.account_tab_blogs
        };

        @Override
        public CharSequence getPageTitle(int position) {
            return getSafeString(titles[position]);
        }

        private UserContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return UserAccountFragment.newInstance(uid);
            else
                return ContentListFragment.newInstance(uid, position, 999);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // If the superclass fails, the error is logged and a fresh fragment from getItem is
            // returned instead.
            try {
                return super.instantiateItem(container, position);
            } catch (Throwable t) {
                LogUtils.log(UserContentTabs.class, "Failed to instantiate Item at position " + position, t);
                return getItem(position);
            }
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // A saved pager state that cannot be restored is logged and dropped instead of
            // stopping the fragment.
            try {
                super.restoreState(state, loader);
            } catch (Throwable t) {
                LogUtils.log(UserContentTabs.class, "Failed to restore Fragment state", t);
            }
        }
    }
}
