/*
 * Builds the home screen: buttons that open content categories, creation and conversion tools and,
 * for some users, moderation screens, above a feed of randomly sampled content that grows as the
 * user scrolls to the end. init inflates the layout and routes every button to onClick, which
 * swaps in the matching fragment through utkActivity. load toggles the moderation group, fills the
 * social bar and calls loadFeed(true), which drops the old list and requests a fresh batch. Each
 * reply that is a list is appended to feedItems. The first such reply builds the adapter and the
 * end-of-scroll listener in setUpList, and that listener calls loadFeed(false) under the
 * isLoadingMore guard.
 */
package io.utk.ui.features.home;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.pnikosis.materialishprogress.ProgressWheel;

import hugo.weaving.DebugLog;

import io.utk.common.OnEndReachedScrollListener;
import io.utk.common.UTKTracker;
import io.utk.content.GetContent;
import io.utk.content.GetContentListener;
import io.utk.content.model.Content;
import io.utk.tools.colorchanger.ui.fragment.ColorChangerFragment;
import io.utk.tools.converter.ResourcePackConverterFragment;
import io.utk.tools.creator.skin.ui.fragment.SkinCreatorListFragment;
import io.utk.tools.creator.texturepack.ui.fragment.TexturePackConverterFragment;
import io.utk.tools.creator.texturepack.ui.fragment.TexturePackCreatorListFragment;
import io.utk.tools.optionseditor.ui.fragment.OptionsEditorTabs;
import io.utk.ui.features.contentlist.BrowseContentFragment;
import io.utk.ui.features.moderation.ModerationLogFragment;
import io.utk.ui.features.moderation.ReportsListFragment;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.ui.fragment.InstantMCPEFragment;
import io.utk.ui.fragment.RConFragment;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LocaleUtils;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.UserPermissions;
import io.utk.util.ViewUtils;
import io.utk.widget.SocialBarView;

