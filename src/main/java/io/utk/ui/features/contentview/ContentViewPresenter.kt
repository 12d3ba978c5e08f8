/*
 * Decides what the content view shows first. With no Content yet it shows a loading state coloured
 * by content type; otherwise it shows the details at once. In both cases it then goes on to load
 * details.
 */
package io.utk.ui.features.contentview

import io.utk.content.model.Content
import io.utk.ui.features.base.BasePresenter
import io.utk.ui.fragment.BaseFragment

class ContentViewPresenter(view: ContentViewContract.View) :
        BasePresenter<ContentViewContract.View>(view) {

    fun viewCreated(contentType: Int, contentId: Long, content: Content?) {

        if (content == null) {
            view.showLoading(BaseFragment.getColor(contentType))
        } else {
            view.showContentDetails(content)
        }

        loadContentDetails(contentType, contentId)
    }

    private fun loadContentDetails(contentType: Int, contentId: Long) {
    }
}
