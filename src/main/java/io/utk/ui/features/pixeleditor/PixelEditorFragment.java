/*
 * Hosts the pixel editor: either one EaselView showing a single bitmap or, when several bitmaps
 * are supplied, a pager of EaselFragments, together with tool buttons, five recent-color swatches
 * and a current-color view. Every click goes through onClick to helper methods. Each helper picks
 * single or pager mode by whether bitmaps is null or empty, then forwards the call to the easel
 * view or to every page the adapter has recorded. Colors live in view tags: each swatch and the
 * current-color view hold their color as an Integer tag, which loadSavedColors fills from
 * preferences in onStart before onResume's pager setup or any setColor reads them.
 */
package io.utk.ui.features.pixeleditor;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.viewpagerindicator.TitlePageIndicator;

import de.devmil.common.ui.color.ColorSelectorDialog;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.common.showcase.ShowcaseOverlay;
import io.utk.creator.skin.R;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.EaselFragment;
import io.utk.util.PreferenceUtils;
import io.utk.util.ViewUtils;
import io.utk.widget.EaselView;
import io.utk.widget.SwipeControlViewPager;

/**
 * Layout for Pixel Editor, includes all the buttons and {@link EaselView} or
 * a view pager of easels.
 */
public class PixelEditorFragment extends BaseFragment implements View.OnClickListener,
        EaselView.Listener
{
    /**
     * Used only by actionBarTitle; a null or empty value falls back to the pixeleditor_title
     * string.
     */
    private String title;
    /**
     * Handed to the single easel on every onResume while bitmaps is null or empty.
     */
    private Bitmap originalBitmap;
    /**
     * A non-null, non-empty array switches every helper to pager mode. getItem indexes it by page
     * position while getCount uses titles.length, so it needs at least as many entries as titles.
     */
    private Bitmap[] bitmaps;
    /**
     * Gives both the page count and the indicator titles for the pager.
     */
    private String[] titles;

    /**
     * Present in the layout in both modes, but shown only in single mode; the zoom cases in
     * onClick call it directly whichever mode is active, and onClick returns early if it is null.
     */
    private EaselView easelView;

    private ViewGroup viewPagerContainer;
    private TitlePageIndicator indicator;
    private SwipeControlViewPager viewPager;
    /**
     * Null until the first pager-mode onResume, which replaces it with a new adapter each time;
     * the helpers check it for null before iterating.
     */
    private EaselPagerAdapter adapter;

    private ImageButton btnBrush;
    private ImageButton btnBucket;
    private ImageButton btnEraser;
    private ImageButton btnPipette;
    private ImageButton btnPalette;
    private ImageButton btnSettings;
    private ImageButton btnUndo;
    private ImageButton btnRedo;

    /**
     * Each recent-color button keeps its color as an Integer tag and matching background; slot 1
     * holds the oldest color and slot 5 the newest, following the shift in setColor.
     */
    private Button btnRecentColor1;
    private Button btnRecentColor2;
    private Button btnRecentColor3;
    private Button btnRecentColor4;
    private Button btnRecentColor5;

    private Button btnZoomIn;
    private Button btnZoomOut;

    /**
     * Its tag is the active color, read when pages are configured after onResume and as the color
     * picker dialog's starting color.
     */
    private View viewCurrentColor;

    /**
     * Create instance of this fragment with single {@link EaselView}.
     *
     * @param title          Title shown in the action bar.
     * @param originalBitmap Image to load onto the easel view.
     * @return Instance of {@link PixelEditorFragment}.
     */
    public static PixelEditorFragment newInstance(String title, Bitmap originalBitmap)
    {
        // Fields are assigned directly rather than through an arguments bundle; bitmaps stays
        // null, so every helper takes the single-easel branch.
        PixelEditorFragment fragment = new PixelEditorFragment();
        fragment.title = title;
        fragment.originalBitmap = originalBitmap;
        return fragment;
    }

    /**
     * Create instance of this fragment with a view pager of easels.
     *
     * @param bitmaps Images to load onto the easel views.
     * @param titles  Title of each {@link EaselFragment}.
     * @return Instance of {@link PixelEditorFragment}.
     */
    public static PixelEditorFragment newInstance(Bitmap[] bitmaps, String[] titles)
    {
        // title stays null, so actionBarTitle falls back to the string resource; pager mode is
        // used only when bitmaps has at least one element.
        PixelEditorFragment fragment = new PixelEditorFragment();
        fragment.bitmaps = bitmaps;
        fragment.titles = titles;
        return fragment;
    }

    @Override
    public int actionBarColor()
    {
        // Same value PixelEditorSettingsFragment passes to setActionBarColor, so the editor and
        // its settings screen share one action bar color.
        return -12876154;
    }

    @Override
    public CharSequence actionBarTitle()
    {
        return TextUtils.isEmpty(title) ?
                getSafeString(R.string.pixeleditor_title) : title;
    }

    @Override
    public CharSequence actionBarSubTitle()
    {
        return null;
    }

    @Override
    public boolean needsInternet()
    {
        return false;
    }

    @Override
    public boolean needsFailureLayout()
    {
        return false;
    }

    @Override
    public void addMenuItems(Menu menu)
    {
        super.addMenuItems(menu);
        // The inherited search item is disabled and hidden on this screen; the null checks cover a
        // menu or item that does not exist yet.
        if (menu != null && itemSearch != null)
        {
            itemSearch.setEnabled(false);
            itemSearch.setVisible(false);
        }
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The layout holds both the single easel and the pager container; onResume decides which
        // one is visible.
        View view = inflater.inflate(R.layout.layout_pixel_editor, container,
                false);

        easelView = (EaselView) view.findViewById(io.utk.R.id.layout_pixel_editor_easel_single);

        viewPagerContainer = (ViewGroup) view.findViewById(io.utk.R.id.layout_pixel_editor_viewpager_container);
        indicator = (TitlePageIndicator) view.findViewById(io.utk.R.id.layout_pixel_editor_indicator);
        viewPager = (SwipeControlViewPager) view.findViewById(io.utk.R.id.layout_pixel_editor_viewpager);

        btnBrush = (ImageButton) view.findViewById(io.utk.R.id.layout_pixel_editor_btn_brush);
        btnBucket = (ImageButton) view.findViewById(io.utk.R.id.layout_pixel_editor_btn_bucket);
        btnEraser = (ImageButton) view.findViewById(io.utk.R.id.layout_pixel_editor_btn_eraser);
        btnPipette = (ImageButton) view.findViewById(io.utk.R.id.layout_pixel_editor_btn_pipette);
        btnPalette = (ImageButton) view.findViewById(io.utk.R.id.layout_pixel_editor_btn_palette);
        btnSettings = (ImageButton) view.findViewById(io.utk.R.id.layout_pixel_editor_btn_settings);
        btnUndo = (ImageButton) view.findViewById(io.utk.R.id.layout_pixel_editor_undo);
        btnRedo = (ImageButton) view.findViewById(io.utk.R.id.layout_pixel_editor_redo);

        btnRecentColor1 = (Button) view.findViewById(io.utk.R.id.layout_pixel_editor_recent_color_1);
        btnRecentColor2 = (Button) view.findViewById(io.utk.R.id.layout_pixel_editor_recent_color_2);
        btnRecentColor3 = (Button) view.findViewById(io.utk.R.id.layout_pixel_editor_recent_color_3);
        btnRecentColor4 = (Button) view.findViewById(io.utk.R.id.layout_pixel_editor_recent_color_4);
        btnRecentColor5 = (Button) view.findViewById(io.utk.R.id.layout_pixel_editor_recent_color_5);

        btnZoomIn = (Button) view.findViewById(io.utk.R.id.layout_pixel_editor_zoom_in);
        btnZoomOut = (Button) view.findViewById(io.utk.R.id.layout_pixel_editor_zoom_out);

        viewCurrentColor = view.findViewById(io.utk.R.id.layout_pixel_editor_current_color);

        // Every button gets the ripple treatment and sends clicks to onClick, which dispatches on
        // view id.
        ViewUtils.ripple(btnBrush).setOnClickListener(this);
        ViewUtils.ripple(btnBucket).setOnClickListener(this);
        ViewUtils.ripple(btnEraser).setOnClickListener(this);
        ViewUtils.ripple(btnPipette).setOnClickListener(this);
        ViewUtils.ripple(btnPalette).setOnClickListener(this);
        ViewUtils.ripple(btnSettings).setOnClickListener(this);
        ViewUtils.ripple(btnUndo).setOnClickListener(this);
        ViewUtils.ripple(btnRedo).setOnClickListener(this);

        ViewUtils.ripple(btnRecentColor1).setOnClickListener(this);
        ViewUtils.ripple(btnRecentColor2).setOnClickListener(this);
        ViewUtils.ripple(btnRecentColor3).setOnClickListener(this);
        ViewUtils.ripple(btnRecentColor4).setOnClickListener(this);
        ViewUtils.ripple(btnRecentColor5).setOnClickListener(this);

        ViewUtils.ripple(btnZoomIn).setOnClickListener(this);
        ViewUtils.ripple(btnZoomOut).setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs before onResume, so the swatch and current-color tags exist before the posted pager
        // setup casts them. Its closing setColor reaches no pages on the first start in pager mode
        // because adapter is still null; the posted runnable applies the tag color instead.
        loadSavedColors();

        // Called after init has bound the buttons the overlay targets.
        showShowcaseOverlay();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The base class's isLiving check stops setup when the fragment is not in a usable state.
        if (!isLiving())
        {
            return;
        }
        if (bitmaps == null || bitmaps.length == 0)
        {
            viewPagerContainer.setVisibility(View.GONE);
            easelView.setVisibility(View.VISIBLE);

            easelView.setListener(this);
            // Grid drawing defaults to on and single-pixel drawing to off when the settings screen
            // has not stored a value.
            easelView.setDrawGrid(PreferenceUtils.getSavedBoolean(getActivity(),
                    "pe__show_grid", true));
            easelView.setDrawSinglePixel(PreferenceUtils.getSavedBoolean(getActivity(),
                    "pe__single_pixel", false));
            // Runs on each resume, including the one triggered by onConfigurationChanged, so the
            // easel is given originalBitmap again every time.
            easelView.setBitmap(originalBitmap);
        }
        else
        {
            if (viewPager == null)
            {
                return;
            }
            easelView.setVisibility(View.GONE);
            viewPagerContainer.setVisibility(View.VISIBLE);

            // Pages are child fragments, so they are managed by this fragment's child fragment
            // manager rather than the activity's.
            adapter = new EaselPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(adapter);
            viewPager.setCanSwipe(false);
            // The limit equals the page count, so the pager keeps every page instantiated and
            // recorded in the adapter's map; otherwise destroyItem would drop distant pages and
            // later tool and color changes would skip them.
            viewPager.setOffscreenPageLimit(adapter.getCount());
            indicator.setViewPager(viewPager);

            // ViewPager clamps the index to the last page, so with two pages this opens page 1,
            // and with one page it opens page 0.
            viewPager.setCurrentItem(2, false);
            // Pages appear in the map only after instantiateItem has run, so this is posted: on
            // the first resume the pager creates its pages at its first layout.
            viewPager.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isLiving())
                    {
                        return;
                    }
                    // Only positions already in the adapter's map are configured; each gets this
                    // fragment as listener, the current color and both drawing preferences.
                    for (int i = 0; i < adapter.getCount(); i++)
                    {
                        if (adapter.getFragment(i) != null)
                        {
                            EaselFragment fragment = adapter.getFragment(i);
                            fragment.setListener(PixelEditorFragment.this);
                            // The tag was set by loadSavedColors in onStart or by a later
                            // setColor, so it is present by the time this runs.
                            fragment.setColor((Integer) viewCurrentColor.getTag());
                            fragment.setDrawGrid(PreferenceUtils.getSavedBoolean(getActivity(),
                                    "pe__show_grid", true));
                            fragment.setDrawSinglePixel(PreferenceUtils.getSavedBoolean(getActivity(),
                                    "pe__single_pixel", false));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Calls onResume directly to redo the setup, which in pager mode builds a new adapter and
        // posts the page configuration again.
        onResume();
    }

    @DebugLog
    @Override
    public void onBitmapChange(Bitmap bitmap)
    {

    }

    @DebugLog
    @Override
    public void onColorPicked(int color)
    {
        // A pipette pick goes through setColor, so a color not yet in the recent list is added
        // there as well as becoming the active color.
        setColor(color);
    }

    @Override
    public void onClick(View v)
    {
        // The base class handles the click first; the easel check then guards every case below,
        // including those that act on pager pages.
        super.onClick(v);
        if (!isLiving() || easelView == null)
        {
            return;
        }
        // The four tool buttons share setDrawMode, which receives the button id and highlights the
        // button it matches.
        switch (v.getId())
        {
            case io.utk.R.id.layout_pixel_editor_btn_brush:
                setDrawMode(v.getId());
                break;
            case io.utk.R.id.layout_pixel_editor_btn_bucket:
                setDrawMode(v.getId());
                break;
            case io.utk.R.id.layout_pixel_editor_btn_eraser:
                setDrawMode(v.getId());
                break;
            case io.utk.R.id.layout_pixel_editor_btn_pipette:
                setDrawMode(v.getId());
                break;
            case io.utk.R.id.layout_pixel_editor_btn_palette:
                showColorPickerDialog();
                break;
            case io.utk.R.id.layout_pixel_editor_btn_settings:
                // Settings are stored as preferences and read back the next time onResume
                // configures the easels.
                utkActivity.switchFragments(new PixelEditorSettingsFragment());
                break;
            case io.utk.R.id.layout_pixel_editor_recent_color_1:
                // A recent color is already in the list, so setColor only changes the active color
                // and leaves the swatch order untouched.
                setColor((Integer) btnRecentColor1.getTag());
                break;
            case io.utk.R.id.layout_pixel_editor_recent_color_2:
                setColor((Integer) btnRecentColor2.getTag());
                break;
            case io.utk.R.id.layout_pixel_editor_recent_color_3:
                setColor((Integer) btnRecentColor3.getTag());
                break;
            case io.utk.R.id.layout_pixel_editor_recent_color_4:
                setColor((Integer) btnRecentColor4.getTag());
                break;
            case io.utk.R.id.layout_pixel_editor_recent_color_5:
                setColor((Integer) btnRecentColor5.getTag());
                break;
            case io.utk.R.id.layout_pixel_editor_redo:
                redo();
                break;
            case io.utk.R.id.layout_pixel_editor_undo:
                undo();
                break;
            case io.utk.R.id.layout_pixel_editor_zoom_in:
                easelView.zoomIn();
                break;
            case io.utk.R.id.layout_pixel_editor_zoom_out:
                easelView.zoomOut();
                break;
        }
    }

    private void loadSavedColors()
    {
        // Each slot falls back to its own holo color when nothing has been saved under its key.
        Resources resources = getResources();

        int color1 = PreferenceUtils.getSavedInt(getActivity(),
                "pixel_editor_color_1",
                resources.getColor(R.color.holo_blue_light));
        int color2 = PreferenceUtils.getSavedInt(getActivity(),
                "pixel_editor_color_2",
                resources.getColor(R.color.holo_green_light));
        int color3 = PreferenceUtils.getSavedInt(getActivity(),
                "pixel_editor_color_3",
                resources.getColor(R.color.holo_red_light));
        int color4 = PreferenceUtils.getSavedInt(getActivity(),
                "pixel_editor_color_4",
                resources.getColor(R.color.holo_purple));
        int color5 = PreferenceUtils.getSavedInt(getActivity(),
                "pixel_editor_color_5",
                resources.getColor(R.color.holo_orange_dark));

        btnRecentColor1.setTag(color1);
        btnRecentColor2.setTag(color2);
        btnRecentColor3.setTag(color3);
        btnRecentColor4.setTag(color4);
        btnRecentColor5.setTag(color5);
        // The active color starts as slot 5, the most recent one.
        viewCurrentColor.setTag(color5);

        btnRecentColor1.setBackgroundColor(color1);
        btnRecentColor2.setBackgroundColor(color2);
        btnRecentColor3.setBackgroundColor(color3);
        btnRecentColor4.setBackgroundColor(color4);
        btnRecentColor5.setBackgroundColor(color5);
        viewCurrentColor.setBackgroundColor(color5);

        // color5 already sits in slot 5, so setColor does not shift the list; it only pushes the
        // color to the easel or recorded pages.
        setColor(color5);
    }

    @SuppressWarnings("deprecation")
    private void setDrawMode(int drawModeId)
    {
        // All three flags are cleared first, so at most one is enabled afterwards; brush mode is
        // the state with all three off.
        setErasing(false);
        enableFillBucket(false);
        enableColorPicker(false);

        // Clears every highlight before the chosen tool's button gets holo_blue_light.
        btnBrush.setBackgroundColor(Color.TRANSPARENT);
        btnBucket.setBackgroundColor(Color.TRANSPARENT);
        btnEraser.setBackgroundColor(Color.TRANSPARENT);
        btnPipette.setBackgroundColor(Color.TRANSPARENT);
        switch (drawModeId)
        {
            // Brush needs no flag of its own; it only gets the highlight.
            case io.utk.R.id.layout_pixel_editor_btn_brush:
                btnBrush.setBackgroundColor(getResources().
                        getColor(R.color.holo_blue_light));
                break;
            case io.utk.R.id.layout_pixel_editor_btn_bucket:
                enableFillBucket(true);
                btnBucket.setBackgroundColor(getResources().
                        getColor(R.color.holo_blue_light));
                break;
            case io.utk.R.id.layout_pixel_editor_btn_eraser:
                setErasing(true);
                btnEraser.setBackgroundColor(getResources().
                        getColor(R.color.holo_blue_light));
                break;
            case io.utk.R.id.layout_pixel_editor_btn_pipette:
                enableColorPicker(true);
                btnPipette.setBackgroundColor(getResources().
                        getColor(R.color.holo_blue_light));
                break;
        }
        // The pulse plays on the view found under the same id in this fragment's view, which is
        // the button that was pressed.
        if (Constants.ENABLE_ANIMATIONS)
        {
            YoYo.with(Techniques.Pulse)
                    .playOn(getView().findViewById(drawModeId));
        }
    }

    private void showColorPickerDialog()
    {
        // The dialog opens on the active color, and each color it reports goes through setColor,
        // so picks also enter the recent list.
        ColorSelectorDialog dialog = new ColorSelectorDialog(getActivity(),
                new ColorSelectorDialog.OnColorChangedListener()
                {
                    @Override
                    public void colorChanged(int color)
                    {
                        setColor(color);
                    }
                }, (int) viewCurrentColor.getTag());
        dialog.setTitle(getString(R.string.pixeleditor_color_picker_title));
        dialog.show();
    }

    /**
     * Sends the eraser flag to the single easel or to every page in the adapter's map;
     * enableFillBucket and enableColorPicker follow the same pattern.
     */
    private void setErasing(boolean erase)
    {
        if (!isLiving())
        {
            return;
        }
        if (bitmaps == null || bitmaps.length == 0)
        {
            if (easelView != null)
            {
                easelView.setErasing(erase);
            }
        }
        else
        {
            // Only pages recorded in the adapter's map are updated; positions without a page are
            // skipped.
            if (adapter != null && adapter.getCount() > 0)
            {
                for (int i = 0; i < adapter.getCount(); i++)
                {
                    if (adapter.getFragment(i) != null)
                    {
                        adapter.getFragment(i).setErasing(erase);
                    }
                }
            }
        }
    }

    /**
     * Same dispatch as setErasing, carrying the fill bucket flag.
     */
    private void enableFillBucket(boolean enable)
    {
        if (!isLiving())
        {
            return;
        }
        if (bitmaps == null || bitmaps.length == 0)
        {
            if (easelView != null)
            {
                easelView.enableFillBucket(enable);
            }
        }
        else
        {
            if (adapter != null && adapter.getCount() > 0)
            {
                for (int i = 0; i < adapter.getCount(); i++)
                {
                    if (adapter.getFragment(i) != null)
                    {
                        adapter.getFragment(i).enableFillBucket(enable);
                    }
                }
            }
        }
    }

    /**
     * Same dispatch as setErasing, carrying the pipette flag.
     */
    private void enableColorPicker(boolean enable)
    {
        if (!isLiving())
        {
            return;
        }
        if (bitmaps == null || bitmaps.length == 0)
        {
            if (easelView != null)
            {
                easelView.enableColorPicker(enable);
            }
        }
        else
        {
            if (adapter != null && adapter.getCount() > 0)
            {
                for (int i = 0; i < adapter.getCount(); i++)
                {
                    if (adapter.getFragment(i) != null)
                    {
                        adapter.getFragment(i).enableColorPicker(enable);
                    }
                }
            }
        }
    }

    /**
     * Makes color the active color, adds it to the recent list if it is new, persists that list
     * and sends the color to the easel or to every recorded page.
     */
    @SuppressWarnings("deprecation")
    private void setColor(int color)
    {
        if (!isLiving())
        {
            return;
        }
        // Unboxing the tags needs loadSavedColors to have run, which onStart does before any click
        // can arrive.
        int color1 = (int) btnRecentColor1.getTag();
        int color2 = (int) btnRecentColor2.getTag();
        int color3 = (int) btnRecentColor3.getTag();
        int color4 = (int) btnRecentColor4.getTag();
        int color5 = (int) btnRecentColor5.getTag();

        // A new color shifts the recent colors left and takes the last slot
        if (color != color1
                && color != color2
                && color != color3
                && color != color4
                && color != color5)
        {
            // Example: with swatches A, B, C, D, E, choosing F gives B, C, D, E, F and drops A;
            // choosing C leaves the order as it is.
            btnRecentColor1.setTag(color2);
            btnRecentColor1.setBackgroundColor(color2);
            btnRecentColor2.setTag(color3);
            btnRecentColor2.setBackgroundColor(color3);
            btnRecentColor3.setTag(color4);
            btnRecentColor3.setBackgroundColor(color4);
            btnRecentColor4.setTag(color5);
            btnRecentColor4.setBackgroundColor(color5);
            btnRecentColor5.setTag(color);
            btnRecentColor5.setBackgroundColor(color);

            // Saved under the same keys loadSavedColors reads, so the next start restores this
            // order.
            PreferenceUtils.save(getActivity(), "pixel_editor_color_1", color2);
            PreferenceUtils.save(getActivity(), "pixel_editor_color_2", color3);
            PreferenceUtils.save(getActivity(), "pixel_editor_color_3", color4);
            PreferenceUtils.save(getActivity(), "pixel_editor_color_4", color5);
            PreferenceUtils.save(getActivity(), "pixel_editor_color_5", color);
        }
        // The active color is updated whether or not the list shifted.
        viewCurrentColor.setTag(color);
        viewCurrentColor.setBackgroundColor(color);
        if (bitmaps == null || bitmaps.length == 0)
        {
            if (easelView != null)
            {
                easelView.setColor(color);
            }
        }
        else
        {
            if (adapter != null && adapter.getCount() > 0)
            {
                for (int i = 0; i < adapter.getCount(); i++)
                {
                    if (adapter.getFragment(i) != null)
                    {
                        adapter.getFragment(i).setColor(color);
                    }
                }
            }
        }
    }

    /**
     * In single mode undo runs only when the easel reports a step to go back to; in pager mode it
     * acts only on the visible page.
     */
    private void undo()
    {
        if (!isLiving())
        {
            return;
        }
        if (bitmaps == null || bitmaps.length == 0)
        {
            if (easelView != null)
            {
                if(easelView.canGoBack())
                {
                    easelView.goBack();
                }
            }
        }
        else
        {
            if (adapter != null && adapter.getCount() > 0)
            {
                // The visible page index must fall within 0 to getCount() - 1 before its fragment
                // is looked up.
                int currentItem = viewPager.getCurrentItem();
                if(currentItem < 0 ||
                        currentItem > adapter.getCount() - 1)
                {
                    return;
                }
                if(adapter.getFragment(currentItem).canGoBack())
                {
                    adapter.getFragment(currentItem).goBack();
                }
            }
        }
    }

    /**
     * Mirrors undo, stepping forward instead of back, with the same mode and page checks.
     */
    private void redo()
    {
        if (!isLiving())
        {
            return;
        }
        if (bitmaps == null || bitmaps.length == 0)
        {
            if (easelView != null)
            {
                if(easelView.canGoForward())
                {
                    easelView.goForward();
                }
            }
        }
        else
        {
            if (adapter != null && adapter.getCount() > 0)
            {
                int currentItem = viewPager.getCurrentItem();
                if(currentItem < 0 ||
                        currentItem > adapter.getCount() - 1)
                {
                    return;
                }
                if(adapter.getFragment(currentItem).canGoForward())
                {
                    adapter.getFragment(currentItem).goForward();
                }
            }
        }
    }

    /**
     * Builds one showcase target each for the bucket, eraser, pipette, palette and undo buttons,
     * each with its own title and subtitle strings.
     */
    private void showShowcaseOverlay()
    {
        ShowcaseOverlay.show(this,
                new ShowcaseOverlay.ShowcaseTarget(52, btnBucket,
                        getString(R.string.showcase_pixel_editor_bucket_fill_title),
                        getString(R.string.showcase_pixel_editor_bucket_fill_subtitle)),
                new ShowcaseOverlay.ShowcaseTarget(53, btnEraser,
                        getString(R.string.showcase_pixel_editor_eraser_title),
                        getString(R.string.showcase_pixel_editor_eraser_subtitle)),
                new ShowcaseOverlay.ShowcaseTarget(54, btnPipette,
                        getString(R.string.showcase_pixel_editor_pipette_title),
                        getString(R.string.showcase_pixel_editor_pipette_subtitle)),
                new ShowcaseOverlay.ShowcaseTarget(58, btnPalette,
                        getString(R.string.showcase_pixel_editor_color_picker_title),
                        getString(R.string.showcase_pixel_editor_color_picker_subtitle)),
                new ShowcaseOverlay.ShowcaseTarget(59, btnUndo,
                        getString(R.string.showcase_pixel_editor_undo_title),
                        getString(R.string.showcase_pixel_editor_undo_subtitle)));
    }

    /**
     * Creates an EaselFragment per bitmap and records each live page by position, so the outer
     * fragment can reach pages to push tools and colors.
     */
    private class EaselPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Maps position to live page; instantiateItem adds entries and destroyItem removes them,
         * so it holds only pages the pager has not destroyed.
         */
        private SparseArray<EaselFragment> fragments = new SparseArray<>();

        private EaselPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public int getCount()
        {
            // The page count comes from titles, not bitmaps.
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles[position];
        }

        @Override
        public EaselFragment getItem(int position)
        {
            // Called by the base adapter only when it needs a new fragment for a position; the
            // bitmap is taken from the same index.
            return EaselFragment.newInstance(bitmaps[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The base call may return an existing or restored fragment instead of calling
            // getItem, so recording the result here covers both cases.
            EaselFragment fragment = (EaselFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // The entry is removed before the base adapter destroys the page, so the map never
            // returns a destroyed fragment.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        private EaselFragment getFragment(int position)
        {
            // Returns null for any position the pager has not instantiated, which is why callers
            // check before using it.
            return fragments.get(position);
        }
    }
}
