/*
 * Shows a list of Participant items as rows with a name and a circular avatar, and reports row
 * taps through clickListener. Lists go through ListAdapter, whose DIFF_CALLBACK matches items by
 * uid, and uid also serves as each row's stable id. onCreateViewHolder inflates a slim user row,
 * onBindViewHolder passes the item at a position to ViewHolder.bindTo, and each holder's click
 * handler reads its current item back from the adapter.
 */
package io.utk.ui.features.messaging.group

import android.support.v7.recyclerview.extensions.ListAdapter
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import io.utk.common.glide.GlideApp
import io.utk.common.layoutInflater
import io.utk.creator.skin.R

class ParticipantMatchesAdapter : ListAdapter<Participant, ParticipantMatchesAdapter.ViewHolder>(DIFF_CALLBACK) {

    init {
        // Stable ids let RecyclerView keep each view tied to the same participant across list
        // updates; getItemId takes them from uid.
        setHasStableIds(true)
    }

    /**
     * Defaults to a no-op, so taps do nothing until a caller assigns it; holders read it at click
     * time, so a new value also applies to rows already shown.
     */
    var clickListener: (Participant) -> Unit = {}

    override fun getItemId(position: Int): Long {
        val participant = this.getItem(position)
        return participant.uid
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = parent.context.layoutInflater()
        val view = inflater.inflate(R.layout.list_item_user_slim, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val participant = this.getItem(position)
        holder.bindTo(participant)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // -1 is RecyclerView.NO_POSITION, reported while a row is being removed or is
                    // not yet laid out, when there is no item to look up.
                    if (adapterPosition != -1) {
                        clickListener.invoke(getItem(adapterPosition))
                    }
                }
            })
        }

        fun bindTo(participant: Participant) {
            itemView.findViewById<TextView>(io.utk.R.id.list_item_user_name).text = participant.displayName
            // Glide shows the blank avatar while loading and again if the URL fails to load, so
            // the image view is never left empty.
            GlideApp.with(itemView.findViewById<CircleImageView>(io.utk.R.id.list_item_user_avatar))
                    .load(participant.avatarUrl)
                    .placeholder(R.drawable.ic_blank_avatar)
                    .error(R.drawable.ic_blank_avatar)
                    .centerCrop()
                    .into(itemView.findViewById<CircleImageView>(io.utk.R.id.list_item_user_avatar))
        }
    }

    companion object {

        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Participant>() {
            override fun areItemsTheSame(oldItem: Participant, newItem: Participant) = oldItem?.uid == newItem?.uid
            // Only the avatar URL is compared, ignoring case, so a name change alone does not
            // rebind the row; a null old URL always reports a change.
            override fun areContentsTheSame(oldItem: Participant, newItem: Participant): Boolean {
                return when {
                    oldItem == null || oldItem.avatarUrl == null -> false
                    else -> oldItem.avatarUrl.equals(newItem?.avatarUrl, true)
                }
            }
        }
    }
}
