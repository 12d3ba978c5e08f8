/*
 * Feeds a ListView with reward tasks a user can still earn, one row per task showing a diamond
 * icon, the amount prefixed with "+ ", a title and a description. The constructor sorts the
 * caller's list in place, so the fragment's list, the rows and getItem positions all share one
 * order. getView reuses rows through a ViewHolder stored in each row's tag, and it styles tasks
 * that can no longer be done differently from open ones.
 */
package io.utk.ui.features.rewards;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.utk.creator.skin.R;
import io.utk.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;

public class EarnRewardsAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<EarnRewardsFragment.RewardTask> tasks;
    private LayoutInflater inflater;
    /**
     * Holds the holder of whichever row getView touched last; it is overwritten on every call, so
     * it carries no state between rows.
     */
    private ViewHolder viewHolder;

    private String[] rewardActions;

    private static class ViewHolder {
        public ImageView ivIcon;
        public TextView tvAmount;
        public TextView tvTitle;
        public TextView tvDescription;
    }

    public EarnRewardsAdapter(Context context, final ArrayList<EarnRewardsFragment.RewardTask> tasks) {
        super();
        this.context = context;
        this.tasks = tasks;
        inflater = LayoutInflater.from(context);

        rewardActions = context.getResources().getStringArray(R.array.reward_actions);

        // Sorting here reorders the very list the fragment keeps: enabled tasks come first, then
        // tasks are ordered by amount.
        Collections.sort(tasks, new EarnRewardsFragment.RewardTask.TasksComparator());
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public EarnRewardsFragment.RewardTask getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // RewardTask does not override hashCode, so ids are identity-based, and two tasks with
        // equal fields still get different ids.
        return tasks.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final EarnRewardsFragment.RewardTask task = tasks.get(position);

        // Only a fresh row pays for inflation and view lookups; a recycled row gets its holder
        // back from the tag.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_reward_earn, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.ivIcon = (ImageView) convertView.findViewById(io.utk.R.id.list_item_reward_iv_icon);
            viewHolder.tvAmount = (TextView) convertView.findViewById(io.utk.R.id.list_item_reward_tv_amount);
            viewHolder.tvTitle = (TextView) convertView.findViewById(io.utk.R.id.list_item_reward_earn_tv_title);
            viewHolder.tvDescription = (TextView) convertView.findViewById(io.utk.R.id.list_item_reward_earn_tv_description);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.ivIcon.setImageResource(R.drawable.ic_diamond);
        viewHolder.tvAmount.setText("+ " + NumberUtils.getHumanReadableCount(task.getAmount()));
        viewHolder.tvTitle.setText(task.getTitle());
        viewHolder.tvDescription.setText(task.getDescription());

        // Both branches set the colour and the strike flag because a recycled row may still carry
        // the other state from its previous task.
        if(task.isEnabled()) {
            viewHolder.tvTitle.setTextColor(Color.BLACK);
            viewHolder.tvTitle.setPaintFlags(viewHolder.tvTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // A disabled title borrows the description's colour list and gains a strike-through,
            // which marks the task as no longer earnable.
            viewHolder.tvTitle.setTextColor(viewHolder.tvDescription.getTextColors());
            viewHolder.tvTitle.setPaintFlags(viewHolder.tvTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        return convertView;
    }

}
