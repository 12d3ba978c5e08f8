// Stand-in for L Dialogs' CustomDialog (uk.me.lewisdeane.ldialogs): an alert dialog with a title,
// a text or a custom view, and positive/negative buttons (the positive one in its own colour)
// that call the ClickListener and close the dialog.
package uk.me.lewisdeane.ldialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class CustomDialog extends AlertDialog {

    public interface ClickListener {
        void onConfirmClick(DialogInterface dialog);

        void onCancelClick(DialogInterface dialog);
    }

    private final Integer positiveColor;

    private CustomDialog(final Builder builder) {
        super(builder.context);
        positiveColor = builder.positiveColor;
        setTitle(builder.title);
        if (builder.content != null) {
            setMessage(builder.content);
        }
        if (builder.customView != null) {
            setView(builder.customView);
        }
        if (builder.positiveText != null) {
            setButton(BUTTON_POSITIVE, builder.positiveText, new OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    if (builder.clickListener != null) {
                        builder.clickListener.onConfirmClick(dialog);
                    }
                }
            });
        }
        if (builder.negativeText != null) {
            setButton(BUTTON_NEGATIVE, builder.negativeText, new OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    if (builder.clickListener != null) {
                        builder.clickListener.onCancelClick(dialog);
                    }
                }
            });
        }
    }

    @Override
    public void show() {
        super.show();
        if (positiveColor != null && getButton(BUTTON_POSITIVE) != null) {
            getButton(BUTTON_POSITIVE).setTextColor(positiveColor);
        }
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String content;
        private String positiveText;
        private String negativeText;
        private Integer positiveColor;
        private View customView;
        private ClickListener clickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleRes) {
            return setTitle(context.getString(titleRes));
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setContent(int contentRes) {
            return setContent(context.getString(contentRes));
        }

        public Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setPositiveText(int positiveTextRes) {
            return setPositiveText(context.getString(positiveTextRes));
        }

        public Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setNegativeText(int negativeTextRes) {
            return setNegativeText(context.getString(negativeTextRes));
        }

        public Builder setPositiveColor(int color) {
            this.positiveColor = color;
            return this;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        public Builder setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        public CustomDialog show() {
            CustomDialog dialog = new CustomDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
