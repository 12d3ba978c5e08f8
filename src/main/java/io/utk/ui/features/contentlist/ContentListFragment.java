/*
 * Shows one paged list of Content items, fetched through GetContent by search text, by user feed
 * or uploads, or by type, tag and sort, in a staggered RecyclerView grid. The newInstance
 * factories set the query fields, and onCreate/onSaveInstanceState carry them across recreation.
 * load() starts loadContentListData, which bumps currentPage and sends one request. The
 * GetContentListener callbacks either build the adapter through setUpListView on page 1 or append
 * later pages. The scroll listener set up there calls loadContentListData again near the end of
 * the list, and isLoadingMore stops overlapping page requests. Long-pressing an item opens a menu
 * whose entries depend on the logged-in users' permissions, with a boost request sent through Ion.
 */
package io.utk.ui.features.contentlist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.common.Toast;
import io.utk.content.GetContent;
import io.utk.content.GetContentListener;
import io.utk.content.model.Content;
import io.utk.creator.skin.R;
import io.utk.ui.features.authentication.JoinNowDialog;
import io.utk.ui.features.contentlist.adapter.ContentAdapter;
import io.utk.ui.features.contentlist.model.interaction.Interaction;
import io.utk.ui.features.contentlist.model.interaction.LikedByFriendInteraction;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.ui.fragment.EditContentTabs;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.RecyclerViewUtils;
import io.utk.util.UserPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose list and paging state live in the fields below; the static fixLayout helpers are
 * separate column-count utilities for GridView screens.
 */
