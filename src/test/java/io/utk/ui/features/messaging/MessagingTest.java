/*
 * Tests conversations, one-to-one chats and group chats of a user signed in on the test server.
 * Other users are made as Uploader objects and act on the server directly: send posts a message as
 * them, and chatAsSeenBy and post read what they see. The app is driven through the drawer, the
 * toolbar menu and taps on views. Each step waits with AppHost.await until the screen shows the
 * expected text. Conversations and messages are also checked in the activity's Realm.
 */
package io.utk.ui.features.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.wooplr.spotlight.SpotlightView;

import io.realm.Realm;
import io.realm.Sort;
import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Pictures;
import io.utk.testing.Screen;
import io.utk.testing.Uploader;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.messaging.group.CreateGroupFragment;
import io.utk.ui.features.messaging.group.info.GroupInfoFragment;
import io.utk.ui.features.messaging.model.Message;
import io.utk.ui.features.messaging.model.RealmConversation;
import io.utk.ui.features.messaging.model.RealmConversationFactory;
import io.utk.widget.LocalImageDownloaderView;
import io.utk.widget.PhotoViewDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Conversations, chats and group chats of a signed-in user. */
public class MessagingTest extends AppTest {

    @Test
    public void conversationListShowsTheServersChatsAndKeepsThemInRealm() throws Exception {
        Uploader bob = new Uploader("Bobby");
        UTKActivity utk = launchAs("Alice");
        // Bobby writes to Alice's uid as a user (type 1) before she opens the list, so the list
        // must load it from the server.
        send(bob, utk.currentUser.getUid(), 1, "Are you there, Alice?");

        ConversationListFragment list = (ConversationListFragment) openConversations(utk);
        AppHost.await("the conversation with Bobby", () -> Screen.textView(list.getView(), "Are you there, Alice?") != null);
        assertNotNull(Screen.textView(list.getView(), "Bobby"));
        // The conversation is stored under Alice's uid as meUid and Bobby's uid as recipientUid.
        RealmConversation stored = utk.realm.where(RealmConversation.class)
                .equalTo("meUid", utk.currentUser.getUid()).equalTo("recipientUid", bob.uid).findFirst();
        // The stored last message is the one received.
        assertEquals("Are you there, Alice?", stored.getLastMessage().getText());
    }

    @Test
    public void aChatAndAGroupOfTheSameNumberAreBothKept() {
        // Uses Realm directly with the application, without launching the activity.
        Realm.init(RuntimeEnvironment.getApplication());
        Realm realm = Realm.getDefaultInstance();
        // User 10's chat with user 3, and user 10's group 7
        realm.executeTransaction(r -> {
            // A personal conversation of user 10 with user 3, and below a group conversation of
            // user 10 with group 7, in one transaction.
            r.copyToRealmOrUpdate(RealmConversationFactory.createPersonalConversation(10, 3, "Bobby", "", null));
            r.copyToRealmOrUpdate(RealmConversationFactory.createGroupConversation(10, 7, "Builders", "", Collections.emptyList(), null));
        });
        // copyToRealmOrUpdate replaces an object with the same primary key. Two results for user
        // 10 show that neither conversation replaced the other.
        assertEquals(2, realm.where(RealmConversation.class).equalTo("meUid", 10L).findAll().size());
    }

    @Test
    public void newConversationFindsAUserByNameAndOpensTheChat() throws Exception {
        new Uploader("Bobby");
        UTKActivity utk = launchAs("Alice");
        // The floating button of the conversation list opens the user search.
        openConversations(utk).getView().findViewById(io.utk.R.id.layout_conversations_fab).performClick();
        AppHost.idle();
        NewConversationFragment search = (NewConversationFragment) Screen.top(utk);
        TextView query = search.getView().findViewById(io.utk.R.id.layout_new_conversation_et);
        // Before any query, the search shows its help text.
        AppHost.await("the search's help", () -> Screen.textView(search.getView(), "Enter a username to start a conversation.") != null);

        query.setText("nobody");
        AppHost.await("no user found", () -> Screen.textView(search.getView(), "No user found.") != null);

        // "bob" finds Bobby, so a part of the name is enough.
        query.setText("bob");
        AppHost.await("Bobby in the results", () -> Screen.textView(search.getView(), "Bobby") != null);
        click(Screen.textView(search.getView(), "Bobby"));
        MessageListFragment chat = (MessageListFragment) Screen.top(utk);
        // The chat opened from a result carries the other user's name as its title.
        assertEquals("Bobby", chat.actionBarTitle());

        // Back in the list, the empty chat isn't a conversation yet
        AppHost.await("the empty chat loaded", () -> !((SwipeRefreshLayout) chat.getView().findViewById(io.utk.R.id.layout_messaging_swipe_refresh)).isRefreshing()
                && chat.getView().findViewById(io.utk.R.id.layout_messaging_iv_background_message).isShown());
        // Two backs: one leaves the chat, the other the search.
        utk.onBackPressed();
        utk.onBackPressed();
        Fragment list = Screen.top(utk);
        // Waits until the list is resumed and its RecyclerView has an adapter before counting
        // rows.
        AppHost.await("the list", () -> list.isResumed() && ((RecyclerView) list.getView().findViewById(io.utk.R.id.layout_conversations_recycler_view)).getAdapter() != null);
        AppHost.idle();
        // No row: the opened but empty chat did not become a conversation.
        assertEquals(0, ((RecyclerView) list.getView().findViewById(io.utk.R.id.layout_conversations_recycler_view)).getChildCount());
    }

