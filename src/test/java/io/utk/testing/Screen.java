/*
 * Drives and inspects the app's UI the way a user sees it. `asGuest` walks from launch to the main
 * activity through AppHost. The lookups (`shown`, `texts`, `find`, `all`) walk the view tree depth
 * first. `shown` and `texts` skip any subtree that is hidden or has no visible area. The await
 * methods hand these lookups to AppHost.await as conditions, and the actions call AppHost.idle
 * afterwards so the main looper handles what they posted.
 */
package io.utk.testing;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.utk.ui.activity.UTKActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** What a user of the app does and sees: going on as a guest, the screen on top, the texts and views in sight, dialogs. */
public final class Screen {

    private Screen() {
    }

    /** A new user at the app's start: the intro's "Continue as guest", then Home. */
    public static UTKActivity asGuest() throws Exception {
        // The first activity after launch is the intro, and the one after the guest tap must be a
        // UTKActivity, or the cast fails.
        Activity hello = AppHost.next(AppHost.launch());
        hello.findViewById(io.utk.R.id.layout_hello_tv_guest).performClick();
        return (UTKActivity) AppHost.next(hello);
    }

    /** The screen on top of the activity's stack. */
    public static Fragment top(UTKActivity utk) {
        // The last entry of fragmentStack is the top screen; an empty stack throws
        // IndexOutOfBoundsException.
        return utk.fragmentStack.get(utk.fragmentStack.size() - 1);
    }

    /** Opens the navigation drawer, without its sliding; its header. */
    public static View drawer(UTKActivity utk) {
        // Passing false opens the drawer without animation, and the idle lets it lay out before
        // the header is read.
        utk.drawerLayout.openDrawer(GravityCompat.START, false);
        AppHost.idle();
        return ((NavigationView) utk.findViewById(io.utk.R.id.drawer_layout_navigation_view)).getHeaderView(0);
    }

    /**
     * The drawer's menu item: the drawer opened, the item pressed, and the drawer closed, at once:
     * it slides shut as it is drawn, which the host doesn't do.
     */
    public static void navigate(UTKActivity utk, int item) {
        drawer(utk);
        ((NavigationView) utk.findViewById(io.utk.R.id.drawer_layout_navigation_view)).getMenu().performIdentifierAction(item, 0);
        utk.drawerLayout.closeDrawer(GravityCompat.START, false);
        AppHost.idle();
    }

    /** The texts on the activity's screen. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The view of that id which is on screen (of the current page where pagers hold several). */
    @SuppressWarnings("unchecked")
    public static <T extends View> T shown(View view, int id) {
        // A view that isn't shown or has no visible rectangle ends the search for its whole
        // subtree. This is how a page of a pager that is off screen is skipped.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (view.getId() == id) {
            return (T) view;
        }
        // Children are searched in order, and the first match on screen wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the text views under the view that are on screen (not scrolled or paged away). */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Same pruning as `shown`: text scrolled or paged out of view is never collected.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return texts;
        }
        if (view instanceof TextView) {
            // A text view's own text comes before its children's, so the list is in depth-first
            // order.
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The shown text view on the activity's screen that shows exactly this text, or null. */
    public static TextView textView(Activity activity, String text) {
        return textView(activity.getWindow().getDecorView(), text);
    }

    /** The shown text view under the view that shows exactly this text, or null. */
    public static TextView textView(View view, String text) {
        // Unlike `texts`, this checks only isShown and not the visible rectangle, and the text
        // must match exactly.
        return all(view, TextView.class).stream().filter(shown -> shown.isShown() && shown.getText().toString().equals(text))
                .findFirst().orElse(null);
    }

    /** Lets the app run until the view of that id is on screen; the view. */
    public static <T extends View> T awaitShown(Activity activity, int id) {
        // The entry name is used only in the timeout message. The view is looked up once more
        // after the wait to return it.
        AppHost.await("view " + activity.getResources().getResourceEntryName(id) + " on screen",
                () -> shown(activity.getWindow().getDecorView(), id) != null);
        return shown(activity.getWindow().getDecorView(), id);
    }

    /** Whether a text on the activity's screen has this text in it. */
    public static boolean shows(Activity activity, String text) {
        // This is a substring test, so "Save" also matches "Saved".
        for (String shown : texts(activity)) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Lets the app run until the activity's screen shows the text. */
    public static void awaitText(Activity activity, String text) {
        AppHost.await("\"" + text + "\" on screen", () -> shows(activity, text));
    }

    /** The dialog shown last. */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the alert dialog shown last, platform or support. */
    public static void press(int which) {
        Dialog dialog = dialog();
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which)).performClick();
        AppHost.idle();
    }

    /** Lets the app run until its latest toast is the text. */
    public static void awaitToast(String text) {
        // Only the newest toast is compared, so a matching toast replaced by a later one doesn't
        // count.
        AppHost.await("the toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The first view of the type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself is tested before its children, so a matching root is returned at once.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every view of the type under the view, the view included, depth first. */
    public static <T extends View> List<T> all(View view, Class<T> type) {
        // Unlike `texts`, nothing is pruned: hidden and off-screen views are included.
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
