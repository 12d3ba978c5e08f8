/*
 * Collects independent static helpers used across the app. They cover request identity (user
 * agent, device id, account email), input checks, tidying of strings and lists, error dialogs,
 * keyboard control, and small colour, drawable and display calculations. None keeps state between
 * calls. The dialog helpers return early when given no context or a finishing activity, so late
 * callbacks can call them.
 */
package io.utk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;

public class Helper {

    /**
     * "UTK/<app version> (Android <release>; <device model>)". Without a context the app version
     * reads "unknown".
     */
    public static String getUTKUserAgent(Context context) {
        // "unknown" stays when there is no context or the version can't be read. A
        // RuntimeException is caught as well, so building the header never throws from here.
        String version = "unknown";
        if (context != null) {
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                LogUtils.log(Helper.class, "Failed to read the app version", e);
            }
        }
        return "UTK/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * The first e-mail address among the device's accounts, or null when there is none or the
     * accounts can't be read.
     */
    public static String getPrimaryEmail(Context context) {
        try {
            // Accounts are checked in the order AccountManager returns them, and names that aren't
            // valid addresses are skipped. Missing permission raises SecurityException, which
            // yields null.
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (isValidEmail(account.name)) return account.name;
            }
        } catch (SecurityException e) {
            LogUtils.log(Helper.class, "Not allowed to read the device accounts", e);
        }
        return null;
    }

    public static String getDeviceId(Context context) {
        // Returns the system's ANDROID_ID setting as it is.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * True when the text has between min and max characters, both inclusive; null fails.
     */
    public static boolean checkLength(CharSequence text, int min, int max) {
        // Example: "abc" with min 3 and max 5 passes, and "ab" fails.
        return text != null && text.length() >= min && text.length() <= max;
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Empty also means only whitespace.
     */
    public static boolean isEmpty(EditText editText) {
        // Trimming makes "   " count as empty; a null EditText counts as empty too.
        return editText == null || editText.getText().toString().trim().isEmpty();
    }

    public static boolean isEmpty(TextInputLayout inputLayout) {
        // A layout with no EditText passes null on, so it counts as empty.
        return inputLayout == null || isEmpty(inputLayout.getEditText());
    }

    public static boolean isEmpty(FloatLabeledEditText floatLabeledEditText) {
        return floatLabeledEditText == null || isEmpty(floatLabeledEditText.getEditText());
    }

    /**
     * Makes the name safe as a file name and a URL segment: every character other than letters and
     * digits (of any script), '.', '-' and '_' becomes '_'. Cleaning a cleaned name changes nothing.
     */
    public static String clean(String name) {
        // Example: "my file (1).png" becomes "my_file__1_.png". Accented letters and digits of
        // other scripts are kept, and null gives "".
        return name == null ? "" : name.replaceAll("[^\\p{L}\\p{N}._-]", "_");
    }

    /**
     * The array's values in order; null gives an empty list. The element type is the caller's
     * (JSON numbers come back as Integer/Long/Double, text as String).
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> jsonArrayToArrayList(JSONArray array) {
        ArrayList<T> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // The cast is unchecked and erased, so a wrong T only fails where the caller uses
                // an element. JSON nulls come back as JSONObject.NULL.
                list.add((T) array.opt(i));
            }
        }
        return list;
    }

    /**
     * Removes later repeats in place (equals/hashCode decide), keeping the first of each.
     */
    public static <T> void removeDuplicates(ArrayList<T> list) {
        // LinkedHashSet keeps first-insertion order. Example: [b, a, b, c, a] becomes [b, a, c].
        LinkedHashSet<T> unique = new LinkedHashSet<>(list);
        list.clear();
        list.addAll(unique);
    }

    public static int compare(int lhs, int rhs) {
        return Integer.compare(lhs, rhs);
    }

    public static int compare(long lhs, long rhs) {
        return Long.compare(lhs, rhs);
    }

    public static void showErrorAlert(Context context, String message) {
        // Shows the message alone, with nothing logged and no details.
        showErrorAlert(context, message, null, false);
    }

    /**
     * Shows message (HTML; line breaks kept, links clickable) in an alert. The throwable is logged;
     * with showDetails its class and message are added below the text.
     */
    public static void showErrorAlert(Context context, String message, Throwable throwable, boolean showDetails) {
        // Logging happens before the context check, so the failure is recorded even when no dialog
        // can be shown.
        if (throwable != null) LogUtils.log(Helper.class, message, throwable);
        // A finishing activity's window can't host a new dialog, so nothing is shown then.
        if (context == null || context instanceof Activity && ((Activity) context).isFinishing()) return;

        // fromHtml ignores plain newlines, hence the br tags. The message itself is read as HTML.
        String html = message == null ? "" : message.replace("\n", "<br>");
        if (showDetails && throwable != null) {
            // The throwable's text is escaped, so characters such as < in it show literally.
            html += "<br><br><small>" + TextUtils.htmlEncode(throwable.toString()) + "</small>";
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(Html.fromHtml(html))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        // The message view exists only once the dialog is shown, so links are made clickable after
        // show().
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows an HTML page a server sent instead of data, as it would look in a browser, with url as
     * its base for relative links.
     */
    public static void showErrorPage(Context context, String url, String html) {
        // Logged before the context check, as in showErrorAlert.
        LogUtils.log(Helper.class, "Received an HTML page from " + url);
        if (context == null || context instanceof Activity && ((Activity) context).isFinishing()) return;

        WebView webView = new WebView(context);
        // url serves as the base, so relative links and resources in the page resolve against the
        // server that sent it.
        webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
        new AlertDialog.Builder(context)
                .setTitle(url)
                .setView(webView)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View focused = activity.getCurrentFocus();
        // With no focused view, the decor view's token still identifies the window, so the
        // keyboard closes either way.
        View view = focused != null ? focused : activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focuses the view (a TextInputLayout's own EditText) and opens the keyboard for it.
     */
    public static void showKeyboard(View view) {
        // A TextInputLayout can't take text itself, so its inner EditText is focused when present.
        View target = view instanceof TextInputLayout && ((TextInputLayout) view).getEditText() != null
                ? ((TextInputLayout) view).getEditText() : view;
        target.requestFocus();
        InputMethodManager manager = (InputMethodManager) target.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not coming directly from the user.
        if (manager != null) manager.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * A gradient from transparent to color along orientation (an overlay that fades content out).
     */
    public static GradientDrawable getFadedOutGradientDrawable(GradientDrawable.Orientation orientation, int color) {
        // Only alpha is cleared. Example: 0xFF336699 fades from 0x00336699, so the edge blends
        // through the same hue rather than through transparent black.
        return new GradientDrawable(orientation, new int[]{color & 0x00FFFFFF, color});
    }

    /**
     * The screen's diagonal in inches.
     */
    public static double diagonalInches(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Pixels divided by dots per inch give inches on each axis. Example: 1200 px and 1600 px,
        // both at 400 dpi, give 3 and 4 inches, so the diagonal is 5.
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only plain text is placed on the clipboard; the label describes the clip and is not
        // pasted.
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * Mixes two colours channel by channel (alpha included): ratio 1 gives color1, 0 gives color2.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        // Example: ratio 0.25 with red 200 in color1 and 40 in color2 gives 200 * 0.25 + 40 * 0.75
        // = 80.
        float a = Color.alpha(color1) * ratio + Color.alpha(color2) * inverse;
        float r = Color.red(color1) * ratio + Color.red(color2) * inverse;
        float g = Color.green(color1) * ratio + Color.green(color2) * inverse;
        float b = Color.blue(color1) * ratio + Color.blue(color2) * inverse;
        // For ratios from 0 to 1 each rounded channel stays within 0 to 255.
        return Color.argb(Math.round(a), Math.round(r), Math.round(g), Math.round(b));
    }

    /**
     * Tints the item's icon, if it has one, without changing the shared drawable.
     */
    public static void tintMenuItem(MenuItem item, int color) {
        Drawable icon = item.getIcon();
        if (icon == null) return;
        // mutate gives this icon its own state, so other items sharing the same drawable stay
        // untinted. wrap lets setTint work on older platforms through the support library.
        Drawable tinted = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(tinted, color);
        // The wrapped drawable is set back, because the tint applies to it and not to the original
        // icon.
        item.setIcon(tinted);
    }
}
