/*
 * Shows one content item's name, creator and description. In onViewCreated it restores the item's
 * type, id and Content object from saved state or fragment arguments and passes them to a
 * ContentViewPresenter, which calls back showLoading or showContentDetails. init must run before
 * showContentDetails, because it binds the three text views that method writes to. The content
 * type also selects the action bar colour.
 */
package io.utk.ui.features.contentview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import io.utk.content.model.Content
import io.utk.creator.skin.R
import io.utk.ui.fragment.BaseFragment

class ContentViewFragment : BaseFragment(), ContentViewContract.View {

    companion object {

        private const val CONTENT_TYPE_KEY = "ContentViewFragment:contentType"
        private const val CONTENT_ID_KEY = "ContentViewFragment:contentId"
        private const val CONTENT_OBJECT_KEY = "ContentViewFragment:contentObject"

    }


    /**
     * Built with this fragment as its view, so presenter callbacks land on the text views bound in
     * init.
     */
    private val presenter = ContentViewPresenter(this)

    private var contentId: Long = 0

    /**
     * Stays 0 until onViewCreated restores it; actionBarColor uses whatever value it holds when
     * called.
     */
    private var contentType: Int = 0

    private var content: Content? = null

    private lateinit var tvName: TextView
    private lateinit var tvCreatorName: TextView
    private lateinit var tvDescription: TextView


    override fun init(inflater: LayoutInflater, container: ViewGroup,
                      bundle: Bundle?): android.view.View {
        val layout = inflater.inflate(R.layout.layout_content_view_static, container, false)

        tvName = layout.findViewById(io.utk.R.id.layout_view_content_name)
        tvCreatorName = layout.findViewById(io.utk.R.id.layout_view_content_creator)
        tvDescription = layout.findViewById(io.utk.R.id.layout_view_content_description)

        return layout
    }

    override fun onViewCreated(view: android.view.View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        // Saved state wins over arguments. getInt returns 0 for a missing key, so arguments are
        // read whenever the saved bundle does not hold the key.
        contentType = bundle?.takeIf { it.containsKey(CONTENT_TYPE_KEY) }?.getInt(CONTENT_TYPE_KEY)
                ?: arguments?.getInt(CONTENT_TYPE_KEY) ?: 0
        // The id is read only from saved state, so with no bundle it stays 0 unless a Content
        // object below supplies one.
        contentId = bundle?.getLong(CONTENT_ID_KEY) ?: 0
        content = bundle?.getSerializable(CONTENT_OBJECT_KEY) as? Content
                ?: arguments?.getSerializable(CONTENT_OBJECT_KEY) as? Content
        
        // A restored Content object takes precedence: a bundle holding type 0 and a Content of
        // type 2 ends with contentType 2 and the Content's own id.
        content?.let {
            contentType = it.contentType
            contentId = it.id
        }

        // Passes the Content, or null, so the presenter can choose between a loading state and
        // immediate details.
        presenter.viewCreated(contentType, contentId, content)
    }

    override fun showContentDetails(content: Content) {
        tvName.text = content.name
        tvCreatorName.text = content.creatorName
        tvDescription.text = content.description
    }

    override fun actionBarTitle(): Nothing? = null

    override fun actionBarSubTitle(): Nothing? = null

    override fun actionBarColor(): Int = getColor(contentType)

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
