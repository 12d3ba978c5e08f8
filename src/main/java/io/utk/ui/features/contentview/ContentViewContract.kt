/*
 * Declares the content screen's view, which adds one callback for displaying a Content's details.
 */
package io.utk.ui.features.contentview

import io.utk.content.model.Content
import io.utk.ui.features.base.BaseContract

interface ContentViewContract : BaseContract {

    interface View : BaseContract.View {

        fun showContentDetails(content: Content)
    }

}
