/*
 * Pixel editor preference screen built from an XML resource inside a UTKActivity. Each time it
 * resumes it sets the activity's action bar title, back-arrow icon and color, and each time it
 * pauses it asks the activity to run initPreferences. A listener on its transition animation calls
 * onResume again once the animation ends. The options menu is emptied so only this screen's
 * content shows.
 */
package io.utk.ui.features.pixeleditor;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.Menu;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.balysv.materialmenu.MaterialMenuDrawable;

import io.utk.creator.skin.R;
import io.utk.ui.activity.UTKActivity;

public class PixelEditorSettingsFragment extends PreferenceFragmentCompat
{
    /**
     * Set in onCreatePreferences by casting the host activity, so the screen only works inside a
     * UTKActivity.
     */
    UTKActivity utkActivity;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Joins the options menu so onPrepareOptionsMenu runs and can clear it.
        setHasOptionsMenu(true);
        utkActivity = (UTKActivity)getActivity();
        addPreferencesFromResource(R.xml.pixel_editor_preferences);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Skips the action bar updates when the fragment is not attached or is being removed,
        // since onResume is also called from the animation listener.
        if(!isAdded() || isDetached() || isRemoving())
        {
            return;
        }
        getListView().setBackgroundColor(getResources().getColor(R.color.layout_background));
        utkActivity.setActionBarTitle("Pixel Editor Settings", null);
        utkActivity.setActionBarIcon(MaterialMenuDrawable.IconState.ARROW);
        // Same value as PixelEditorFragment.actionBarColor, so both screens share the color.
        utkActivity.setActionBarColor(-12876154);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        utkActivity.initPreferences(false);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        // When the base class gives no animation but a resource id is given, it is loaded here; 0
        // means no animation.
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if(anim == null && nextAnim != 0)
        {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }
        if(anim != null)
        {
            // The listener is attached on enter and exit alike, and its end callback runs onResume
            // to apply the action bar settings after the transition.
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    onResume();
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
        }
        return anim;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Removes every item before the base call, so none of the host's menu items show on this
        // screen.
        menu.clear();
        super.onPrepareOptionsMenu(menu);
    }
}
