/*
 * Shows the signed-in user's notifications in a RecyclerView, or a hero image with register and
 * login buttons when no user is signed in. onResume calls load, which (while the fragment is
 * alive) locks the activity's end drawer closed and picks one of the two views. For a signed-in
 * user it also registers a preference listener and builds the list. loadNotifications handles both
 * that first load and later changes to the "notifications" preference: it reads
 * Notification.getAll, sorts the result, and refills or installs a NotificationAdapter. Tapping a
 * notification that carries a bundle reopens UTKActivity with that bundle as extras.
 */
package io.utk.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import hugo.weaving.DebugLog;

import io.utk.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.adapter.NotificationAdapter;
import io.utk.ui.features.user.model.Notification;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;

public class NotificationListFragment extends BaseFragment {

    private static boolean SHOW_NOTIFICATIONS_DRAWER = true;
    private RecyclerView rvNotifications;
    private ImageView ivHero;
    private TextView tvRegisterLabel;
    private Button btnRegister, btnLogin;

    /**
     * Reloads the list only when the "notifications" key changes; other keys are ignored. It is
     * held in a field because SharedPreferences keeps registered listeners only weakly, so an
     * inline listener could be garbage-collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("notifications"))
                loadNotifications();
        }
    };

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated from io.utk.creator.skin.R, but the views are looked up by ids in
        // io.utk.R, so that layout has to keep the ids io.utk.R names.
        final View v = inflater.inflate(io.utk.creator.skin.R.layout.layout_notification_list, container, false);

        rvNotifications = (RecyclerView) v.findViewById(R.id.layout_notification_list_rv);
        ivHero = (ImageView) v.findViewById(R.id.layout_notification_list_iv_hero);
        tvRegisterLabel = (TextView) v.findViewById(R.id.layout_notification_list_tv_register_label);
        btnRegister = (Button) v.findViewById(R.id.layout_notification_list_btn_register);
        btnLogin = (Button) v.findViewById(R.id.layout_notification_list_btn_login);

        // All three views send their clicks to this fragment's onClick, which dispatches by view
        // id.
        ivHero.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        btnLogin.setOnClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    @Override
    public void onClick(View view) {
        // Register and login share one action, addNewAccount on the host activity. The hero image
        // only plays a pulse animation. Any other id goes on to BaseFragment.
        switch (view.getId()) {
            default:
                super.onClick(view);
                break;

            case R.id.layout_notification_list_btn_register:
            case R.id.layout_notification_list_btn_login:
                utkActivity.addNewAccount();
                break;

            case R.id.layout_notification_list_iv_hero:
                YoYo.with(Techniques.Pulse).playOn(ivHero);
                break;
        }
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    @DebugLog
    @Override
    public void load() {
        // load runs from onResume, so it must tolerate repeat calls. With a drawer layout the end
        // drawer holding this list is locked closed (only the notifications menu item opens it).
        // It shows the list for a signed-in user or the register prompt.
        if (!isLiving()) return;

        final boolean isTablet = SHOW_NOTIFICATIONS_DRAWER;

        if (utkActivity.drawerLayout != null)
            utkActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        if (utkActivity.currentUser != null) {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The change listener is registered only on the signed-in path.
            settings.registerOnSharedPreferenceChangeListener(prefsListener);

            loadNotifications();
            // The RecyclerView is made visible after loadNotifications returns, whichever branch
            // that method took.
            showNotificationList();
        } else
            showRegisterCta();
    }

    /**
     * An empty result goes to showEmpty(true), and the adapter is not touched. A JSONException
     * from Notification.getAll is logged and shown through showError.
     */
    private void loadNotifications() {
        try {
            final ArrayList<Notification> notifications = Notification.getAll(getActivity());
            final int size = notifications.size();

            LogUtils.logv(NotificationListFragment.class, "Found " + size + " notifications");

            if (notifications.isEmpty()) {
                LogUtils.logv(NotificationListFragment.class, "No notifications found, showing empty");
                showEmpty(true);
            } else {
                // Newest first
                Collections.sort(notifications, new Comparator<Notification>() {
                    @Override
                    public int compare(Notification lhs,
                                       Notification rhs) {
                        // Swapping the arguments inverts whatever order Helper.compare gives for
                        // two dates, and that inversion is what puts the list newest first.
                        return Helper.compare(rhs.getDate(), lhs.getDate());
                    }

                });

                // An adapter installed by an earlier load is refilled with setItems instead of
                // being replaced, so it keeps the click listener and layout manager it was set up
                // with.
                if (rvNotifications.getAdapter() != null && rvNotifications.getAdapter() instanceof NotificationAdapter)
                    ((NotificationAdapter) rvNotifications.getAdapter()).setItems(notifications);
                else {
                    final NotificationAdapter adapter = new NotificationAdapter(notifications);

                    adapter.setClickListener(new Function1<Notification, Unit>() {
                        @Override
                        public Unit invoke(Notification notification) {
                            // A click can arrive after the fragment has stopped living; it is then
                            // ignored. Returning null satisfies the Kotlin Function1<Notification,
                            // Unit> signature from Java.
                            if (!isLiving())
                                return null;

                            // A notification without a bundle does nothing when tapped. With
                            // SINGLE_TOP, a UTKActivity already at the top of the task gets the
                            // extras through onNewIntent instead of a new instance being created.
                            if (notification.getBundle() != null) {
                                final Intent intent = new Intent(getActivity(), UTKActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtras(notification.getBundle());
                                getActivity().startActivity(intent);
                            }

                            return null;
                        }
                    });

                    // The fixed size flag and the vertical LinearLayoutManager are set only here,
                    // when the adapter is first created.
                    rvNotifications.setHasFixedSize(true);
                    rvNotifications.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
                            false));
                    rvNotifications.setAdapter(adapter);
                }

                showNotificationList();
            }
        } catch (JSONException e) {
            // The text is "Failed to load notifications, " followed by the exception's localized
            // message, and it is both logged and shown.
            String msg = "Failed to load notifications, " + e
                    .getLocalizedMessage();
            LogUtils.log(NotificationListFragment.class, msg, e);
            showError(true, msg);
        }
    }

    /**
     * The register prompt and the list exclude each other: each of these two methods gives the
     * five views the opposite visibility to the other.
     */
    private void showRegisterCta() {
        rvNotifications.setVisibility(View.GONE);
        ivHero.setVisibility(View.VISIBLE);
        tvRegisterLabel.setVisibility(View.VISIBLE);
        btnRegister.setVisibility(View.VISIBLE);
        btnLogin.setVisibility(View.VISIBLE);
    }

    private void showNotificationList() {
        rvNotifications.setVisibility(View.VISIBLE);
        ivHero.setVisibility(View.GONE);
        tvRegisterLabel.setVisibility(View.GONE);
        btnRegister.setVisibility(View.GONE);
        btnLogin.setVisibility(View.GONE);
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
    public void initActionBar() {

    }

    @Override
    public int actionBarColor() {
        return 0xFF3B8686;
    }
}
