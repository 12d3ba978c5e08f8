/*
 * Custom FrameLayout that inflates the skin preview layout and shows four faces of a CreateSkin in
 * a ViewPager: back, left, front and right. The left and right buttons step through the pages with
 * wrap-around. The overlay checkbox and setSkin both write to observable adapter properties, which
 * call notifyDataSetChanged. Because getItemPosition returns POSITION_NONE, every page is then
 * rebuilt with fresh bitmaps. setSkin posts its adapter update to the pager's message queue and
 * then jumps to page 2, the front view.
 */
package io.utk.tools.creator.skin.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import com.viewpagerindicator.UnderlinePageIndicator
import io.utk.creator.skin.R
import io.utk.tools.creator.skin.model.CreateSkin
import io.utk.tools.creator.skin.model.SkinPreview
import io.utk.tools.creator.skin.model.SkinSide
import io.utk.util.ImageUtils
import io.utk.util.LogUtils
import io.utk.widget.KenBurnsView
import kotlin.properties.Delegates

class SkinPreviewView : FrameLayout, CompoundButton.OnCheckedChangeListener {
    private val kenBurnsView: KenBurnsView
    private val cbOverlay: CheckBox
    private val adapter = SkinPreviewPagerAdapter()
    private val viewPager: ViewPager
    private val pageIndicator: UnderlinePageIndicator
    private var skin: CreateSkin? = null

    enum class Direction {
        LEFT, RIGHT
    }

    /**
     * Only the (Context, AttributeSet) constructor exists, so the view is meant to be inflated
     * from XML. Child views are looked up immediately after View.inflate attaches the layout to
     * this view.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setWillNotDraw(false)
        isFocusable = false
        View.inflate(context, R.layout.layout_skin_preview, this)
        kenBurnsView = findViewById(R.id.bg_kenburns) as KenBurnsView
        cbOverlay = findViewById(R.id.layout_skin_preview_checkbox_overlay) as CheckBox
        viewPager = findViewById(R.id.layout_skin_preview_viewpager) as ViewPager
        pageIndicator = findViewById(R.id.layout_skin_preview_indicator) as UnderlinePageIndicator
        (findViewById(R.id.layout_skin_preview_left) as ImageButton).setOnClickListener {
            switchPage(Direction.LEFT)
        }
        (findViewById(R.id.layout_skin_preview_right) as ImageButton).setOnClickListener {
            switchPage(Direction.RIGHT)
        }
        cbOverlay.setOnCheckedChangeListener(this)

        // The background image resources are skipped in the layout editor preview.
        if (!isInEditMode) {
            kenBurnsView.setResourceIds(
                    com.appnext.R.drawable.apnxt_ads_unmute,
                    com.appnext.banners.R.drawable.apnxt_banner_i_icon
            )
        }
    }

    private fun switchPage(direction: Direction) {
        // The pager has no adapter until onFinishInflate assigns one.
        if (viewPager.adapter == null) {
            LogUtils.log(SkinPreviewView::class.java, "Can't switch page because adapter is null.")
            return
        }
        // With no skin the adapter reports 0 pages, so switching is refused.
        if (adapter.count < 2) {
            LogUtils.log(SkinPreviewView::class.java, "Not enough pages to support switching.")
            return
        }
        val count = adapter.count
        var position = viewPager.currentItem
        when (direction) {
            Direction.LEFT -> position--
            Direction.RIGHT -> position++
        }
        // With 4 pages, LEFT from page 0 gives -1 + 4 = 3, and RIGHT from page 3 gives 4 - 4 = 0.
        if (position < 0) {
            // Wrap to the last page
            position += count
        } else if (position >= count) {
            // Wrap to 0
            position -= count
        }
        // Posting defers the smooth scroll to the pager's message queue instead of running it
        // inside the click handler.
        viewPager.post { viewPager.setCurrentItem(position, true) }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Index 2 maps to SkinSide.FRONT in getSide.
        val firstIndex = 2
        val initialIndex = if (viewPager.adapter == null) {
                firstIndex
            } else {
                viewPager.currentItem
            }
        viewPager.adapter = adapter
        viewPager.offscreenPageLimit = adapter.count
        pageIndicator.setViewPager(viewPager, initialIndex)
    }

    /**
     * The skin is also kept on the view, but only the posted adapter assignment affects what is
     * drawn.
     */
    fun setSkin(skin: CreateSkin) {
        LogUtils.log(SkinPreviewView::class.java, "setSkin called")
        this.skin = skin
        viewPager.post {
            adapter.skin = skin
            // Jumps without animation to the front page after the adapter has been refreshed in
            // the same posted block.
            viewPager.setCurrentItem(2, false)
        }
    }

