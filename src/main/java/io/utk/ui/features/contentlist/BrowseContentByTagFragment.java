/*
 * Shows one content type filtered by one tag across three tabs, titled from the browse_top,
 * browse_top_new and browse_trending strings. Each page is a ContentListFragment for the same type
 * and tag. newInstance stores the type and tag in plain fields; onSaveInstanceState saves them and
 * onCreate reads them back, so they survive re-creation. The type also picks the action bar color,
 * title and tag subtitle. onCreateView inflates the tab layout and fills the titles, and load
 * later uses both to wire the pager and tab strip.
 */
package io.utk.ui.features.contentlist;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.utk.creator.skin.R;
import io.utk.ui.fragment.BaseFragment;

public class BrowseContentByTagFragment extends BaseFragment {
    private TabLayout tabs;
    private BrowseContentPagerAdapter adapter;
    private ViewPager pager;
    private String[] tabTitles;
    private int contentType;
    private int contentTag;

    /**
     * Type and tag go straight into fields; onSaveInstanceState is what carries them across
     * re-creation.
     */
    public static BrowseContentByTagFragment newInstance(int contentType, int tag) {
        BrowseContentByTagFragment instance = new BrowseContentByTagFragment();
        instance.contentType = contentType;
        instance.contentTag = tag;
        return instance;
    }

    @Override
    public int actionBarColor() {
        return getColor(contentType);
    }

    @Override
    public CharSequence actionBarTitle() {
        // Types 1 to 7 map to a title string; any other type gives a null title.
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
            default:
                return null;
        }
    }

    @Override
    public CharSequence actionBarSubTitle() {
        // Tags are 1-based: tag 1 reads element 0 of that type's tag array. Type 7 and unknown
        // types have no subtitle and return null.
        switch (contentType) {
            case 1:
                return getResources().getStringArray(R.array.map_tags)[contentTag - 1];
            case 2:
                return getResources().getStringArray(R.array.mod_tags)[contentTag - 1];
            case 3:
                return getResources().getStringArray(R.array.seed_tags)[contentTag - 1];
            case 4:
                return getResources().getStringArray(R.array.server_tags)[contentTag - 1];
            case 5:
                return getResources().getStringArray(R.array.skin_tags)[contentTag - 1];
            case 6:
                return getResources().getStringArray(R.array.texturepack_tags)[contentTag - 1];
            default:
                return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both keys must be present; otherwise the fields set by newInstance stay as they are.
        if (savedInstanceState != null && savedInstanceState.containsKey("BrowseContentByTagFragment:ContentType") &&
                savedInstanceState.containsKey("BrowseContentByTagFragment:Tag")) {
            contentType = savedInstanceState.getInt("BrowseContentByTagFragment:ContentType");
            contentTag = savedInstanceState.getInt("BrowseContentByTagFragment:Tag");
        }
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is already built in onCreateView, so this only returns that layout.
        return topLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.topLayout = inflater.inflate(R.layout.layout_tabs, container, false);
        tabs = (TabLayout) topLayout.findViewById(R.id.tabs);
        pager = (ViewPager) topLayout.findViewById(R.id.pager);
        tabTitles = new String[]{getString(R.string.browse_top), getString(R.string.browse_top_new), getString(R.string.browse_trending)};
        return topLayout;
    }

    @Override
    public void load() {
        // The child fragment manager makes the pages children of this fragment.
        adapter = new BrowseContentPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // Opens on the middle tab; getItem passes position 1 to ContentListFragment as 2.
        pager.setCurrentItem(1);
        // With a limit of 3 and only 3 pages, every page stays alive once it is created.
        pager.setOffscreenPageLimit(tabTitles.length);
        tabs.setBackgroundColor(getColor(contentType));
        // setupWithViewPager reads tab labels from the adapter's getPageTitle, so it runs after
        // the adapter is set.
        tabs.setupWithViewPager(pager);
    }

    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("BrowseContentByTagFragment:ContentType", contentType);
        outState.putInt("BrowseContentByTagFragment:Tag", contentTag);
    }

    private class BrowseContentPagerAdapter extends FragmentStatePagerAdapter {
        BrowseContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale.
            return tabTitles[position].toUpperCase();
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0, 1 and 2 are passed on as 1, 2 and 3, each with the same type and tag.
            return ContentListFragment.newInstance(contentType, position + 1, contentTag);
        }
    }
}