    @Test
    public void newConversationTourWaitsUntilItsButtonIsShown() throws Exception {
        Uploader bob = new Uploader("Bobby");
        UTKActivity utk = launchAs("Alice");
        Fragment empty = openConversations(utk);
        // With no conversations the list shows its empty text and no spotlight.
        AppHost.await("no conversations", () -> Screen.shows(utk, "No conversations found."));
        assertNull(Screen.find(utk.getWindow().getDecorView(), SpotlightView.class));

        // The conversation arrives while the list loads: the button shows up after the tour's turn
        send(bob, utk.currentUser.getUid(), 1, "Hi Alice");
        // The second visit loads Bobby's new conversation; the spotlight still must not appear.
        Fragment arrived = openConversations(utk);
        AppHost.await("the conversation", () -> Screen.textView(arrived.getView(), "Hi Alice") != null);
        assertNull(Screen.find(utk.getWindow().getDecorView(), SpotlightView.class));

        // On the third visit the tour shows, with the new-conversation title as its first text.
        Fragment list = openConversations(utk);
        Screen.awaitText(utk, utk.getString(io.utk.R.string.showcase_conversations_new_title));
        SpotlightView spotlight = Screen.find(utk.getWindow().getDecorView(), SpotlightView.class);
        assertEquals(utk.getString(io.utk.R.string.showcase_conversations_new_title), Screen.texts(spotlight).get(0));
        // The spotlight's cut-out is read from its private field "hole".
        Rect hole = ReflectionHelpers.getField(spotlight, "hole");
        View fab = list.getView().findViewById(io.utk.R.id.layout_conversations_fab);
        int[] at = new int[2];
        fab.getLocationInWindow(at);
        // The floating button must be shown and lie wholly inside the cut-out, measured in window
        // coordinates.
        assertTrue(fab.isShown() && hole.contains(at[0], at[1], at[0] + fab.getWidth(), at[1] + fab.getHeight()));
    }

    @Test
    public void chatShowsTheMessagesAndSendsText() throws Exception {
        Uploader bob = new Uploader("Bobby");
        UTKActivity utk = launchAs("Alice");
        send(bob, utk.currentUser.getUid(), 1, "Hi Alice");
        MessageListFragment chat = openChat(utk, "Hi Alice", "Hi Alice");
        // Rank 1: no image button
        assertFalse(chat.getView().findViewById(io.utk.R.id.layout_messaging_btn_image).isShown());
        TextView input = chat.getView().findViewById(io.utk.R.id.layout_messaging_et_message);
        View sendButton = chat.getView().findViewById(io.utk.R.id.layout_messaging_btn_send);

        // Text of only spaces counts as empty and sets an error on the input instead of sending.
        input.setText("   ");
        sendButton.performClick();
        assertEquals("Please write a message first.", input.getError().toString());

        input.setText("Hello Bobby");
        sendButton.performClick();
        // The input keeps the text until the server has taken it
        AppHost.await("the sent message", () -> input.length() == 0 && Screen.textView(chat.getView(), "Hello Bobby") != null);
        // The server's copy of the chat, read as Bobby, holds the sent text.
        assertTrue(chatAsSeenBy(bob, utk.currentUser.getUid()).contains("\"text\":\"Hello Bobby\""));
    }

