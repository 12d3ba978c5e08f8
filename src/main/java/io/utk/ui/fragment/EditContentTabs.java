/*
 * Hosts content editing as tabs: an edit page always, plus a "New Version" page for content types
 * 1, 2, 5 and 6. onCreate picks the tab titles from the content type, init turns away users who
 * are neither the creator nor of rank 9 or above, and load binds the pager and tab strip once init
 * has found them. Activity results are forwarded to each live child fragment, which is how picker
 * results started by EditContentFragment through its parent reach it.
 */
package io.utk.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.balysv.materialmenu.MaterialMenuDrawable;

import io.utk.common.Toast;
import io.utk.content.model.Content;
import io.utk.creator.skin.R;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.util.LogUtils;

import java.util.List;

public class EditContentTabs extends BaseFragment {
    private TabLayout tabs;
    private ViewPager pager;
    private Content content;
    private LoggedInUser user;
    private EditContentPagerAdapter adapter;
    private String[] tabTitles;

    public static EditContentTabs newInstance(Content content, LoggedInUser user) {
        EditContentTabs f = new EditContentTabs();
        f.content = content;
        f.user = user;
        return f;
    }

    @Override
    public MaterialMenuDrawable.IconState iconState() {
        return MaterialMenuDrawable.IconState.X;
    }

    @Override
    public int actionBarColor() {
        // Falls back to a fixed color when no content is set; otherwise the color depends on the
        // content type.
        return content == null ? 0xFF3B8686 : getColor(content.getContentType());
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.generic_edit);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return content == null ? null : content.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores content under the key onSaveInstanceState writes, with the same instanceof
        // guard as the edit page.
        if (savedInstanceState != null && savedInstanceState.containsKey("EditContentTabs:content")) {
            if (savedInstanceState.getSerializable("EditContentTabs:content") instanceof Content) {
                content = (Content) savedInstanceState.getSerializable("EditContentTabs:content");
            }
        }
        // With no content, tabTitles stays unset and only a log line is written.
        if (content == null) {
            LogUtils.log(EditContentTabs.class, "Can't init tabs because content is null");
        } else {
            switch (content.getContentType()) {
                case 1:
                case 2:
                case 5:
                case 6:
                    // These types get two pages, matching positions 0 and 1 in the adapter's
                    // getItem.
                    tabTitles = new String[]{getSafeString(R.string.generic_edit), "New Version"};
                    break;
                default:
                    tabTitles = new String[]{getSafeString(R.string.generic_edit)};
                    break;
            }
        }
    }

    @Override
    public View init(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (content != null && user != null) {
            // Runs only when both content and user are set; a user who isn't the creator and has
            // rank below 9 gets a toast, the screen is left, and the failure layout is returned so
            // tabs and pager stay null and load returns early.
            if (!(content.getCreatorUid() == user.getUid()) && user.getRank() < 9) {
                Toast.makeText(getActivity(), "You don't have the privileges to edit this Content.", Toast.LENGTH_LONG).show();
                utkActivity.onBackPressed();
                return inflater.inflate(R.layout.include_failure, container, false);
            }
        }
        View view = inflater.inflate(R.layout.layout_tabs, container, false);
        // Created here but attached to the pager only in load.
        adapter = new EditContentPagerAdapter(getChildFragmentManager());
        tabs = view.findViewById(R.id.tabs);
        pager = view.findViewById(R.id.pager);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("EditContentTabs:content", content);
    }

    @Override
    public void load() {
        if (tabs == null || pager == null) {
            return;
        }

        pager.setAdapter(adapter);
        // The offscreen limit equals the tab count, so both pages stay alive when switching tabs.
        pager.setOffscreenPageLimit(tabTitles.length);
        tabs.setBackgroundColor(getColor(content.getContentType()));
        tabs.setupWithViewPager(pager);
        // With a single tab the strip adds nothing, so it is hidden and only the edit page shows.
        if (tabTitles.length == 1) {
            tabs.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the child pages, since EditContentFragment starts its pickers
        // through this parent.
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        List<Fragment> list = fragmentManager.getFragments();
        if (list == null || list.size() == 0) {
            // No fragments to pass Activity result
            return;
        }
        for (Fragment f : list) {
            // Skips null entries and pages that are detached or being removed, so only live pages
            // receive the result.
            if (f != null && !f.isDetached() && !f.isRemoving()) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);
        // These items come from the base class; if it did not create them there is nothing to hide
        if (menu == null || itemSearch == null || itemAddContent == null) {
            return;
        }
        // Search and add-content are both hidden and disabled while editing.
        itemSearch.setVisible(false);
        itemSearch.setEnabled(false);
        itemAddContent.setEnabled(false);
        itemAddContent.setVisible(false);
    }

    private class EditContentPagerAdapter extends FragmentStatePagerAdapter {

        EditContentPagerAdapter(FragmentManager childFragmentManager) {
            super(childFragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are shown upper-cased, so "New Version" appears as "NEW VERSION".
            return tabTitles[position].toUpperCase();
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the edit page and 1 the new-version page; getCount never exceeds two,
            // so the null branch isn't reached through the pager.
            switch (position) {
                case 0:
                    return EditContentFragment.newInstance(content, user);
                case 1:
                    return UpdateContentFragment.newInstance(content, user);
                default:
                    return null;
            }
        }
    }
}
