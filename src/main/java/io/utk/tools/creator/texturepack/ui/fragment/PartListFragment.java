/*
 * Lists one category of a texture pack's parts in a searchable staggered grid and routes a tapped
 * part to the matching editor screen. listType picks the title, the background task that fetches
 * the parts, and the action taken on a click. On resume, load sets up a debounced query pipeline
 * from the search box to the adapter's filter, then starts a loading task if no adapter is
 * attached yet. Each task shows a blocking progress dialog and fetches the list off the main
 * thread. On success it hands an adapter to loadListView, which sets up the grid and the click
 * handling.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import io.utk.creator.skin.R;
import io.utk.tools.creator.texturepack.model.Armor;
import io.utk.tools.creator.texturepack.model.Block;
import io.utk.tools.creator.texturepack.model.CreateTexturePack;
import io.utk.tools.creator.texturepack.model.Item;
import io.utk.tools.creator.texturepack.model.Painting;
import io.utk.tools.creator.texturepack.model.Tile;
import io.utk.tools.creator.texturepack.ui.adapter.ArmorListAdapter;
import io.utk.tools.creator.texturepack.ui.adapter.ArtListAdapter;
import io.utk.tools.creator.texturepack.ui.adapter.BasePartAdapter;
import io.utk.tools.creator.texturepack.ui.adapter.BlockListAdapter;
import io.utk.tools.creator.texturepack.ui.adapter.ItemListAdapter;
import io.utk.ui.features.pixeleditor.PixelEditorFragment;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

public class PartListFragment extends BaseFragment {

    private RecyclerView recyclerView;
    /**
     * texturePack and listType are set only by newInstance and kept in fields, so they are lost
     * when the system recreates the fragment; with a null pack, load returns without starting
     * anything.
     */
    private CreateTexturePack texturePack;
    private int listType;
    private EditText etQuery;

    private ProgressDialog progressDialog;

    private Subscription querySubscription = null;
    /**
     * Receives each trimmed query from the search box; as a BehaviorSubject it replays the latest
     * query to a new subscriber, so a subscription made after typing started still gets the
     * current text.
     */
    private BehaviorSubject<String> querySubject = BehaviorSubject.create();

    public static PartListFragment newInstance(CreateTexturePack texturePack, int listType) {
        PartListFragment fragment = new PartListFragment();
        fragment.texturePack = texturePack;
        fragment.listType = listType;
        return fragment;
    }

    @Override
    public CharSequence actionBarTitle() {
        // Values 0 to 6 map to category titles, and anything else shows the generic failure
        // string; only 0, 1, 2 and 4 have a loader in load and a click action in loadListView.
        switch (listType) {
            case 0:
                return getSafeString(R.string.texturescreator_blocks);
            case 1:
                return getSafeString(R.string.texturescreator_items);
            case 2:
                return getSafeString(R.string.texturescreator_armor);
            case 3:
                return getSafeString(R.string.texturescreator_mobs);
            case 4:
                return getSafeString(R.string.texturescreator_paintings);
            case 5:
                return getSafeString(R.string.texturescreator_gui);
            case 6:
                return getSafeString(R.string.texturescreator_various);
            default:
                return getSafeString(R.string.generic_fail);
        }
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return texturePack == null ? null : texturePack.getName();
    }

    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);
        // The shared search item from the base menu is hidden because this screen filters through
        // its own EditText.
        if (menu != null && itemSearch != null) {
            itemSearch.setEnabled(false);
            itemSearch.setVisible(false);
        }
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_searchable_grid, container, false);
        recyclerView = (RecyclerView) view.findViewById(io.utk.R.id.layout_searchable_grid_recycler_view);
        etQuery = (EditText) view.findViewById(io.utk.R.id.layout_searchable_grid_edit_text);
        etQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every text edit pushes the trimmed text; the pipeline built in load drops
                // repeats and waits for a pause, so fast typing filters once rather than once per
                // keystroke.
                querySubject.onNext(editable.toString().trim());
            }
        });
        etQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's search action pushes the same text again and closes the keyboard;
                // distinctUntilChanged drops it if the query has not changed, so no extra
                // filtering happens.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    querySubject.onNext(textView.getText().toString().trim());
                    Helper.hideKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });
        progressDialog = new ProgressDialog(getActivity());
        // The user cannot dismiss the dialog, so the list cannot be touched while a loader runs;
        // each task's onPostExecute cancels it.
        progressDialog.setCancelable(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // load runs on each resume, which is where the first fetch starts and where armor lists
        // are fetched again.
        load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing ends the debounced pipeline so no filter call reaches the list after the
        // fragment is destroyed.
        if (querySubscription != null && !querySubscription.isUnsubscribed()) querySubscription.unsubscribe();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reading the span count from resources again after a configuration change lets the grid
        // follow a resource value that may differ per screen configuration, without rebuilding the
        // adapter.
        if (isLiving() && recyclerView != null && recyclerView.getLayoutManager() != null
                && recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            int spanCount = getResources().getInteger(R.integer.texturepack_creator_span_count);
            ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spanCount);
        }
    }

    @Override
    public void load() {
        // Nothing happens until the pack reports itself loaded; since load runs from onResume, a
        // later resume tries again.
        if (!isLiving() || texturePack == null || !texturePack.isLoaded()) return;
        if (querySubscription == null || querySubscription.isUnsubscribed()) {
            // distinctUntilChanged skips a query equal to the last one, and debounce emits only
            // after 500 ms with no new query. observeOn moves delivery to the main thread because
            // debounce emits on a background scheduler and filterList changes the adapter. For
            // example, typing "st" and then "sto" within 500 ms filters once, for "sto".
            querySubscription = querySubject.distinctUntilChanged()
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String query) {
                            filterList(query);
                        }
                    });
        }

        // A fetch starts only when no adapter is attached, so returning to the screen keeps the
        // current list; armor is the exception and is fetched and rebuilt on every load. Values of
        // listType without a case start nothing.
        if (recyclerView.getAdapter() == null) {
            switch (listType) {
                case 0:
                    new LoadBlocks().execute();
                    break;
                case 1:
                    new LoadItems().execute();
                    break;
                case 2:
                    new LoadArmor().execute();
                    break;
                case 4:
                    new LoadArt().execute();
                    break;
            }
        } else if (listType == 2) new LoadArmor().execute();
    }

    /**
     * Builds a fresh vertical staggered layout manager for every adapter it receives, so the
     * column count is read again each time; the click listener is set on the adapter, not on the
     * RecyclerView.
     */
    private void loadListView(final BasePartAdapter adapter) {
        if (!isAdded()) return; // anti-IllegalStateException
        int spanCount = getResources().getInteger(R.integer.texturepack_creator_span_count);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        // This gap strategy lets the layout move items between columns to close gaps when items of
        // different heights shift.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.setOnItemClickListener(new BasePartAdapter.OnClickListener() {
            @Override
            public void onItemClick(Object item) {
                switch (listType) {
                    case 0:
                        Block block = (Block) item;
                        // A block with several tiles opens a tile list to choose from; otherwise
                        // the editor opens directly on the texture of tile 0, which relies on the
                        // block having at least one tile. Items follow the same rule.
                        if (block.getTiles().size() > 1) {
                            utkActivity.switchFragments(TileListFragment.newInstance(block));
                            break;
                        } else {
                            utkActivity.switchFragments(PixelEditorFragment.newInstance(block.getName(),
                                    ((Tile) block.getTiles().get(0)).getTexture()));
                            break;
                        }
                    case 1:
                        Item baseItem = (Item) item;
                        if (baseItem.getTiles().size() > 1) {
                            utkActivity.switchFragments(TileListFragment.newInstance(baseItem));
                            break;
                        } else {
                            utkActivity.switchFragments(PixelEditorFragment.newInstance(baseItem.getName(),
                                    ((Tile) baseItem.getTiles().get(0)).getTexture()));
                            break;
                        }
                    case 2:
                        utkActivity.switchFragments(ArmorFragment.newInstance((Armor) item));
                        break;
                    case 4:
                        Painting painting = (Painting) item;
                        // Paintings open the editor on getTexture(true) directly, with no tile
                        // step.
                        utkActivity.switchFragments(PixelEditorFragment.newInstance(painting.getName(), painting.getTexture(true)));
                        break;
                }
            }
        });
    }

    private void filterList(String query) {
        // If the debounced query arrives before a loader has attached its adapter, the filter is
        // only logged and skipped; the armor loader reapplies the current query itself after
        // building a new adapter.
        if (recyclerView.getAdapter() == null || !(recyclerView.getAdapter() instanceof BasePartAdapter))
            LogUtils.log(PartListFragment.class, "Failed to filter list because no adapter set.");
        else ((BasePartAdapter) recyclerView.getAdapter()).filterList(query);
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
    public int actionBarColor() {
        return -12756226;
    }

    private class LoadBlocks extends AsyncTask<String, String, List<Block>> {

        /**
         * Set on the background thread when the fetch throws IOException and read in onPostExecute
         * on the main thread, where it selects the error alert; the other loaders use the same
         * pattern.
         */
        private Exception exception;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading Blocks...");
            progressDialog.show();
        }

        @Override
        protected List<Block> doInBackground(String... params) {
            try {
                return texturePack.getBlocks(false);
            } catch (IOException e) {
                LogUtils.log(LoadBlocks.class, "Failed to load Blocks", e);
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Block> blocks) {
            // A result that arrives after the fragment stopped living is dropped before any view
            // is touched.
            if (!isLiving()) return;
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
            // A null list without an exception also counts as failure, so the alert can be shown
            // with a null exception.
            if (exception != null || blocks == null) {
                Helper.showErrorAlert(getActivity(), "Failed to load Blocks.", exception, true);
            } else loadListView(new BlockListAdapter(getActivity(), blocks));
        }
    }

    private class LoadItems extends AsyncTask<String, String, List<Item>> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading Items...");
            progressDialog.show();
        }

        @Override
        protected List<Item> doInBackground(String... params) {
            try {
                return texturePack.getItems(false);
            } catch (IOException e) {
                LogUtils.log(LoadItems.class, "Failed to load Items", e);
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Item> items) {
            if (!isLiving()) return;
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
            if (exception != null || items == null) {
                Helper.showErrorAlert(getActivity(), "Failed to load Items.", exception, true);
            } else loadListView(new ItemListAdapter(getActivity(), items));
        }
    }

    private class LoadArmor extends AsyncTask<String, String, List<Armor>> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading Armors...");
            progressDialog.show();
        }

        @Override
        protected List<Armor> doInBackground(String... params) {
            try {
                return texturePack.getArmors(false);
            } catch (IOException e) {
                LogUtils.log(LoadArmor.class, "Failed to load Armors", e);
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Armor> armors) {
            if (!isLiving()) return;
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
            if (exception != null || armors == null) {
                Helper.showErrorAlert(getActivity(), "Failed to load Armors.", exception, true);
            } else {
                loadListView(new ArmorListAdapter(getActivity(), armors));
                // The new adapter starts unfiltered, so the current query is applied again.
                String query = etQuery.getText().toString().trim();
                if (!query.isEmpty()) filterList(query);
            }
        }
    }

    private class LoadArt extends AsyncTask<String, String, List<Painting>> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading Paintings...");
            progressDialog.show();
        }

        @Override
        protected List<Painting> doInBackground(String... params) {
            try {
                return texturePack.getPaintings(false);
            } catch (IOException e) {
                LogUtils.log(LoadArt.class, "Failed to load Paintings", e);
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Painting> paintings) {
            if (!isLiving()) return;
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
            if (exception != null || paintings == null) {
                Helper.showErrorAlert(getActivity(), "Failed to load Paintings.", exception, true);
            } else loadListView(new ArtListAdapter(getActivity(), paintings));
        }
    }

}
