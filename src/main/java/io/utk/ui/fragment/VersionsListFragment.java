/*
 * Shows the list of uploaded versions for one Content item. newInstance stores the item, init
 * inflates a plain list layout, and load requests the versions endpoint through Ion. The reply's
 * JSON is parsed into Version objects, sorted and handed to setUpList, which creates or refreshes
 * the adapter. Progress, error, empty and main states are switched through the BaseFragment show
 * methods. Both the network callback and setUpList check isLiving before touching views.
 */
package io.utk.ui.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.content.model.Content;
import io.utk.content.model.Version;
import io.utk.creator.skin.R;
import io.utk.ui.adapter.VersionsAdapter;
import io.utk.util.API;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionsListFragment extends BaseFragment {

    private ListView listView;
    private VersionsAdapter adapter;
    /**
     * Created in init and cleared and refilled on each successful load; the adapter is built over
     * this same list object.
     */
    private List<Version> versionList;
    /**
     * Set only by newInstance; actionBarColor falls back to a fixed colour when it is null.
     */
    private Content content;

    public static VersionsListFragment newInstance(Content content) {
        VersionsListFragment fragment = new VersionsListFragment();
        fragment.content = content;
        return fragment;
    }

    @Override
    public int actionBarColor() {
        if (content == null) {
            return -12876154;
        }
        return getColor(content.getContentType());
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return content.getName();
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Versions";
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.layout_basic_list, container, false);
        layoutView.setBackgroundColor(ContextCompat.getColor(layoutView.getContext(), R.color.layout_background));
        versionList = new ArrayList<>();
        listView = (ListView) layoutView.findViewById(android.R.id.list);
        return layoutView;
    }

    @Override
    public void load() {
        showProgress(true);
        // Preview is possible only when a user is signed in and that user's uid equals the content
        // creator's uid.
        boolean canPreview = utkActivity.currentUser != null && content.getCreatorUid() == utkActivity.currentUser.getUid();
        // The second getUrl flag is true when API_STATUS is at least 1 or the user cannot preview;
        // for example API_STATUS 0 with the creator viewing their own item gives false. The
        // returned pattern is filled with the content type, then the id.
        String url = String.format(API.getUrl(API.URL_CONTENT_VERSIONS, (utkActivity.utkApplication.API_STATUS >= 1) || !canPreview, true), content.getContentType(), content.getId());
        Ion.with(getActivity()).load(url).asString().setCallback(
                new FutureCallback<String>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, String result) {
                        // The request may finish after the fragment has left the screen; isLiving
                        // stops any view updates then.
                        if (!isLiving()) {
                            return;
                        }
                        // A network exception or an empty body shows the error state, using the
                        // exception message when there is one.
                        if (e != null || TextUtils.isEmpty(result)) {
                            LogUtils.log(VersionsListFragment.class, "Failed to get versions list.", e);
                            showError(true, e != null ? e.getMessage() : "No Error Message.");
                            return;
                        }
                        try {
                            JSONObject response = new JSONObject(result);
                            // Both success must be 1 and code 200; any other pair shows the empty
                            // state rather than an error. A missing key throws JSONException and
                            // lands in the catch below.
                            if (response.getInt("success") != 1 || response.getInt("code") != 200) {
                                showEmpty(true);
                                return;
                            }
                            // Clearing first keeps a reload from appending a second copy of every
                            // version.
                            if (versionList != null && versionList.size() > 0) {
                                versionList.clear();
                            }
                            JSONArray versions = response.getJSONArray("versions");
                            // Any missing or mistyped field in one entry throws JSONException, so
                            // the error state is shown and setUpList is not reached.
                            for (int index = 0; index < versions.length(); index++) {
                                JSONObject currentVersion = versions.getJSONObject(index);
                                Version contentVersion = new Version(
                                        content,
                                        currentVersion.getLong("versionId"),
                                        currentVersion.getLong("versionCode"),
                                        currentVersion.getString("versionName"),
                                        currentVersion.getString("md5"),
                                        currentVersion.getString("changelog"),
                                        currentVersion.getInt("size"),
                                        NumberUtils.getMillisecondsFromTimestamp(currentVersion.getString("uploaded"))
                                );
                                versionList.add(contentVersion);
                                // Re-sorted after every add, so the finished list is ordered by
                                // VersionComparator.
                                Collections.sort(versionList, new Version.VersionComparator());
                            }
                            setUpList();
                        } catch (JSONException e1) {
                            LogUtils.log(VersionsListFragment.class, "Failed to get versions list.", e1);
                            showError(true, e1.getLocalizedMessage());
                        }
                    }
                }
        );
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        super.onPrepareOptionsMenu(menu);
    }

    private void setUpList() {
        if (!isLiving()) {
            return;
        }
        // An empty versions array shows the empty state instead of an empty list.
        if (versionList.size() == 0) {
            showEmpty(true);
            return;
        }
        showMain(true);
        // A new adapter is built when the list has none, when none was built yet, or when the
        // list's adapter is neither a VersionsAdapter nor a wrapper around one; otherwise the
        // existing adapter is notified of the refilled list.
        if (listView.getAdapter() == null || adapter == null || (!(listView.getAdapter() instanceof VersionsAdapter)
                && !(((WrapperListAdapter) listView.getAdapter()).getWrappedAdapter() instanceof VersionsAdapter))) {
                adapter = new VersionsAdapter(getActivity(), content, versionList);
                SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
                // The swing-in adapter must be bound to the list view it animates before it is set
                // on it.
                animationAdapter.setAbsListView(listView);
                // ENABLE_ANIMATIONS chooses between the animated wrapper and the plain adapter.
                listView.setAdapter(Constants.ENABLE_ANIMATIONS ? animationAdapter : adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }
}
