// Stand-in for ColorSelectorDialog (de.devmil.common.ui.color): a dialog in which the user mixes
// a colour with alpha, red, green and blue sliders, starting from the given colour, and sees it in
// a preview; "OK" hands it to OnColorChangedListener.colorChanged and closes the dialog.
package de.devmil.common.ui.color;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorSelectorDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private static final String[] CHANNELS = {"A", "R", "G", "B"};
    private static final int[] SHIFTS = {24, 16, 8, 0};

    private int color;
    private final View preview;

    public ColorSelectorDialog(Context context, final OnColorChangedListener listener, int initialColor) {
        super(context);
        color = initialColor;
        int padding = dp(16);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        preview = new View(context);
        preview.setBackgroundColor(color);
        content.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));

        for (int i = 0; i < CHANNELS.length; i++) {
            final int shift = SHIFTS[i];
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(context);
            label.setText(CHANNELS[i]);
            label.setMinWidth(dp(24));
            row.addView(label);
            SeekBar slider = new SeekBar(context);
            slider.setMax(255);
            slider.setProgress((color >>> shift) & 0xFF);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    color = (color & ~(0xFF << shift)) | (progress << shift);
                    preview.setBackgroundColor(color);
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            row.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                    listener.colorChanged(color);
                }
                dismiss();
            }
        });
        content.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(content);
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics()));
    }
}
