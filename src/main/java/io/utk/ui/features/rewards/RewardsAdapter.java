/*
 * Feeds a ListView with a user's reward history, one row per entry showing a diamond icon, a
 * signed amount, a label and how long ago the entry happened. getView reuses rows through a
 * ViewHolder kept in each row's tag. It builds the label from the entry's comment or, when there
 * is no comment, from the reward_actions string array indexed by action number.
 */
package io.utk.ui.features.rewards;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.marlonlom.utilities.timeago.TimeAgo;

import io.utk.creator.skin.R;
import io.utk.util.NumberUtils;

import java.util.ArrayList;

public class RewardsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Reassigned on every getView call, so it only ever refers to the row currently being bound.
     */
    private ViewHolder viewHolder;
    private ArrayList<RewardsListFragment.Reward> rewards;

    private String[] rewardActions;

    private static class ViewHolder {
        public ImageView ivIcon;
        public TextView tvAmount;
        public TextView tvAction;
        public TextView tvTime;
    }

    public RewardsAdapter(Context context, ArrayList<RewardsListFragment.Reward> rewards) {
        super();
        this.context = context;
        this.rewards = rewards;
        inflater = LayoutInflater.from(context);

        rewardActions = context.getResources().getStringArray(R.array.reward_actions);
    }

    /**
     * A negative amount swaps the "+ " prefix for a minus sign and formats the absolute value. For
     * example, -1500 becomes the minus sign followed by the formatted 1500, while 0 keeps "+ ".
     */
    private static String getAmountString(int amount) {
        String prefix = "+ ";
        if(amount < 0) {
            amount = Math.abs(amount);
            prefix = "\u2212 ";
        }
        return prefix + NumberUtils.getHumanReadableCount(amount);
    }

    @Override
    public int getCount() {
        return rewards.size();
    }

    @Override
    public RewardsListFragment.Reward getItem(int position) {
        return rewards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the entry's hashCode, so entries with equal hash values get equal ids.
        return rewards.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RewardsListFragment.Reward reward = rewards.get(position);

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_reward, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.ivIcon = (ImageView) convertView.findViewById(io.utk.R.id.list_item_reward_iv_icon);
            viewHolder.tvAmount = (TextView) convertView.findViewById(io.utk.R.id.list_item_reward_tv_amount);
            viewHolder.tvAction = (TextView) convertView.findViewById(io.utk.R.id.list_item_reward_tv_action);
            viewHolder.tvTime = (TextView) convertView.findViewById(io.utk.R.id.list_item_reward_tv_time);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.ivIcon.setImageResource(R.drawable.ic_diamond);
        viewHolder.tvAmount.setText(getAmountString(reward.getAmount()));
        // TimeAgo turns the entry's timestamp into a relative phrase.
        viewHolder.tvTime.setText(TimeAgo.using(reward.getTime()));

        // The comment wins unless it is empty or the literal text "null", which is treated the
        // same as no comment.
        if(!TextUtils.isEmpty(reward.getComment()) && !reward.getComment().equals("null")) {
            viewHolder.tvAction.setText(reward.getComment());
        } else if (reward.getAction() >= 1 && reward.getAction() <= rewardActions.length) {
            viewHolder.tvAction.setText(rewardActions[reward.getAction() - 1]);
        } else {
            // Any other action number, such as 0, shows the array's last entry as the fallback
            // label.
            viewHolder.tvAction.setText(rewardActions[rewardActions.length - 1]);
        }

        return convertView;
    }

}
