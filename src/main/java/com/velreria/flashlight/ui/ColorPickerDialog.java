/*
 * Builds one horizontal row of colour swatches and reports a tapped swatch to the listener, then
 * dismisses itself. The initial colour comes first, followed by each palette colour that differs
 * from it. An initial colour outside the palette gives eight swatches, and one inside it gives
 * seven, with no duplicate.
 */
package com.velreria.flashlight.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * Shows a row of colours, the given one first. A pick hands the colour to the listener and
 * closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] COLORS = { Color.RED, Color.BLUE, Color.GREEN,
			Color.YELLOW, Color.MAGENTA, Color.CYAN, Color.WHITE };

	private OnColorChangedListener mListener;

	private int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener,
			int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call has
		// to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout row = new LinearLayout(getContext());
		addSwatch(row, mInitialColor);
		for (int color : COLORS) {
			// This skips the palette entry equal to the initial colour. With RED as the initial
			// colour, the row reads RED, BLUE, GREEN, YELLOW, MAGENTA, CYAN, WHITE.
			if (color != mInitialColor) {
				addSwatch(row, color);
			}
		}
		setContentView(row);
	}

	private void addSwatch(LinearLayout row, final int color) {
		View swatch = new View(getContext());
		swatch.setBackgroundColor(color);
		swatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is called without a check, so it must be non-null by the time a
				// swatch is tapped.
				mListener.colorChanged(color);
				dismiss();
			}
		});
		int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
		// Width 0 with weight 1 splits the row equally among the swatches. The height is 48 dp,
		// which is 96 px at density 2.
		row.addView(swatch, new LinearLayout.LayoutParams(0, size, 1));
	}
}
