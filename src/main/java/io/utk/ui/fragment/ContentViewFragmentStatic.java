/*
 * Displays one uploaded content item, identified by its type and id, with its header, stats,
 * screenshots, video thumbnail, versions, comments, recommendations and owner or moderator
 * actions. A fragment is built by a newInstance factory that writes thisContent, contentType and
 * contentId straight to fields, and onSaveInstanceState and onCreate carry them across recreation.
 * load wires the click handlers, shapes the layout for the type, shows any content already held
 * and then asks GetContent for a fresh copy. That result refreshes the views and starts the
 * comment, version and recommendation loads. User actions are dispatched by view id from onClick
 * and onLongClick to methods that post multipart requests through Ion with the acting user's uid
 * and token, and the network callbacks check isLiving before touching views.
 */
package io.utk.ui.fragment;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ToxicBakery.viewpager.transforms.StackTransformer;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.google.android.gms.analytics.HitBuilders;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.R;
import io.utk.common.Toast;
import io.utk.content.GetContent;
import io.utk.content.GetContentListener;
import io.utk.content.model.Content;
import io.utk.content.model.Map;
import io.utk.content.model.Mod;
import io.utk.content.model.Seed;
import io.utk.content.model.Server;
import io.utk.content.model.Skin;
import io.utk.content.model.TexturePack;
import io.utk.content.model.Version;
import io.utk.ui.adapter.RanksAdapter;
import io.utk.ui.adapter.ScreenshotsFragmentPagerAdapter;
import io.utk.ui.features.authentication.JoinNowDialog;
import io.utk.ui.features.comments.CommentListFragment;
import io.utk.ui.features.contentview.ShareContentFragment;
import io.utk.ui.features.contentview.adapter.RecommendedContent;
import io.utk.ui.features.contentview.adapter.RecommendedContentAdapter;
import io.utk.ui.features.localcontent.model.LocalServer;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.ui.features.upload.blog.PostBlogDialogFragment;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.features.user.UserListFragment;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.util.API;
import io.utk.util.AdUtils;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.ShareUtils;
import io.utk.util.UserPermissions;
import io.utk.util.ViewUtils;
import io.utk.widget.DownloadView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Registered as both click and long-click listener on its own views, so both handlers switch on
 * the view id. A click on an id without a case still gets the base-class click handling and the
 * optional pulse animation, while an unhandled long click returns false.
 */
public class ContentViewFragmentStatic extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {

    // Layout Containers
    private ViewGroup contentLayout;
    /**
     * Shown or hidden in populateViews by the permission tiers. It is left untouched when no
     * logged-in account is the creator or holds any of the checked permissions, so its visibility
     * then comes from the inflated layout.
     */
    private ViewGroup modifyContainer;
    private View headerBackground;
    private ViewGroup downloadsContainer;
    private ViewGroup likeContainer;
    private ViewGroup viewsContainer;
    private ViewGroup rankContainer;
    private View videoContainer;
    private ViewGroup descriptionContainer;
    private ViewGroup commentsContainer;
    private ViewGroup additionalContainer;

    /**
     * Null until initServerLayout inflates the server card for type 4. It also serves as the guard
     * against a second inflation and is one of the views canUseServerLayout requires.
     */
    private ViewGroup serverInfoLayout;

    // Views
    private NumberProgressBar pbContentProgress;
    private TextView tvName;
    private TextView tvCreator;
    private TextView tvDescription;
    private TextView tvTargetVersion;
    private TextView tvProgress;
    private TextView tvRank;
    private TextView tvLike;
    private TextView tvResolution;
    private TextView tvCreated;
    private TextView tvUpdated;
    private TextView tvViews;
    private TextView tvDownloads;
    /**
     * These server views are bound only inside initServerLayout, so they stay null for every
     * content type other than 4.
     */
    private TextView tvServerSoftware;
    private TextView tvServerVersionSupport;
    private TextView tvServerMotd;
    private TextView tvServerStatus;
    private TextView tvServerIp;
    private ImageView ivRank;
    private ImageView ivLikeHeart;
    private ImageView ivServerBanner;
    private ImageView ivVideoThumbnail;
    private ImageView ivVideoOverlay;

    // Buttons
    private Button btnGet;
    /**
     * Hidden by initLayout when no accounts, current account or current user exist, and nothing
     * shows it again; followUser relies on this when it reads currentUser without a null check.
     */
    private Button btnFollow;
    private Button btnShare;
    private Button btnEdit;
    private Button btnDelete;
    private Button btnVisibility;
    private Button btnReport;
    /**
     * The text of these two buttons doubles as toggle state: onClick looks at how the current
     * label starts to decide whether to show the summary or the full list.
     */
    private Button btnServerPlayers;
    private Button btnServerPlugins;

    private RecyclerView horizontalRecyclerView;

    /**
     * Shown only after recommendations load with at least one entry; every failing path of
     * initRecommendedContent hides it again and clears the recycler view's adapter.
     */
    private View verticalRecyclerViewContainer;
    private RecyclerView verticalRecyclerView;

    /**
     * Set at the start of load; the timing events sent when loading finishes and when Get is
     * pressed report the milliseconds elapsed since then.
     */
    private long initTime;

    /**
     * May be null: a factory can receive null, load drops it when its id differs from contentId,
     * and getContentObject replaces it with the object the server returns. contentType and
     * contentId remain the identity used for requests even while it is null.
     */
    private Content thisContent;
    private int contentType;
    private long contentId;

    /**
     * Created once by doSlideShow. The lifecycle methods only pause or resume the slideshow when
     * both handler and runnable are non-null, so before screenshots are first shown they do
     * nothing.
     */
    private Handler screenshotSlideHandler;
    private Runnable screenshotSlideRunnable;

    /**
     * Created on the first successful versions response and appended to by each later one; it is
     * sorted before its first element is handed to the download view.
     */
    private List<Version> versionList;

    /**
     * Takes type and id from the given content. The values go to fields rather than to a Bundle
     * argument, so after the fragment is recreated they come back only through the
     * onSaveInstanceState and onCreate pair.
     */
    @DebugLog
    public static ContentViewFragmentStatic newInstance(Content thisContent) {
        ContentViewFragmentStatic contentViewFragmentStatic = new ContentViewFragmentStatic();

        contentViewFragmentStatic.thisContent = thisContent;
        contentViewFragmentStatic.contentType = thisContent.getContentType();
        contentViewFragmentStatic.contentId = thisContent.getId();
        return contentViewFragmentStatic;
    }

    /**
     * Used where only the identity is known, for example a recommended item opened with null
     * content; load then fetches the object by contentType and contentId. A non-null simpleContent
     * whose id differs from contentId is discarded in load.
     */
    @DebugLog
    public static ContentViewFragmentStatic newInstance(Content simpleContent, int contentType, long contentId) {
        ContentViewFragmentStatic contentViewFragmentStatic = new ContentViewFragmentStatic();

        contentViewFragmentStatic.thisContent = simpleContent;
        contentViewFragmentStatic.contentType = contentType;
        contentViewFragmentStatic.contentId = contentId;
        return contentViewFragmentStatic;
    }

    /**
     * Picks the colour from contentType when it is non-zero, otherwise from the held content's own
     * type, and returns a fixed fallback colour when neither is available.
     */
    @Override
    public int actionBarColor() {
        if (contentType != 0)
            return BaseFragment.getColor(contentType);
        else if (thisContent != null)
            return BaseFragment.getColor(thisContent.getContentType());

        return 0xff3b8686;
    }

    /**
     * No action bar title or subtitle is supplied; the content name is shown in tvName inside the
     * page instead.
     */
    @Override
    public CharSequence actionBarTitle() {
        return null;
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    /**
     * Restores what onSaveInstanceState wrote. The content is read first and its type and id
     * applied, then the explicit type and id keys overwrite them when both exist; because
     * onSaveInstanceState always writes both, the saved identity wins even when the saved content
     * was null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start keeps the values the newInstance factory placed in the fields.
        if (savedInstanceState == null) {
            return;
        }

        // The instanceof test also rejects a missing value. The key string must stay exactly as
        // written in onSaveInstanceState, or the content is silently not restored.
        if (savedInstanceState.getSerializable("ContentViewFragmentStatis:Content") != null && savedInstanceState.getSerializable("ContentViewFragmentStatis:Content") instanceof Content) {
            thisContent = (Content) savedInstanceState.getSerializable("ContentViewFragmentStatis:Content");

            contentType = thisContent.getContentType();
            contentId = thisContent.getId();
        }

        if (savedInstanceState.containsKey("ContentViewFragmentStatic:ContentType") && savedInstanceState.containsKey("ContentViewFragmentStatic:ContentId")) {
            contentType = savedInstanceState.getInt("ContentViewFragmentStatic:ContentType");
            contentId = savedInstanceState.getLong("ContentViewFragmentStatic:ContentId");
        }
    }

    /**
     * Inflates the skin layout and binds containers, views and buttons to fields. The server card
     * views are not part of this layout and are bound later by initServerLayout; listeners and
     * colours are set in load, not here.
     */
    @Override
    @DebugLog
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(io.utk.creator.skin.R.layout.layout_content_view_static, container, false);

        // Containers
        contentLayout = layout.findViewById(R.id.layout_view_content_layout);
        headerBackground = layout.findViewById(R.id.layout_view_content_header_background);
        modifyContainer = layout.findViewById(R.id.layout_view_content_modification_container);
        downloadsContainer = layout.findViewById(R.id.layout_view_content_downloads_container);
        likeContainer = layout.findViewById(R.id.layout_view_content_like_container);
        viewsContainer = layout.findViewById(R.id.layout_view_content_views_container);
        rankContainer = layout.findViewById(R.id.layout_view_content_rank_container);
        videoContainer = layout.findViewById(R.id.layout_view_content_video_container);
        descriptionContainer = layout.findViewById(R.id.layout_view_content_description_container);
        commentsContainer = layout.findViewById(R.id.layout_view_content_comment_container);
        additionalContainer = layout.findViewById(R.id.layout_view_content_additional_container);

        // Views
        pbContentProgress = layout.findViewById(R.id.layout_view_content_progress);
        tvName = layout.findViewById(R.id.layout_view_content_name);
        tvCreator = layout.findViewById(R.id.layout_view_content_creator);
        tvDescription = layout.findViewById(R.id.layout_view_content_description);
        tvTargetVersion = layout.findViewById(R.id.layout_view_content_designed_for);
        tvProgress = layout.findViewById(R.id.layout_view_content_progress_text);
        tvRank = layout.findViewById(R.id.layout_view_content_creator_rank_name);
        tvLike = layout.findViewById(R.id.layout_view_content_like);
        tvResolution = layout.findViewById(R.id.layout_view_content_resolution);
        tvCreated = layout.findViewById(R.id.layout_view_content_created);
        tvUpdated = layout.findViewById(R.id.layout_view_content_updated);
        tvViews = layout.findViewById(R.id.layout_view_content_views);
        tvDownloads = layout.findViewById(R.id.layout_view_content_downloads);
        ivRank = layout.findViewById(R.id.layout_view_content_creator_rank_badge);
        ivLikeHeart = layout.findViewById(R.id.layout_view_content_like_icon);
        ivVideoThumbnail = layout.findViewById(R.id.layout_view_content_video_thumbnail);
        ivVideoOverlay = layout.findViewById(R.id.layout_view_content_video_thumbnail_overlay);

        // Buttons
        btnGet = layout.findViewById(R.id.layout_view_content_btn_get);
        btnFollow = layout.findViewById(R.id.layout_view_content_btn_follow);
        btnShare = layout.findViewById(R.id.layout_view_content_btn_share);
        btnEdit = layout.findViewById(R.id.layout_view_content_btn_edit);
        btnDelete = layout.findViewById(R.id.layout_view_content_btn_delete);
        btnVisibility = layout.findViewById(R.id.layout_view_content_btn_visibility);
        btnReport = layout.findViewById(R.id.layout_view_content_btn_report);

        // Recycler Views
        horizontalRecyclerView = layout.findViewById(R.id.layout_view_content_horizontal_recycler_view);
        verticalRecyclerView = layout.findViewById(R.id.layout_view_content_vertical_recycler_view);
        verticalRecyclerViewContainer = layout.findViewById(R.id.layout_view_content_vertical_recycler_view_container);

        // Layout transitions make the later visibility changes from initLayout and populateViews
        // animate instead of jumping.
        if (Constants.ENABLE_ANIMATIONS)
            ViewUtils.enableLayoutTransitions(contentLayout);

        return layout;

    }

