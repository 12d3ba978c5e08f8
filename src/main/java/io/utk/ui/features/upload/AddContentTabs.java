package io.utk.ui.features.upload;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.creator.skin.R;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.Helper;

import java.io.File;
import java.util.List;

/**
 * Upload screen with one tab per content type. Types are 1-based: type n is CONTENT_TITLES[n - 1],
 * so type 1 is Map and type 7 is Blog. Every conversion between page index and type adds or
 * subtracts 1.
 */
public class AddContentTabs extends BaseFragment {

    /**
     * The content type titles for the {@link AddContentPagerAdapter}
     */
    public static final String[] CONTENT_TITLES = {"Map", "Mod", "Seed", "Server", "Skin", "Texture Pack", "Blog"};

    /**
     * TabLayout housing the {@link #CONTENT_TITLES}
     *
     * Required to dynamically change the color based on the selected tab
     * index.
     *
     * @see View
     * @see TabLayout
     */
    private TabLayout tabs;

    /**
     * ViewPager housing the list view for the {@link #CONTENT_TITLES}
     *
     * @see ViewPager
     * @see AddContentPagerAdapter
     */
    private ViewPager                 pager;

    /**
     * The pager adapter housing the {@link #CONTENT_TITLES}
     *
     * @see AddContentPagerAdapter
     */
    private AddContentPagerAdapter    adapter;

    /**
     * Content type and file given at creation. The same pair is handed to every page's
     * AddContentFragment.
     */
    private Pair<Integer, File> initialFile;

    /**
     * The current background color of the tabs and action bar.
     */
    private int currentColor;

    /**
     * Used to track the currently selected page and required
     * for initializing the action bar.
     *
     * @see #actionBarColor()
     * @see #actionBarTitle()
     * @see #actionBarSubTitle()
     */
    private int currentContentType;

    public static AddContentTabs newInstance(int contentType) {
        final AddContentTabs addContentTabs = new AddContentTabs();

        addContentTabs.currentContentType = contentType;

        return addContentTabs;
    }

    public static AddContentTabs newInstance(int contentType, File file) {
        final AddContentTabs addContentTabs = new AddContentTabs();

        addContentTabs.currentContentType = contentType;
        addContentTabs.initialFile = new Pair<>(contentType, file);

        return addContentTabs;
    }

    /**
     * This method sets the action bar text to the upload title.
     */
    @Override
    public CharSequence actionBarTitle() {
        return this.getSafeString(R.string.generic_upload);
    }

    /**
     * This method is required by the super class
     * to determine if we should return using the
     * back button or the Menu "Icon".
     *
     * @see MaterialMenuDrawable
     */
    @Override
    public MaterialMenuDrawable.IconState iconState() {
        return MaterialMenuDrawable.IconState.X;
    }

    /**
     * This method sets the action bar color.
     */
    @Override
    public int actionBarColor() {
        // currentColor is still 0 before init() sets it, and stays 0 when init() shows the failure
        // layout. In that case the color comes from the current content type.
        return this.currentColor == 0 ? getColor(this.currentContentType) : this.currentColor;
    }

    /**
     * This method will initialize the {@link #currentContentType} from
     * the bundle.
     *
     * @param savedInstanceState
     *            Bundle from the hosting activity.
     * @see BaseFragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the selected type after recreation; without a saved value the field keeps its
        // default.
        if (savedInstanceState != null)
            if (savedInstanceState.containsKey("AddContentTabs:ContentType"))
                this.currentContentType = savedInstanceState.getInt("AddContentTabs:ContentType");
    }

    /**
     * Here, we parse our main layout {@link R.layout#layout_tabs},
     * or a failure layout if no user is logged in or the API is under heavy load.
     *
     * @see AddContentTabs
     */
    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shows the failure layout when there is no account or user, or when API_STATUS is 3 or
        // more. tabs and pager then stay null, which makes load() return early.
        if (this.utkActivity.utkAccounts == null || this.utkActivity.utkAccounts.length == 0 || this.utkActivity.currentUserAccount == null || this.utkActivity.currentUser == null || this.utkActivity.utkApplication.API_STATUS >= 3) {
            final View view = inflater.inflate(R.layout.include_failure, container, false);

            view.findViewById(io.utk.R.id.layout_error_layout).setVisibility(View.VISIBLE);
            view.findViewById(io.utk.R.id.layout_error_layout).bringToFront();

            if (this.utkActivity.utkApplication.API_STATUS >= 3)
                ((TextView) view.findViewById(io.utk.R.id.layout_error_text)).setText(R.string.failure_heavy_load_body);
            else
                ((TextView) view.findViewById(io.utk.R.id.layout_error_text)).setText(R.string.upload_error_login_first);

            return view;
        }

        final View view = inflater.inflate(R.layout.layout_tabs, container, false);

        this.tabs = (TabLayout) view.findViewById(R.id.tabs);
        this.pager = (ViewPager) view.findViewById(R.id.pager);
        this.currentColor = getColor(this.currentContentType);