    @Test
    public void chatSendsAPickedImageShowsItFullAndSavesIt() throws Exception {
        Uploader bob = new Uploader("Bobby");
        // Alice at rank 2, which shows the image button (hidden at rank 1).
        UTKActivity utk = launchAs("Alice", 2);
        send(bob, utk.currentUser.getUid(), 1, "Send me a picture");
        MessageListFragment chat = openChat(utk, "Send me a picture", "Send me a picture");

        assertTrue(chat.getView().findViewById(io.utk.R.id.layout_messaging_btn_image).isShown());
        chat.getView().findViewById(io.utk.R.id.layout_messaging_btn_image).performClick();
        // Creates a 2048 × 1536 picture on the device and picks it as the chooser's result.
        Pictures.image("Pictures/screenshot.png", 2048, 1536);
        Pictures.pick(utk, "screenshot.png");
        // Waits for the preview dialog, then confirms it with its positive button.
        AppHost.await("the preview", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await("the image in the chat", () -> chat.getView().findViewById(io.utk.R.id.list_item_message_iv_image) != null);
        // Sent as a JPEG of at most 1024 px
        assertTrue(chatAsSeenBy(bob, utk.currentUser.getUid()).contains("\\\"width\\\":1024,\\\"height\\\":768"));

        // The bubble downloads the full image to the sender's folder
        Message image = utk.realm.where(Message.class).equalTo("status", 10).sort("id", Sort.DESCENDING).findFirst();
        AppHost.await("the downloaded image", () -> MessageListUtilities.isImageDownloaded(image));
        View bubble = chat.getView().findViewById(io.utk.R.id.list_item_message_iv_image);
        ((LocalImageDownloaderView) bubble).getImageView().performClick();
        AppHost.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PhotoViewDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // Long press: "Save image" copies it to the gallery folder
        View row = bubble;
        // Climbs from the image to the row held directly by the RecyclerView, which takes the long
        // press.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("Image saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(MessageListUtilities.getImageFilePath(image).length(),
                MessageListUtilities.getSavedToGalleryImageFilePath(image).length());
    }

    @Test
    public void chatWallpaperIsAPickedImageOfAtLeast32Pixels() throws Exception {
        Uploader bob = new Uploader("Bobby");
        UTKActivity utk = launchAs("Alice");
        send(bob, utk.currentUser.getUid(), 1, "Nice chat");
        openChat(utk, "Nice chat", "Nice chat");

        menu(utk, io.utk.R.id.menu_change_wallpaper);
        // A 16 × 16 picture is refused as smaller than the 32 pixels the test's name gives.
        Pictures.image("Pictures/icon.png", 16, 16);
        Pictures.pick(utk, "icon.png");
        assertNotNull(Screen.textView(utk, "This image is too small."));

        menu(utk, io.utk.R.id.menu_change_wallpaper);
        Pictures.image("Pictures/beach.png", 2048, 1536);
        Pictures.pick(utk, "beach.png");
        // The wallpaper's location is read from the fragment's private static WALLPAPER_FILE.
        File wallpaper = ReflectionHelpers.getStaticField(MessageListFragment.class, "WALLPAPER_FILE");
        AppHost.await("the wallpaper", wallpaper::isFile);
        BufferedImage saved = ImageIO.read(wallpaper);
        // 2048 × 1536 is saved scaled down to 1024 × 768.
        assertEquals(1024, saved.getWidth());
        assertEquals(768, saved.getHeight());
    }

    @Test
    public void newGroupFromTheConversationsMenuWithAFoundParticipant() throws Exception {
        Uploader bob = new Uploader("Bobby");
        UTKActivity utk = launchAs("Alice");
        openConversations(utk);
        menu(utk, io.utk.R.id.menu_new_group);
        CreateGroupFragment create = (CreateGroupFragment) Screen.top(utk);
        View createButton = create.getView().findViewById(io.utk.R.id.layout_group_create_btn_create);

        // No name: the server's message
        createButton.performClick();
        AppHost.await("the error", () -> Screen.textView(utk, "The group name must have 1 to 50 characters.") != null);

        ((TextInputLayout) create.getView().findViewById(io.utk.R.id.layout_group_create_il_name)).getEditText().setText("Builders");
        create.getView().findViewById(io.utk.R.id.layout_group_create_view_add_participant_selector).performClick();
        AppHost.idle();
        // Tapping the participant selector opens a search dialog, the latest dialog.
        Dialog search = ShadowDialog.getLatestDialog();
        ((TextInputLayout) search.findViewById(io.utk.R.id.layout_group_add_participant_il_username)).getEditText().setText("bob");
        AppHost.await("Bobby found", () -> Screen.textView(search.getWindow().getDecorView(), "Bobby") != null);
        click(Screen.textView(search.getWindow().getDecorView(), "Bobby"));
        // The picked user is added to the participants list of the create screen.
        assertNotNull(Screen.textView(create.getView().findViewById(io.utk.R.id.layout_group_create_rv_participants), "Bobby"));

        createButton.performClick();
        Screen.awaitToast("Group created.");
        // After "Group created." the app is back at the conversation list.
        assertTrue(Screen.top(utk) instanceof ConversationListFragment);
        // The new group is in Bobby's conversations, under its name as recipient.
        assertTrue(post(API + "/user/messaging/conversations/v2", "page", "1", "me", Long.toString(bob.uid),
                "token", bob.token).contains("\"recipient_name\":\"Builders\""));
    }