import java.util.ArrayList;
import java.util.Collections;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Acts as the click listener for every button wired in init; onClick tells the buttons apart by
 * view id.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    // Views
    private RecyclerView recyclerView;
    /**
     * Hidden and stopped by every load callback, and nothing here makes it visible again.
     */
    private ProgressWheel pwFeed;
    private SocialBarView socialBarView;
    /**
     * Shown or hidden as one unit by load, depending on the permission check there.
     */
    private Group moderationLayout;
    // Content categories Views
    private Button btnMaps;
    private Button btnMods;
    private Button btnSeeds;
    private Button btnServers;
    private Button btnSkins;
    private Button btnTexturePacks;
    private Button btnBlogs;
    // Creators/editors category
    private Button btnSkinCreator;
    private Button btnTexturePackCreator;
    private Button btnResourcePackConverter;
    private Button btnMCPESettings;
    private Button btnColorChanger;
    // Moderation
    private Button btnReports;
    private Button btnModerationLog;

    // Set up feed
    private FeedAdapter feedAdapter;
    /**
     * Handed to FeedAdapter when the adapter is built, and later appended to before inserts are
     * announced. It is null until the first reply that is a list arrives, and it is reset to null
     * by a forced load.
     */
    private ArrayList<Content> feedItems;
    /**
     * Guards against overlapping batch requests. The end-of-scroll listener sets it before calling
     * loadFeed(false). It is cleared only when loadFinished receives a list or when error() runs.
     */
    private boolean isLoadingMore = false;

    /**
     * Only inflates, caches views and wires click listeners; no data is requested here.
     */
    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as content view
        View view = inflater.inflate(io.utk.creator.skin.R.layout.layout_home, container, false);
        // Cache references to views
        recyclerView = view.findViewById(io.utk.R.id.layout_home_recycler_view);
        pwFeed = view.findViewById(io.utk.R.id.layout_home_progress_wheel);
        socialBarView = view.findViewById(io.utk.R.id.layout_home_social_bar);
        moderationLayout = view.findViewById(io.utk.R.id.layout_home_moderation_layout);

        btnMaps = view.findViewById(io.utk.R.id.layout_home_btn_maps);
        btnMods = view.findViewById(io.utk.R.id.layout_home_btn_mods);
        btnSeeds = view.findViewById(io.utk.R.id.layout_home_btn_seeds);
        btnServers = view.findViewById(io.utk.R.id.layout_home_btn_servers);
        btnSkins = view.findViewById(io.utk.R.id.layout_home_btn_skins);
        btnTexturePacks = view.findViewById(io.utk.R.id.layout_home_btn_texturepacks);
        btnBlogs = view.findViewById(io.utk.R.id.layout_home_btn_blogs);

        btnSkinCreator = view.findViewById(io.utk.R.id.layout_home_btn_skin_creator);
        btnTexturePackCreator = view.findViewById(io.utk.R.id.layout_home_btn_texturepack_creator);
        btnResourcePackConverter = view.findViewById(io.utk.R.id.layout_home_btn_resource_pack_converter);
        btnMCPESettings = view.findViewById(io.utk.R.id.layout_home_btn_mcpe_settings);
        btnColorChanger = view.findViewById(io.utk.R.id.layout_home_btn_color_changer);

        btnReports = view.findViewById(io.utk.R.id.layout_home_btn_reports);
        btnModerationLog = view.findViewById(io.utk.R.id.layout_home_btn_moderation_log);

        // Set ripple and on click listener for each of the buttons
        ViewUtils.ripple(btnMaps).setOnClickListener(this);
        ViewUtils.ripple(btnMods).setOnClickListener(this);
        ViewUtils.ripple(btnSeeds).setOnClickListener(this);
        ViewUtils.ripple(btnServers).setOnClickListener(this);
        ViewUtils.ripple(btnSkins).setOnClickListener(this);
        ViewUtils.ripple(btnTexturePacks).setOnClickListener(this);
        ViewUtils.ripple(btnBlogs).setOnClickListener(this);

        ViewUtils.ripple(btnSkinCreator).setOnClickListener(this);
        ViewUtils.ripple(btnTexturePackCreator).setOnClickListener(this);
        ViewUtils.ripple(btnResourcePackConverter).setOnClickListener(this);
        ViewUtils.ripple(btnMCPESettings).setOnClickListener(this);
        ViewUtils.ripple(btnColorChanger).setOnClickListener(this);
        // The tools no other screen opens: the BlockLauncher texture pack converter and the
        // servers' remote console and instant server
        ViewUtils.ripple(view.findViewById(io.utk.R.id.layout_home_btn_texturepack_converter)).setOnClickListener(this);
        ViewUtils.ripple(view.findViewById(io.utk.R.id.layout_home_btn_rcon)).setOnClickListener(this);
        ViewUtils.ripple(view.findViewById(io.utk.R.id.layout_home_btn_instant_server)).setOnClickListener(this);

        ViewUtils.ripple(btnReports).setOnClickListener(this);
        ViewUtils.ripple(btnModerationLog).setOnClickListener(this);

        return view;
    }

    @Override
    public int actionBarColor() {
        return getColor(0);
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    @Override
    public void load() {
        // The group is visible only when the lookup for permission 8 returns at least one user. An
        // empty result hides it with GONE, so it takes no space.
        if (UserPermissions.getUsersWithPermission(utkActivity, 8).isEmpty()) {
            moderationLayout.setVisibility(View.GONE);
        } else {
            moderationLayout.setVisibility(View.VISIBLE);
        }

        initSocialBar();

        // Passing true discards any existing adapter and items, so each call to load restarts the
        // feed instead of appending to it.
        loadFeed(true);

        showMain(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the span count is recomputed from feed_span_count, which can differ per
        // configuration. The adapter and its items stay, so the feed keeps its contents.
        if (isLiving() && recyclerView != null) {
            if (recyclerView.getLayoutManager() != null && recyclerView.getLayoutManager() instanceof
                    GridLayoutManager) {
                ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
                        getResources().getInteger(io.utk.creator.skin.R.integer.feed_span_count));
            }
        }
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(io.utk.creator.skin.R.string.navigation_drawer_home);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Ids are compared against the cached buttons. Each category button passes its own fixed
        // number to BrowseContentFragment, along with its trimmed label as the title and the true
        // flag for switchFragments.
        if (v.getId() == btnMaps.getId()) {
            utkActivity.switchFragments(BrowseContentFragment.newInstance(1),
                    btnMaps.getText().toString().trim(), true);
        } else if (v.getId() == btnMods.getId()) {
            utkActivity.switchFragments(BrowseContentFragment.newInstance(2),
                    btnMods.getText().toString().trim(), true);
        } else if (v.getId() == btnSeeds.getId()) {
            utkActivity.switchFragments(BrowseContentFragment.newInstance(3),
                    btnSeeds.getText().toString().trim(), true);
        } else if (v.getId() == btnServers.getId()) {
            utkActivity.switchFragments(BrowseContentFragment.newInstance(4),
                    btnServers.getText().toString().trim(), true);
        } else if (v.getId() == btnSkins.getId()) {
            utkActivity.switchFragments(BrowseContentFragment.newInstance(5),
                    btnSkins.getText().toString().trim(), true);
        } else if (v.getId() == btnTexturePacks.getId()) {
            utkActivity.switchFragments(BrowseContentFragment.newInstance(6),
                    btnTexturePacks.getText().toString().trim(), true);
        } else if (v.getId() == btnBlogs.getId()) {
            // Check if warning was shown before
            if (!PreferenceUtils.getSavedBoolean(getActivity(), "blogs_warning_shown")) {
                // Initiate tracking and show dialog
                utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().setCategory("Enter " +
                        "Blogs").setAction("Warning dialog shown").build());
                // The dialog keeps appearing until the user confirms once. Only the positive
                // button saves blogs_warning_shown, so the cancel button, back or a tap outside
                // leave it unset and the dialog returns on the next tap.
                new AlertDialog.Builder(getActivity())
                        .setTitle(io.utk.creator.skin.R.string.blogs_entry_warning_title)
                        .setMessage(io.utk.creator.skin.R.string.blogs_entry_warning_message)
                        .setCancelable(true)
                        .setPositiveButton(io.utk.creator.skin.R.string.generic_enter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each outcome sends its own action under the same category, so
                                // entering, the cancel button and dismissal can be counted apart.
                                utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().setCategory
                                        ("Enter Blogs").setAction("Warning dialog enter clicked").build());
                                // Okay, don't show again
                                PreferenceUtils.save(getActivity(), "blogs_warning_shown", true);
                                // The flag is saved before switching, so later taps go straight to
                                // the else branch below.
                                utkActivity.switchFragments(BrowseContentFragment.newInstance(7),
                                        btnBlogs.getText().toString().trim(), true);
                            }
                        })
                        .setNegativeButton(io.utk.creator.skin.R.string.generic_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().setCategory
                                        ("Enter Blogs").setAction("Warning dialog cancel clicked").build());
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder().setCategory
                                        ("Enter Blogs").setAction("Warning dialog cancelled").build());
                            }
                        })
                        .show();
            } else { // Show initial content list without dialog
                // Same destination and title as the dialog's positive button.
                utkActivity.switchFragments(BrowseContentFragment.newInstance(7),
                        btnBlogs.getText().toString().trim(), true);
            }
        } else if (v.getId() == btnSkinCreator.getId()) {
            // Tool and moderation screens are opened without a title argument, unlike the content
            // categories above.
            utkActivity.switchFragments(new SkinCreatorListFragment());
        } else if (v.getId() == btnTexturePackCreator.getId()) {
            utkActivity.switchFragments(new TexturePackCreatorListFragment());
        } else if (v.getId() == btnResourcePackConverter.getId()) {
            utkActivity.switchFragments(new ResourcePackConverterFragment());
        } else if (v.getId() == btnMCPESettings.getId()) {
            utkActivity.switchFragments(new OptionsEditorTabs());
        } else if (v.getId() == btnColorChanger.getId()) {
            utkActivity.switchFragments(new ColorChangerFragment());
        } else if (v.getId() == io.utk.R.id.layout_home_btn_texturepack_converter) {
            // These three buttons have no cached field, so they are matched directly against their
            // resource ids.
            utkActivity.switchFragments(new TexturePackConverterFragment());
        } else if (v.getId() == io.utk.R.id.layout_home_btn_rcon) {
            utkActivity.switchFragments(new RConFragment());
        } else if (v.getId() == io.utk.R.id.layout_home_btn_instant_server) {
            utkActivity.switchFragments(new InstantMCPEFragment());
        } else if (v.getId() == btnReports.getId()) {
            utkActivity.switchFragments(new ReportsListFragment());
        } else if (v.getId() == btnModerationLog.getId()) {
            utkActivity.switchFragments(new ModerationLogFragment());
        }
    }

    public void initSocialBar() {
        // Hands the app tracker and a fixed set of account names to the social bar. This runs on
        // every load, so both are reapplied each time.
        socialBarView.setTracker(utkActivity.utkApplication.getTracker())
                .setUsers("ExampleSite", null,
                        "ExampleChannel", "ExampleUser", "Example.page");
    }

    @DebugLog
    public void loadFeed(boolean force) {
        // Returning here when the fragment is no longer alive keeps recyclerView and the request
        // untouched.
        if (!isLiving()) return;
        // A forced load detaches the adapter and clears both fields. Its reply therefore goes
        // through setUpList and builds a fresh list instead of appending.
        if (force) {
            recyclerView.setAdapter(null);
            feedAdapter = null;
            feedItems = null;
        }
        // Stop once the feed holds more than 100 elements
        if (feedItems != null && feedItems.size() > 100) return;
        // With 99 items a request still goes out and can add up to 10, so the list can pass 100
        // slightly before loads stop. Maps fill 16 of the 21 slots, seeds 1 and skins 4. The index
        // drawn below picks one slot, so the repeats weight the choice toward maps.
        final String[] urls = {
                API.URL_MAPS_GET_TOP_NEW_LOCALIZED, API.URL_MAPS_GET_TOP_NEW_LOCALIZED,
                API.URL_MAPS_GET_TOP_NEW_LOCALIZED, API.URL_MAPS_GET_TOP_NEW_LOCALIZED,
                API.URL_MAPS_GET_TOP_NEW_LOCALIZED, API.URL_MAPS_GET_TOP_NEW_LOCALIZED,
                API.URL_MAPS_GET_TOP_NEW_LOCALIZED, API.URL_MAPS_GET_TOP_NEW_LOCALIZED,
                API.URL_MAPS_GET_TOP_NEW_LOCALIZED, API.URL_MAPS_GET_TOP_NEW_LOCALIZED,
                API.URL_MAPS_GET_TOP_NEW_LOCALIZED, API.URL_MAPS_GET_TOP_NEW_LOCALIZED,
                API.URL_MAPS_GET_TOP_NEW_LOCALIZED, API.URL_MAPS_GET_TOP_NEW_LOCALIZED,
                API.URL_MAPS_GET_TOP_NEW_LOCALIZED, API.URL_MAPS_GET_TOP_NEW_LOCALIZED,
                API.URL_SEEDS_GET_TOP_NEW_LOCALIZED,
                API.URL_SKINS_GET_TOP_NEW_LOCALIZED, API.URL_SKINS_GET_TOP_NEW_LOCALIZED,
                API.URL_SKINS_GET_TOP_NEW_LOCALIZED, API.URL_SKINS_GET_TOP_NEW_LOCALIZED
        };
        // The chosen template gets the user's language id and a second random value from
        // randInt(1, 5) as format arguments. Repeated loads can therefore build different URLs
        // even from the same slot.
        final String url = String.format(urls[NumberUtils.randInt(0, urls.length - 1)],
                LocaleUtils.getUserLanguage().getId(),
                NumberUtils.randInt(1, 5));
        LogUtils.log(HomeFragment.class, "Loading feed with url: " + url);
        // Replies are handled by the listener below, which is given to GetContent before
        // getContentList receives the activity and the built URL.
        new GetContent().setLoadListener(new GetContentListener() {
            @Override
            @DebugLog
            public void loadFinished(Exception e, Object result) {
                // Stop loading and hide the progress wheel
                pwFeed.setVisibility(View.GONE);
                pwFeed.stopSpinning();
                // Add items to list
                if (result instanceof ArrayList<?>) {
                    // A result that is not an ArrayList, including null, is ignored apart from
                    // hiding the wheel. In that case isLoadingMore also stays as it was. The
                    // exception argument is not inspected.
                    ArrayList<Content> list = (ArrayList<Content>) result;
                    // Created lazily because a forced load set it to null.
                    if (feedItems == null) {
                        feedItems = new ArrayList<>();
                    }
                    // Save previous list size
                    int startListPosition = feedItems.size();
                    // Add all items, or nine random ones from a larger result
                    if (list.size() <= 10) {
                        // For example, a reply of 10 items adds all 10. A reply of 11 or more is
                        // shuffled in place and only its first 9 are added.
                        feedItems.addAll(list);
                    } else {
                        Collections.shuffle(list);
                        feedItems.addAll(list.subList(0, 9));
                    }
                    // Remove duplicates
                    Helper.removeDuplicates(feedItems);
                    // Initial setup?
                    if (feedAdapter == null) {
                        // The first reply after a forced load builds the adapter over the filled
                        // list, so no insert needs to be announced.
                        setUpList();
                    } else {
                        // Append new range and set that there's more to allow more loads
                        int listSize = feedItems.size();
                        // Only the tail past the previous size is announced. For example, 9 items
                        // before, 18 after adding and 16 after removing duplicates gives an insert
                        // of 7 items at position 9.
                        feedAdapter.notifyItemRangeInserted(startListPosition, listSize - startListPosition);
                    }
                    // The flag is cleared when a list arrives or the request fails; empty() leaves
                    // it true, so later end-of-scroll events start no further loads until a forced
                    // reload rebuilds the list.
                    isLoadingMore = false;
                }
            }

            @Override
            @DebugLog
            public void empty() {
                // An empty reply adds nothing to the feed.
                pwFeed.setVisibility(View.GONE);
                pwFeed.stopSpinning();
            }

            @Override
            @DebugLog
            public void error(Exception e, int statusCode, String error) {
                // The feed is left as it was, and the next end of scroll loads again.
                pwFeed.setVisibility(View.GONE);
                pwFeed.stopSpinning();
                isLoadingMore = false;
            }
        }).getContentList(getActivity(), url);

    }

    /**
     * Builds the adapter once, then attaches the scroll listener, layout manager and adapter only
     * when the RecyclerView lacks them. loadFinished calls it whenever feedAdapter is null.
     */
    private void setUpList() {
        if (!isLiving()) return;
        // Initialize adapter but don't set
        if (feedAdapter == null) {
            // Built over feedItems, which loadFinished has already filled before calling here.
            feedAdapter = new FeedAdapter(getActivity(), feedItems);
            feedAdapter.setClickListener(new Function1<Content, Unit>() {
                @Override
                public Unit invoke(Content content) {
                    // Clicks can arrive after the fragment is no longer alive; returning null
                    // skips both tracking and navigation.
                    if (!isLiving()) return null;
                    // The position is looked up from the adapter at click time, so it reflects any
                    // inserts made since the list was built.
                    UTKTracker.track(HomeFragment.this,
                            "Home Feed",
                            "Content Click",
                            "Position: " + feedAdapter.getItemPosition(content));
                    // The content id, as text, becomes the title argument for the new screen.
                    utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(content),
                            Long.toString(content.getId()), true);
                    return null;
                }
            });
        }

        // After a forced load the adapter is null, so this check fails and the listener, layout
        // manager and adapter are all set again.
        if (recyclerView.getLayoutManager() != null && recyclerView.getAdapter() != null) {
            // recyclerView already has layout manager and adapter
            return;
        }

        // The end of scrolling is detected on the NestedScrollView rather than on recyclerView.
        NestedScrollView nsvHomeFeed = getView().findViewById(io.utk.R.id.layout_home_nested_scroll_view);
        nsvHomeFeed.setOnScrollChangeListener(new OnEndReachedScrollListener() {
            @Override
            public void onEndReached() {
                // The flag blocks repeat triggers while a request is pending. If loadFeed(false)
                // returns early, for example at more than 100 items, the flag stays true and later
                // end events do nothing.
                if (!isLoadingMore) {
                    LogUtils.log(HomeFragment.class, "Attempting to load more items.");
                    isLoadingMore = true;
                    loadFeed(false);
                }
            }
        });
        // Grid layout manager with the span count from resources
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),
                getResources().getInteger(io.utk.creator.skin.R.integer.feed_span_count));
        // The span count comes from feed_span_count, the same resource that onConfigurationChanged
        // reapplies.
        recyclerView.setLayoutManager(gridLayoutManager);
        // Tells RecyclerView that adapter changes don't alter its own size, so inserts don't force
        // the RecyclerView itself to be re-measured.
        recyclerView.setHasFixedSize(true);
        // Set adapter for recyclerView
        recyclerView.setAdapter(feedAdapter);
    }

}