        return view;
    }

    /**
     * Here, we initialize the pager adapter, the page listener
     * and the tabs.
     */
    @Override
    @DebugLog
    public void load() {
        if (this.tabs == null || this.pager == null) return;

        // Keeps the existing adapter across repeated load() calls.
        if (this.adapter == null)
            this.adapter = new AddContentPagerAdapter(this.getChildFragmentManager());

        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            /**
             * This method blends the content colors based on content
             * type when the ViewPager is scrolled.
             *
             * @param position
             *            Current content type.
             * @param positionOffset
             *            Offset %.
             * @param positionOffsetPixels
             *            Offset.
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // With animations off, onPageSelected sets the color in one step instead.
                if (!Constants.ENABLE_ANIMATIONS)
                    return;

                // position is the page on the left of the current offset, so the colors of types
                // position + 1 and position + 2 are mixed by positionOffset. Example: position 0
                // at offset 0.5 mixes Map and Mod.
                final int startColor = getColor(position + 1);
                final int endColor = getColor(position + 2);
                final int blendedColor = Helper.blendColors(endColor, startColor, positionOffset);

                AddContentTabs.this.currentColor = blendedColor;
                AddContentTabs.this.tabs.setBackgroundColor(AddContentTabs.this.currentColor);
                AddContentTabs.this.initActionBar();
            }

            /**
             * Here, we track the current page.
             *
             * The {@link #currentContentType} is required to initialize
             * the action bar.
             *
             * @param position
             *            Current page position.
             */
            @Override
            public void onPageSelected(int position) {
                // Used only without animations. With animations, onPageScrolled keeps the color
                // and the idle state sets the type.
                if (!Constants.ENABLE_ANIMATIONS) {
                    AddContentTabs.this.currentContentType = position + 1;
                    AddContentTabs.this.currentColor = getColor(AddContentTabs.this.currentContentType);
                    AddContentTabs.this.tabs.setBackgroundColor(AddContentTabs.this.currentColor);

                    AddContentTabs.this.initActionBar();
                }
            }

            /**
             * Here, we track the current page.
             *
             * The {@link #currentContentType} is required to initialize
             * the action bar.
             *
             * @param state
             *            Current scroll state.
             */
            @Override
            public void onPageScrollStateChanged(int state) {
                // Once scrolling settles, type and color follow the page actually shown, however
                // it was reached.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    AddContentTabs.this.currentContentType = AddContentTabs.this.pager.getCurrentItem() + 1;
                    AddContentTabs.this.currentColor = getColor(AddContentTabs.this.currentContentType);
                }
            }

        });

        // Runs later from the pager's message queue. The fragment may have died or its views been
        // cleared by then, hence the checks in run().
        this.pager.post(new Runnable() {

            @Override
            public void run() {
                if (!AddContentTabs.this.isLiving() || AddContentTabs.this.tabs == null || AddContentTabs.this.pager == null || AddContentTabs.this.adapter == null)
                    return;

                AddContentTabs.this.pager.setAdapter(AddContentTabs.this.adapter);
                // Selects the page before setupWithViewPager so the tabs start on the stored type.
                AddContentTabs.this.pager.setCurrentItem(AddContentTabs.this.currentContentType - 1); //-1 to give an accurate index 0 = 1 selectedPosition, 6 = 7 selectedPosition
                // A limit equal to the page count keeps all seven pages alive, so switching tabs
                // does not recreate them.
                AddContentTabs.this.pager.setOffscreenPageLimit(CONTENT_TITLES.length);
                AddContentTabs.this.tabs.setBackgroundColor(getColor(AddContentTabs.this.currentContentType));

                AddContentTabs.this.tabs.setupWithViewPager(AddContentTabs.this.pager);
            }

        });
    }

    /**
     * Here, we just call each child fragment's {@link #onActivityResult(int, int, Intent)}
     *
     * @param requestCode
     *            Request id.
     * @param resultCode
     *            Result id.
     * @param activityResultData
     *            {@link Intent} containing activity data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent activityResultData) {
        super.onActivityResult(requestCode, resultCode, activityResultData);

        if (!this.isLiving()) return;

        // Forwards the result to each live page. getFragments can hold null entries, and detached
        // or removing pages are skipped.
        final List<Fragment> fragments = this.getChildFragmentManager().getFragments();
        if (fragments == null || fragments.size() == 0)
            return;

        for (Fragment fragment : fragments)
            if (fragment != null && !fragment.isDetached() && !fragment.isRemoving())
                fragment.onActivityResult(requestCode, resultCode, activityResultData);
    }

    /**
     * This method removes the Search Item and the Add Content Item!
     *
     * @param menu
     *            The {@link Menu} from the hosting Activity.
     */
    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);

        // These items come from the base class; if it did not create them there is nothing to
        // hide.
        if (menu == null || this.itemSearch == null || this.itemAddContent == null)
            return;

        this.itemSearch.setVisible(false);
        this.itemSearch.setEnabled(false);

        this.itemAddContent.setEnabled(false);
        this.itemAddContent.setVisible(false);
    }

    /**
     * This method tracks the current content type
     * which can then be added to a {@link Bundle}
     * which can be accessed on restore.
     *
     * @param outState
     *            The bundle to store the current content type.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("AddContentTabs:ContentType", this.currentContentType);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    private class AddContentPagerAdapter extends FragmentStatePagerAdapter {

        private AddContentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels are the titles upper-cased, e.g. "TEXTURE PACK".
            return CONTENT_TITLES[position].toUpperCase();
        }

        @Override
        public int getCount() {
            return CONTENT_TITLES.length;
        }

        /**
         * This method is invoked as each new {@link AddContentFragment}
         * is created.
         *
         * @param position
         *            Current page/content.
         * @return A new {@link AddContentFragment} for the specified content type.
         */
        @Override
        public Fragment getItem(int position) {
            // Page index 0 becomes content type 1.
            return AddContentFragment.newInstance(position + 1, AddContentTabs.this.initialFile);
        }

    }
}
