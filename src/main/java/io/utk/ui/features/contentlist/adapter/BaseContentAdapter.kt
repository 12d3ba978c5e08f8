/*
 * Contract for one content type's row inside ContentAdapter: the layout id is inflated into
 * itemView, createViewHolder wraps that view, and bindViewHolder fills the holder with an item of
 * type C.
 */
package io.utk.ui.features.contentlist.adapter

import android.support.annotation.LayoutRes
import android.view.View
import io.utk.content.model.Content

/**
 * Draws one content type inside [ContentAdapter]: it makes the view holder for the inflated
 * [getLayoutResId] layout and binds an item of that type to it.
 */
abstract class BaseContentAdapter<C : Content, VH : BaseContentViewHolder> {

  abstract fun createViewHolder(itemView: View, adapter: ContentAdapter<*>, clickListener: ContentAdapter.ClickListener): VH

  abstract fun bindViewHolder(adapter: ContentAdapter<Content>, holder: VH, data: C, position: Int)

  @LayoutRes
  abstract fun getLayoutResId(): Int
}
