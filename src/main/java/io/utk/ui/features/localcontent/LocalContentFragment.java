/*
 * Shows one kind of locally stored content, chosen by an integer type, as a list and lets the user
 * open or delete items. refreshList loads the items through ContentUtil, wraps them in a
 * LocalContentAdapter, optionally inside a swing-in animation adapter, and installs tap and
 * long-press listeners that dispatch on each item's own content type. Deletion passes through a
 * confirmation dialog and then runs off the calling thread, with a progress dialog while it runs
 * and the list reloaded when it ends. The type is set through newInstance, kept across recreation
 * in the saved-instance bundle, and the list is reloaded when the view is created and on every
 * resume.
 */
package io.utk.ui.features.localcontent;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.creator.skin.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.localcontent.model.LocalContent;
import io.utk.ui.features.localcontent.model.LocalMap;
import io.utk.ui.features.localcontent.model.LocalMod;
import io.utk.ui.features.localcontent.model.LocalServer;
import io.utk.ui.features.localcontent.model.LocalSkin;
import io.utk.ui.features.localcontent.model.LocalTexturePack;
import io.utk.util.AppUtils;
import io.utk.util.FileUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ProgressDialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import rx.Completable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.me.lewisdeane.ldialogs.CustomDialog;

public class LocalContentFragment extends Fragment {
    /**
     * Selects the list refreshList loads: 1 maps, 2 mods, 4 servers, 5 skins, 6 texture packs; any
     * other value ends with an empty list.
     */
    private int contentType;

    /**
     * The running delete; deleteInBackground starts a new one only when this is null or
     * unsubscribed, and onDestroy unsubscribes it.
     */
    private Subscription deleteSubscription;
    /**
     * Progress dialog for the current delete, replaced when a delete is subscribed and cancelled
     * when it terminates.
     */
    private ProgressDialog deleteProgressDialog;
    /**
     * The same object the adapter reads, and the click listeners index it by row position, so it
     * must match what the list view shows.
     */
    private ArrayList<? extends LocalContent> contentList;
    private UTKActivity utkActivity;
    private ListView listView;

    /**
     * The type is set on the field rather than in arguments, so after the system recreates the
     * fragment it returns only through the bundle onCreate reads.
     */
    public static LocalContentFragment newInstance(int contentType) {
        LocalContentFragment fragment = new LocalContentFragment();
        fragment.contentType = contentType;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for server items, whose open call takes the activity.
        utkActivity = (UTKActivity) getActivity();

        if (savedInstanceState != null) {
            // Checking the key first means a bundle without it leaves the current type untouched.
            if (savedInstanceState.containsKey("AddContentTabs:ContentType")) {
                contentType = savedInstanceState.getInt("AddContentTabs:ContentType");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_basic_list, container, false);
        rootView.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.layout_background));

        listView = (ListView) rootView.findViewById(android.R.id.list);

        // The list view must be found before refreshList runs, since refreshList sets its adapter
        // and listeners.
        refreshList();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AddContentTabs:ContentType", contentType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops the delete callbacks from running against a destroyed fragment.
        if (deleteSubscription != null && !deleteSubscription.isUnsubscribed()) {
            deleteSubscription.unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume makes content that changed while the fragment was paused show
        // up.
        refreshList();
    }

    /**
     * Rebuilds contentList for the current type, then builds a fresh adapter and fresh listeners
     * on every call; for a matching type a new list object replaces the old one, so only the
     * adapter made here shares it.
     */
    private void refreshList() {

        if (contentList != null && !contentList.isEmpty()) {
            contentList.clear();
        } else {
            contentList = new ArrayList<>();
        }

        try {
            switch (contentType) {
                case 1:
                    // The array is copied into a new ArrayList because the fixed-size list from
                    // Arrays.asList would reject the clear() call at the top on the next refresh.
                    contentList = new ArrayList<>(Arrays.asList(ContentUtil.getMaps()));
                    break;
                case 2:
                    contentList = new ArrayList<>(Arrays.asList(ContentUtil.getMods()));
                    break;
                case 4:
                    contentList = new ArrayList<>(Arrays.asList(ContentUtil.getServers()));
                    break;
                case 5:
                    contentList = new ArrayList<>(Arrays.asList(ContentUtil.getSkins()));
                    break;
                case 6:
                    contentList = new ArrayList<>(Arrays.asList(ContentUtil.getTexturePacks()));
                    break;
            }
        } catch (NullPointerException e) {
            contentList = new ArrayList<>();
        }

        BaseAdapter listAdapter = new LocalContentAdapter(getActivity(), contentList);
        // The animation wrapper is always built and bound to the list view, but it is installed
        // only when Constants.ENABLE_ANIMATIONS is set.
        SwingBottomInAnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(listAdapter);
        animAdapter.setAbsListView(listView);

        // A transparent selector hides the pressed highlight on rows.
        listView.setSelector(android.R.color.transparent);
        listView.setAdapter(Constants.ENABLE_ANIMATIONS ? animAdapter : listAdapter);
        listView.setVisibility(View.VISIBLE);

        // Set the OnClickListeners
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item's own getContentType picks the handler, and each cast relies on that
                // type matching the item's class; a type with no case does nothing.
                LocalContent localContent = contentList.get(position);

                switch (localContent.getContentType()) {
                    case 1:
                        handleMapClick((LocalMap) localContent, false);
                        break;
                    case 2:
                        handleModClick((LocalMod) localContent, false);
                        break;
                    case 4:
                        handleServerClick((LocalServer) localContent, false);
                        break;
                    case 5:
                        handleSkinClick((LocalSkin) localContent, false);
                        break;
                    case 6:
                        handleTexturePackClick((LocalTexturePack) localContent, false);
                        break;
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LocalContent localContent = contentList.get(position);

                // Same dispatch as a tap but with longPressed true; mods and skins react only on
                // this path, while maps show the same options dialog either way.
                switch (localContent.getContentType()) {
                    case 1:
                        handleMapClick((LocalMap) localContent, true);
                        break;
                    case 2:
                        handleModClick((LocalMod) localContent, true);
                        break;
                    case 4:
                        handleServerClick((LocalServer) localContent, true);
                        break;
                    case 5:
                        handleSkinClick((LocalSkin) localContent, true);
                        break;
                    case 6:
                        handleTexturePackClick((LocalTexturePack) localContent, true);
                        break;
                }

                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    private void handleMapClick(final LocalMap map, boolean longPressed) {

        // The map folder's total size, made human-readable, becomes the dialog title; it is
        // measured on the calling thread before the dialog is built.
        final String mapSizeStr = NumberUtils.getHumanReadableByteCount(FileUtils.getDirectorySizeRecursive(map.getFile()), true);
        final String playStr = getString(R.string.local_content_play);
        final String deleteStr = getString(R.string.local_content_delete_from_device);

        final String[] options = {
                playStr,
                deleteStr
        };

        new AlertDialog.Builder(getActivity())
                .setTitle(mapSizeStr)
                .setCancelable(true)
                .setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, options), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into options, so 0 plays and 1 asks to delete.
                        switch (which) {
                            case 0:
                                // Play
                                if (AppUtils.isMinecraftPEInstalled(getActivity())) {
                                    AppUtils.open(getActivity(), "com.mojang.minecraftpe");
                                } else {
                                    Toast.makeText(getActivity(), "Minecraft PE not installed", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 1:
                                // Delete
                                showDeleteDialog(map);
                                break;
                        }
                    }
                })
                .show()
                .setCanceledOnTouchOutside(true);
    }

