/*
 * Feeds push payloads to the app as a push broadcast, then runs the background jobs that the
 * broadcast scheduled, as the job library's alarm service would. It checks what is notified, what
 * is stored in the notification list and in Realm, and where taps lead. Senders and receivers are
 * real server users created with Uploader, and the receiver is signed in first. Taps are replayed
 * by passing the notification's saved intent to the running UTKActivity's onNewIntent, which is
 * where it arrives when that activity is already on top.
 */
package io.utk.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v14.PlatformAlarmService;

import io.realm.Realm;
import io.utk.authentication.UTKAuthenticatorActivity;
import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Screen;
import io.utk.testing.Uploader;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.messaging.MessageListFragment;
import io.utk.ui.features.messaging.model.Message;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.features.user.model.Notification;
import io.utk.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.FutureTask;

/** Pushes shown, stored and listed, and where a tap on them leads. */
public class PushNotificationTest extends AppTest {

    @Test
    public void messagePushIsShownStoredAndLandsInTheChat() throws Exception {
        // Uploader creates the users on the server and gives back their uids, which the payloads
        // refer to.
        long bob = new Uploader("Bobby").uid;
        long alice = new Uploader("Alice").uid;
        signIn("Alice", "password1");

        // A type-6 direct message addressed to the signed-in user, with a message id that the
        // Realm check below looks up.
        push("msg_type_id", "6", "messaging_type", "1", "messaging_message_id", "9001",
                "messaging_sender_id", Long.toString(bob), "messaging_sender_name", "Bobby",
                "messaging_receiver_id", Long.toString(alice), "messaging_receiver_name", "Alice",
                "messaging_message_text_full", "Are you online?", "messaging_message_status", "1",
                "messaging_message_time", "2024-05-01 10:00:00");

        android.app.Notification shown = notifications().get(0);
        assertEquals("Message from Bobby", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Are you online?", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
        // The push is also kept in the app's own notification list, newest first.
        assertEquals("Message from Bobby", Notification.getAll(RuntimeEnvironment.getApplication()).get(0).getTitle());

        // A tap opens the chat with the sender, where the message already is (UTKActivity is on
        // top: the tap's intent reaches it as a new intent)
        UTKActivity utk = (UTKActivity) AppHost.launch();
        utk.onNewIntent(shadowOf(shown.contentIntent).getSavedIntent());
        AppHost.idle();
        // The chat with the sender is the fragment on top, and its bar shows the sender's name.
        MessageListFragment chat = (MessageListFragment) Screen.top(utk);
        assertEquals("Bobby", chat.actionBarTitle());
        // The message was written to Realm from the push itself, with no fetch from the server.
        assertEquals("Are you online?", utk.realm.where(Message.class).equalTo("id", 9001L).findFirst().getText());
    }

    @Test
    public void pushesAreDroppedWhenOffForOthersOrSelfOrWithoutATypeAndGroupMessagesOnlyStored() throws Exception {
        long alice = new Uploader("Alice").uid;
        long bob = new Uploader("Bobby").uid;
        signIn("Alice", "password1");
        String[] follow = {"msg_type_id", "2", "me_id", Long.toString(alice), "me_name", "Alice",
                "followed_by_id", Long.toString(bob), "followed_by_name", "Bobby"};

        // Addressed to a uid that is not the signed-in user, so it is dropped.
        push("msg_type_id", "2", "me_id", "999", "me_name", "Carla", "followed_by_id", Long.toString(bob)); // not signed in here
        // The follower is the receiver herself, so it is dropped.
        push("msg_type_id", "2", "me_id", Long.toString(alice), "followed_by_id", Long.toString(alice)); // herself
        // A msg_type_id that names no known type, so it is dropped.
        push("msg_type_id", "follow", "me_id", Long.toString(alice), "followed_by_id", Long.toString(bob));
        // A group message (messaging_type 2) is only written to Realm and raises no notification.
        push("msg_type_id", "6", "messaging_type", "2", "messaging_message_id", "9002", "messaging_sender_uid", Long.toString(bob),
                "messaging_sender_name", "Bobby", "messaging_group_id", "77", "messaging_group_name", "Builders",
                "messaging_message_text_full", "Hello builders", "messaging_message_status", "1",
                "messaging_message_time", "2024-05-01 10:00:00");
        assertEquals("Hello builders", Realm.getDefaultInstance().where(Message.class).equalTo("id", 9002L).findFirst().getText());
        // With notifications switched off, even the valid follow push is dropped.
        PreferenceUtils.save(RuntimeEnvironment.getApplication(), "show_notifications", false);
        push(follow);
        // None of the pushes so far produced a notification or a stored list entry.
        assertTrue(notifications().isEmpty());
        assertTrue(Notification.getAll(RuntimeEnvironment.getApplication()).isEmpty());

        PreferenceUtils.save(RuntimeEnvironment.getApplication(), "show_notifications", true);
        // The same payload is shown once the setting is back on, which shows the earlier drop came
        // from the setting.
        push(follow);
        assertEquals(1, notifications().size());
    }

    @Test
    public void notificationListIsTheEndDrawerAndATapOpensTheItem() throws Exception {
        long bob = new Uploader("Bobby").uid;
        long alice = new Uploader("Alice").uid;
        signIn("Alice", "password1");
        push("msg_type_id", "2", "me_id", Long.toString(alice), "me_name", "Alice",
                "followed_by_id", Long.toString(bob), "followed_by_name", "Bobby");
        UTKActivity utk = (UTKActivity) AppHost.launch();

        // The notification list lives in the end drawer.
        openNotifications(utk);
        RecyclerView list = utk.findViewById(io.utk.R.id.layout_notification_list_rv);
        assertTrue(list.isShown());
        // The follow push was the only one, so it is the first row.
        View row = list.getChildAt(0);
        assertEquals("Bobby follows you now", ((android.widget.TextView) row.findViewById(io.utk.R.id.list_item_notification_title)).getText().toString());

        // The tap starts UTKActivity, on top already: it gets the push's extras as a new intent
        row.performClick();
        Intent tap = shadowOf(utk).getNextStartedActivity();
        utk.onNewIntent(tap);
        AppHost.idle();
        // The follow push leads to the follower's profile tabs.
        assertTrue(Screen.top(utk) instanceof UserContentTabs);
    }

    @Test
    public void notificationListAsksAGuestToLogIn() throws Exception {
        UTKActivity utk = Screen.asGuest();

        openNotifications(utk);
        // A guest gets the login button instead of the list.
        assertFalse(utk.findViewById(io.utk.R.id.layout_notification_list_rv).isShown());
        View login = utk.findViewById(io.utk.R.id.layout_notification_list_btn_login);
        assertTrue(login.isShown());
        login.performClick();
        // The login button starts the authenticator activity.
        assertEquals(UTKAuthenticatorActivity.class.getName(), shadowOf(utk).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- helpers

    /** The toolbar's "Notifications". */
    private static void openNotifications(UTKActivity utk) {
        Menu menu = ((Toolbar) utk.findViewById(io.utk.R.id.activity_utk_toolbar)).getMenu();
        // The toolbar menu is filled after launch, so the test waits until the item exists.
        AppHost.await("the notifications item", () -> menu.findItem(io.utk.R.id.menu_notifications) != null);
        menu.performIdentifierAction(io.utk.R.id.menu_notifications, 0);
        AppHost.await("the end drawer open", () -> {
            utk.drawerLayout.computeScroll(); // the drawing that moves the drawer on a device
            return utk.drawerLayout.isDrawerOpen(GravityCompat.END);
        });
    }

    /**
     * A push with this payload, broadcast to the app as the push service sends it; then the device
     * runs the scheduled job as android-job's PlatformAlarmService does, on the service's work thread.
     */
    private static void push(String... payload) {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the package sends the broadcast only to this app's receivers.
        Intent broadcast = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // The payload alternates keys and values. An odd number of strings throws on the last key.
        for (int i = 0; i < payload.length; i += 2) {
            broadcast.putExtra(payload[i], payload[i + 1]);
        }
        app.sendBroadcast(broadcast);
        AppHost.idle();
        // The created service acts as the context in which the jobs run.
        PlatformAlarmService service = Robolectric.buildService(PlatformAlarmService.class).create().get();
        // Only the jobs that the push receiver scheduled under this tag are run. Each one runs on
        // its own thread, and the test waits for it to finish before the next.
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag("GcmIntentService.Tag")) {
            JobProxy.Common common = new JobProxy.Common(service, new JobCat("PushNotificationTest"), request.getJobId());
            FutureTask<Job.Result> work = new FutureTask<>(() -> common.executeJobRequest(common.getPendingRequest(true, true), null));
            new Thread(work).start();
            AppHost.await("the push job", work::isDone);
        }
    }

    private static List<android.app.Notification> notifications() {
        // Every notification the app has posted through the NotificationManager, in posting order.
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
