package io.utk.ui.features.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.Realm;
import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.messaging.model.RealmConversation;

import org.json.JSONObject;
import org.junit.Test;

/** J39-J43: conversations, chats and group chats of a signed-in user. */
public class MessagingTest extends AppTest {

    private static final String API = "http://api.contenthub.example/";

    @Test
    public void conversationListShowsTheServersChatsAndKeepsThemInRealm() throws Exception {
        JSONObject bob = register("Bobby");
        UTKActivity utk = launchAs("Alice");
        send(bob, utk.currentUser.getUid(), 1, "Hi Alice");

        ConversationListFragment list = (ConversationListFragment) openConversations(utk);
        AppHost.await("the conversation with Bobby", () -> find(list.getView(), "Hi Alice") != null);
        assertNotNull(find(list.getView(), "Bobby"));
        RealmConversation stored = utk.realm.where(RealmConversation.class)
                .equalTo("meUid", utk.currentUser.getUid()).equalTo("recipientUid", bob.getLong("uid")).findFirst();
        assertEquals("Hi Alice", stored.getLastMessage().getText());
    }

    @Test
    public void newConversationFindsAUserByNameAndOpensTheChat() throws Exception {
        register("Bobby");
        UTKActivity utk = launchAs("Alice");
        openConversations(utk).getView().findViewById(io.utk.R.id.layout_conversations_fab).performClick();
        AppHost.idle();
        NewConversationFragment search = (NewConversationFragment) top(utk);
        TextView query = search.getView().findViewById(io.utk.R.id.layout_new_conversation_et);
        AppHost.await("the search's help", () -> find(search.getView(), "Enter a username to start a conversation.") != null);

        query.setText("nobody");
        AppHost.await("no user found", () -> find(search.getView(), "No user found.") != null);

        query.setText("bob");
        AppHost.await("Bobby in the results", () -> find(search.getView(), "Bobby") != null);
        click(find(search.getView(), "Bobby"));
        MessageListFragment chat = (MessageListFragment) top(utk);
        assertEquals("Bobby", chat.actionBarTitle());
    }

    @Test
    public void chatShowsTheMessagesAndSendsText() throws Exception {
        JSONObject bob = register("Bobby");
        UTKActivity utk = launchAs("Alice");
        send(bob, utk.currentUser.getUid(), 1, "Hi Alice");
        MessageListFragment chat = openChat(utk, "Hi Alice");
        TextView input = chat.getView().findViewById(io.utk.R.id.layout_messaging_et_message);
        View sendButton = chat.getView().findViewById(io.utk.R.id.layout_messaging_btn_send);

        input.setText("   ");
        sendButton.performClick();
        assertEquals("Please write a message first.", input.getError().toString());

        input.setText("Hello Bobby");
        sendButton.performClick();
        AppHost.await("the sent message", () -> find(chat.getView(), "Hello Bobby") != null);
        assertTrue(chatAsSeenBy(bob, utk.currentUser.getUid()).contains("\"text\":\"Hello Bobby\""));
    }

    // ---------------------------------------------------------------- helpers

    /** A user on the server only (not on the device): its uid and token. */
    private static JSONObject register(String name) throws Exception {
        return new JSONObject(post(API + "nocache/user/register", "name", name,
                "email", name.toLowerCase() + "@mail.example", "password", "password1"));
    }

    /** A text message sent by a user the server knows, to a user (type 1) or a group (type 2). */
    private static void send(JSONObject from, long to, int type, String text) throws Exception {
        JSONObject reply = new JSONObject(post(API + "user/messaging/add", "receiver", Long.toString(to),
                "receiverType", Integer.toString(type), "me", from.getString("uid"), "token", from.getString("token"),
                "message", text));
        assertEquals(201, reply.getInt("code"));
    }

    private UTKActivity launchAs(String name) throws Exception {
        signIn(name, "password1");
        return (UTKActivity) AppHost.launch();
    }

    /** The drawer's "Conversations". */
    private static Fragment openConversations(UTKActivity utk) {
        utk.drawerLayout.openDrawer(GravityCompat.START, false);
        AppHost.idle();
        android.support.design.widget.NavigationView navigation = utk.findViewById(io.utk.R.id.drawer_layout_navigation_view);
        navigation.getMenu().performIdentifierAction(io.utk.R.id.navigation_conversations, 0);
        AppHost.idle();
        return top(utk);
    }

    /** Opens the chat whose last message is this text from the conversation list. */
    private static MessageListFragment openChat(UTKActivity utk, String lastMessage) {
        Fragment list = openConversations(utk);
        AppHost.await("the conversation", () -> find(list.getView(), lastMessage) != null);
        click(find(list.getView(), lastMessage));
        MessageListFragment chat = (MessageListFragment) top(utk);
        AppHost.await("the chat's messages", () -> find(chat.getView(), lastMessage) != null);
        return chat;
    }

    /** The server's reply to the user's request for the chat with another user. */
    private static String chatAsSeenBy(JSONObject user, long friend) throws Exception {
        return post(API + "user/messaging/get", "friend", Long.toString(friend), "me", user.getString("uid"),
                "token", user.getString("token"));
    }

    /** A tap on the view, or on the list row holding it. */
    private static void click(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.idle();
    }

    private static Fragment top(UTKActivity utk) {
        return utk.fragmentStack.get(utk.fragmentStack.size() - 1);
    }

    /** The shown view holding exactly this text, or null. */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
