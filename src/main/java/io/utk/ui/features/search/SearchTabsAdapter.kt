package io.utk.ui.features.search

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import io.utk.ui.features.contentlist.ContentListFragment
import io.utk.ui.features.upload.AddContentTabs

/**
 * Adapter over ContentListFragment that allows for searching for specific content types within
 * different tabs.
 *
 * @property query search query from which content is searching for
 * @param fm support fragment manager
 * @param contentTypes array of all of the content types to search in
 */
class SearchTabsAdapter(fm: FragmentManager,
                        private val contentTypes: IntArray,
                        private var query: String
) : FragmentStatePagerAdapter(fm) {

    /**
     * Returns page title at position.
     *
     * @param position position of page
     * @return page title
     */
    override fun getPageTitle(position: Int): CharSequence {
        // The title is looked up by page position, not by the content type at that position, so
        // CONTENT_TITLES needs at least getCount() entries.
        return AddContentTabs.CONTENT_TITLES[position].toUpperCase()
    }

    /**
     * Retrieve number of pages being adapted.
     *
     * @return number of pages being adapted
     */
    override fun getCount(): Int {
        // One page per content type; an empty array gives a pager with no pages.
        return contentTypes.size
    }

    /**
     * Returns ContentListFragment at position.
     *
     * @param position position of page
     * @return ContentListFragment instance
     */
    override fun getItem(position: Int): Fragment {
        // This may be called again for a page that was destroyed, and it always uses the query
        // this adapter was built with.
        return ContentListFragment.newInstance(contentTypes[position], query)
    }

}
