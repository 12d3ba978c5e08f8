/*
 * Shows texture pack folders in a classic list. Each row shows the folder's name, how long ago it
 * was last modified, and its pack_icon.png when that file exists. The adapter keeps its own copy
 * of the file list. update replaces that copy, and remove deletes a folder from disk on an
 * AsyncTask. A folder is taken out of the list only once deletion succeeds or when it no longer
 * exists. When deletion fails, the entry stays in place and the user sees a toast.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.squareup.picasso.Picasso;

import hugo.weaving.DebugLog;

import io.utk.common.Toast;
import io.utk.creator.skin.R;
import io.utk.util.FileUtils;
import io.utk.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TexturePackCreatorAdapter extends BaseAdapter {

    /**
     * This is a private copy of the caller's list, so outside changes do not show until update is
     * called.
     */
    private ArrayList<File> texturePackFiles;

    private Context context;
    private LayoutInflater inflater;

    public TexturePackCreatorAdapter(Context context, List<File> texturePackFiles) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;

        this.texturePackFiles = new ArrayList<>(texturePackFiles);
    }

    /**
     * Remove a texture pack file completely (user deleted from app)
     *
     * @param position position of texture pack file to remove
     */
    @DebugLog
    public void remove(int position) {
        // Positions at or past the end are ignored. The null check guards against a list that was
        // never set.
        if (this.texturePackFiles == null || position >= texturePackFiles.size()) return;

        File f = texturePackFiles.get(position);

        // A folder that is already gone from disk is only dropped from the list, and no background
        // task is started.
        if (!f.exists()) {
            texturePackFiles.remove(f);
            notifyDataSetChanged();
            return;
        }

        // The recursive delete runs off the UI thread. The list changes later, in onPostExecute.
        new Delete().execute(f);
    }

    @DebugLog
    public void update(List<File> files) {
        // The list is copied again, so the new list can be changed by the caller without affecting
        // the rows.
        this.texturePackFiles = new ArrayList<>(files);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return texturePackFiles.size();
    }

    @Override
    public File getItem(int position) {
        return texturePackFiles.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The id is the File's hashCode, which depends on its path.
        return texturePackFiles.get(i).hashCode();
    }

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {
        File f = texturePackFiles.get(position);

        ViewHolder viewHolder;

        if (v == null) {
            v = inflater.inflate(R.layout.list_item_create_texturepack, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.tvName = v.findViewById(io.utk.R.id.list_item_create_texturepack_name);
            viewHolder.tvLastModified = v.findViewById(io.utk.R.id.list_item_create_texturepack_date);
            viewHolder.ivPreview = v.findViewById(io.utk.R.id.list_item_create_texturepack_preview_iv);

            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        viewHolder.tvName.setText(f.getName());
        // TimeAgo turns the modification time in milliseconds into a relative phrase. A missing
        // file reports 0, the epoch.
        viewHolder.tvLastModified.setText(TimeAgo.using(f.lastModified()));

        // The icon is looked up directly inside the pack folder.
        File iconFile = new File(f, "pack_icon.png");

        // The icon is loaded only when it is a real, non-empty file. Otherwise the image view is
        // cleared and hidden.
        if (iconFile.exists() && iconFile.isFile() && iconFile.length() > 0) {
            viewHolder.ivPreview.setVisibility(View.VISIBLE);

            // fit() makes Picasso scale the image to the view's measured size, and the load
            // finishes asynchronously.
            Picasso.get()
                    .load(iconFile)
                    .fit()
                    .into(viewHolder.ivPreview);
        } else {
            // Clearing the drawable keeps a recycled row from showing the previous pack's icon.
            viewHolder.ivPreview.setImageResource(0);
            viewHolder.ivPreview.setVisibility(View.GONE);
        }

        return v;
    }

    private static class ViewHolder {
        private TextView tvName;
        private TextView tvLastModified;
        private ImageView ivPreview;
    }

    private class Delete extends AsyncTask<File, String, Boolean> {

        File texturePack;

        @Override
        protected Boolean doInBackground(File... files) {
            // Only the first argument is deleted. It is stored in a field so onPostExecute can
            // report on the same folder.
            texturePack = files[0];
            return FileUtils.deleteRecursive(texturePack);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // The entry is removed by object, not by position, because the list may have been
                // changed or replaced while the delete was running.
                texturePackFiles.remove(texturePack);
                notifyDataSetChanged();
            } else {
                LogUtils.log(TexturePackCreatorAdapter.class, "Failed to delete Texture Pack (" + texturePack.getAbsolutePath() + ")");
                // On failure the entry stays in the list, and the error is both logged and shown
                // to the user.
                Toast.makeText(context, "Failed to delete Texture Pack (" + texturePack.getAbsolutePath() + ")", Toast.LENGTH_LONG).show();
            }
        }
    }
}