    /**
     * Runs once the view exists. The order matters: initLayout sets per-type visibility and, for
     * type 4, adds the server card that populateViewsForContent later fills; populateViews shows
     * any content already held; getContentObject then fetches a fresh copy or, under high API
     * load, reuses the held one.
     */
    @Override
    @DebugLog
    public void load() {
        if (!isLiving())
            return;

        // Start point for the timing events sent when loading finishes and when Get is pressed.
        initTime = System.currentTimeMillis();

        // Header, progress bar, progress text and progress wheel all take the colour for
        // contentType, which is available before the content object is.
        headerBackground.setBackgroundColor(BaseFragment.getColor(contentType));
        pbContentProgress.setReachedBarColor(BaseFragment.getColor(contentType));
        pbContentProgress.setProgressTextColor(BaseFragment.getColor(contentType));
        setProgressWheelColor(BaseFragment.getColor(contentType));

        // All these views share this fragment's onClick; the like and downloads containers also
        // receive long clicks, handled by onLongClick.
        ViewUtils.ripple(downloadsContainer).setOnClickListener(this);
        ViewUtils.ripple(likeContainer).setOnClickListener(this);
        ViewUtils.ripple(rankContainer).setOnClickListener(this);
        ViewUtils.ripple(tvCreator).setOnClickListener(this);
        ViewUtils.ripple(ivVideoOverlay).setOnClickListener(this);
        likeContainer.setOnLongClickListener(this);
        downloadsContainer.setOnLongClickListener(this);

        commentsContainer.setOnClickListener(this);

        ViewCompat.setElevation(btnGet, getResources().getDimensionPixelSize(io.utk.creator.skin.R.dimen.elevation_generic));
        ViewUtils.ripple(btnGet).setOnClickListener(this);
        ViewUtils.ripple(btnFollow).setOnClickListener(this);
        ViewUtils.ripple(btnShare).setOnClickListener(this);
        ViewUtils.ripple(btnEdit).setOnClickListener(this);
        ViewUtils.ripple(btnDelete).setOnClickListener(this);
        ViewUtils.ripple(btnVisibility).setOnClickListener(this);
        ViewUtils.ripple(btnReport).setOnClickListener(this);

        // With a mismatch, for example held content with id 5 but contentId 7, populateViews then
        // returns without drawing and getContentObject shows progress until item 7 arrives.
        if (thisContent != null && thisContent.getId() != contentId)
            // Content doesn't belong to the requested id, resetting it
            thisContent = null;

        initLayout();
        populateViews();
        getContentObject();

    }

    /**
     * Stops the pending slideshow step; onResume posts it again when the page returns.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (screenshotSlideHandler != null && screenshotSlideRunnable != null)
            screenshotSlideHandler.removeCallbacks(screenshotSlideRunnable);
    }

    /**
     * Releases the screenshot adapter before the base detach. The lookup and cast run inside a
     * catch-all, so a missing pager or an adapter of another type is only logged.
     */
    @Override
    public void onDetach() {
        try {
            // Clearing the adapter of the screenshot ViewPager
            if (getView() != null) {
                ScreenshotsFragmentPagerAdapter viewPagerAdapter = (ScreenshotsFragmentPagerAdapter) ((ViewPager) getView().findViewById(R.id.layout_view_content_screenshot_viewpager)).getAdapter();
                if (viewPagerAdapter != null)
                    viewPagerAdapter.destroy();
            }
        } catch (Exception e) {
            LogUtils.log(ContentViewFragmentStatic.class, "Failed to clear Screenshot ViewPager", e);
        }

        super.onDetach();
    }

