/*
 * Lets the user choose a skin color from five editable swatches and saves the choice in the
 * "pre_calc" preferences. onCreate loads each swatch color from its own key, falling back to the
 * skin_color_1 to skin_color_5 resources, and also loads the last saved custom color. Tapping a
 * swatch moves the selection, and dragging the color wheel overwrites the selected swatch's color
 * in memory only. Confirming or pressing back writes the selected color both to that swatch's key
 * and to "skinCustomColor", then finishes with RESULT_OK.
 */
package com.zennovan.photoalbum.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.dview.ColorPickView;

public class PickColorActivity extends BaseActivityForPrivacy {

	private ColorPickView colorPicker;

	private int[] colors;

	private TextView[] colorViews;

	private ImageView[] checkMarks;

	private String[] prefKeys;

	/**
	 * Shared index into colors, colorViews, checkMarks and prefKeys, which all hold five entries;
	 * it stays 0 when no swatch matches customColor.
	 */
	private int selectedIndex = 0;

	/**
	 * Read only at start-up, to pick which swatch is selected first.
	 */
	private int customColor;

	private SharedPreferences prefs;

	private void initContentViews() {
		titleText.setText(R.string.title_pick_color);
		backIcon.setVisibility(View.VISIBLE);
		actionButton.setText(R.string.btn_title_confirm);
		actionButton.setVisibility(View.VISIBLE);

		colorPicker = findViewById(R.id.cpv_color);

		colorViews = new TextView[] { findViewById(R.id.tv_color_1),
				findViewById(R.id.tv_color_2),
				findViewById(R.id.tv_color_3),
				findViewById(R.id.tv_color_4),
				findViewById(R.id.tv_color_5) };

		checkMarks = new ImageView[] {
				findViewById(R.id.iv_checkmark_1),
				findViewById(R.id.iv_checkmark_2),
				findViewById(R.id.iv_checkmark_3),
				findViewById(R.id.iv_checkmark_4),
				findViewById(R.id.iv_checkmark_5) };

		// The first match wins, so if customColor equals colors[2] and colors[4], selectedIndex
		// becomes 2.
		for (int i = 0; i < colors.length; i++) {
			if (customColor == colors[i]) {
				selectedIndex = i;
				break;
			}
		}

		updateSelection();
	}

	private void updateSelection() {
		// Repaints all five swatches so the previously selected one loses its "=" text and
		// checkmark.
		for (int i = 0; i < colorViews.length; i++) {
			colorViews[i].setBackgroundColor(colors[i]);

			if (selectedIndex == i) {
				colorViews[i].setText("=");
				checkMarks[i].setVisibility(View.VISIBLE);
			} else {
				colorViews[i].setText("");
				checkMarks[i].setVisibility(View.GONE);
			}
		}
	}

	private void bindListeners() {
		backIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new ACTION_DOWN back event has repeat count 0, so the back arrow saves and
				// finishes exactly like the hardware back key.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				PickColorActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK,
						keyEvent);
			}
		});

		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The swatch key keeps the edited color for the next visit, and "skinCustomColor"
				// records which color is active.
				prefs.edit()
						.putInt(prefKeys[selectedIndex],
								colors[selectedIndex]).commit();
				prefs.edit()
						.putInt("skinCustomColor", colors[selectedIndex])
						.commit();

				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		for (int i = 0; i < colorViews.length; i++) {
			final TextView colorView = colorViews[i];
			// The tag carries the swatch index into the shared click handler.
			colorView.setTag(Integer.valueOf(i));
			colorView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = ((Integer) colorView.getTag()).intValue();
					// Tapping the swatch that is already selected skips the repaint.
					if (selectedIndex == index) {
						return;
					}

					selectedIndex = index;
					updateSelection();
				}
			});
		}

		colorPicker
				.setOnColorChangedListener(new ColorPickView.OnColorChangedListener() {

					@Override
					public void onColorChanged(int color) {
						// Only the background of the selected swatch changes; nothing is persisted
						// until confirm or back.
						colors[selectedIndex] = color;
						colorViews[selectedIndex].setBackgroundColor(color);
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_color);

		prefKeys = new String[] { "skinPickColor1", "skinPickColor2",
				"skinPickColor3", "skinPickColor4", "skinPickColor5" };

		prefs = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
		customColor = prefs.getInt("skinCustomColor",
				getResources().getColor(R.color.skin_color_1));

		colors = new int[] {
				prefs.getInt(prefKeys[0], getResources().getColor(R.color.skin_color_1)),
				prefs.getInt(prefKeys[1], getResources().getColor(R.color.skin_color_2)),
				prefs.getInt(prefKeys[2], getResources().getColor(R.color.skin_color_3)),
				prefs.getInt(prefKeys[3], getResources().getColor(R.color.skin_color_4)),
				prefs.getInt(prefKeys[4], getResources().getColor(R.color.skin_color_5)) };

		// colors must be filled before initContentViews, which reads it to find the selected index.
		initContentViews();
		bindListeners();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Requiring repeat count 0 means holding back saves only once; any other key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			prefs.edit()
					.putInt(prefKeys[selectedIndex], colors[selectedIndex])
					.commit();
			prefs.edit().putInt("skinCustomColor", colors[selectedIndex])
					.commit();

			setResult(Activity.RESULT_OK);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
