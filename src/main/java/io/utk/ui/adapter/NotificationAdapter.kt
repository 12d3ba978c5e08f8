/*
 * Shows a list of Notification items in a RecyclerView, one inflated row per item, and reports row
 * taps through a replaceable callback. The adapter owns the current list, and setItems swaps it
 * whole and redraws every row. Each ViewHolder reads the list back through getItem both when it is
 * bound and when it is tapped, so a tap resolves against the list in place at that moment.
 */
package io.utk.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.github.marlonlom.utilities.timeago.TimeAgo

import io.utk.common.glide.GlideApp
import io.utk.creator.skin.R
import io.utk.ui.features.user.model.Notification

class NotificationAdapter(notifications: List<Notification>) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    /**
     * Held as a plain reference that setItems replaces rather than edits, so getItemCount and
     * getItem always read the same list.
     */
    private var notifications: List<Notification> = notifications

    /**
     * Defaults to a no-op, so taps before a listener is assigned are ignored. It is read at tap
     * time, so assigning it later also affects rows that already exist.
     */
    var clickListener: (Notification) -> Unit = {}

    fun setItems(newNotifications: List<Notification>) {
        this.notifications = newNotifications
        // The new list is not compared with the old one, so the whole data set is flagged as
        // changed and RecyclerView rebinds every visible row.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int =
            notifications.size

    fun getItem(position: Int): Notification =
            notifications[position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_notification,
                    parent,
                    false
            ))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val ivIcon: ImageView = itemView.findViewById(io.utk.R.id.list_item_notification_icon)

        private val tvTitle: TextView = itemView.findViewById(io.utk.R.id.list_item_notification_title)

        private val tvMessage: TextView = itemView.findViewById(io.utk.R.id.list_item_notification_message)

        private val tvMe: TextView = itemView.findViewById(io.utk.R.id.list_item_notification_me)

        private val tvDate: TextView = itemView.findViewById(io.utk.R.id.list_item_notification_date)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while a row is being removed or a data change is
                // not yet laid out, and indexing the list with it would throw.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener(getItem(adapterPosition))
                }
            }
        }

        fun bind(notification: Notification) {
            tvTitle.text = notification.title
            tvMessage.text = notification.message
            tvMe.text = notification.meName
            tvDate.text = TimeAgo.using(notification.date)
            // Empty and whitespace-only URLs count as blank and go to the else branch instead of
            // Glide.
            if (!notification.iconUrl.isBlank()) {
                GlideApp.with(ivIcon)
                        .load(notification.iconUrl)
                        .centerCrop()
                        .placeholder(R.drawable.ic_blank_avatar)
                        .into(ivIcon)
            } else {
                // Rows are recycled, so cancelling any pending request for this view keeps the
                // previous item's icon from showing here or arriving late.
                GlideApp.with(ivIcon).clear(ivIcon)
                ivIcon.setImageResource(0)
            }
        }
    }
}