public class ContentListFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Optional ordering applied to each fetched page on its own, not to the whole list; it is not
     * saved in the instance state, so a recreated fragment keeps the server's order.
     */
    private Comparator comparator;
    private int contentType;
    private int contentSort;
    private int contentTag;
    /**
     * A value above zero selects the per-user request branch in loadContentListData, unless a
     * non-empty searchQuery takes priority.
     */
    private long userId;
    private String searchQuery;
    private ContentAdapter contentAdapter;
    private RecyclerView recyclerView;
    /**
     * True while a later page is being requested from the scroll listener; the error callback
     * clears it, but an empty later page leaves it set, so scrolling asks for no more pages after
     * that.
     */
    private boolean isLoadingMore = false;
    /**
     * Number of the last page requested; it starts at 0 and is raised before each request, so the
     * first request asks for page 1.
     */
    private int currentPage = 0;

    public ContentListFragment() {
        // Required empty public constructor
    }

    public static ContentListFragment newInstance(int contentType, String search) {
        return newInstance(null, contentType, 0, 0, search);
    }

    public static ContentListFragment newInstance(int contentType, int sortBy, int tag) {
        return newInstance(null, contentType, sortBy, tag, null);
    }

    /**
     * Sort stays 0; only tags 1000 (feed) and 999 (user uploads) make loadContentListData send a
     * request on the userId branch.
     */
    public static ContentListFragment newInstance(long userId, int contentType, int tag) {
        ContentListFragment fragment = newInstance(null, contentType, 0, tag, null);
        fragment.userId = userId;
        return fragment;
    }

    /**
     * Fields are assigned directly instead of through fragment arguments, so only the values
     * written in onSaveInstanceState survive recreation.
     */
    public static ContentListFragment newInstance(Comparator comparator, int contentType, int sortBy, int tag, String search) {
        ContentListFragment fragment = new ContentListFragment();
        fragment.comparator = comparator;
        fragment.contentType = contentType;
        fragment.contentSort = sortBy;
        fragment.contentTag = tag;
        fragment.searchQuery = search;

        return fragment;
    }

    public static void fixLayout(BaseFragment fragment, GridView gridView) {
        fixLayout(fragment, gridView, 0);
    }

    /**
     * Does nothing once the fragment is no longer living, because getActivity() would not give a
     * usable window there.
     */
    public static void fixLayout(BaseFragment fragment, GridView gridView, int contentType) {
        if (!fragment.isLiving()) return;

        fixLayout(fragment.getActivity(), gridView, contentType);
    }

    @DebugLog
    public static void fixLayout(Activity activity, GridView gridView, int contentType) {
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final double diagonal = Helper.diagonalInches(activity);

        int columns;
        if (diagonal >= 10) {
            LogUtils.log(ContentListFragment.class, "Using a 10inch Tablet");
            columns = activity.getResources().getConfiguration().orientation == 2 ? 3 : 2;
        } else if (diagonal >= 7) {
            LogUtils.log(ContentListFragment.class, "Using a 7inch Tablet");
            columns = activity.getResources().getConfiguration().orientation == 2 ? 3 : 2;
        } else {
            LogUtils.log(ContentListFragment.class, "Using a Phone");
            columns = activity.getResources().getConfiguration().orientation == 2 ? 2 : 1;
        }
        // Content type 7 always gets a single column, whatever the screen size.
        if (contentType == 5) {
            // Skins get one extra column.
            gridView.setNumColumns(columns + 1);
        } else if (contentType == 7) {
            gridView.setNumColumns(1);
        } else {
            gridView.setNumColumns(columns);
        }
        // Forces the adapter to redraw its rows with the new column count.
        if (gridView.getAdapter() != null) {
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key is checked before reading, so any missing value keeps what the factory set.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ContentListFragment:contentType")) {
                contentType = savedInstanceState.getInt("ContentListFragment:contentType");
            }
            if (savedInstanceState.containsKey("ContentListFragment:contentSort")) {
                contentSort = savedInstanceState.getInt("ContentListFragment:contentSort");
            }
            if (savedInstanceState.containsKey("ContentListFragment:contentTag")) {
                contentTag = savedInstanceState.getInt("ContentListFragment:contentTag");
            }
            if (savedInstanceState.containsKey("ContentListFragment:userId")) {
                userId = savedInstanceState.getLong("ContentListFragment:userId");
            }
            if (savedInstanceState.containsKey("ContentListFragment:searchQuery")) {
                searchQuery = savedInstanceState.getString("ContentListFragment:searchQuery");
            }
        }
    }

    @Override
    public void initActionBar() {

    }

    @Override
    public CharSequence actionBarTitle() {
        return null;
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public int actionBarColor() {
        return 0;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_content_list, container, false);

        // Only the view is looked up here; its layout manager and adapter are attached later in
        // setUpListView, after the first page arrives.
        recyclerView = (RecyclerView) view.findViewById(io.utk.R.id.layout_content_list_recycler_view);

        return view;
    }

    @Override
    public void load() {
        loadContentListData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ContentListFragment:contentType", contentType);
        outState.putInt("ContentListFragment:contentSort", contentSort);
        outState.putInt("ContentListFragment:contentTag", contentTag);
        outState.putLong("ContentListFragment:userId", userId);
        outState.putString("ContentListFragment:searchQuery", searchQuery);
    }

    /**
     * Releases the adapter and the RecyclerView reference, so callbacks arriving later must treat
     * recyclerView and contentAdapter as possibly null.
     */
    @Override
    public void onDetach() {
        if (contentAdapter != null) contentAdapter.clear();
        contentAdapter = null;

        if (recyclerView != null) recyclerView.setAdapter(null);
        recyclerView = null;

        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isLiving()) return;
        // Only a grid already built by setUpListView is changed, and the span count is worked out
        // the same way as there.
        if ((recyclerView != null) && (recyclerView.getLayoutManager() != null) &&
                (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager)) {
            int span_count = getResources().getInteger(R.integer.content_list_span_count);
            if (contentType == 5) {
                span_count = span_count + 2;
            }
            ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(span_count);
        }
    }

    private void loadContentListData() {
        if (!isLiving()) return;
        // The full progress view is shown for the first load or a reload, but not for
        // scroll-triggered pages, so the existing list stays visible.
        if (!isLoadingMore || currentPage == 0) {
            setProgressWheelColor(getColor(contentType));
            showProgress(true);
        }

        // Raised before the request, so the callbacks compare against the page number of the
        // request in flight: 1 means the first page.
        currentPage++;
        GetContent getContent = new GetContent();
        getContent.setLoadListener(new GetContentListener() {
            @Override
            public void loadFinished(Exception e, Object obj) {
                if (!isLiving()) return;
                if (obj instanceof ArrayList) {
                    ArrayList<Content> contentArrayList = (ArrayList<Content>) obj;
                    // Only the first element's type is checked before the whole list is treated as
                    // Content.
                    if (!(contentArrayList.get(0) instanceof Content)) return;

                    if (comparator != null) { // null is valid
                        Collections.sort(contentArrayList, comparator);
                    }

                    // A later page is appended. If the adapter has already been dropped, paging
                    // restarts from page 1 with a fresh first-page load.
                    if (currentPage > 1) {
                        if (contentAdapter != null)
                            contentAdapter.add(contentArrayList);
                        else { // No adapter yet:
                            currentPage = 0; // reset currentPage and setAdapter(null)
                            recyclerView.setAdapter(null);
                            loadContentListData(); // And re-Call loadContentListData
                        }
                        isLoadingMore = false;
                    } else {
                        // The first page replaces the progress view and builds a new adapter and
                        // grid.
                        showMain(true);
                        setUpListView(contentArrayList);
                    }
                } else {
                    String errorMsg = "Error Message: Respond Object is not an ArrayList. It is an " +
                            obj.getClass().getSimpleName() + "\n";
                    showError(true, errorMsg);
                    LogUtils.log(getActivity().getClass(), "Respond Object is not an ArrayList. It is an " + obj.getClass().getSimpleName());
                }
            }

            @Override
            public void empty() {
                if (!isLiving()) return;
                // An empty first page shows the empty state. An empty later page only logs, and
                // currentPage keeps the number of the page that came back empty.
                if (currentPage == 1) {
                    LogUtils.log(ContentListFragment.class, "No Content found.");
                    showEmpty(true);
                } else {
                    int p = (currentPage - 1);
                    LogUtils.log(ContentListFragment.class, "No more Content found, staying on Page " + p);
                }
            }

            @Override
            public void error(Exception e, int errorCode, String errorMessage) {
                if (!isLiving()) return;
                String errorMsg = "Error Code: " + errorCode + "\n" +
                        "Error Message: " + errorMessage + "\n";
                LogUtils.log(ContentListFragment.class, errorMsg, e);
                // A failing first page replaces the screen with the error text. A failing later
                // page steps currentPage back and clears isLoadingMore, so the next scroll asks
                // for the same page again.
                if (currentPage == 1) {
                    showError(true, errorMsg); // Replace any content with Error Message
                } else {
                    // Step back so the failed page is requested again on the next scroll.
                    currentPage--;
                    isLoadingMore = false;
                }
            }
        });

        // Order of precedence: a non-empty search query wins, then a positive userId, then the
        // plain type/tag/sort listing.
        if (!TextUtils.isEmpty(searchQuery)) {
            getContent.getContentListBySearch(getActivity(), contentType, searchQuery, currentPage);
        } else if (userId > 0) {
            // The user-based branches are refused while the application's API_STATUS is 2 or
            // higher, and the error view replaces the list.
            if (utkActivity.utkApplication.API_STATUS >= 2) {
                showError(true, "We're currently under very heavy load, please try again later.");
            } else {
                if (contentTag == 1000)
                    getContent.getContentListFeed(getActivity(), userId, contentType, currentPage);
                else if (contentTag == 999)
                    getContent.getContentListUser(getActivity(), userId, contentType, currentPage, utkActivity.currentUser.getUid());
            }
        } else {
            getContent.getContentList(getActivity(), contentType, contentTag, currentPage, contentSort);
        }
    }

    @DebugLog
    private void setUpListView(final List<Content> contentList) {
        if (!isLiving()) return;

        // The span count comes from a resource that can differ per configuration, plus 2 for
        // content type 5, as in onConfigurationChanged.
        int span_count = getResources().getInteger(R.integer.content_list_span_count);
        if (contentType == 5) {
            span_count = span_count + 2;
        }
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(span_count, StaggeredGridLayoutManager.VERTICAL);

        contentAdapter = new ContentAdapter(utkActivity, contentList);
        // Attaching the adapter is posted to the view's queue. The null check guards against
        // onDetach having run before the posted block executes.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView == null) return;
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(layoutManager);
                // Fixed size is turned off for types 5 and 7, whose item views are laid out
                // differently in fixLayout and the span count.
                recyclerView.setHasFixedSize((contentType != 5) &&
                        (contentType != 7));
                recyclerView.setAdapter(contentAdapter);
            }
        });

        contentAdapter.setOnItemClickListener(new ContentAdapter.ClickListener() {
            @Override
            public void onItemClick(final Content content) {
                utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(content), Long.toString(content.getId()), true);
            }

            @Override
            public void onItemLongClick(final Content content) {
                // Items with no creator uid (0) get no menu at all.
                if (content.getCreatorUid() == 0) return;

                // Menu entries are added in this order: the creator name always at index 0, then
                // "Boost" if any logged-in user has permission 9, then Edit if the creator is a
                // logged-in user, otherwise Delete for a permission-9 user.
                final ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add(content.getCreatorName());
                LoggedInUser userThis = null;
                if (utkActivity.loggedInUsers != null) {
                    if (!UserPermissions.getUsersWithPermission(utkActivity, 9).isEmpty())
                        arrayList.add("Boost");
                    if (UserPermissions.getUserWithUid(utkActivity, content.getCreatorUid()) != null) {
                        arrayList.add(getString(R.string.generic_edit));
                        userThis = UserPermissions.getUserWithUid(utkActivity, content.getCreatorUid());
                    } else if (!UserPermissions.getUsersWithPermission(utkActivity, 9).isEmpty()) {
                        arrayList.add(getString(R.string.generic_delete));
                        // For Delete, the first logged-in user holding permission 9 becomes the
                        // acting account passed on to the delete dialog.
                        userThis = (LoggedInUser) UserPermissions.getUsersWithPermission(utkActivity, 9).get(0);
                    }
                }
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, arrayList);
                final LoggedInUser finalUser = userThis;
                new AlertDialog.Builder(getActivity())
                        .setCancelable(true)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String selectedItem = adapter.getItem(which);
                                // Entries are matched by their text, and index 0 (the creator
                                // name) is handled last, only when no other label matched.
                                if (selectedItem.equals("Boost")) {
                                    showBoostDialog(content);
                                } else if (selectedItem.equals(getString(R.string.generic_edit))) {
                                    utkActivity.switchFragments(EditContentTabs.newInstance(content, finalUser));
                                } else if (selectedItem.equals(getString(R.string.generic_delete))) {
                                    ContentViewFragmentStatic.showDeleteDialog(ContentListFragment.this, content.getContentType(),
                                            content.getId(), finalUser, new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Removes the item from the grid after the delete
                                                    // dialog reports success, without reloading the
                                                    // page.
                                                    contentAdapter.remove(content);
                                                }
                                            });
                                } else if (which == 0) { // Author Name Button Clicked
                                    // Opening a creator profile needs an active account; without
                                    // one the join prompt appears instead.
                                    if ((utkActivity.currentUserAccount != null)
                                            && (utkActivity.utkAccounts != null) && (utkActivity.utkAccounts.length != 0)) {
                                        utkActivity.switchFragments(UserContentTabs.newInstance(content.getCreatorUid(), content.getCreatorName()), Long.toString(content.getCreatorUid()), true);
                                    } else {
                                        new JoinNowDialog(utkActivity).show();
                                    }
                                }
                            }
                        })
                        .show()
                        .setCanceledOnTouchOutside(true);
            }

            @Override
            public void onInteractionClick(Interaction interaction) {
                if (interaction instanceof LikedByFriendInteraction) {
                    LikedByFriendInteraction i = (LikedByFriendInteraction)interaction;
                    utkActivity.switchFragments(UserContentTabs.newInstance(i.getLikerUid(), i.getLikerName()), Long.toString(i.getLikerUid()), true);
                }
            }
        });

        // Registered once per first-page build; the listener closes over the first page's list and
        // layout manager.
        recyclerView.addOnScrollListener(new RecyclerViewUtils.EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A first page with fewer than 25 items is taken as complete, so no further pages
                // are requested.
                if (contentList != null && contentList.size() < 25) return; // No paging for short first pages
                // Loads more when the last visible item comes within 10 of the end. For example,
                // with 40 items and 6 visible, first visible 24 gives 24+1+6=31, which is more
                // than 30, so it triggers; first visible 20 gives 27 and does not.
                if ((firstVisibleItem + 1 + visibleItemCount) > (totalItemCount - 10)) {
                    if (!isLoadingMore) {
                        LogUtils.log(ContentListFragment.class, "Attempting to load more items.");
                        // Set before the call so that scroll events during the request cannot
                        // start a second one.
                        isLoadingMore = true;
                        loadContentListData();
                    }
                }
            }
        });
    }

    private void showBoostDialog(final Content content) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Boost")
                .setPositiveButton("Up", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        boost(content, 1);
                    }
                })
                .setNegativeButton("Down", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        boost(content, 0);
                    }
                })
                .show();
    }

    /**
     * Sends the boost with the first logged-in account holding permission 9, identified by its uid
     * and token; a blocking progress dialog stays up until the response arrives.
     */
    private void boost(final Content content, int mode) {
        if (!isLiving()) return;
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Boost...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        progressDialog.show();

        final LoggedInUser user = (LoggedInUser) UserPermissions.getUsersWithPermission(utkActivity, 9).get(0);
        final String url = Constants.PROTOCOL + "api.skinhub.example/util/boost";
        Ion.with(getActivity())
                .load(url)
                .setMultipartParameter("type", Integer.toString(content.getContentType()))
                .setMultipartParameter("id", Long.toString(content.getId()))
                .setMultipartParameter("mode", Integer.toString(mode)) // 1= Up, 0 = Down
                .setMultipartParameter("me", Long.toString(user.getUid()))
                .setMultipartParameter("token", user.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @DebugLog
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (!isLiving()) return;
                        // The dialog is closed before the result is judged, so it never outlives
                        // the request.
                        if ((progressDialog != null) && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        // Only a non-empty body that is not an HTML page is parsed as JSON.
                        // Success needs both success == 1 and code == 200; anything else shows the
                        // server's message together with its code.
                        if ((e == null) && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                            try {
                                final JSONObject json = new JSONObject(result);
                                if ((json.getInt("success") == 1) && (json.getInt("code") == 200)) {
                                    Toast.makeText(getActivity(), json.getString("message"), Toast.LENGTH_SHORT).show();
                                } else {
                                    Helper.showErrorAlert(getActivity(), json.getString("message") + "\n\nError Code: " + json.getInt("code"), null, true);
                                }
                            } catch (JSONException e1) {
                                Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", e1, true);
                            }
                        } else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                            Helper.showErrorPage(getActivity(), url, result);
                        } else {
                            Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                        }
                    }
                });
    }

}
