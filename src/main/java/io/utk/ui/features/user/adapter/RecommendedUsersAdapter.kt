/*
 * Shows at most the first ten recommended users as tiles with a name, a mutual-followings count
 * and a Picasso-loaded avatar, and sends tile taps through a replaceable callback. Stable ids come
 * from each user's uid, so the list should not hold the same uid twice. The avatar size is read
 * from resources once and then cached for later binds.
 */
package io.utk.ui.features.user.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import io.utk.Constants
import io.utk.creator.skin.R
import io.utk.util.API
import io.utk.util.ImageUtils

class RecommendedUsersAdapter(private val users: List<RecommendedUser>) : RecyclerView.Adapter<RecommendedUsersAdapter.ViewHolder>() {

    init {
        setHasStableIds(true)
    }

    /**
     * Caps the count at ten: a list of 25 shows positions 0 to 9, and a list of 4 shows all four.
     */
    override fun getItemCount(): Int = if (users.size < 10) users.size else 10

    override fun getItemId(position: Int): Long {
        return getItem(position).uid
    }

    var clickListener: (RecommendedUser) -> Unit = {}

    fun getItem(position: Int): RecommendedUser = users[position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_user_square, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = getItem(position)

        holder.tvName.text = user.displayName
        holder.tvOther.text = holder.tvOther.context.getString(R.string.account_recommended_users_mutual_followings, user.mutualFollowings)

        // Formats the uid into the API avatar pattern; the request below asks for a crop at the
        // cached avatar width.
        val avatarUri = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, user.uid)

        Picasso.get()
                .load(ImageUtils.getCroppedScreenieUrl(avatarUri, getImageWidth(holder.ivAvatar), 0))
                .centerCrop()
                .fit()
                .placeholder(R.drawable.ic_blank_avatar)
                .into(holder.ivAvatar)
    }

    /**
     * 0 means not yet read; getImageWidth fills it from the first bound view.
     */
    private var imageWidth: Int = 0

    private fun getImageWidth(view: ImageView): Int {
        if (imageWidth > 0) {
            return imageWidth
        }

        imageWidth = view.context.resources.getDimensionPixelSize(R.dimen.avatar_size_big)
        return imageWidth
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAvatar: ImageView = itemView.findViewById(R.id.list_item_user_avatar)
        val tvName: TextView = itemView.findViewById(R.id.list_item_user_name)
        val tvOther: TextView = itemView.findViewById(io.utk.R.id.list_item_user_other)

        init {
            itemView.setOnClickListener {
                // Taps are ignored while the holder has no adapter position.
                if (adapterPosition != RecyclerView.NO_POSITION)
                    clickListener.invoke(getItem(adapterPosition))
            }
        }

    }

    companion object {
    }

}
