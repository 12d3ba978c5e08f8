/*
 * Loads moderation entries one page at a time into a ListView and asks for the next page when the
 * end scrolls into view. Subclasses supply the endpoint, the key of the reply's array and how one
 * JSON object becomes an Entry. The base class owns the shared entries list, the page counter and
 * two paging flags. load() resets that state and requests page 1. Each reply appends to entries;
 * the first page builds the adapter and listeners, and later pages only refresh the adapter.
 */
package io.utk.ui.features.moderation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.utk.creator.skin.R;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.UserPermissions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A paged list for moderators (rank 8 and up) from a moderation endpoint: a POST with the
 * moderator's "me" and "token" and the 1-based "page", answered with an array of entries. A tap
 * on an entry about an upload opens that upload.
 */
public abstract class ModerationListFragment extends BaseFragment {

    /** One row: the upload it is about (type and id, 0 when none) and its two lines of text. */
    public static class Entry {
        /**
         * Type and id go to openContent when the row is tapped; title and details fill the row's
         * two text lines.
         */
        final int contentType;
        final long contentId;
        final String title;
        final String details;

        public Entry(int contentType, long contentId, String title, String details) {
            this.contentType = contentType;
            this.contentId = contentId;
            this.title = title;
            this.details = details;
        }
    }

    private ListView listView;
    /**
     * The adapter is built over this same list, so appending here and then notifying shows the new
     * rows, and a tapped position indexes it directly.
     */
    private final ArrayList<Entry> entries = new ArrayList<>();
    private ArrayAdapter<Entry> adapter;
    /**
     * Set before a request goes out and cleared when it answers, so the many onScroll calls near
     * the end start only one request.
     */
    private boolean isLoadingMore;
    /**
     * Set by an empty array or a non-success reply; stops paging until load() resets it.
     */
    private boolean isLastPage;
    /**
     * The last page asked for. 0 means none yet, which is how loadPage decides to show progress.
     */
    private int currentPage;

    /** The endpoint, e.g. API.URL_MODERATION_GET_REPORTED. */
    public abstract String url();

    /** The key of the reply's array. */
    public abstract String arrayKey();

    /**
     * A JSONException thrown here aborts the whole page and shows its message as the error.
     */
    public abstract Entry parse(JSONObject object) throws JSONException;

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public int actionBarColor() {
        return getColor(0);
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.layout_basic_list, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void load() {
        // No request is made without a qualifying account.
        if (getModerator() == null) {
            showError(true, getString(R.string.moderation_permission_required));
            return;
        }
        // A reload starts over: earlier rows are dropped and paging is enabled again.
        entries.clear();
        currentPage = 0;
        isLastPage = false;
        loadPage();
    }

    /** The current user when a moderator, else the first logged-in moderator. */
    private LoggedInUser getModerator() {
        final List<LoggedInUser> moderators = UserPermissions.getUsersWithPermission(utkActivity, 8);
        if (moderators.isEmpty()) {
            return null;
        }
        return moderators.contains(utkActivity.currentUser) ? utkActivity.currentUser : moderators.get(0);
    }

    private void loadPage() {
        if (!isLiving()) return;
        isLoadingMore = true;
        // Only the first page swaps the screen for a progress view; later pages load behind the
        // visible list.
        if (currentPage == 0) showProgress(true);
        // Incremented before sending, so the first call sends page=1 and the callback sees the
        // number it asked for.
        currentPage++;
        final LoggedInUser moderator = getModerator();

        Ion.with(getActivity())
                .load(url())
                .setMultipartParameter("page", Integer.toString(currentPage))
                .setMultipartParameter("me", Long.toString(moderator.getUid()))
                .setMultipartParameter("token", moderator.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String response) {
                        // The request finishes asynchronously, possibly after the fragment has
                        // gone.
                        if (!isLiving()) return;
                        isLoadingMore = false;

                        // A network failure or an empty body replaces the screen with the error,
                        // even if earlier pages were showing; isLastPage is left as it was.
                        if (e != null || TextUtils.isEmpty(response)) {
                            LogUtils.log(ModerationListFragment.this.getClass(), "Failed to load the list.", e);
                            showError(true, e != null ? e.getMessage() : "No Error Message.");
                            return;
                        }
                        try {
                            final JSONObject result = new JSONObject(response);
                            // Example: a page-3 reply with code 404 ends the list quietly, a
                            // page-1 reply with 404 shows the empty view, and code 403 shows the
                            // server's message.
                            if (result.getInt("success") != 1 || result.getInt("code") != 200) {
                                isLastPage = true;
                                // 404: nothing (more) to show
                                if (result.getInt("code") != 404) {
                                    showError(true, result.getString("message"));
                                } else if (currentPage == 1) {
                                    showEmpty(true);
                                }
                                return;
                            }
                            // A missing array key throws and ends in the catch below.
                            final JSONArray array = result.getJSONArray(arrayKey());
                            for (int i = 0; i < array.length(); i++) {
                                entries.add(parse(array.getJSONObject(i)));
                            }
                            // A non-empty page leaves paging open, so the end is only known after
                            // one more request returns an empty array or a 404.
                            isLastPage = array.length() == 0;
                            if (currentPage == 1) {
                                setUpList();
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException jsonException) {
                            LogUtils.log(ModerationListFragment.this.getClass(), "Failed to parse the list.", jsonException);
                            showError(true, jsonException.getLocalizedMessage());
                        }
                    }
                });
    }

    private void setUpList() {
        // Page 1 can parse fine yet hold no objects.
        if (entries.isEmpty()) {
            showEmpty(true);
            return;
        }
        showMain(true);

        // ArrayAdapter fills text1 with the entry's toString(); getView then overwrites it with
        // the title and sets text2 to the details.
        adapter = new ArrayAdapter<Entry>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                final Entry entry = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(entry.title);
                ((TextView) view.findViewById(android.R.id.text2)).setText(entry.details);
                return view;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row with no upload passes type and id 0 as they are.
                final Entry entry = entries.get(position);
                utkActivity.openContent(entry.contentType, entry.contentId);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page is asked for when the end of the list comes into sight
                if (firstVisibleItem + visibleItemCount >= totalItemCount && !isLoadingMore && !isLastPage) {
                    loadPage();
                }
            }
        });
    }

    /** "3 hours ago", from the server's "yyyy-MM-dd HH:mm:ss" (UTC) timestamp. */
    static CharSequence relativeTime(String timestamp) {
        // The timestamp becomes epoch milliseconds, and Android phrases the gap to now.
        return DateUtils.getRelativeTimeSpanString(NumberUtils.getMillisecondsFromTimestamp(timestamp));
    }

    /** The name of a 1-based index into a string array, or "" out of its range. */
    static String arrayItem(Context context, int arrayRes, int index) {
        final String[] items = context.getResources().getStringArray(arrayRes);
        // With three items, index 1 gives the first and 3 the last; 0 or 4 give "".
        return index >= 1 && index <= items.length ? items[index - 1] : "";
    }
}
