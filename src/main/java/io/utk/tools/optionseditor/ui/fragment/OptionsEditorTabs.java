/*
 * Hosts two tabs, a quick tuner and a manual list, over one option list that it reads and shares
 * with both. init inflates the views and must come before load. load reads the options, attaches
 * the pager once, and then posts a reload to whichever child fragments are alive. Children call
 * load back after every change, so each edit flows through one reread and one refresh of both
 * tabs.
 */
package io.utk.tools.optionseditor.ui.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.utk.creator.skin.R;
import io.utk.tools.optionseditor.model.Option;
import io.utk.tools.optionseditor.util.OptionUtils;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.Helper;

import java.io.IOException;
import java.util.ArrayList;

public class OptionsEditorTabs extends BaseFragment {
    /**
     * Read directly by both child fragments; a failed read leaves it unchanged, so it stays null
     * if the first read fails.
     */
    public ArrayList<Option> options;
    private ViewPager pager;
    private OptionsEditorTabsAdapter adapter;
    private String[] tabTitles;
    private TabLayout tabs;

    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.options_tuner_title);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public View init(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance) {
        View view = layoutInflater.inflate(R.layout.layout_tabs, viewGroup, false);
        adapter = new OptionsEditorTabsAdapter(getChildFragmentManager());
        tabs = (TabLayout) view.findViewById(R.id.tabs);
        pager = (ViewPager) view.findViewById(R.id.pager);

        tabTitles = new String[]{getString(R.string.options_tuner_tab_tuner), getString(R.string.options_tuner_tab_manual)};

        return view;
    }

    @Override
    public void load() {
        // tabs and pager are set in init, so a call before the view exists does nothing.
        if (!isLiving() || tabs == null || pager == null)
            return;

        try {
            options = OptionUtils.getOptions();
        } catch (IOException e) {
            // Picks the inline message by whether the options file exists, then also raises an
            // alert with the exception; loading continues so the tabs still appear.
            if (!Option.MCPE_OPTIONS.exists())
                showError(true, getString(R.string.options_tuner_error_does_not_exist));
            else
                showError(true, getString(R.string.options_tuner_error_failed_to_read, Option.MCPE_OPTIONS.getAbsolutePath()));

            Helper.showErrorAlert(getActivity(), getString(R.string.options_tuner_error_failed_to_read, Option.MCPE_OPTIONS.getAbsolutePath()),
                    e, true);
        }

        // The adapter is attached only on the first load; later loads just refresh the children.
        if (pager.getAdapter() == null) {
            pager.setAdapter(adapter);
            // Keeps every page alive (two, one per title), so both children stay in the adapter's
            // map and get refreshed.
            pager.setOffscreenPageLimit(tabTitles.length);

            tabs.setBackgroundColor(actionBarColor());
            tabs.setupWithViewPager(pager);
        }

        // Posted so it runs after the pager has created its pages on the first load; the liveness
        // check repeats because the fragment may be gone by then.
        pager.post(new Runnable() {
            @Override
            public void run() {
                if (!isLiving())
                    return;

                // Pages not yet created, or already destroyed, are skipped; they load from their
                // own onResume instead.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getFragment(i) == null)
                        continue;

                    Fragment fragment = adapter.getFragment(i);

                    if (fragment instanceof TunerFragment) {
                        TunerFragment tunerFragment = (TunerFragment) fragment;
                        tunerFragment.load();
                    } else if (fragment instanceof ManualEditorFragment) {
                        ManualEditorFragment manualEditorFragment = (ManualEditorFragment) fragment;
                        manualEditorFragment.load();
                    }
                }
            }
        });
    }

    @Override
    public int actionBarColor() {
        return -43230;
    }

    private class OptionsEditorTabsAdapter extends FragmentStatePagerAdapter {
        /**
         * Live page fragments by position, kept in step with instantiateItem and destroyItem so
         * load can reach them.
         */
        private SparseArray<Fragment> fragments = new SparseArray<>();

        private OptionsEditorTabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position].toUpperCase();
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int i) {
            // Position 0 is the tuner and 1 the manual editor; getCount limits positions to these
            // two.
            switch (i) {
                case 0:
                    return TunerFragment.newInstance(utkActivity, OptionsEditorTabs.this);
                case 1:
                    return ManualEditorFragment.newInstance(OptionsEditorTabs.this);
            }

            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Records the fragment returned by the base class so load can reach it by position.
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        private Fragment getFragment(int position) {
            return fragments.get(position);
        }
    }
}
