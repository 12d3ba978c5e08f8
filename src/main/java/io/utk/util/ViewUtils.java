/*
 * Small helpers that set views up the app's way: ripple touch feedback, HTML text with working
 * links, animated layout changes, refresh-spinner colours, reading a TextInputLayout, and one-off
 * tooltip popups. None of them keeps state between calls. Each changes the view it is given, and
 * some return that view so calls can be chained.
 */
package io.utk.util;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ViewUtils {

    /**
     * Id of the one-time tooltip that explains liking on the content lists.
     */
    public static final int TOOLTIP_ID_CONTENTLIST_LIKE = 1;

    /**
     * Translucent black with alpha 0x40, used as the ripple's colour.
     */
    private static final int RIPPLE_COLOR = 0x40000000;

    /**
     * Adds touch feedback: the view's background (kept as it is) is wrapped in a ripple. Returns the
     * view, for chaining.
     */
    public static <T extends View> T ripple(T view) {
        // Skipping a background that is already a RippleDrawable keeps a second call from nesting
        // one ripple inside another.
        if (view == null || view.getBackground() instanceof RippleDrawable) return view;
        Drawable background = view.getBackground();
        // With no background the ripple has no content to bound it, so a white mask limits it to
        // the view's rectangle. With a background, that drawable bounds the ripple and no mask is
        // needed.
        Drawable mask = background == null ? new ColorDrawable(Color.WHITE) : null;
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE_COLOR), background, mask));
        return view;
    }

    /**
     * Shows HTML in the text view, with clickable links and "@name" mentions marked.
     */
    public static void setTextViewHTML(TextView textView, String html) {
        // A null html shows as empty text. LinkMovementMethod is what makes link spans respond to
        // taps; without it they are drawn but can't be clicked.
        textView.setText(HtmlUtils.linkifyMentions(Html.fromHtml(html == null ? "" : html)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * As above, with links (and mentions) drawn in linkColor, e.g. the colour of the content type.
     */
    public static void setTextViewHTML(Context context, int linkColor, TextView textView, String html) {
        textView.setLinkTextColor(linkColor);
        setTextViewHTML(textView, html);
    }

    /**
     * Animates the group's layout changes (children appearing, disappearing or resizing).
     */
    public static void enableLayoutTransitions(ViewGroup viewGroup) {
        LayoutTransition transition = new LayoutTransition();
        // LayoutTransition leaves CHANGING off by default. Enabling it also animates children that
        // move or resize because a sibling changed, not only those added or removed.
        transition.enableTransitionType(LayoutTransition.CHANGING);
        viewGroup.setLayoutTransition(transition);
    }

    /**
     * Gives the refresh spinner the app's content colours. Returns the layout, for chaining.
     */
    public static SwipeRefreshLayout initSwipeRefreshLayoutColors(SwipeRefreshLayout layout) {
        // The spinner cycles through these four colours in this order.
        layout.setColorSchemeColors(0xFF3B8686, 0xFF0F9D58, 0xFFFF5722, 0xFF03A9F4);
        return layout;
    }

    /**
     * The text of the layout's EditText as typed (not trimmed); "" when it has none.
     */
    public static String getTextString(TextInputLayout inputLayout) {
        return inputLayout.getEditText() == null ? "" : inputLayout.getEditText().getText().toString();
    }

    /**
     * Shows text in a small bubble below anchor until it is tapped or the user touches elsewhere.
     * The callers decide whether it was shown before.
     */
    public static void showToolTip(final Activity activity, final int toolTipId, final View anchor, final String text) {
        // post runs this later on the UI thread, so a caller may ask for the tooltip while its
        // screen is still being built.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                // By the time this runs, the activity may be closing or the anchor detached. The
                // popup needs the anchor's window token, so in those cases nothing is shown.
                if (activity.isFinishing() || anchor.getWindowToken() == null) return;

                TextView bubble = new TextView(activity);
                bubble.setId(toolTipId);
                bubble.setText(text);
                bubble.setTextColor(Color.WHITE);
                bubble.setBackgroundColor(0xE0323232);
                // 12 dp converted to pixels; on a screen with density 3 the padding is 36 px.
                int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
                bubble.setPadding(padding, padding, padding, padding);

                final PopupWindow popup = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // Being focusable and outside-touchable with a non-null background lets an outside
                // touch or the back key dismiss the popup. The transparent drawable adds no
                // visible frame.
                popup.setOutsideTouchable(true);
                popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                bubble.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });
                // The popup drops below the anchor, centred horizontally against it by the
                // gravity.
                popup.showAsDropDown(anchor, 0, 0, Gravity.CENTER_HORIZONTAL);
            }
        });
    }
}
