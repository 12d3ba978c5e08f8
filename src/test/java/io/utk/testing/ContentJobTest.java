/*
 * Helpers for tests of jobs on uploads, built on AppTest. On the server side, read, send and seed
 * post forms directly to the API, and send appends the user's me and token fields. On the device
 * side, helpers open Home's categories and cards, tap until a tap takes effect, and fill in or
 * choose in the dialog shown last. Views are found through Screen, and each step waits through
 * AppHost.await or AppHost.idle, so a test only goes on once the screen has changed.
 */
package io.utk.testing;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.utk.ui.activity.UTKActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Base of the tests of the jobs on uploads: uploads that users make on the server, the steps a
 * user takes to reach them (Home, a category, a card) and the dialogs the jobs ask in.
 */
public abstract class ContentJobTest extends AppTest {

    /** The server's reply to a request of the API path without fields (what the app reads there). */
    protected static String read(String path) {
        try {
            // Checked exceptions become an AssertionError, so read can be used inside await
            // conditions and other lambdas.
            return post(API + path);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A form of the user (the fields, me and token) to the API path; the reply. */
    protected static JSONObject send(Uploader user, String path, String... fields) throws Exception {
        // The copy is typed Object[], so it can also hold the appended values that are not
        // Strings; storing them in the String[] itself would throw ArrayStoreException. For
        // example, fields {"name", "x"} give a six-slot array ending me, uid, token, token value.
        Object[] all = Arrays.copyOf(fields, fields.length + 4, Object[].class);
        System.arraycopy(new Object[]{"me", user.uid, "token", user.token}, 0, all, fields.length, 4);
        return new JSONObject(Uploader.send(API + path, all));
    }

    /** A seed of the user; its id. */
    protected static long seed(Uploader user, String name) throws Exception {
        // The upload's fields are fixed apart from the name; the id comes from Uploader.upload.
        return user.upload("seeds", "name", name, "description", "A seed with a village.", "seed", "1234");
    }

    /** Home's category button, then the card of the upload of that name; its page once loaded. */
    protected static Fragment openFromHome(UTKActivity utk, int homeButton, String name) {
        Fragment list = openList(utk, homeButton, name);
        // The tap counts as done when the top fragment is no longer the list screen, that is, once
        // the card's page has been pushed.
        tap("the card of " + name, () -> card(utk, name), () -> top(utk) != list);
        // The page counts as loaded once it shows the name and its like container is enabled.
        AppHost.await("the page of " + name, () -> shows(top(utk), name) && top(utk).getView().findViewById(
                io.utk.R.id.layout_view_content_like_container).isEnabled());
        return top(utk);
    }

    /** Home's category button, until the card of the upload of that name shows; the screen. */
    protected static Fragment openList(UTKActivity utk, int homeButton, String name) {
        utk.findViewById(homeButton).performClick();
        // The card appears only after the list's reply arrives, so this waits on the looper and
        // not a fixed time.
        AppHost.await("the card of " + name, () -> card(utk, name) != null);
        return top(utk);
    }

    /**
     * Taps the view (found anew each time) until the tap took effect: the rows of a list being
     * bound anew have no position and ignore taps.
     */
    protected static void tap(String what, Supplier<View> view, BooleanSupplier done) {
        // Each round clicks again and then checks, so taps repeat about every 20 ms until done
        // holds or 15 s pass.
        AppHost.await(what, () -> {
            view.get().performClick();
            return done.getAsBoolean();
        });
    }

    /** The shown list card showing the name ("1. name" in ranked lists), or null. */
    protected static View card(UTKActivity utk, String name) {
        for (View v : Screen.all(utk.getWindow().getDecorView(), View.class)) {
            // The rows of a list are the direct children of its RecyclerView. endsWith lets "1.
            // name" match, and the first matching row found in the walk is returned.
            if (v.getParent() instanceof RecyclerView && v.isShown() && texts(v).stream().anyMatch(t -> t.endsWith(name))) {
                return v;
            }
        }
        return null;
    }

    protected static Fragment top(UTKActivity utk) {
        return Screen.top(utk);
    }

    /** Clicks the view of the fragment and lets the screen settle. */
    protected static void click(Fragment fragment, int id) {
        // The fragment must have a view, or this throws NullPointerException.
        fragment.getView().findViewById(id).performClick();
        AppHost.idle();
    }

    /** Whether a shown text of the fragment's view is the text. */
    protected static boolean shows(Fragment fragment, String text) {
        // The match is exact, not a substring; a fragment without a view shows nothing.
        return fragment.getView() != null && texts(fragment.getView()).contains(text);
    }

    /** Types the text into the (first) field of the dialog shown last. */
    protected static void type(String text) {
        // get(0) throws when the dialog has no text field, and nothing runs the looper afterwards.
        Screen.all(Screen.dialog().getWindow().getDecorView(), EditText.class).get(0).setText(text);
    }

    /** Taps the entry of that text in the list of the dialog shown last. */
    protected static void choose(String entry) {
        ListView list = Screen.all(Screen.dialog().getWindow().getDecorView(), ListView.class).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are compared by the adapter item's toString(). The click passes no view and
            // uses the position as the row id.
            if (list.getAdapter().getItem(i).toString().equals(entry)) {
                list.performItemClick(null, i, i);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("No entry " + entry);
    }

    /** The texts of the shown TextViews (buttons too) under the view, scrolled into sight or not. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView v : Screen.all(root, TextView.class)) {
            // isShown checks visibility up the parent chain, so rows scrolled out of sight but
            // still attached count too.
            if (v.isShown()) {
                texts.add(v.getText().toString());
            }
        }
        return texts;
    }
}
