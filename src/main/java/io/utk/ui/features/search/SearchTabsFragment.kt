package io.utk.ui.features.search

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.utk.Constants
import io.utk.R
import io.utk.ui.fragment.BaseFragment
import io.utk.util.Helper
import io.utk.util.LogUtils
import io.utk.util.SearchUtils

/**
 * Contains tabs which are populated by search results.
 */
class SearchTabsFragment : BaseFragment() {

    /** Adapter for pager populating various tabs. */
    private lateinit var adapter: SearchTabsAdapter

    /** Optional query which this class searches for or was searched for. */
    private var query: String? = null

    /** Current content type being searched for. */
    private var contentType = 1

    /** Current background color, animates between different colors. */
    private var color = -15753896

    /**
     * Returns the current action bar color.
     *
     * @return color value
     */
    override fun actionBarColor(): Int {
        return color
    }

    /**
     * Given name of activity.
     *
     * @return name of activity
     */
    override fun actionBarTitle(): String {
        return getSafeString(io.utk.creator.skin.R.string.generic_search)
    }

    /**
     * Returns sub-title of activity if existant.
     *
     * @return optional sub-title
     */
    override fun actionBarSubTitle(): String? {
        return query
    }

    /**
     * Inflates layout, grabs variables passed in to fragment, and initializes class variables.
     *
     * @param inflater inflater to inflate layouts with
     * @param container container to inject view into
     * @param savedInstanceState saved state of class
     * @return inflated view
     */
    override fun init(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(io.utk.creator.skin.R.layout.layout_tabs, container, false)

        // saved state takes precedence over the fragment arguments
        query = savedInstanceState?.getString("SearchTabsFragment.query", null)
                ?: arguments?.getString("SearchTabsFragment.query", null)
        // Defaults to type 1 (the first page) when neither bundle holds a type.
        contentType = when {
            savedInstanceState != null && savedInstanceState.containsKey("SearchTabsFragment.contentType") ->
                savedInstanceState.getInt("SearchTabsFragment.contentType")
            arguments?.containsKey("SearchTabsFragment.contentType") == true ->
                arguments?.getInt("SearchTabsFragment.contentType") ?: 1
            else -> 1
        }

        return view
    }

    /**
     * Removes on page change listener.
     */
    override fun onDestroyView() {
        // The listener is removed before super, while the view still exists.
        requireView().findViewById<ViewPager>(R.id.pager)?.removeOnPageChangeListener(pageChangeListener)
        super.onDestroyView()
    }

    /**
     * Listens for swipes to animate between different themes (colors).
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {

        /**
         * Change colors when moving between pages.
         *
         * @param position current position
         * @param positionOffset current offset of position
         * @param positionOffsetPixels current offset in pixels
         */
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // if not alive or animations disabled then do nothing
            if (!isLiving() || !Constants.ENABLE_ANIMATIONS) return

            // While dragging from page n toward page n+1, this blends the colors for content types
            // n+2 and n+1 by positionOffset. For example, position 0 with offset 0.25 mixes type 2
            // and type 1 by 0.25.
            color = Helper.blendColors(
                    getColor(position + 2),
                    getColor(position + 1),
                    positionOffset
            )
            requireView().findViewById<TabLayout>(R.id.tabs).setBackgroundColor(color)
            initActionBar()
        }

        /**
         * Sets current content type and the color of the action bar.
         *
         * @param position current position / content type
         */
        override fun onPageSelected(position: Int) {
            if (!isLiving()) return
            // With animations on, onPageScrolled already recolors and onPageScrollStateChanged
            // records the type. Selection handles both only when animations are off.
            if (!Constants.ENABLE_ANIMATIONS) {
                // Content types are 1-based, so page n shows type n+1.
                contentType = position + 1
                color = getColor(contentType)
                requireView().findViewById<TabLayout>(R.id.tabs).setBackgroundColor(color)
                initActionBar()
            }
        }

        /**
         * Saves local content type.
         *
         * @param state new state among [ViewPager.SCROLL_STATE_IDLE], [ViewPager.SCROLL_STATE_DRAGGING]
         * or [ViewPager.SCROLL_STATE_SETTLING]
         */
        override fun onPageScrollStateChanged(state: Int) {
            if (!isLiving()) return
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // The type is committed only once scrolling settles, so reading the pager's
                // current item gives the page that was actually landed on.
                contentType = requireView().findViewById<ViewPager>(R.id.pager).currentItem + 1
                color = getColor(contentType)
            }
        }

    }

    /**
     * Prompts user with search dialog. Upon search, a new search is kicked off. If original query
     * matches new one, the new search is ignored.
     *
     * @return true (click is consumed)
     */
    override fun onSearchClick(): Boolean {
        // The dialog gets an empty string when there is no query yet.
        val q = query ?: ""
        SearchUtils.showSearchDialog(utkActivity, contentType, q) {
            // An identical query skips rebuilding the adapter and its pages.
            if (query == it)
                LogUtils.log(SearchTabsFragment::class.java,
                        "Not executing new search request because new and old query match.")
            else {
                query = it
                // The query is stored in the arguments too, so a recreation without saved state
                // still picks up the latest search.
                arguments = arguments ?: Bundle()
                arguments?.putString("SearchTabsFragment.query", query)
                updateAdapter()
            }
        }
        return true
    }

    /**
     * Sets up view pager.
     */
    override fun load() {
        super.load()

        // only set up the pager if it has no adapter yet
        if (requireView().findViewById<ViewPager>(R.id.pager).adapter == null) {
            // The adapter is built before restoring the page, because moving to a page needs an
            // adapter with enough pages.
            updateAdapter()
            // Pages are 0-based while the type is 1-based.
            requireView().findViewById<ViewPager>(R.id.pager).setCurrentItem(contentType - 1, false)
            requireView().findViewById<ViewPager>(R.id.pager).offscreenPageLimit = 1
            // The listener is added only on this first setup, so repeated loads never register it
            // twice.
            requireView().findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(pageChangeListener)
        }

        requireView().findViewById<TabLayout>(R.id.tabs).setBackgroundColor(getColor(contentType))
        requireView().findViewById<TabLayout>(R.id.tabs).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.pager))
    }

    /**
     * Replaces the pager's adapter with a new one showing pages for the current query, then
     * returns to the previously shown page without a scroll animation.
     */
    private fun updateAdapter() {
        // Setting a new adapter returns the pager to its first page, so the current page is
        // captured here and restored below.
        val position = requireView().findViewById<ViewPager>(R.id.pager).currentItem
        adapter = SearchTabsAdapter(
                childFragmentManager,
                intArrayOf(1, 2, 3, 4, 5, 6, 7),
                query ?: ""
        )
        requireView().findViewById<ViewPager>(R.id.pager).adapter = adapter
        requireView().findViewById<ViewPager>(R.id.pager).setCurrentItem(position, false)
    }

    /**
     * Saves query and content type when screen rotates.
     *
     * @param outState bundle to inject query and content type into
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read in init and newInstance.
        outState.putString("SearchTabsFragment.query", query)
        outState.putInt("SearchTabsFragment.contentType", contentType)
    }

    companion object {

        /**
         * Instantiates a new search tab for a given query.
         *
         * @param query query to search for contents of
         * @param contentType initial content type to show
         * @return instance of search tab fragment
         */
        fun newInstance(query: String, contentType: Int): SearchTabsFragment {
            val fragment = SearchTabsFragment()
            val args = Bundle()
            args.putString("SearchTabsFragment.query", query)
            args.putInt("SearchTabsFragment.contentType", contentType)
            fragment.arguments = args
            return fragment
        }
    }

}
