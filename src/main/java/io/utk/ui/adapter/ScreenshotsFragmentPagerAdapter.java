/*
 * Pages through a content item's screenshots, one ScreenshotFragment per entry in
 * content.getScreenshots(), each built from the screenshot string at its position. As a
 * FragmentStatePagerAdapter, it lets the pager save and drop off-screen fragments instead of
 * keeping them all.
 */
package io.utk.ui.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import io.utk.content.model.Content;
import io.utk.ui.fragment.ScreenshotFragment;

public class ScreenshotsFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private Content content;

    public ScreenshotsFragmentPagerAdapter(FragmentManager fm, Content content) {
        super(fm);
        this.content = content;
    }

    @Override
    public int getCount() {
        return content.getScreenshots().size();
    }

    /**
     * Walks every position, obtains its fragment through getItem and calls onDetach on it.
     */
    public void destroy() {
        for (int i = 0; i < getCount(); i++)
            getItem(i).onDetach();
    }

    @Override
    public ScreenshotFragment getItem(int position) {
        // Skins (content type 5) use screenshot type 2, everything else type 1
        int contentType = content.getContentType() == 5 ? 2 : 1;
        return ScreenshotFragment.newInstance((String) content.getScreenshots().get(position), contentType);
    }
}