    /**
     * A tap on a mod does nothing; only a long press opens the delete confirmation.
     */
    private void handleModClick(LocalMod mod, boolean longPressed) {
        if (longPressed) {
            showDeleteDialog(mod);
        }
    }

    private void handleServerClick(LocalServer server, boolean longPressed) {
        if (longPressed) {
            showDeleteDialog(server);
        } else {
            // A tap hands the server to its own open method along with the activity.
            server.open(utkActivity);
        }
    }

    private void handleSkinClick(LocalSkin skin, boolean longPressed) {
        if (longPressed) {
            showDeleteDialog(skin);
        }
    }

    private void handleTexturePackClick(LocalTexturePack texturePack, boolean longPressed) {

        if (longPressed) {
            showDeleteDialog(texturePack);
        } else {
            // A tap on a texture pack only tells the user how to delete it.
            Toast.makeText(getActivity(), "Long press to delete this texture pack", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Confirms with the item's name in the title and body; only the positive button starts
     * deleting the item's file, and cancel does nothing.
     */
    private void showDeleteDialog(final LocalContent content) {
        new CustomDialog.Builder(getActivity())
                .setTitle(getString(R.string.local_content_delete_title, content.getName()))
                .setContent(getString(R.string.local_content_delete_body, content.getName()))
                .setPositiveText(R.string.generic_delete)
                .setPositiveColor(getResources().getColor(R.color.holo_red_light))
                .setNegativeText(R.string.generic_cancel)
                .setClickListener(new CustomDialog.ClickListener() {
                    @Override
                    public void onConfirmClick(DialogInterface dialog) {
                        deleteInBackground(content.getFile());
                    }

                    @Override
                    public void onCancelClick(DialogInterface dialog) {
                    }
                })
                .show();
    }

    private void deleteInBackground(final File file) {
        // A request made while a delete is still in flight is only logged, not queued.
        if (deleteSubscription == null || deleteSubscription.isUnsubscribed()) {
            // Reached through the error path of subscribe, with the exception raised by the
            // delete.
            Action1<Throwable> errorCallback = new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Helper.showErrorAlert(getActivity(), getString(R.string.local_content_delete_fail), throwable, true);
                }
            };

            // Reached only when the delete completes without throwing.
            Action0 deleteCallback = new Action0() {
                @Override
                public void call() {
                    Toast.makeText(getActivity(), R.string.local_content_delete_success, Toast.LENGTH_LONG).show();
                }
            };

            // fromCallable turns an exception from deleteRecursiveOrThrow into an error signal,
            // which goes to errorCallback.
            deleteSubscription = Completable.fromCallable(new Callable<Void>() {
                @Override
                public Void call() {
                    FileUtils.deleteRecursiveOrThrow(file);
                    return null;
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Action1<Subscription>() {
                        @Override
                        public void call(Subscription subscription) {
                            // A dialog still showing from an earlier delete is cancelled first, so
                            // at most one progress dialog is referenced.
                            if (deleteProgressDialog != null && deleteProgressDialog.isShowing()) {
                                deleteProgressDialog.cancel();
                                deleteProgressDialog = null;
                            }
                            deleteProgressDialog = ProgressDialogUtils.show(getActivity(), R.string.local_content_delete_progress);
                        }
                    })
                    .doOnTerminate(new Action0() {
                        @Override
                        public void call() {
                            // doOnTerminate follows observeOn, so it runs on the main thread after
                            // success or failure alike; the dialog closes and the list reloads
                            // before the success toast or error alert.
                            ProgressDialogUtils.cancel(deleteProgressDialog);
                            refreshList();
                        }
                    })
                    .subscribe(errorCallback, deleteCallback);
        } else {
            // Only a log entry marks the skipped request; the user sees nothing.
            LogUtils.log(LocalContentFragment.class, "Delete process for " + String.valueOf(file) + "already in progress");
        }
    }
}