    @Test
    public void groupChatFromTheListSendsToTheGroupAndItsTitleOpensTheGroupInfo() throws Exception {
        Uploader bob = new Uploader("Bobby");
        UTKActivity utk = launchAs("Alice");
        // Bobby creates the group on the server with Alice as participant; the reply's group_id is
        // the group's id.
        long group = new JSONObject(post(API + "/user/messaging/conversations/group/new", "name", "Builders",
                "participants[]", Long.toString(utk.currentUser.getUid()), "me", Long.toString(bob.uid),
                "token", bob.token)).getLong("group_id");
        // Type 2 addresses the group.
        send(bob, group, 2, "Hello builders");

        // The preview prefixes the sender's name, while the chat row shows the name and the text
        // on separate lines.
        MessageListFragment chat = openChat(utk, "Bobby: Hello builders", "Bobby\nHello builders");
        assertEquals("Builders", chat.actionBarTitle());
        TextView input = chat.getView().findViewById(io.utk.R.id.layout_messaging_et_message);
        input.setText("Hi all");
        chat.getView().findViewById(io.utk.R.id.layout_messaging_btn_send).performClick();
        AppHost.await("the sent message", () -> Screen.textView(chat.getView(), "Hi all") != null);
        // The group's messages, read as Bobby, include Alice's reply.
        assertTrue(post(API + "/user/messaging/group/get", "groupId", Long.toString(group), "me", Long.toString(bob.uid),
                "token", bob.token).contains("\"text\":\"Hi all\""));

        // The title: the group's info, fetched from the server
        utk.findViewById(io.utk.R.id.activity_utk_toolbar).performClick();
        AppHost.idle();
        GroupInfoFragment info = (GroupInfoFragment) Screen.top(utk);
        // The info has loaded once its loading overlay is GONE.
        AppHost.await("the group info", () -> info.getView().findViewById(io.utk.R.id.layout_group_info_loading_overlay).getVisibility() == View.GONE);
    }

    // ---------------------------------------------------------------- helpers

    /** A text message sent by a user the server knows, to a user (type 1) or a group (type 2). */
    private static void send(Uploader from, long to, int type, String text) throws Exception {
        JSONObject reply = new JSONObject(post(API + "/user/messaging/add", "receiver", Long.toString(to),
                "receiverType", Integer.toString(type), "me", Long.toString(from.uid), "token", from.token,
                "message", text));
        // The server answers 201 for an accepted message; anything else fails the test at once.
        assertEquals(201, reply.getInt("code"));
    }

    /** Starts the app as this user, of this rank, signed in on the device. */
    private UTKActivity launchAs(String name, int rank) throws Exception {
        // Registers the user on the server and sets the rank before the app signs in, so it starts
        // with that rank.
        new Uploader(name);
        server.setRank(name, rank);
        return launchAs(name);
    }

    /** The drawer's "Conversations". */
    private static Fragment openConversations(UTKActivity utk) {
        Screen.navigate(utk, io.utk.R.id.navigation_conversations);
        // The fragment on top after the navigation, the conversation list.
        return Screen.top(utk);
    }

    /** Opens the chat with this preview in the conversation list, once it shows the message. */
    private static MessageListFragment openChat(UTKActivity utk, String preview, String message) {
        Fragment list = openConversations(utk);
        // The preview appears only after the list has loaded from the server.
        AppHost.await("the conversation", () -> Screen.textView(list.getView(), preview) != null);
        click(Screen.textView(list.getView(), preview));
        MessageListFragment chat = (MessageListFragment) Screen.top(utk);
        // Waits for the message inside the chat, because the chat loads its messages separately.
        AppHost.await("the chat's messages", () -> Screen.textView(chat.getView(), message) != null);
        return chat;
    }

    /** The server's reply to the user's request for the chat with another user. */
    private static String chatAsSeenBy(Uploader user, long friend) {
        try {
            return post(API + "/user/messaging/get", "friend", Long.toString(friend), "me", Long.toString(user.uid),
                    "token", user.token);
        } catch (Exception e) {
            // Checked exceptions become an AssertionError, so the helper can be used inside
            // assertions without a throws clause.
            throw new AssertionError(e);
        }
    }

    /** A tap on the view, or on the list row holding it. */
    private static void click(View view) {
        // Climbs to the nearest clickable ancestor, such as the list row around a text view.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.idle();
    }

    /** A tap on an item of the toolbar's menu. */
    private static void menu(UTKActivity utk, int id) {
        Menu menu = ((Toolbar) utk.findViewById(io.utk.R.id.activity_utk_toolbar)).getMenu();
        // Waits until the toolbar's menu has the item and shows it, then runs its action as a tap
        // does.
        AppHost.await("the menu item", () -> menu.findItem(id) != null && menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        AppHost.idle();
    }
}
