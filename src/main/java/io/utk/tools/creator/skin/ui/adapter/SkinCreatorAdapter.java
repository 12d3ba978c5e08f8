/*
 * Lists skin files for a list view, parsing each into a CreateSkin when built and again on update,
 * and keeps two lists index-aligned so position i in skinFiles is always the source of position i
 * in skins. Files that fail to parse are logged and dropped from skinFiles, so getCount (from
 * skinFiles) matches the rows getView draws (from skins). remove deletes the file on disk before
 * dropping both entries. getView recycles rows through a ViewHolder tag and shows the name,
 * relative modified time and three previews.
 */
package io.utk.tools.creator.skin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.marlonlom.utilities.timeago.TimeAgo;

import hugo.weaving.DebugLog;

import io.utk.common.Toast;
import io.utk.creator.skin.R;
import io.utk.tools.creator.skin.model.CreateSkin;
import io.utk.tools.creator.skin.model.SkinPreview;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Custom Adapter for Skins
 */
public class SkinCreatorAdapter extends BaseAdapter {

    // The LayoutInflater
    private LayoutInflater inflater;
    // The ViewHolder
    private SkinCreatorAdapter.ViewHolder viewHolder;
    // The parsed skins
    private ArrayList<CreateSkin> skins;
    // The skins files
    private ArrayList<File> skinFiles;
    // The App Context used by Adapter
    private Context context;

    /**
     * Constructor
     *
     * @param context The App Context used by Adapter
     * @param skins   The Skins list
     */
    public SkinCreatorAdapter(Context context, List<File> skins) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // Copies the caller's list, so dropping unparsable files below never changes the list that
        // was passed in.
        this.skinFiles = new ArrayList<File>(Arrays.asList(skins.toArray(new File[0])));

        this.skins = new ArrayList<CreateSkin>();
        // Loops over the caller's list rather than skinFiles, so removing from skinFiles inside
        // the loop cannot throw ConcurrentModificationException.
        for (File file : skins) {
            // Parse every file
            try {
                CreateSkin createSkin = new CreateSkin(file);
                this.skins.add(createSkin);
            } catch (InvalidObjectException e) {
                LogUtils.log(SkinCreatorAdapter.class, "Failed to add " + file.getAbsolutePath(), e);
                // remove(Object) drops the first equal entry, which keeps skinFiles the same
                // length and order as skins.
                skinFiles.remove(file);
            }
        }
    }

    /**
     * Removes the Skin from the Adapter and the Device
     *
     * @param position The position of the Skin, which is requested to be deleted
     */
    @DebugLog
    public void remove(final int position) {
        // position must be a valid index; an out-of-range value throws IndexOutOfBoundsException
        // here.
        final File file = skinFiles.get(position);
        // A file that no longer exists counts as deleted, so its entry is still removed; delete()
        // is only tried on existing files. If the delete fails, both lists stay unchanged and the
        // user sees a toast.
        if (!file.exists() || file.delete()) {
            // Removes by index from both lists, so every later entry shifts down by one in both
            // and they stay aligned.
            skinFiles.remove(position);
            skins.remove(position);
            this.notifyDataSetChanged();
        } else {
            LogUtils.log(SkinCreatorAdapter.class, "Failed to delete Skin (" + file.getAbsolutePath() + ")");
            Toast.makeText(context, "Failed to delete Skin (" + file.getAbsolutePath() + ")", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the whole Adapter
     *
     * @param skins New Skins
     */
    @DebugLog
    public void update(final List<File> skins) {
        // Replaces both lists with fresh ones, so entries from the old data never mix with the
        // new.
        this.skinFiles = new ArrayList<File>(skins);
        this.skins = new ArrayList<CreateSkin>();
        for (File file : skins) {
            // Parse every file
            try {
                CreateSkin createSkin = new CreateSkin(file);
                this.skins.add(createSkin);
            } catch (InvalidObjectException e) {
                LogUtils.log(SkinCreatorAdapter.class, "Failed to add " + file.getAbsolutePath(), e);
                // Same alignment rule as in the constructor: an unparsable file leaves skinFiles
                // so no row points at a missing CreateSkin.
                this.skinFiles.remove(file);
            }
        }
        // The refresh runs only after both lists are fully rebuilt, so the view never reads
        // half-built data.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return skinFiles.size();
    }

    @Override
    public File getItem(int i) {
        return skinFiles.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id comes from the File's path-based hash, not its position, so it stays with the
        // same file after a removal shifts the positions.
        return skinFiles.get(i).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // get the skin from ArrayList
        final CreateSkin skin = skins.get(position);

        // Inflates and looks up child views only when no recycled row is offered; recycled rows
        // reuse the holder stored in their tag.
        if (convertView == null) {
            // inflate layout and get views
            convertView = inflater.inflate(R.layout.list_item_create_skin, parent, false);
            // The viewHolder field is overwritten on every call and only refers to the row being
            // bound right now.
            viewHolder = new ViewHolder();
            viewHolder.tvName = (TextView) convertView.findViewById(io.utk.R.id.list_item_create_skin_name);
            viewHolder.tvLastModified = (TextView) convertView.findViewById(io.utk.R.id.list_item_create_skin_date);
            viewHolder.ivPreview1 = (ImageView) convertView.findViewById(io.utk.R.id.list_item_create_skin_preview_1);
            viewHolder.ivPreview2 = (ImageView) convertView.findViewById(io.utk.R.id.list_item_create_skin_preview_2);
            viewHolder.ivPreview3 = (ImageView) convertView.findViewById(io.utk.R.id.list_item_create_skin_preview_3);
            // store findViewById results in ViewHolder and set ViewHolder as Tag
            convertView.setTag(viewHolder);
        } else {
            // get ViewHolder from convertView (recycling!)
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvName.setText(skin.getName());
        // Reads the file's modified time at bind time, so the relative text reflects the file on
        // disk when the row is drawn.
        viewHolder.tvLastModified.setText(TimeAgo.using(skinFiles.get(position).lastModified()));
        // The three previews show the front, right and back of the same skin, each passed with the
        // flag true.
        viewHolder.ivPreview1.setImageDrawable(ImageUtils.getPixelArtDrawable(context,
                SkinPreview.getFront(skin, true)));
        viewHolder.ivPreview2.setImageDrawable(ImageUtils.getPixelArtDrawable(context,
                SkinPreview.getRight(skin, true)));
        viewHolder.ivPreview3.setImageDrawable(ImageUtils.getPixelArtDrawable(context,
                SkinPreview.getBack(skin, true)));
        return convertView;
    }

    /**
     * ViewHolder class
     * <p/>
     * Caches View (improves scrolling)
     */
    private static class ViewHolder {
        // The Views
        private TextView tvName, tvLastModified;
        private ImageView ivPreview1, ivPreview2, ivPreview3;
    }
}
