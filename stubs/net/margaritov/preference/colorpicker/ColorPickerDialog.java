// Stand-in for the colour-picker dialog (net.margaritov.preference.colorpicker), which is not
// served here: one slider per channel (alpha only while its slider is visible), a preview, the
// hex value while enabled, and OK hands the chosen colour to the listener.
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final int[] SHIFTS = {24, 16, 8, 0}; // alpha, red, green, blue

    private final SeekBar[] sliders = new SeekBar[SHIFTS.length];
    private final TextView preview;
    private final TextView hexValue;
    private OnColorChangedListener listener;
    private int color;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        color = initialColor;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new TextView(context);
        preview.setMinHeight(120);
        layout.addView(preview);
        // The hex value is a read-only label here, while the library's dialog offers an editable
        // hex field that sets the colour.
        hexValue = new TextView(context);
        hexValue.setVisibility(TextView.GONE);
        layout.addView(hexValue);
        // One slider per channel stands in for the library's hue and saturation-value picker with
        // its old and new colour panels.
        for (int i = 0; i < SHIFTS.length; i++) {
            final int shift = SHIFTS[i];
            SeekBar slider = new SeekBar(context);
            slider.setMax(255);
            slider.setProgress((initialColor >>> shift) & 0xFF);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    color = (color & ~(0xFF << shift)) | (progress << shift);
                    showColor();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            sliders[i] = slider;
            layout.addView(slider);
        }
        sliders[0].setVisibility(SeekBar.GONE);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            if (listener != null) listener.onColorChanged(color);
            dismiss();
        });
        layout.addView(ok);
        setContentView(layout);
        showColor();
    }

    private void showColor() {
        preview.setBackgroundColor(color);
        hexValue.setText(String.format("#%08X", color));
    }

    public void setAlphaSliderVisible(boolean visible) {
        sliders[0].setVisibility(visible ? SeekBar.VISIBLE : SeekBar.GONE);
    }

    public void setHexValueEnabled(boolean enabled) {
        hexValue.setVisibility(enabled ? TextView.VISIBLE : TextView.GONE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }
}
