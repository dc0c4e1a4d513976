/*
 * A dialog of fixed-size color swatches laid out five per row; tapping one passes its color to the
 * listener and closes the dialog. The first swatch is always the initial color passed in, followed
 * by every entry of COLORS.
 */
package common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.common.utility.CommonUtility;

public class ColorPickerDialog extends Dialog {
    private static final int COLUMNS = 5;
    /**
     * Fourteen entries, so together with the initial color there are 15 swatches, filling exactly
     * three rows of five.
     */
    private static final int[] COLORS = {
            Color.BLACK, Color.WHITE, Color.GRAY, Color.DKGRAY, Color.RED,
            Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA,
            0xFF795548, 0xFFFF9800, 0x80000000, 0x80FFFFFF,
    };

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final OnColorChangedListener listener;
    private final int initialColor;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        this.listener = listener;
        this.initialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Выберите цвет");
        // 40 dp squares with 4 dp margins, converted to pixels for the current density.
        int size = CommonUtility.convertDpToPixels(40, getContext());
        int margin = CommonUtility.convertDpToPixels(4, getContext());
        LinearLayout grid = new LinearLayout(getContext());
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(margin, margin, margin, margin);
        LinearLayout row = null;
        // Runs one step past COLORS.length because index 0 is the initial color and index i shows
        // COLORS[i - 1]; for example, i = 5 starts the second row with COLORS[4].
        for (int i = 0; i <= COLORS.length; i++) {
            // i = 0 always starts a row, so row is set before the first addView.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                grid.addView(row);
            }
            final int color = i == 0 ? initialColor : COLORS[i - 1];
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.colorChanged(color);
                    dismiss();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }
        setContentView(grid);
    }
}