    /**
     * Clearing every queued message before posting leaves exactly one pending slide step, so
     * resuming twice does not double the slide speed; the first step comes 4000 ms after resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (screenshotSlideHandler != null && screenshotSlideRunnable != null) {
            screenshotSlideHandler.removeCallbacksAndMessages(null);
            screenshotSlideHandler.postDelayed(screenshotSlideRunnable, 4000);
        }
    }

    /**
     * Paired with onResume; onStop repeats the same removal, which has no effect when nothing is
     * queued.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (screenshotSlideHandler != null && screenshotSlideRunnable != null)
            screenshotSlideHandler.removeCallbacks(screenshotSlideRunnable);
    }

    /**
     * Writes the three keys onCreate reads; thisContent is stored as a Serializable and may be
     * null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("ContentViewFragmentStatis:Content", thisContent);
        outState.putInt("ContentViewFragmentStatic:ContentType", contentType);
        outState.putLong("ContentViewFragmentStatic:ContentId", contentId);
    }

    /**
     * Uploading needs a current user, a current account and at least one logged-in user; otherwise
     * a join dialog with the login-first message opens. Type 7 uploads go through
     * PostBlogDialogFragment, every other type through AddContentTabs for the current type, and
     * true is returned in every case to mark the click as handled.
     */
    @Override
    public boolean onAddContentClick() {
        if (utkActivity.currentUser == null || utkActivity.currentUserAccount == null || utkActivity.loggedInUsers == null || utkActivity.loggedInUsers.isEmpty()) {
            new JoinNowDialog(utkActivity, io.utk.creator.skin.R.string.upload_error_login_first).show();
        } else {
            if (contentType == 7) {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    PostBlogDialogFragment.show(fragmentManager);
                }
            } else {
                utkActivity.switchFragments(AddContentTabs.newInstance(contentType));
            }
        }
        return true;
    }

    /**
     * Base handling and the optional pulse animation run for every click before the dispatch by
     * view id.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (Constants.ENABLE_ANIMATIONS) {
            YoYo.with(Techniques.Pulse).playOn(v);
        }

        switch (v.getId()) {
            case R.id.layout_view_content_btn_get:
                getContent();
                break;
            // Forwarding re-enters onClick with btnGet, so the base handler and the pulse run a
            // second time, on the Get button, before getContent.
            case R.id.layout_view_content_downloads_container:
                onClick(btnGet);
                break;
            case R.id.layout_view_content_btn_follow:
                followUser();
                break;
            // Sharing needs the content object; before it loads the click does nothing.
            case R.id.layout_view_content_btn_share:
                if (thisContent != null) {
                    utkActivity.switchFragments(ShareContentFragment.newInstance(thisContent));
                }
                break;
            case R.id.layout_view_content_btn_edit:
                editContent();
                break;
            case R.id.layout_view_content_btn_delete:
                deleteContent();
                break;
            case R.id.layout_view_content_btn_visibility:
                changeContentVisibility();
                break;
            // Opens the full comment list created with false; initComments embeds the variant
            // created with true inside this page.
            case R.id.layout_view_content_comment_container:
                utkActivity.switchFragments(CommentListFragment.newInstance(thisContent, false));
                break;
            case R.id.layout_view_content_btn_report:
                reportContent();
                break;
            case R.id.layout_view_content_like_container:
                likeContent();
                break;
            case R.id.layout_view_content_rank_container:
                RanksAdapter.showRanksDialog(getActivity(), thisContent.getCreatorRank());
                break;
            // A creator profile opens when there is a current account or at least one stored
            // account; otherwise the join dialog appears. The profile fragment is tagged with the
            // creator uid as text.
            case R.id.layout_view_content_creator:
                if (utkActivity.currentUserAccount == null && (utkActivity.utkAccounts == null || utkActivity.utkAccounts.length == 0)) {
                    new JoinNowDialog(utkActivity).show();
                } else {
                    utkActivity.switchFragments(UserContentTabs.newInstance(thisContent.getCreatorUid(), thisContent.getCreatorName()), Long.toString(thisContent.getCreatorUid()), true);
                }
                break;
            // Opens the video's short link with ACTION_VIEW; when no installed app can handle it,
            // ActivityNotFoundException is caught and a toast is shown instead of crashing.
            case R.id.layout_view_content_video_thumbnail_overlay:
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://youtu.be/" + thisContent.getVideoId()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtils.log(ContentViewFragmentStatic.class, "No browser found to open url.", e);
                    Toast.makeText(getContext(), "No browser installed.", Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between a summary and the player list. Concatenating the Spanned from
            // Html.fromHtml with strings yields a plain String, so the label reads like VIEW
            // PLAYERS (3/20); lowercased, it starts with view players, so the next click shows the
            // list, whose text starts with Players and makes the click after that restore the
            // summary. With no players, the summary is always shown.
            case R.id.layout_view_content_server_players:
                if (thisContent != null && thisContent instanceof Server) {
                    Server.Status serverStatus = ((Server) thisContent).getServerStatus();
                    if (serverStatus.getPlayers().isEmpty()
                            || !btnServerPlayers.getText().toString().toLowerCase().startsWith("view players")) {
                        btnServerPlayers.setText(Html.fromHtml("<b>VIEW PLAYERS</b>")
                                + " (" + serverStatus.getPlayersOnline() + "/" + serverStatus.getPlayersMax() + ")");
                    } else {
                        String playerList = "<b>Players:</b>";
                        for (Server.Player p : serverStatus.getPlayers()) {
                            playerList += "<br>" + p.getName();
                        }
                        btnServerPlayers.setText(Html.fromHtml(playerList));
                    }
                }
                break;
            // Same toggle for plugins; the summary shows the plugin count, for example VIEW
            // PLUGINS (4), and an empty plugin list keeps the summary.
            case R.id.layout_view_content_server_plugins:
                if (thisContent != null && thisContent instanceof Server) {
                    Server.Status serverStatus = ((Server) thisContent).getServerStatus();
                    if (serverStatus.getPlugins().isEmpty()
                            || !btnServerPlugins.getText().toString().toLowerCase().startsWith("view plugins")) {
                        btnServerPlugins.setText(Html.fromHtml("<b>VIEW PLUGINS</b>")
                                + " (" + serverStatus.getPlugins().size() + ")");
                    } else {
                        String pluginList = "<b>Plugins:</b>";
                        for (Server.Plugin p : serverStatus.getPlugins()) {
                            pluginList += "<br>" + p.getName();
                        }
                        btnServerPlugins.setText(Html.fromHtml(pluginList));
                    }
                }
                break;
        }
    }

    /**
     * Returns true only for the two handled containers, so any other long click is reported as not
     * consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.layout_view_content_like_container:
                // The third-position placeholder is removed from the likers URL template before
                // formatting, so String.format receives only type and id without a
                // missing-argument error; a literal %1$d is then appended and passed unformatted
                // to UserListFragment.
                utkActivity.switchFragments(UserListFragment.newInstance(actionBarColor(),
                        9,
                        String.format(
                                API.URL_CONTENT_LIKERS.replace("%3$d", ""),
                                contentType, contentId)
                                + "%1$d"));
                return true;
            // A long press on the downloads area opens the versions list for the content, instead
            // of downloading the way a short click does.
            case R.id.layout_view_content_downloads_container:
                utkActivity.switchFragments(VersionsListFragment.newInstance(thisContent));
                return true;
        }
        return false;
    }

    /**
     * Sets per-type visibility before content arrives. Only types 1 to 7 have cases, and any other
     * value leaves the layout as inflated. Types 3, 4 and 7 hide the downloads count, the progress
     * bar and the progress text's parent; types 3 and 4 relabel Get, and type 7 hides Get too.
     */
    @DebugLog
    private void initLayout() {
        if (!isLiving())
            return;

        // The follow button stays only when accounts, a current account and a current user all
        // exist.
        if (utkActivity.utkAccounts == null || utkActivity.utkAccounts.length == 0 || utkActivity.currentUserAccount == null || utkActivity.currentUser == null) {
            btnFollow.setVisibility(View.GONE);
        }

        switch (contentType) {
            case 1:
                btnGet.setVisibility(View.VISIBLE);
                tvTargetVersion.setVisibility(View.GONE);
                tvProgress.setVisibility(View.VISIBLE);
                pbContentProgress.setVisibility(View.VISIBLE);
                break;
            case 2:
                btnGet.setVisibility(View.VISIBLE);
                tvTargetVersion.setVisibility(View.VISIBLE);
                tvProgress.setVisibility(View.VISIBLE);
                pbContentProgress.setVisibility(View.VISIBLE);
                break;
            // Type 3 content is cast to Seed by getContent, so here Get is relabelled to copy the
            // seed instead of downloading.
            case 3:
                hideView(downloadsContainer);
                hideView(pbContentProgress);
                hideView((ViewGroup) tvProgress.getParent());
                btnGet.setVisibility(View.VISIBLE);
                btnGet.setText(io.utk.creator.skin.R.string.content_view_seed_copy_button);
                break;
            // Type 4 content is cast to Server elsewhere; the server card is added here so
            // populateViewsForContent can fill it later.
            case 4:
                hideView(downloadsContainer);
                hideView(pbContentProgress);
                hideView((ViewGroup) tvProgress.getParent());
                initServerLayout();
                btnGet.setVisibility(View.VISIBLE);
                btnGet.setText(io.utk.creator.skin.R.string.content_view_server_save_button);
                break;
            case 5:
                btnGet.setVisibility(View.VISIBLE);
                tvProgress.setVisibility(View.VISIBLE);
                pbContentProgress.setVisibility(View.VISIBLE);
                tvTargetVersion.setVisibility(View.GONE);
                break;
            case 6:
                btnGet.setVisibility(View.VISIBLE);
                tvProgress.setVisibility(View.VISIBLE);
                pbContentProgress.setVisibility(View.VISIBLE);
                break;
            case 7:
                hideView(btnGet);
                hideView(downloadsContainer);
                hideView(pbContentProgress);
                hideView((ViewGroup) tvProgress.getParent());
                break;
        }

        // With animations enabled, the Get button bounces after a 4000 ms delay.
        if (Constants.ENABLE_ANIMATIONS)
            YoYo.with(Techniques.Bounce).delay(4000).playOn(btnGet);
    }

    /**
     * Embeds the comment list in its container through the child fragment manager. A fragment
     * already in the container makes the call a no-op, so repeated calls do not stack lists. The
     * content's string form is the tag, and any exception from the transaction, such as a commit
     * after the state was saved, is logged instead of thrown.
     */
    @DebugLog
    private void initComments() {
        if (!isLiving() || thisContent == null)
            return;

        try {
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentById(R.id.layout_view_content_comment_fragment_container) != null) {
                LogUtils.logv(ContentViewFragmentStatic.class, "Comments fragment already inited.");
                return;
            }

            CommentListFragment commentListFragment = CommentListFragment.newInstance(thisContent, true);
            fm.beginTransaction().replace(
                    R.id.layout_view_content_comment_fragment_container,
                    commentListFragment,
                    thisContent.toString()).commit();
        } catch (Exception e) {
            LogUtils.log(ContentViewFragmentStatic.class, "Failed to add CommentListFragment.", e);
        }

    }

    /**
     * Fetches the version list for downloadable types and prepares the download view with the
     * first version after sorting. Types 3, 4 and 7 have no versions and return early with a log
     * line.
     */
    @DebugLog
    private void initAvailableVersions() {
        if (!isLiving() || thisContent == null)
            return;

        if (contentType == 3 || contentType == 4 || contentType == 7) {
            LogUtils.log(ContentViewFragmentStatic.class, "No versions to load.");
            return;
        }

        // Past the guard thisContent is non-null, so the URL is built from its own type and id.
        Ion.with(getActivity())
                .load(String.format(
                        Constants.STRING_FORMAT_LOCALE,
                        API.URL_CONTENT_VERSIONS,
                        thisContent == null ? contentType : thisContent.getContentType(),
                        thisContent == null ? contentId : thisContent.getId())
                ).asString()
                .setCallback(new FutureCallback<String>() {
                    @DebugLog
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The response may arrive after the fragment is gone; isLiving then stops
                        // all view work.
                        if (!isLiving())
                            return;

                        // A network error or an empty body shows an error alert; e may be null
                        // here, so the message falls back to a fixed text.
                        if (e != null || TextUtils.isEmpty(result)) {
                            LogUtils.log(ContentViewFragmentStatic.class, "Failed to get versions list.", e);
                            Helper.showErrorAlert(getActivity(), (e != null ? e.getMessage() : "No Error Message."), e, true);
                            return;
                        }

                        try {
                            JSONObject object = new JSONObject(result);
                            // Only success 1 together with code 200 counts; any other combination
                            // shows an alert with the server's message.
                            if (object.getInt("success") == 1 && object.getInt("code") == 200) {
                                JSONArray jsonArray = object.getJSONArray("versions");

                                // The list is created once and reused, so each successful call
                                // adds its fetched versions to those already stored.
                                if (versionList == null)
                                    versionList = new ArrayList<>();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject versionObj = jsonArray.getJSONObject(i);
                                    // Each version links back to thisContent, and its uploaded
                                    // timestamp is converted to milliseconds. A missing field
                                    // throws JSONException, which aborts the whole list and shows
                                    // an alert.
                                    versionList.add(new Version(
                                            thisContent,
                                            versionObj.getLong("versionId"),
                                            versionObj.getLong("versionCode"),
                                            versionObj.getString("versionName"),
                                            versionObj.getString("md5"),
                                            versionObj.getString("changelog"),
                                            versionObj.getInt("size"),
                                            NumberUtils.getMillisecondsFromTimestamp(versionObj.getString("uploaded"))
                                    ));
                                }

                                // An empty versions array leaves the download view and the Get
                                // label unchanged.
                                if (versionList.isEmpty())
                                    return;

                                // After sorting with Version.VersionComparator, the first element
                                // is the one both the download view and the Get label use.
                                Collections.sort(versionList, new Version.VersionComparator());
                                final Version latestVersion = versionList.get(0);
                                // If the layout has no download view, dv is null and the resulting
                                // NullPointerException is caught below and reported as a versions
                                // failure.
                                DownloadView dv = contentLayout.findViewById(R.id.list_item_version_download_view);
                                dv.setContentAndVersion(thisContent, latestVersion);

                                // Type 5 keeps its Get label; every other type gets the generic
                                // download string followed by the readable size in parentheses,
                                // using the pattern %s (%s). The text is set in a runnable posted
                                // to the button's queue, which rechecks isLiving.
                                if (thisContent.getContentType() != 5) {
                                    btnGet.post(new Runnable() {
                                        public void run() {
                                            if (!isLiving())
                                                return;
                                            btnGet.setText(String.format("%s (%s)",
                                                    getSafeString(io.utk.creator.skin.R.string.generic_download),
                                                    NumberUtils.getHumanReadableByteCount(latestVersion.getSize(), true)
                                            ));
                                        }
                                    });
                                }
                            } else {
                                Helper.showErrorAlert(getActivity(), "No version to download found. Message: " + object.optString("message"), null, true);
                            }
                        } catch (NullPointerException | JSONException e1) {
                            LogUtils.log(ContentViewFragmentStatic.class, "Failed to get versions list.", e1);
                            Helper.showErrorAlert(getActivity(), "Failed to get versions list, " + e1.getLocalizedMessage(), e1, true);
                        }
                    }
                });
    }

    /**
     * Loads related items for type 1 and shows them in the vertical recycler view. A container
     * that is already visible with an adapter means recommendations are already shown, so no
     * second request is made.
     */
    @DebugLog
    private void initRecommendedContent() {
        if (!isLiving() || contentType != 1) {
            // Recommendations are only shown for content type 1
            return;
        }

        if (verticalRecyclerViewContainer.getVisibility() == View.VISIBLE && verticalRecyclerView.getAdapter() != null)
            return;

        Ion.with(getActivity())
                .load(String.format(
                        Constants.STRING_FORMAT_LOCALE,
                        API.URL_CONTENT_RECOMMENDATIONS,
                        thisContent == null ? contentType : thisContent.getContentType(),
                        thisContent == null ? contentId : thisContent.getId())
                ).asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, String result) {
                        if (!isLiving())
                            return;

                        // A network failure is only logged; the code after the branches hides the
                        // container.
                        if (e != null || TextUtils.isEmpty(result)) {
                            LogUtils.log(ContentViewFragmentStatic.class, "Failed to get content recommendations", e);
                        } else {

                            try {
                                JSONObject object = new JSONObject(result);
                                if (object.getInt("success") == 1 && object.getInt("code") == 200) {
                                    JSONArray jsonArray = object.getJSONArray("content");

                                    List<RecommendedContent> recommendedContentList = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject content = jsonArray.getJSONObject(i);
                                        // Each item takes the first entry of its screenshots
                                        // array; getString(0) on an empty array throws
                                        // JSONException, which discards the whole list and hides
                                        // the section.
                                        recommendedContentList.add(new RecommendedContent(
                                                thisContent == null ? contentType : thisContent.getContentType(),
                                                content.getLong("id"),
                                                content.getString("name"),
                                                content.getString("description"),
                                                content.getLong("creator_uid"),
                                                content.getString("creator"),
                                                content.getInt("creator_rank"),
                                                content.getJSONArray("screenshots").getString(0),
                                                content.getInt("views"),
                                                content.getInt("rating"),
                                                content.getInt("featured"),
                                                content.getInt("status"),
                                                NumberUtils.getMillisecondsFromTimestamp(content.getString("created_at"))
                                        ));
                                    }

                                    // Only a non-empty list gets an adapter and a visible
                                    // container; the return at the end of this branch skips the
                                    // hiding code below.
                                    if (!recommendedContentList.isEmpty()) {

                                        RecommendedContentAdapter adapter = new RecommendedContentAdapter(recommendedContentList, 1);
                                        // A tap opens a new fragment by type and id with null
                                        // content, tagged with the id, and records a click event
                                        // labelled type:id, for example 1:42.
                                        adapter.setClickListener(new Function1<RecommendedContent, Unit>() {
                                            @Override
                                            public Unit invoke(RecommendedContent recommendedContent) {
                                                if (!isLiving())
                                                    return null;

                                                utkActivity.switchFragments(newInstance(null, recommendedContent.getContentType(), recommendedContent.getId()), Long.toString(recommendedContent.getId()), true);

                                                utkActivity.utkApplication.sendTrackerEvent(
                                                        new HitBuilders.EventBuilder()
                                                                .setCategory("Recommended Content")
                                                                .setAction("Click")
                                                                .setLabel(recommendedContent.getContentType() + ":" + recommendedContent.getId())
                                                                .build()
                                                );
                                                return null;
                                            }
                                        });
                                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

                                        // Nested scrolling is off so the list moves with the
                                        // enclosing page, and setHasFixedSize(false) tells the
                                        // RecyclerView its size can change with the adapter
                                        // content.
                                        verticalRecyclerView.setNestedScrollingEnabled(false);
                                        verticalRecyclerView.setLayoutManager(linearLayoutManager);
                                        verticalRecyclerView.setHasFixedSize(false);
                                        verticalRecyclerView.setAdapter(adapter);
                                        verticalRecyclerViewContainer.setVisibility(View.VISIBLE);

                                        utkActivity.utkApplication.sendTrackerEvent(
                                                new HitBuilders.EventBuilder()
                                                        .setCategory("Recommended Content")
                                                        .setAction("Show")
                                                        .build()
                                        );
                                        return;
                                    } else {
                                        LogUtils.log(ContentViewFragmentStatic.class, "Content recommendations are empty");
                                    }
                                } else {
                                    LogUtils.log(ContentViewFragmentStatic.class, "No content recommendations found");
                                }
                            } catch (NullPointerException | JSONException e1) {
                                LogUtils.log(ContentViewFragmentStatic.class, "Failed to get content recommendations", e1);
                            }

                        }
                        // Reached by every path that did not return: network errors, parse
                        // failures, empty lists and non-success responses all hide the section and
                        // drop any adapter.
                        verticalRecyclerViewContainer.setVisibility(View.GONE);
                        verticalRecyclerView.setAdapter(null);
                    }
                });
    }

    /**
     * Shows a video thumbnail only when all conditions hold: content present, creator rank at
     * least 4, a video id that is not null, not the text null and not empty, a status other than
     * 0, and the YouTube app installed. The thumbnail is loaded by video id and the overlay tap is
     * handled in onClick; otherwise the whole video container is hidden.
     */
    @DebugLog
    private void setUpYouTubePlayerFragment() {
        if (thisContent != null
                && thisContent.getCreatorRank() >= 4
                && thisContent.getVideoId() != null
                && !thisContent.getVideoId().equals("null")
                && !TextUtils.isEmpty(thisContent.getVideoId())
                && thisContent.getStatus() != 0
                && AppUtils.isYouTubeInstalled(getActivity())) {
            videoContainer.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(String.format(Constants.STRING_FORMAT_LOCALE, "http://img.youtube.com/vi/%1$s/0.jpg", thisContent.getVideoId()))
                    .fit()
                    .centerCrop()
                    .into(ivVideoThumbnail);
        } else {
            videoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the full content by contentType and contentId and, on success, refreshes the views
     * and starts the comment, version and recommendation loads. When content is already held and
     * API_STATUS is at least 2, the fetch is skipped and those three loads run on the held object.
     * Without held content, a progress view is shown first.
     */
    private void getContentObject() {
        if (thisContent != null && utkActivity.utkApplication.API_STATUS >= 2) {
            // Under high API load the already known content is used
            LogUtils.log(ContentViewFragmentStatic.class, "Not loading content from server because of high load.");
            initComments();
            initAvailableVersions();
            initRecommendedContent();
            return;
        } else if (thisContent == null) {
            showProgress(true);
        }

        // A null current user sends uid 0 and a null token instead of the user's credentials.
        new GetContent().setLoadListener(new GetContentListener() {
            @Override
            public void loadFinished(Exception e, Object result) {
                if (!isLiving())
                    return;

                // Any result that is not a Content, such as an error payload, shows an error view
                // with the result's text and leaves thisContent unchanged.
                if (!(result instanceof Content)) {
                    showError(true, "Received invalid Server Response.\n\n" + result.toString());
                    return;
                } else {
                    thisContent = (Content) result;
                }

                // Same three loads as the high-load branch, with populateViews run first so the
                // refreshed object is on screen.
                populateViews();
                initComments();
                initAvailableVersions();
                initRecommendedContent();

                // The timing value is the time since load began; for example, if load started 850
                // ms before this callback, 850 is sent.
                utkActivity.utkApplication.sendTrackerEvent(
                        new HitBuilders.TimingBuilder()
                                .setCategory("ContentView")
                                .setValue(System.currentTimeMillis() - initTime)
                                .setVariable("Loading Finished.")
                                .build()
                );
            }

            @Override
            public void empty() {
                if (!isLiving())
                    return;
                showEmpty(true);
            }

            // The code and message are shown in the error view and logged together with the
            // exception.
            @Override
            public void error(Exception e, int code, String message) {
                if (!isLiving())
                    return;

                String exceptionMessage = "Error Code: " + code + "\nError Message: " + message + "\n";
                LogUtils.log(getClass(), exceptionMessage, e);
                showError(true, exceptionMessage);
            }
        }).getSingleContent(utkActivity, contentType, contentId,
                utkActivity.currentUser == null ? 0 : utkActivity.currentUser.getUid(),
                utkActivity.currentUser == null ? null : utkActivity.currentUser.getToken()
        );
    }

    /**
     * Fills the shared header, stats, screenshots and permission buttons from thisContent, then
     * hands the type-specific fields to populateViewsForContent. The work is posted to the view's
     * queue and repeats the liveness and null checks there, because the fragment or content can
     * change before it runs.
     */
    @DebugLog
    private void populateViews() {
        if (!isLiving() || thisContent == null)
            return;

        showMain(true);

        getView().post(new Runnable() {
            @Override
            public void run() {
                if (!isLiving() || getView() == null || thisContent == null)
                    return;

                // Are we allowed to do something?
                LoggedInUser user = UserPermissions.getUserWithUid(utkActivity, thisContent.getCreatorUid());
                // Tiers are checked from the creator down: a logged-in creator can edit and
                // delete; permission 10 adds visibility; 9 gives edit and visibility; 8 gives
                // visibility only. These match the permissions editContent (9), deleteContent (10)
                // and changeContentVisibility (8) look up. With none, modifyContainer keeps its
                // current visibility.
                if (user != null) {
                    // We created it
                    modifyContainer.setVisibility(View.VISIBLE);
                    btnEdit.setVisibility(View.VISIBLE);
                    btnDelete.setVisibility(View.VISIBLE);
                    btnVisibility.setVisibility(View.GONE);
                } else if (!UserPermissions.getUsersWithPermission(utkActivity, 10).isEmpty()) {
                    modifyContainer.setVisibility(View.VISIBLE);
                    btnEdit.setVisibility(View.VISIBLE);
                    btnDelete.setVisibility(View.VISIBLE);
                    btnVisibility.setVisibility(View.VISIBLE);
                } else if (!UserPermissions.getUsersWithPermission(utkActivity, 9).isEmpty()) {
                    modifyContainer.setVisibility(View.VISIBLE);
                    btnEdit.setVisibility(View.VISIBLE);
                    btnDelete.setVisibility(View.GONE);
                    btnVisibility.setVisibility(View.VISIBLE);
                } else if (!UserPermissions.getUsersWithPermission(utkActivity, 8).isEmpty()) {
                    modifyContainer.setVisibility(View.VISIBLE);
                    btnEdit.setVisibility(View.GONE);
                    btnDelete.setVisibility(View.GONE);
                    btnVisibility.setVisibility(View.VISIBLE);
                }

                // The badge URL is built from the creator's rank number, and the launcher icon
                // shows while it loads.
                Picasso.get()
                        .load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_RANK_BADGE, thisContent.getCreatorRank()))
                        .placeholder(io.utk.creator.skin.R.drawable.ic_launcher_actionbar)
                        .fit()
                        .into(ivRank);

                tvRank.setText(thisContent.getCreatorRankName(getActivity()));

                contentLayout.setVisibility(View.VISIBLE);
                // Re-enabled here because likeContent disables the container while its request
                // runs.
                likeContainer.setEnabled(true);
                // A liked item shows bold text and a filled heart in the type colour; otherwise
                // gray normal text and an outline heart.
                if (thisContent.isLiked()) {
                    tvLike.setTextColor(BaseFragment.getColor(thisContent.getContentType()));
                    tvLike.setTypeface(tvLike.getTypeface(), Typeface.BOLD);
                    ivLikeHeart.setImageResource(io.utk.creator.skin.R.drawable.ic_heart_filled_24dp);
                    ivLikeHeart.setColorFilter(BaseFragment.getColor(contentType));
                } else {
                    tvLike.setTextColor(getResources().getColor(io.utk.creator.skin.R.color.tertiary_gray));
                    tvLike.setTypeface(tvLike.getTypeface(), Typeface.NORMAL);
                    ivLikeHeart.setImageResource(io.utk.creator.skin.R.drawable.ic_heart_outline_24dp);
                }
                tvLike.setText(NumberUtils.getHumanReadableCount(thisContent.getRating()));

                // The name is set only when it differs; for servers populateViewsForContent later
                // replaces it with the HTML name.
                if (!thisContent.getName().contentEquals(tvName.getText())) {
                    tvName.setText(thisContent.getName());
                }

                tvCreator.setText(thisContent.getCreatorName().toUpperCase());

                ViewUtils.setTextViewHTML(utkActivity, BaseFragment.getColor(thisContent.getContentType()), tvDescription, thisContent.getDescriptionHtml());

                tvCreated.setText(getString(io.utk.creator.skin.R.string.content_view_created_at, TimeAgo.using(thisContent.getTimeCreated())));
                tvCreated.setVisibility(View.VISIBLE);

                // Shows the update time only when it is later than creation; for example, created
                // at 1000 and updated at 900 shows the creation time.
                tvUpdated.setText(thisContent.getTimeUpdated() > thisContent.getTimeCreated() ? TimeAgo.using(thisContent.getTimeUpdated()) : TimeAgo.using(thisContent.getTimeCreated()));
                tvDownloads.setText(NumberUtils.getHumanReadableCount(thisContent.getDownloads()));
                tvViews.setText(NumberUtils.getHumanReadableCount(thisContent.getViews()));

                // Screenshots appear only for content with a status other than 0 and at least one
                // screenshot; otherwise the whole screenshot container is hidden.
                if (thisContent.getStatus() != 0 && thisContent.getScreenshots() != null && !thisContent.getScreenshots().isEmpty() && getView() != null) {
                    getView().findViewById(R.id.layout_view_content_screenshot_container).setVisibility(View.VISIBLE);

                    ViewPager screenshotsViewPager = getView().findViewById(R.id.layout_view_content_screenshot_viewpager);
                    screenshotsViewPager.setAdapter(new ScreenshotsFragmentPagerAdapter(getChildFragmentManager(), thisContent));
                    // An offscreen page limit equal to the screenshot count keeps every screenshot
                    // page attached, so swiping back and forth does not reload them.
                    screenshotsViewPager.setOffscreenPageLimit(thisContent.getScreenshots().size());
                    screenshotsViewPager.setPageTransformer(true, new StackTransformer());
                    doSlideShow(screenshotsViewPager);

                    UnderlinePageIndicator pageIndicator = getView().findViewById(R.id.layout_view_content_screenshot_indicator);
                    // With the maximum fade delay the underline indicator effectively never fades
                    // out.
                    pageIndicator.setFadeDelay(Integer.MAX_VALUE);
                    pageIndicator.setViewPager(screenshotsViewPager);
                } else if (getView() != null) {
                    getView().findViewById(R.id.layout_view_content_screenshot_container).setVisibility(View.GONE);
                }

                // The type-specific fields run last, so the server branch can replace the plain
                // name set above.
                initContentRemovedOverlayLayout();

                setUpYouTubePlayerFragment();
                populateViewsForContent();
            }
        });
    }

    /**
     * Fills type-specific fields by the runtime class of thisContent; a class that is not listed
     * leaves them as they are. Progress-bearing types set the bar and a formatted progress text,
     * and mods and texture packs also show their target version.
     */
    @DebugLog
    private void populateViewsForContent() {
        if (thisContent instanceof Map) {
            Map map = (Map) thisContent;
            pbContentProgress.setProgress(map.getProgress());
            tvProgress.setText(getString(io.utk.creator.skin.R.string.content_view_progress, map.getProgress()));
        } else if (thisContent instanceof Mod) {
            Mod mod = (Mod) thisContent;
            pbContentProgress.setProgress(mod.getProgress());
            tvProgress.setText(getString(io.utk.creator.skin.R.string.content_view_progress, mod.getProgress()));
            tvTargetVersion.setText(getString(io.utk.creator.skin.R.string.content_view_target_version, mod.getTargetVersion()));
        } else if (thisContent instanceof Seed) {
            Seed seed = (Seed) thisContent;
        } else if (thisContent instanceof Server && canUseServerLayout()) {
            Server server = (Server) thisContent;
            Server.Status status = server.getServerStatus();

            // The HTML name replaces the plain name populateViews set.
            tvName.setText(server.getNameHtml());

            tvServerSoftware.setText(status.getSoftware());
            tvServerVersionSupport.setText(status.getVersionSupport());

            // The status text is the online or offline string in upper case, coloured green or
            // red.
            if (status.isOnline()) {
                tvServerStatus.setText(getString(io.utk.creator.skin.R.string.generic_online).toUpperCase());
                tvServerStatus.setTextColor(getResources().getColor(io.utk.creator.skin.R.color.server_online_green));
            } else {
                tvServerStatus.setText(getString(io.utk.creator.skin.R.string.generic_offline).toUpperCase());
                tvServerStatus.setTextColor(getResources().getColor(io.utk.creator.skin.R.color.server_offline_red));
            }

            // An empty MOTD leaves the MOTD view at its layout visibility.
            if (!TextUtils.isEmpty(status.getMotd())) {
                tvServerMotd.setText(status.getMotd());
                tvServerMotd.setVisibility(View.VISIBLE);
            }

            // The address is shown as ip:port, joined by a colon.
            tvServerIp.setText(String.format("%s:%s", server.getIp(), server.getPort()));

            // The initial labels use the summary form that onClick toggles away from and back to.
            btnServerPlayers.setText(Html.fromHtml("<b>VIEW PLAYERS</b>")
                    + " (" + status.getPlayersOnline() + "/" + status.getPlayersMax() + ")");

            btnServerPlugins.setText(Html.fromHtml("<b>VIEW PLUGINS</b>")
                    + " (" + status.getPlugins().size() + ")");


            // A null or empty banner hides the banner view; otherwise Picasso loads it cropped to
            // fit the view.
            if (server.getBanner() == null || TextUtils.isEmpty(server.getBanner())) {
                ivServerBanner.setVisibility(View.GONE);
            } else {
                Picasso.get()
                        .load(server.getBanner())
                        .centerCrop()
                        .fit()
                        .into(ivServerBanner);
            }

        } else if (thisContent instanceof Skin) {
            Skin skin = (Skin) thisContent;
            pbContentProgress.setProgress(skin.getProgress());
            tvProgress.setText(getString(io.utk.creator.skin.R.string.content_view_progress, skin.getProgress()));
        } else if (thisContent instanceof TexturePack) {
            TexturePack texturePack = (TexturePack) thisContent;
            pbContentProgress.setProgress(texturePack.getProgress());
            tvProgress.setText(getString(io.utk.creator.skin.R.string.content_view_progress, texturePack.getProgress()));
            // The resolution is shown as a square, so a value of 16 appears as 16x16.
            tvResolution.setText(getString(io.utk.creator.skin.R.string.content_view_resolution, texturePack.getResolution() + "x" + texturePack.getResolution()));
            tvResolution.setVisibility(View.VISIBLE);
            tvTargetVersion.setText(getString(io.utk.creator.skin.R.string.content_view_target_version, texturePack.getTargetVersion()));
        }

        showShowcaseOverlay();
    }

    /**
     * Acts on the Get button by type: type 3 copies the seed, type 4 saves the server locally, and
     * every other type starts the download view prepared by initAvailableVersions. A timing event
     * labelled with the type's title is sent first.
     */
    private void getContent() {
        if (!isLiving())
            return;

        // CONTENT_TITLES is indexed by contentType - 1, so type 1 uses index 0 and contentType
        // must be at least 1 when Get is pressed.
        utkActivity.utkApplication.sendTrackerEvent(
                new HitBuilders.TimingBuilder()
                        .setCategory("ContentView")
                        .setVariable("Download Content")
                        .setLabel(AddContentTabs.CONTENT_TITLES[contentType - 1])
                        .setValue(System.currentTimeMillis() - initTime)
                        .build()
        );

        if (contentType == 3) {
            // Ads are shown before copying; the clipboard entry is labelled with the content name
            // and a toast repeats the copied seed.
            AdUtils.showSomeAds(getActivity(), 0);
            Helper.copyToClipboard(getActivity(), thisContent.getName(), ((Seed) thisContent).getSeed());
            Toast.makeText(getActivity(), getString(io.utk.creator.skin.R.string.content_seed_copy_success, ((Seed) thisContent).getSeed()), Toast.LENGTH_LONG).show();
        } else if (contentType == 4) {
            AdUtils.showSomeAds(getActivity(), 0);
            Server server = (Server) thisContent;
            try {
                // A server already saved raises ServerAlreadyExistsException and a duplicate
                // toast; a storage failure raises IOException and an error alert.
                LocalServer.addServer(new LocalServer(server, server.getId(), server.getName(), server.getIp(), server.getPort()));
                Toast.makeText(getActivity(),
                        getString(io.utk.creator.skin.R.string.content_server_add_success, server.getName()),
                        Toast.LENGTH_LONG).show();
            } catch (LocalServer.ServerAlreadyExistsException e) {
                Toast.makeText(getActivity(), io.utk.creator.skin.R.string.content_server_add_error_duplicate, Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Helper.showErrorAlert(getActivity(),
                        getString(io.utk.creator.skin.R.string.content_server_add_error, e.getLocalizedMessage()),
                        e, true);
            }
        } else {
            // The download view is made visible and told to download; its version is the one
            // initAvailableVersions set, so that must have completed first.
            DownloadView downloadView = contentLayout.findViewById(R.id.list_item_version_download_view);
            downloadView.setVisibility(View.VISIBLE);
            downloadView.download();
        }
    }

    /**
     * Collects logged-in users allowed to edit: those holding permission 9, plus the creator when
     * logged in. None gives a toast, one opens EditContentTabs directly, and several open a
     * non-cancelable chooser whose clicked index maps back into the same list.
     */
    private void editContent() {
        if (!isLiving())
            return;

        ArrayList<LoggedInUser> allowedToEdit = UserPermissions.getUsersWithPermission(utkActivity, 9);

        if (UserPermissions.getUserWithUid(utkActivity, thisContent.getCreatorUid()) != null) {
            allowedToEdit.add(UserPermissions.getUserWithUid(utkActivity, thisContent.getCreatorUid()));
        }

        if (allowedToEdit.isEmpty()) {
            Toast.makeText(getActivity(), "You're not allowed to edit this upload.", Toast.LENGTH_LONG).show();
        } else if (allowedToEdit.size() == 1) {
            utkActivity.switchFragments(EditContentTabs.newInstance(thisContent, allowedToEdit.get(0)));
        } else if (allowedToEdit.size() > 1) {
            String[] userNames = new String[allowedToEdit.size()];
            for (int i = 0; i < allowedToEdit.size(); i++) {
                userNames[i] = allowedToEdit.get(i).getName();
            }
            new AlertDialog.Builder(getActivity()).setCancelable(false).setAdapter(new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_list_item_1, userNames),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!isLiving())
                                return;
                            LoggedInUser thisUser = allowedToEdit.get(which);
                            utkActivity.switchFragments(EditContentTabs.newInstance(thisContent, thisUser));
                        }
                    }).show();
        }
    }

    /**
     * Same selection as editContent but with permission 10; the chosen user goes to
     * deleteContent(LoggedInUser) for a final check.
     */
    private void deleteContent() {
        if (!isLiving())
            return;

        ArrayList<LoggedInUser> allowedWithPermission = UserPermissions.getUsersWithPermission(utkActivity, 10);

        if (UserPermissions.getUserWithUid(utkActivity, thisContent.getCreatorUid()) != null) {
            allowedWithPermission.add(UserPermissions.getUserWithUid(utkActivity, thisContent.getCreatorUid()));
        }


        if (allowedWithPermission.isEmpty()) {
            Toast.makeText(getActivity(), "You're not allowed to delete this upload.", Toast.LENGTH_LONG).show();
        } else if (allowedWithPermission.size() == 1) {
            deleteContent(allowedWithPermission.get(0));
        } else if (allowedWithPermission.size() > 1) {
            String[] userNames = new String[allowedWithPermission.size()];
            for (int i = 0; i < allowedWithPermission.size(); i++) {
                userNames[i] = allowedWithPermission.get(i).getName();
            }
            new AlertDialog.Builder(getActivity()).setCancelable(false).setAdapter(new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_list_item_1, userNames),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!isLiving())
                                return;
                            LoggedInUser thisUser = allowedWithPermission.get(which);
                            deleteContent(thisUser);
                        }
                    }).show();
        }
    }

    /**
     * Final check before the dialog: a user who is not the creator needs rank 10 or more, so a
     * non-creator of rank 9 gets the refusal toast. After a confirmed delete, the page closes
     * through onBackPressed.
     */
    private void deleteContent(final LoggedInUser loggedInUser) {
        if (!isLiving())
            return;

        if (loggedInUser.getUid() != thisContent.getCreatorUid() && loggedInUser.getRank() < 10) {
            Toast.makeText(getActivity(), "You're not allowed to delete this upload.", Toast.LENGTH_LONG).show();
            return;
        }

        showDeleteDialog(this, contentType, contentId, loggedInUser, new Runnable() {
            @Override
            public void run() {
                utkActivity.onBackPressed();
            }
        });
    }

    /**
     * The delete dialog (an optional reason) and request for an upload, for this page and for the
     * content list's "Delete"; onDeleted runs once the server has deleted it.
     */
    public static void showDeleteDialog(final BaseFragment host, final int contentType, final long contentId,
                                        final LoggedInUser loggedInUser, final Runnable onDeleted) {
        // The reason is capped at 100 characters by an input filter; an empty field sends an empty
        // delete_reason.
        final FloatLabeledEditText editText = new FloatLabeledEditText(host.getActivity());
        editText.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        editText.setHint("Reason for deletion");

        // Cancel does nothing; confirm first checks host.isLiving, since the dialog can outlive
        // the page that opened it.
        new CustomDialog.Builder(host.getActivity())
                .setTitle(io.utk.creator.skin.R.string.generic_delete)
                .setContent("Why do you want to delete it?")
                .setPositiveText(io.utk.creator.skin.R.string.generic_delete)
                .setPositiveColor(host.getResources().getColor(io.utk.creator.skin.R.color.holo_red_light))
                .setNegativeText(io.utk.creator.skin.R.string.generic_cancel)
                .setCustomView(editText)
                .setClickListener(new CustomDialog.ClickListener() {
                    @Override
                    public void onConfirmClick(DialogInterface dialog) {
                        if (!host.isLiving())
                            return;

                        final String deleteReason = Helper.isEmpty(editText) ? "" : editText.getTextString().trim();
                        // The progress dialog cannot be dismissed by the user; Ion updates it
                        // while the request runs, and the callback closes it.
                        final ProgressDialog progressDialog = new ProgressDialog(host.getActivity());
                        progressDialog.setMessage("Deleting Content...");
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgress(0);
                        progressDialog.show();

                        final String requestUrl = String.format(API.URL_CONTENT_DELETE,
                                contentType, contentId);
                        // The acting user's uid and token go as the multipart fields me and token,
                        // the same pair every authenticated request in this class sends.
                        Ion.with(host.getActivity())
                                .load(requestUrl)
                                .progressDialog(progressDialog)
                                .setMultipartParameter("delete_reason", deleteReason)
                                .setMultipartParameter("me", Long.toString(loggedInUser.getUid()))
                                .setMultipartParameter("token", loggedInUser.getToken())
                                .asString()
                                .setCallback(new FutureCallback<String>() {
                                    @DebugLog
                                    @Override
                                    public void onCompleted(Exception e, String result) {
                                        if (!host.isLiving())
                                            return;

                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.cancel();
                                        }

                                        // There are three outcomes: a JSON body is parsed; a body
                                        // starting with an HTML doctype is shown as an error page
                                        // together with the URL; anything else, including a
                                        // network error or an empty body, gives a generic alert.
                                        if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(result);
                                                // Only success 1 together with code 200 counts as
                                                // deleted and runs onDeleted; other codes show the
                                                // server message and code.
                                                if (jsonObject.getInt("success") == 1 && jsonObject.getInt("code") == 200) {
                                                    Toast.makeText(host.getActivity(), "Deleted", Toast.LENGTH_SHORT).show();
                                                    onDeleted.run();
                                                } else {
                                                    Helper.showErrorAlert(host.getActivity(), jsonObject.getString("message") + "\n\nError Code: " + jsonObject.getInt("code"), null, true);
                                                }
                                            } catch (JSONException e1) {
                                                Helper.showErrorAlert(host.getActivity(), "Failed to parse Server Response.", e1, true);
                                            }
                                        } else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                                            Helper.showErrorPage(host.getActivity(), requestUrl, result);
                                        } else {
                                            Helper.showErrorAlert(host.getActivity(), "Something went wrong.", e, true);
                                        }
                                    }
                                });

                    }

                    @Override
                    public void onCancelClick(DialogInterface dialog) {

                    }
                }).show();
    }

    /**
     * Only users with permission 8 may hide or restore an upload; unlike edit and delete, being
     * the creator does not qualify. Selection by count works as in editContent.
     */
    private void changeContentVisibility() {
        if (!isLiving())
            return;

        ArrayList<LoggedInUser> allowedWithPermission = UserPermissions.getUsersWithPermission(utkActivity, 8);

        if (allowedWithPermission.isEmpty()) {
            Toast.makeText(getActivity(), "You're not allowed to change this upload visibility.", Toast.LENGTH_LONG).show();
        } else if (allowedWithPermission.size() == 1) {
            changeContentVisibility(allowedWithPermission.get(0));
        } else if (allowedWithPermission.size() > 1) {
            String[] userNames = new String[allowedWithPermission.size()];
            for (int i = 0; i < allowedWithPermission.size(); i++) {
                userNames[i] = allowedWithPermission.get(i).getName();
            }
            new AlertDialog.Builder(getActivity()).setCancelable(false).setAdapter(new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_list_item_1, userNames),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!isLiving())
                                return;
                            LoggedInUser thisUser = allowedWithPermission.get(which);
                            changeContentVisibility(thisUser);
                        }
                    }).show();
        }
    }

    /**
     * Rechecks rank 8 or more, then shows a dialog whose list offers removal reasons and whose
     * neutral button restores visibility.
     */
    private void changeContentVisibility(final LoggedInUser loggedInUser) {
        if (!isLiving())
            return;

        if (loggedInUser.getRank() >= 8) {

            final String[] reportArray = getResources().getStringArray(io.utk.creator.skin.R.array.report_types);

            View dialogView = LayoutInflater.from(getActivity()).inflate(io.utk.creator.skin.R.layout.dialog_moderate_content, null);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Click on a reason to remove it")
                    .setView(dialogView)
                    .create();

            final EditText etReason = dialogView.findViewById(R.id.dialog_moderate_content_et_message);
            ListView listView = dialogView.findViewById(R.id.dialog_moderate_content_list);
            listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, reportArray));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a reason closes the dialog and sends the removal at once; the
                    // free-text field is read at that moment.
                    dialog.cancel();

                    String selectedReport = reportArray[position];

                    // Two texts are built: message becomes the comment posted on the upload, and
                    // selectedReport is the reason sent with the visibility change. For example,
                    // reason Spam with extra text copy gives selectedReport Spam, copy and adds an
                    // Additional message section to the comment.
                    String message = "ATTENTION:\n" +
                            "Your upload has been removed from the uploads listing and is no longer visible.\n\n" +

                            "Reason for the removal:\n" +
                            selectedReport + "\n\n";

                    if (!TextUtils.isEmpty(etReason.getText().toString().trim())) {
                        message += "Additional message:\n" +
                                etReason.getText().toString().trim() + "\n\n";
                        selectedReport += ", " + etReason.getText().toString().trim();
                    }

                    message += "You may re-upload with the problems fixed.";
                    LogUtils.log(ContentViewFragmentStatic.class, "Content removal message: " + message);
                    changeContentVisibilityRequest(loggedInUser, true, message, selectedReport);
                }
            });
            // Restoring sends set false with a fixed comment and an empty reason.
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Make visible (If it has been removed before)", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    changeContentVisibilityRequest(loggedInUser, false, "This upload has been added to listings again.", "");
                }
            });
            dialog.show();

        } else {
            Toast.makeText(getActivity(), "You're not allowed to change the visibility of this upload.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the visibility change and, once it succeeds, posts message as a comment on the upload
     * by the same user. set true sends visibility 0 and set false sends 1. The progress dialog is
     * cancelled after the first response and shown again for the comment request.
     */
    private void changeContentVisibilityRequest(
            final LoggedInUser loggedInUser,
            final boolean set,
            final String message,
            final String selectedReport
    ) {
        if (!isLiving())
            return;

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Removing submission...");
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        progressDialog.show();

        // The builder is held in a variable typed as Ion's multipart builder, and asString is
        // called on it below.
        Builders.Any.M mLoadBuilder;

        final String requestUrl = String.format(Constants.STRING_FORMAT_LOCALE,
                API.URL_CONTENT_SET_VISIBILITY,
                contentType, contentId);
        // selectedReport, not the longer message, is what goes to the server as the message field
        // of the visibility request.
        mLoadBuilder = (Builders.Any.M) Ion.with(getActivity())
                .load(requestUrl)
                .progressDialog(progressDialog)
                .setMultipartParameter("visibility", Integer.toString((set) ? 0 : 1))
                .setMultipartParameter("message", selectedReport)
                .setMultipartParameter("me", Long.toString(loggedInUser.getUid()))
                .setMultipartParameter("token", loggedInUser.getToken());

        mLoadBuilder.asString()
                .setCallback(new FutureCallback<String>() {
                    @DebugLog
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (!isLiving())
                            return;

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }

                        if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.getInt("success") == 1 && jsonObject.getInt("code") == 200) {
                                    Toast.makeText(getActivity(), "Upload removed, posting message", Toast.LENGTH_SHORT).show();

                                    progressDialog.setMessage("Sending removal message...");
                                    progressDialog.show();

                                    // The comment is created with parent 0, as the acting user,
                                    // using the held content's type and id.
                                    Ion.with(getActivity())
                                            .load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_COMMENT_CREATE,
                                                    thisContent.getContentType(), thisContent.getId()))
                                            .progressDialog(progressDialog)
                                            .setMultipartParameter("comment", message)
                                            .setMultipartParameter("parent", "0")
                                            .setMultipartParameter("me", Long.toString(loggedInUser.getUid()))
                                            .setMultipartParameter("token", loggedInUser.getToken())
                                            .asString()
                                            .setCallback(new FutureCallback<String>() {
                                                @DebugLog
                                                @Override
                                                public void onCompleted(Exception e, String result) {
                                                    if (!isLiving())
                                                        return;

                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.cancel();
                                                    }

                                                    // Comment creation counts as success with code 201,
                                                    // unlike the 200 the other requests check; success 0
                                                    // with code 429 gives the too-fast toast.
                                                    if (e == null && !TextUtils.isEmpty(result)) {
                                                        try {
                                                            JSONObject jsonObject = new JSONObject(result);
                                                            if (jsonObject.getInt("success") == 1 && jsonObject.getInt("code") == 201) {
                                                                Toast.makeText(getActivity(), "Comment Posted", Toast.LENGTH_SHORT).show();
                                                            } else if (jsonObject.getInt("success") == 0 && jsonObject.getInt("code") == 429) {
                                                                Toast.makeText(getActivity(), "You\'re trying to comment too fast. Try again later.", Toast.LENGTH_LONG).show();
                                                            } else {
                                                                Helper.showErrorAlert(getActivity(), jsonObject.getString("message") + "\n\nCode: " + jsonObject.getString("code"), null, true);
                                                            }
                                                        } catch (JSONException e1) {
                                                            LogUtils.log(ContentViewFragmentStatic.class, "Failed to post comment", e1);
                                                            Helper.showErrorAlert(getActivity(), e1.getLocalizedMessage(), e1, true);
                                                        }
                                                    } else {
                                                        LogUtils.log(ContentViewFragmentStatic.class, "Failed to post comment", e);
                                                        Helper.showErrorAlert(getActivity(), (e != null ? e.getMessage() : "No Error Message."), e, true);
                                                    }
                                                }
                                            });

                                } else {
                                    Helper.showErrorAlert(getActivity(), jsonObject.getString("message") + "\n\nError Code: " + jsonObject.getInt("code"), null, true);
                                }
                            } catch (JSONException e1) {
                                Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", e1, true);
                            }
                        } else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                            Helper.showErrorPage(getActivity(), requestUrl, result);
                        } else {
                            Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                        }
                    }
                });
    }

    /**
     * Requires content and a logged-in user; otherwise the join dialog opens. The user picks a
     * report type, writes a description in a second dialog, and the report is posted as the
     * current user.
     */
    private void reportContent() {
        if (!isLiving())
            return;

        if (thisContent == null
                || utkActivity.utkAccounts == null
                || utkActivity.utkAccounts.length == 0
                || utkActivity.currentUserAccount == null
                || utkActivity.currentUser == null) {

            new JoinNowDialog(utkActivity).show();

        } else {

            final String[] reportArray = getResources().getStringArray(io.utk.creator.skin.R.array.report_types);
            new AlertDialog.Builder(getActivity())
                    .setTitle(io.utk.creator.skin.R.string.generic_report)
                    .setAdapter(new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_list_item_1,
                            reportArray), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The report type is the 1-based position in report_types, so the
                            // first entry sends 1.
                            final int reportType = which + 1;

                            final FloatLabeledEditText etReport = new FloatLabeledEditText(getActivity());
                            // The description box shows at least 4 lines and accepts up to 100
                            // characters.
                            etReport.getEditText().setMinLines(4);
                            etReport.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                            etReport.setHint("Describe why you want to report this upload");

                            new CustomDialog.Builder(getActivity())
                                    .setTitle("Describe objection")
                                    .setPositiveColor(0xff3b8686)
                                    .setPositiveText(io.utk.creator.skin.R.string.generic_report)
                                    .setNegativeText(io.utk.creator.skin.R.string.generic_cancel)
                                    .setCustomView(etReport)
                                    .setClickListener(new CustomDialog.ClickListener() {
                                        @Override
                                        public void onConfirmClick(DialogInterface b) {
                                            // An empty description is sent as an empty message
                                            // field.
                                            final String reason = etReport.getTextString().trim();

                                            Ion.with(getActivity())
                                                    .load(String.format(API.URL_CONTENT_REPORT,
                                                            contentType, contentId))
                                                    .setMultipartParameter("message", reason)
                                                    .setMultipartParameter("reportType", Integer.toString(reportType))
                                                    .setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
                                                    .setMultipartParameter("token", utkActivity.currentUser.getToken())
                                                    .asString()
                                                    .setCallback(new FutureCallback<String>() {
                                                        @DebugLog
                                                        @Override
                                                        public void onCompleted(Exception e, String result) {
                                                            if (!isLiving())
                                                                return;

                                                            if (e == null && !TextUtils.isEmpty(result)) {
                                                                try {
                                                                    JSONObject jsonObject = new JSONObject(result);
                                                                    // Any response with success 1 counts as reported
                                                                    // whatever its code; success 0 with code 429 shows
                                                                    // the rate-limit toast.
                                                                    if (jsonObject.getInt("success") == 1) {
                                                                        Toast.makeText(getActivity(), "Reported", Toast.LENGTH_SHORT).show();
                                                                    } else if (jsonObject.getInt("success") == 0 && jsonObject.getInt("code") == 429) {
                                                                        Toast.makeText(getActivity(), "You\'re trying to report too fast. Try again later.", Toast.LENGTH_LONG).show();
                                                                    } else {
                                                                        Helper.showErrorAlert(getActivity(), "Failed to report content", null, true);
                                                                    }
                                                                } catch (JSONException e1) {
                                                                    Helper.showErrorAlert(getActivity(), "Failed to report content", e1, true);
                                                                }
                                                            } else {
                                                                Helper.showErrorAlert(getActivity(), "Failed to report content", e, true);
                                                            }
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onCancelClick(DialogInterface b) {

                                        }
                                    }).show();
                        }
                    })
                    .setCancelable(true)
                    .show()
                    .setCanceledOnTouchOutside(true);

        }
    }

    /**
     * Toggles the like on the server and updates the heart and the count from the liked value the
     * server returns. It requires content and a logged-in user, otherwise the join dialog opens.
     * thisContent is never changed here, so the shown count is derived from its stored rating and
     * liked flag.
     */
    private void likeContent() {
        if (!isLiving())
            return;

        if (thisContent == null
                || utkActivity.utkAccounts == null
                || utkActivity.utkAccounts.length == 0
                || utkActivity.currentUserAccount == null
                || utkActivity.currentUser == null) {

            new JoinNowDialog(utkActivity).show();

        } else {
            // Disabled until the response arrives so likes cannot overlap; every branch below
            // enables it again unless the fragment has gone.
            likeContainer.setEnabled(false);
            Ion.with(getActivity())
                    .load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_LIKE,
                            contentType, contentId))
                    .setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
                    .setMultipartParameter("token", utkActivity.currentUser.getToken())
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @DebugLog
                        @Override
                        public void onCompleted(Exception e, String result) {
                            if (!isLiving())
                                return;

                            // On a failed request the count falls back to the stored rating in
                            // gray, and the heart is left as it was.
                            if (e != null || TextUtils.isEmpty(result)) {
                                LogUtils.log(ContentViewFragmentStatic.class, "Failed to perform like request.", e);
                                Toast.makeText(utkActivity, "Failed to like upload.", Toast.LENGTH_LONG).show();

                                tvLike.setText(NumberUtils.getHumanReadableCount(thisContent.getRating()));
                                tvLike.setTextColor(getResources().getColor(io.utk.creator.skin.R.color.tertiary_gray));
                            } else {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (jsonObject.getInt("success") == 1) {
                                        if (jsonObject.getInt("liked") == 0) {
                                            // Unliked
                                            ivLikeHeart.setImageResource(io.utk.creator.skin.R.drawable.ic_heart_outline_24dp);
                                            ivLikeHeart.setColorFilter(getResources().getColor(io.utk.creator.skin.R.color.tertiary_gray));
                                            tvLike.setTypeface(tvLike.getTypeface(), Typeface.NORMAL);
                                            tvLike.setTextColor(getResources().getColor(io.utk.creator.skin.R.color.tertiary_gray));

                                            // For example, stored rating 10 and stored liked gives
                                            // 9 after unliking; when the stored flag is not liked,
                                            // the stored 10 is shown. The rating test keeps a
                                            // stored 0 from showing as -1.
                                            if (!thisContent.isLiked() || thisContent.getRating() <= 0)
                                                tvLike.setText(NumberUtils.getHumanReadableCount(thisContent.getRating()));
                                            else
                                                // Stored rating still counts the previous like
                                                tvLike.setText(NumberUtils.getHumanReadableCount(thisContent.getRating() - 1));

                                            likeContainer.setEnabled(true);
                                            utkActivity.utkApplication.sendTrackerEvent(
                                                    new HitBuilders.EventBuilder()
                                                            .setCategory("ContentView")
                                                            .setAction("Unlike")
                                                            .build()
                                            );
                                            return;
                                        } else if (jsonObject.getInt("liked") == 1) {
                                            // Liked
                                            ivLikeHeart.setImageResource(io.utk.creator.skin.R.drawable.ic_heart_filled_24dp);
                                            ivLikeHeart.setColorFilter(BaseFragment.getColor(contentType));
                                            tvLike.setTypeface(tvLike.getTypeface(), Typeface.BOLD);
                                            tvLike.setTextColor(BaseFragment.getColor(thisContent.getContentType()));

                                            // For example, stored rating 10 not liked gives 11
                                            // after liking; when the stored flag is liked, the
                                            // stored 10 is shown.
                                            if (thisContent.isLiked())
                                                tvLike.setText(NumberUtils.getHumanReadableCount(thisContent.getRating()));
                                            else
                                                // Stored rating doesn't count the new like yet
                                                tvLike.setText(NumberUtils.getHumanReadableCount(thisContent.getRating() + 1));

                                            likeContainer.setEnabled(true);

                                            utkActivity.utkApplication.sendTrackerEvent(
                                                    new HitBuilders.EventBuilder()
                                                            .setCategory("ContentView")
                                                            .setAction("Like")
                                                            .build()
                                            );

                                            // After a like, a share dialog opens with the
                                            // content's share URL; only type 5 passes its main
                                            // screenshot.
                                            ShareUtils.showShareDialog(3,
                                                    getActivity(),
                                                    getString(io.utk.creator.skin.R.string.share_dialog_body_like_generic),
                                                    ShareUtils.getShareUrl(contentType, contentId, thisContent.getName()),
                                                    contentType == 5 ? thisContent.getMainScreenshot() : null,
                                                    null);

                                            // The reward snackbar appears after each like until
                                            // the user taps its action, which saves the boolean
                                            // preference checked here.
                                            if (!PreferenceUtils.getSavedBoolean(getActivity(), "hinz_contentview_diamonds_per_like")) {
                                                Snackbar.make(getView(), getString(io.utk.creator.skin.R.string.content_view_like_reward, 2), Snackbar.LENGTH_LONG).setAction(io.utk.creator.skin.R.string.content_view_like_reward_dont_show_again, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        PreferenceUtils.save(getActivity(), "hinz_contentview_diamonds_per_like", true);
                                                    }
                                                }).show();
                                            }
                                            return;
                                        }

                                        // Unexpected like state
                                        ivLikeHeart.setImageResource(io.utk.creator.skin.R.drawable.ic_heart_outline_24dp);
                                        // For a liked value other than 0 or 1, the heart turns
                                        // red, the text goes bold italic and a LikeFail event is
                                        // sent; the container is re-enabled after the try.
                                        ivLikeHeart.setColorFilter(getResources().getColor(io.utk.creator.skin.R.color.holo_red_light));
                                        tvLike.setTypeface(tvLike.getTypeface(), Typeface.BOLD_ITALIC);
                                        tvLike.setTextColor(getResources().getColor(io.utk.creator.skin.R.color.tertiary_gray));
                                        utkActivity.utkApplication.sendTrackerEvent(
                                                new HitBuilders.EventBuilder()
                                                        .setCategory("ContentView")
                                                        .setAction("LikeFail")
                                                        .build()
                                        );
                                    } else if (jsonObject.getInt("success") == 0 && jsonObject.getInt("code") == 429) {
                                        // A 429 with success 0 shows the rate-limit toast; other
                                        // non-success responses leave the display unchanged.
                                        Toast.makeText(getActivity(), io.utk.creator.skin.R.string.content_view_like_error_rate_limit, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e1) {
                                    LogUtils.log(ContentViewFragmentStatic.class, "Failed to parse like response.", e1);
                                    Toast.makeText(getActivity(), "Failed to like upload.", Toast.LENGTH_LONG).show();
                                }
                            }

                            // Reached only when neither like branch returned early: after a
                            // network failure, a parse failure, a 429, a failed response or an
                            // unexpected "liked" value. The like container is then enabled
                            // again so the user can retry.
                            likeContainer.setEnabled(true);
                        }
                    });
        }
    }

    /**
     * Sends the follow request without a callback and restyles the button immediately, so its look
     * changes whatever the server answers. currentUser is used unchecked; initLayout hides the
     * button whenever currentUser was null when it ran.
     */
    private void followUser() {
        if (!isLiving() || thisContent == null)
            return;

        // The creator is followed (or, again, unfollowed) by the same request as on the profile
        Ion.with(getActivity()).load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_FOLLOW, thisContent.getCreatorUid()))
                .setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
                .setMultipartParameter("token", utkActivity.currentUser.getToken()).asString();
        btnFollow.setBackgroundResource(com.appnext.R.drawable.apnxt_x_icon);
        btnFollow.setTextColor(0xff3b8686);
    }

    /**
     * Starts a slideshow that advances one page every 4000 ms and wraps to the first page after
     * the last. Handler and runnable are created only once, so later calls, such as from a second
     * populateViews, do nothing. A touch on the pager stops it for good: the callback is removed
     * and the touch listener clears itself.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void doSlideShow(final ViewPager viewPager) {
        if (!isLiving())
            return;

        if (screenshotSlideHandler == null || screenshotSlideRunnable == null) {
            screenshotSlideHandler = new Handler();
            screenshotSlideRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isLiving())
                        return;

                    // With 3 screenshots, page 2 wraps to 0 while pages 0 and 1 move on by one.
                    // Each step clears the queue and reposts itself, keeping a single pending
                    // step.
                    if (viewPager.getCurrentItem() == thisContent.getScreenshots().size() - 1) {
                        viewPager.setCurrentItem(0, true);
                    } else {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    }
                    screenshotSlideHandler.removeCallbacksAndMessages(null);
                    screenshotSlideHandler.postDelayed(screenshotSlideRunnable, 4000);
                }
            };

            screenshotSlideHandler.removeCallbacksAndMessages(null);
            screenshotSlideHandler.postDelayed(screenshotSlideRunnable, 4000);

            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!isLiving())
                        return false;

                    LogUtils.logv(getActivity().getClass(), "ViewPager touched, removing callbacks.");
                    screenshotSlideHandler.removeCallbacks(screenshotSlideRunnable);
                    viewPager.setOnTouchListener(null);
                    // Returning false lets the pager still handle the touch itself, for example as
                    // a swipe.
                    return false;
                }
            });
        }

    }

    /**
     * Uses GONE, so hidden views take no space in the layout.
     */
    private void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Applies only to content with status 0: the screenshot pager is made invisible and a removed
     * overlay is inflated into the content layout. The overlay id lookup stops it from being
     * inflated twice when populateViews runs again, and its Show button fades the overlay out and
     * then sets it GONE.
     */
    @DebugLog
    private void initContentRemovedOverlayLayout() {
        if (!isLiving() || thisContent == null || thisContent.getStatus() != 0)
            return;

        // INVISIBLE rather than GONE keeps the pager's space, so the overlay covers the same area.
        getView().findViewById(R.id.layout_view_content_screenshot_viewpager).setVisibility(View.INVISIBLE);
        if (getView().findViewById(R.id.layout_view_content_overlay_removed) == null) {
            ViewGroup layoutContentView = getView().findViewById(R.id.layout_view_content_layout);

            ViewGroup overlayRemovedLayout = (ViewGroup) getActivity().getLayoutInflater()
                    .inflate(io.utk.creator.skin.R.layout.layout_content_view_static_removed_overlay, layoutContentView, true);
            overlayRemovedLayout.bringToFront();

            TextView removedTextView = getView().findViewById(R.id.layout_view_content_tv_removed);
            removedTextView.setVisibility(View.VISIBLE);
            if (Constants.ENABLE_ANIMATIONS)
                YoYo.with(Techniques.Pulse).playOn(removedTextView);

            final ViewGroup overlayRemoved = getView().findViewById(R.id.layout_view_content_overlay_removed);
            overlayRemoved.setVisibility(View.VISIBLE);
            // The overlay is 90 percent opaque and raised to twice the generic elevation so it
            // sits above the content.
            ViewCompat.setAlpha(overlayRemoved, 0.9f);
            ViewCompat.setElevation(overlayRemoved, 2 * getResources().getDimensionPixelSize(io.utk.creator.skin.R.dimen.elevation_generic));

            Button showButton = getView().findViewById(R.id.layout_view_content_overlay_removed_btn_show);
            ViewUtils.ripple(showButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored once the overlay is no longer visible, so repeated taps do not
                    // restart the fade.
                    if (overlayRemoved.getVisibility() != View.VISIBLE)
                        return;

                    YoYo.with(Techniques.FadeOutDown)
                            .withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    overlayRemoved.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            })
                            .playOn(overlayRemoved);

                }
            });

        }
    }

    /**
     * Adds the server card to the main ConstraintLayout once and binds its views. The vertical
     * recycler container is then reconnected so its top sits below the card's bottom;
     * ConstraintSet clones the current constraints, changes that one connection and applies the
     * result back to the layout.
     */
    @DebugLog
    private void initServerLayout() {
        if (!isLiving())
            return;

        // A non-null serverInfoLayout means the card is already in place, so later calls skip the
        // inflation and view binding.
        if (serverInfoLayout == null) {
            ConstraintLayout constraintLayout = getView().findViewById(R.id.layout_view_content_layout);

            // Adding layout to main ConstraintLayout
            serverInfoLayout = (ViewGroup) getActivity()
                    .getLayoutInflater()
                    .inflate(io.utk.creator.skin.R.layout.layout_content_view_static_card_server, constraintLayout, false);

            // inflate was given attachToRoot false, so the card has to be added to the layout
            // explicitly here.
            constraintLayout.addView(serverInfoLayout);

            // Adjusting constraint of RecyclerViewContainer
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.connect(
                    R.id.layout_view_content_vertical_recycler_view_container,
                    ConstraintSet.TOP,
                    serverInfoLayout.getId(), ConstraintSet.BOTTOM);
            constraintSet.applyTo(constraintLayout);

            tvServerSoftware = serverInfoLayout.findViewById(R.id.layout_view_content_server_software);
            tvServerVersionSupport = serverInfoLayout.findViewById(R.id.layout_view_content_server_version_support);
            tvServerMotd = serverInfoLayout.findViewById(R.id.layout_view_content_server_motd);
            tvServerStatus = serverInfoLayout.findViewById(R.id.layout_view_content_server_status);
            tvServerIp = serverInfoLayout.findViewById(R.id.layout_view_content_server_ip);
            ivServerBanner = serverInfoLayout.findViewById(R.id.layout_view_content_server_banner);
            btnServerPlayers = serverInfoLayout.findViewById(R.id.layout_view_content_server_players);
            btnServerPlugins = serverInfoLayout.findViewById(R.id.layout_view_content_server_plugins);

            // The IP view and both server buttons route their clicks to this fragment's onClick.
            ViewUtils.ripple(tvServerIp).setOnClickListener(this);
            ViewUtils.ripple(btnServerPlayers).setOnClickListener(this);
            ViewUtils.ripple(btnServerPlugins).setOnClickListener(this);
        }
    }

    /**
     * Returns true only when the card and all eight server views are bound, which happens only
     * after initServerLayout has run; otherwise it logs and returns false.
     */
    private boolean canUseServerLayout() {
        if (serverInfoLayout == null
                || tvServerSoftware == null
                || tvServerVersionSupport == null
                || tvServerMotd == null
                || tvServerStatus == null
                || tvServerIp == null
                || ivServerBanner == null
                || btnServerPlayers == null
                || btnServerPlugins == null) {

            LogUtils.log(ContentViewFragmentStatic.class, "Can't show server layout because one or more necessary views are null.");
            return false;
        }

        return true;
    }

    private void showShowcaseOverlay() {
        if (!isLiving())
            return;
    }

}
