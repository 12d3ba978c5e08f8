/*
 * Lists the user ranks in a RecyclerView, with each row an expandable panel holding a badge image
 * fetched by rank number, a name and a description. The name and description come from two
 * parallel string arrays. showRanksDialog builds the list and hosts it in a cancelable
 * AlertDialog, passing the user's current rank so that its row is bound already expanded. Row
 * positions start at zero while rank numbers start at one, so the code converts between them in
 * both directions.
 */
package io.utk.ui.adapter

import android.content.Context
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.github.florent37.expansionpanel.ExpansionLayout
import com.github.florent37.expansionpanel.viewgroup.ExpansionLayoutCollection
import com.squareup.picasso.Picasso

import io.utk.Constants
import io.utk.creator.skin.R
import io.utk.util.API

/**
 * expandedRankPosition is a zero-based row index. A value outside 0 until names.size matches no
 * row, so no panel is expanded.
 */
class RanksAdapter(context: Context,
                   private var expandedRankPosition: Int) : RecyclerView.Adapter<RanksAdapter.ViewHolder>() {

    companion object {

        @JvmStatic
        fun showRanksDialog(context: Context, currentRank: Int) {
            val recycler = RecyclerView(context)
            recycler.layoutManager = LinearLayoutManager(context)
            recycler.layoutManager = LinearLayoutManager(context)
            // Rank numbers start at 1, so currentRank 3 becomes position 2, the third row.
            recycler.adapter = RanksAdapter(context, currentRank - 1)
            recycler.setHasFixedSize(false)

            AlertDialog
                    .Builder(context)
                    .setTitle("Ranks")
                    .setCancelable(true)
                    .setView(recycler)
                    .show()
                    .setCanceledOnTouchOutside(true)
        }
    }

    private val expansionLayoutCollection = ExpansionLayoutCollection()

    /**
     * names fixes the item count. descriptions is indexed with the same positions, so it must hold
     * at least as many entries as names.
     */
    private val names = context.resources.getStringArray(R.array.ranks_names)

    private val descriptions = context.resources.getStringArray(R.array.ranks_descriptions)

    override fun getItemCount(): Int = names.size

    init {
        setHasStableIds(true)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_rank, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each bind registers the holder's panel with the one collection shared by all rows of
        // this adapter.
        expansionLayoutCollection.add(holder.expansionLayout)

        // Only the row matching the current rank is expanded here; this code never collapses the
        // other rows.
        if (expandedRankPosition == position) {
            holder.expansionLayout.expand(false)
        }

        Picasso.get()
                .load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_RANK_BADGE, position + 1))
                .placeholder(R.drawable.ic_launcher_actionbar)
                .centerInside().fit()
                .into(holder.ivBadge)

        holder.tvName.text = names[position]

        holder.tvDescription.text = descriptions[position]
    }

    /**
     * Each id equals its position, and these ids stay stable because the rows come from fixed
     * resource arrays.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val expansionListener = object : ExpansionLayout.Listener {
            override fun onExpansionChanged(expansionLayout: ExpansionLayout?, expanded: Boolean) {

            }
        }

        val expansionLayout: ExpansionLayout = itemView.findViewById(io.utk.R.id.list_item_rank_expansion_layout)
        val ivBadge: ImageView = itemView.findViewById(io.utk.R.id.list_item_rank_badge)
        val tvName: TextView = itemView.findViewById(io.utk.R.id.list_item_rank_name)
        val tvDescription: TextView = itemView.findViewById(io.utk.R.id.list_item_rank_description)

        init {
            expansionLayout.addListener(expansionListener)
        }
    }
}