    override fun onCheckedChanged(compoundButton: CompoundButton?, checked: Boolean) {
        LogUtils.log(SkinPreviewView::class.java, "onCheckedChanged called $checked")
        // Each toggle rebuilds every page through the observable property.
        adapter.includeOverlay = checked
    }

    /**
     * An inner class, so it uses the enclosing view's context when creating page views.
     */
    inner class SkinPreviewPagerAdapter(
            skin: CreateSkin? = null,
            includeOverlay: Boolean = true
    ) : PagerAdapter() {
        /**
         * The observer fires on every assignment, including one that sets the same value again.
         */
        var skin: CreateSkin? by Delegates.observable(skin) { _, _, _ -> notifyDataSetChanged() }
        var includeOverlay: Boolean by Delegates.observable(includeOverlay) { _, _, _ -> notifyDataSetChanged() }

        override fun getCount(): Int = if (skin == null) 0 else 4

        /**
         * The page's key object is the ImageView itself, so the view and the key are the same
         * object.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            LogUtils.log(SkinPreviewPagerAdapter::class.java, "Instantiating position $position")
            val view = ImageView(context)
            view.layoutParams = ViewPager.LayoutParams()
            view.scaleType = ImageView.ScaleType.FIT_CENTER
            // When no bitmap is available the ImageView stays empty but is still added, so the
            // page count remains consistent.
            getBitmap(getSide(position))?.let { bitmap ->
                view.setImageDrawable(ImageUtils.getPixelArtDrawable(view.context, bitmap))
            }
            container.addView(view)
            return view
        }

        /**
         * Positions run back, left, front and right, so stepping right from the front turns the
         * skin the same way each time.
         */
        private fun getSide(position: Int): SkinSide = when (position) {
            0 -> SkinSide.BACK
            1 -> SkinSide.LEFT
            2 -> SkinSide.FRONT
            3 -> SkinSide.RIGHT
            else -> {
                LogUtils.log(SkinPreviewPagerAdapter::class.java, "Invalid adapter position $position, defaulting to SkinSide.FRONT")
                SkinSide.FRONT
            }
        }

        /**
         * Returns null when no skin is set. TOP and BOTTOM are not shown as pages and fall back to
         * the front bitmap through one recursive call.
         */
        private fun getBitmap(side: SkinSide): Bitmap? {
            return skin?.let { skin ->
                when (side) {
                    SkinSide.BACK -> with(SkinPreview) { skin.getBack(includeOverlay) }
                    SkinSide.FRONT -> with(SkinPreview) { skin.getFront(includeOverlay) }
                    SkinSide.LEFT -> with(SkinPreview) { skin.getLeft(includeOverlay) }
                    SkinSide.RIGHT -> with(SkinPreview) { skin.getRight(includeOverlay) }
                    else -> {
                        LogUtils.log(SkinPreviewPagerAdapter::class.java, "Invalid skin side $side, defaulting to SkinSide.FRONT")
                        getBitmap(SkinSide.FRONT)
                    }
                }
            }
        }

        /**
         * Removes exactly the ImageView returned by instantiateItem.
         */
        override fun destroyItem(container: ViewGroup, position: Int, view: Any) = container.removeView(view as View)

        /**
         * Reporting every page as gone makes notifyDataSetChanged destroy and re-create all pages,
         * which applies a new skin or overlay setting.
         */
        override fun getItemPosition(view: Any) = POSITION_NONE
    }
}
