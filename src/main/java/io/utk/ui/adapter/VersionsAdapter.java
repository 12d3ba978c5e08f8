/*
 * Supplies list rows for a content item's versions: name, changelog, size, upload time and a
 * DownloadView bound to the content and that version. getView inflates a row only when no recycled
 * view is passed in. It keeps the row's child views in a ViewHolder stored as the row's tag, so
 * recycled rows skip the findViewById lookups. The viewHolder field is reassigned on every getView
 * call and holds only the last row's holder.
 */
package io.utk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.marlonlom.utilities.timeago.TimeAgo;

import io.utk.content.model.Content;
import io.utk.content.model.Version;
import io.utk.creator.skin.R;
import io.utk.util.NumberUtils;
import io.utk.widget.DownloadView;

import java.util.List;

public class VersionsAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Version> versionList;
    private ViewHolder viewHolder;
    private Content content;

    public VersionsAdapter(Context context, Content content, List<Version> versionList) {
        this.context = context;
        this.content = content;
        this.versionList = versionList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return versionList.size();
    }

    @Override
    public Version getItem(int position) {
        return versionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The version's own id serves as the row id, not its position.
        return versionList.get(position).getVersionId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Version version = versionList.get(position);
        // A null convertView means no row is being recycled, so one is inflated and its lookups
        // cached in a new holder; otherwise the holder saved in the tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_version, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.tvVersionName = (TextView) convertView.findViewById(io.utk.R.id.list_item_version_name);
            viewHolder.tvChangelog = (TextView) convertView.findViewById(io.utk.R.id.list_item_version_changelog);
            viewHolder.tvSize = (TextView) convertView.findViewById(io.utk.R.id.list_item_version_size);
            viewHolder.tvUploaded = (TextView) convertView.findViewById(io.utk.R.id.list_item_version_uploaded);
            viewHolder.downloadView = (DownloadView) convertView.findViewById(io.utk.R.id.list_item_version_download_view);

            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        // Every field is set on each call, recycled rows included, so no text or binding from a
        // previously shown version remains.
        viewHolder.tvVersionName.setText(version.getVersionName());
        viewHolder.tvChangelog.setText(version.getChangelog());
        // Size is formatted by NumberUtils.getHumanReadableByteCount, and the upload time is shown
        // as relative text by TimeAgo.
        viewHolder.tvSize.setText(NumberUtils.getHumanReadableByteCount(version.getSize(), true));
        viewHolder.tvUploaded.setText(TimeAgo.using(version.getTimeUploaded()));
        viewHolder.downloadView.setContentAndVersion(content, version);

        return convertView;
    }

    private static class ViewHolder {
        public TextView tvVersionName, tvChangelog, tvSize, tvUploaded;
        public DownloadView downloadView;
    }
}
