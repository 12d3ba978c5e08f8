/*
 * Shows a tabbed, paged list of one kind of content, chosen by an integer content type, with a
 * floating button that starts adding content. newInstance stores the type, onCreate restores it
 * after recreation, and onCreateView inflates the layout and wires the button. load then builds
 * the tab titles, attaches a reused adapter to the pager and links the tabs to it. initTabTitles
 * sets the titles, hasFeed and defaultTabPosition together, and the adapter's getItem reads
 * hasFeed and contentType to pick the fragment for each position, so the two must list tabs in the
 * same order.
 */
package io.utk.ui.features.contentlist;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.utk.creator.skin.R;
import io.utk.ui.features.authentication.JoinNowDialog;
import io.utk.ui.features.localcontent.LocalContentFragment;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.ui.features.upload.blog.PostBlogDialogFragment;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.LogUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragments for Browsing all types of Content.
 */
public class BrowseContentFragment extends BaseFragment {

    private ViewPager pager;
    private TabLayout tabs;
    private BrowseContentPagerAdapter adapter;
    /**
     * Kept in a field rather than fragment arguments; it survives recreation only through the
     * saved-state key written in onSaveInstanceState.
     */
    private int contentType;
    private FloatingActionButton fab;
    private ArrayList<String> tabTitles;
    /**
     * Index of the tab shown first when the adapter is attached; set by initTabTitles to the
     * position of the "top new" title in every branch.
     */
    private int defaultTabPosition;
    /**
     * True when initTabTitles saw a signed-in user and added a followings tab; getItem uses it to
     * pick the matching position table.
     */
    private boolean hasFeed;

    public static BrowseContentFragment newInstance(int contentType) {
        BrowseContentFragment fragment = new BrowseContentFragment();
        fragment.contentType = contentType;
        return fragment;
    }

    @Override
    public CharSequence actionBarTitle() {
        // Types 1 to 7 each have a title; any other value gives a null title.
        switch (contentType) {
            case 1:
                return getSafeString(R.string.content_maps);
            case 2:
                return getSafeString(R.string.content_mods);
            case 3:
                return getSafeString(R.string.content_seeds);
            case 4:
                return getSafeString(R.string.content_servers);
            case 5:
                return getSafeString(R.string.content_skins);
            case 6:
                return getSafeString(R.string.content_texture_packs);
            case 7:
                return getSafeString(R.string.content_blogs);
        }
        return null;
    }

