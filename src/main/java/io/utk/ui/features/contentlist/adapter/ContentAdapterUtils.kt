/*
 * Shows or hides a list item's interaction header based on an optional Interaction. A null
 * interaction hides it. A friend's like becomes a localized sentence with the liker's name wrapped
 * in double asterisks and a relative time. Uploads and unrecognized subtypes produce empty text,
 * and empty text also hides the header.
 */
package io.utk.ui.features.contentlist.adapter

import android.support.constraint.Group
import android.widget.TextView
import com.github.marlonlom.utilities.timeago.TimeAgo
import io.utk.common.extensions.markdownBold
import io.utk.common.setGone
import io.utk.common.setVisible
import io.utk.creator.skin.R
import io.utk.ui.features.contentlist.model.interaction.Interaction
import io.utk.ui.features.contentlist.model.interaction.LikedByFriendInteraction
import io.utk.ui.features.contentlist.model.interaction.UploadInteraction
import io.utk.util.LogUtils

/**
 * A class with common elements for content adapters
 */
object ContentAdapterUtils
{
    fun bindInteraction(interactionHeader: Group, tvInteraction: TextView, interaction: Interaction?)
    {
        if(interaction == null)
        {
            interactionHeader.setGone()
        }
        else
        {
            val context = interactionHeader.context
            // Each branch yields the header text, and an empty string stands for nothing to show.
            val interactionString = when (interaction)
            {
                is LikedByFriendInteraction ->
                {
                    context.getString(
                            R.string.list_interaction_liked_by_friend,
                            "**${interaction.likerName}**",
                            TimeAgo.using(interaction.time)
                    )
                }
                is UploadInteraction ->
                {
                    // Uploads show no header text
                    ""
                }
                else ->
                {
                    // Unknown subtypes are logged and treated like uploads rather than failing the
                    // bind.
                    LogUtils.log(BlogAdapter::class.java, "Interaction not implemented (${interaction::class.java.simpleName})")
                    ""
                }
            }

            // markdownBold is applied before the emptiness check, so the double-asterisk markers
            // around the liker's name can turn into bold text.
            tvInteraction.text = interactionString.markdownBold()

            if (interactionString.isNotEmpty())
                interactionHeader.setVisible()
            else
                interactionHeader.setGone()
        }
    }
}