    @Override
    public int actionBarColor() {
        return getColor(contentType);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the same key that onSaveInstanceState writes, so a restored fragment keeps the
        // type set by newInstance.
        if (savedInstanceState != null && savedInstanceState.containsKey("BrowseContentFragment:ContentType")) {
            contentType = savedInstanceState.getInt("BrowseContentFragment:ContentType");
        }
    }


    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view built in onCreateView, so it depends on onCreateView having already
        // run.
        return topLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        topLayout = inflater.inflate(R.layout.layout_tabs_fab, container, false);
        tabs = (TabLayout) topLayout.findViewById(R.id.tabs);
        pager = (ViewPager) topLayout.findViewById(R.id.pager);
        fab = (FloatingActionButton) topLayout.findViewById(io.utk.R.id.layout_tabs_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddContentTabs();
            }
        });
        return topLayout;
    }

    @Override
    public void load() {
        initTabTitles();

        // The adapter is created once and kept across later load calls.
        if (adapter == null) {
            adapter = new BrowseContentPagerAdapter(getChildFragmentManager());
        }

        // Attaching only when the pager has no adapter means a repeated load does not jump back to
        // the default tab.
        if (pager.getAdapter() == null) {
            pager.setAdapter(adapter);
            pager.setCurrentItem(defaultTabPosition);
            // Keeps one page on each side of the current one alive.
            pager.setOffscreenPageLimit(1);
        }

        tabs.setBackgroundColor(getColor(contentType));
        // Rebuilds the tab strip from the adapter's count and page titles each time load runs.
        tabs.setupWithViewPager(pager);

        // Show the "like" tooltip only once
        if (!PreferenceUtils.getSavedBoolean(getActivity(), "hint_contentlist_like", false)) {
            ViewUtils.showToolTip(
                    getActivity(),
                    ViewUtils.TOOLTIP_ID_CONTENTLIST_LIKE,
                    tabs,
                    getString(R.string.browse_tooltip_like)
            );
            PreferenceUtils.save(getActivity(), "hint_contentlist_like", true);
        }
    }

    @Override
    public boolean onAddContentClick() {
        // Returns true after opening the add flow.
        openAddContentTabs();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Must use the same key that onCreate reads back.
        outState.putInt("BrowseContentFragment:ContentType", contentType);
    }

    private void openAddContentTabs() {
        // Adding content needs a current user, an account and a non-empty logged-in list; failing
        // any of these shows the join dialog with a login-first message.
        if (utkActivity.currentUser != null && utkActivity.currentUserAccount != null && utkActivity.loggedInUsers != null &&
                !utkActivity.loggedInUsers.isEmpty()) {
            // Blogs are posted through a dialog instead of the upload tabs
            if (contentType == 7) {
                PostBlogDialogFragment.show(getFragmentManager());
            } else {
                utkActivity.switchFragments(
                        AddContentTabs.newInstance(contentType)
                );
            }
        } else {
            new JoinNowDialog(utkActivity, R.string.upload_error_login_first).show();
        }
    }

    private void initTabTitles() {
        String[] tabs;
        // Only currentUser and currentUserAccount are checked here, not loggedInUsers as in
        // openAddContentTabs. Four cases follow: type 7 signed out, type 7 signed in, other types
        // signed out, other types signed in.
        if (contentType == 7 && (utkActivity.currentUser == null || utkActivity.currentUserAccount == null)) {
            hasFeed = false;
            defaultTabPosition = 0;
            tabs = new String[]{
                    getString(R.string.browse_top_new),
                    getString(R.string.browse_brand_new)
            };
        } else if (contentType == 7) {
            // Signed-in type 7 gets a followings tab first, giving three titles with the default
            // at index 0.
            hasFeed = true;
            defaultTabPosition = 0;
            tabs = new String[]{
                    getString(R.string.browse_followings),
                    getString(R.string.browse_top_new),
                    getString(R.string.browse_brand_new)
            };
        } else if (utkActivity.currentUser == null || utkActivity.currentUserAccount == null) {
            hasFeed = false;
            // Signed-out types lose the followings tab, so "top new" moves from index 2 to 1. For
            // example, a signed-out skins list (type 5) gets Tags, Top new, Featured, Top,
            // Trending plus Local, six titles, starting on index 1.
            defaultTabPosition = 1;
            tabs = new String[]{
                    getString(R.string.browse_tags),
                    getString(R.string.browse_top_new),
                    getString(R.string.browse_featured),
                    getString(R.string.browse_top),
                    getString(R.string.browse_trending),
            };
        } else {
            hasFeed = true;
            // Example: a signed-in maps list (type 1) gets Tags, Followings, Top new, Featured,
            // Top, Trending and Local, seven titles, starting on index 2.
            defaultTabPosition = 2;
            tabs = new String[]{
                    getString(R.string.browse_tags),
                    getString(R.string.browse_followings),
                    getString(R.string.browse_top_new),
                    getString(R.string.browse_featured),
                    getString(R.string.browse_top),
                    getString(R.string.browse_trending),
            };
        }
        // A new list is built on each call, so titles follow the sign-in state at the time load
        // runs.
        tabTitles = new ArrayList<>();
        tabTitles.addAll(Arrays.asList(tabs));
        // Maps, servers, skins and texture packs also get a tab for local content
        if (contentType == 1 || contentType == 4 || contentType == 5 || contentType == 6) {
            // Appended last, which is why getItem places LocalContentFragment at the final index
            // of the non-blog tables.
            tabTitles.add(getString(R.string.browse_local));
        }
    }

    /**
     * Stateful pager adapter whose count and titles come from the outer tabTitles list and whose
     * pages come from the position tables in getItem.
     */
    private class BrowseContentPagerAdapter extends FragmentStatePagerAdapter {

        private BrowseContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Builds the titles on demand in case the pager asks before load has run
            // initTabTitles.
            if (tabTitles == null) {
                initTabTitles();
            }
            // Titles are shown upper-cased.
            return tabTitles.get(position).toUpperCase();
        }

        @Override
        public int getCount() {
            if (tabTitles == null) {
                initTabTitles();
            }
            return tabTitles.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each branch mirrors one case in initTabTitles position by position. The third
            // argument to newInstance differs per tab: the followings tab passes 1000 with the
            // user's uid, and the other list tabs pass -1 with 1001 to 1004.
            if (contentType == 7 && hasFeed) {
                switch (position) {
                    case 0:
                        // hasFeed is true only when currentUser was non-null at the last
                        // initTabTitles call, which is what makes getUid reachable here.
                        return ContentListFragment.newInstance(
                                utkActivity.currentUser.getUid(),
                                contentType,
                                1000
                        );
                    case 1:
                        return ContentListFragment.newInstance(
                                contentType,
                                -1,
                                1002
                        );
                    case 2:
                        return ContentListFragment.newInstance(
                                contentType,
                                -1,
                                1004
                        );
                }
            } else if (contentType == 7) {
                switch (position) {
                    case 0:
                        return ContentListFragment.newInstance(
                                contentType,
                                -1,
                                1002
                        );
                    case 1:
                        return ContentListFragment.newInstance(
                                contentType,
                                -1,
                                1004
                        );
                }
            } else if (hasFeed) {
                switch (position) {
                    case 0:
                        return TagsFragment.newInstance(contentType);
                    case 1:
                        return ContentListFragment.newInstance(
                                utkActivity.currentUser.getUid(),
                                contentType,
                                1000
                        );
                    case 2:
                        return ContentListFragment.newInstance(
                                contentType,
                                -1,
                                1002
                        );
                    case 3:
                        return ContentListFragment.newInstance(
                                contentType,
                                -1,
                                1001
                        );
                    case 4:
                        return ContentListFragment.newInstance(
                                contentType,
                                -1,
                                1003
                        );
                    case 5:
                        return ContentListFragment.newInstance(
                                contentType,
                                -1,
                                1004
                        );
                    // Reached only for types 1, 4, 5 and 6; for types 2 and 3 the count stops at
                    // 6, so position 6 is never requested.
                    case 6:
                        return LocalContentFragment.newInstance(contentType);
                }
            } else {
                switch (position) {
                    case 0:
                        return TagsFragment.newInstance(contentType);
                    case 1:
                        return ContentListFragment.newInstance(
                                contentType,
                                -1,
                                1002
                        );
                    case 2:
                        return ContentListFragment.newInstance(
                                contentType,
                                -1,
                                1001
                        );
                    case 3:
                        return ContentListFragment.newInstance(
                                contentType,
                                -1,
                                1003
                        );
                    case 4:
                        return ContentListFragment.newInstance(
                                contentType,
                                -1,
                                1004
                        );
                    case 5:
                        return LocalContentFragment.newInstance(contentType);
                }
            }
            // Reached only for positions outside the current table.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            try {
                // If the base adapter throws, the error is logged and a new fragment is returned
                // straight from getItem, without passing through the base class's fragment manager
                // handling.
                return super.instantiateItem(container, position);
            } catch (Throwable t) {
                LogUtils.log(BrowseContentPagerAdapter.class, "Failed to instantiate Item at position " + position, t);
                return getItem(position);
            }
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            try {
                // A failed restore is logged and dropped, so the pager goes on without the saved
                // pages instead of crashing.
                super.restoreState(state, loader);
            } catch (Throwable t) {
                LogUtils.log(BrowseContentPagerAdapter.class, "Failed to restore Fragment state", t);
            }
        }
    }
}
