/*
 * Builds one blue tile of the device grid as a vertical stack of six white text lines: label,
 * time, temperature, min, max and humidity. Each number setter formats its value and passes it to
 * the matching string setter, which sets the text. The tile's size comes from the static box width
 * and height in BoxActivity, less a margin on each side.
 */
package eu.dorvafen.blumobile;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

// box with the last reading of one device
public class BoxItemView extends LinearLayout {
	String id;
	TextView label, time, temp, minTemp, maxTemp, humid;

	public BoxItemView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.rgb(21, 101, 192));
		// size set by onChangeOrientation
		int margin = 2 * BoxActivity.dp;
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		// A 2 dp margin on every side is taken from width and height, so each tile with its
		// margins still fills exactly boxWidth by boxHeight. For example, boxWidth 300 with dp 3
		// gives a margin of 6 and a width of 288.
		params.width = (int) BoxActivity.boxWidth - 2 * margin;
		params.height = (int) BoxActivity.boxHeight - 2 * margin;
		params.setMargins(margin, margin, margin, margin);
		setLayoutParams(params);
		// text() appends each view at the end, so the order of these calls is the order of the
		// lines in the box.
		label = text(16);
		time = text(12);
		temp = text(24);
		minTemp = text(12);
		maxTemp = text(12);
		humid = text(14);
	}

	// add a line of white text
	private TextView text(float size) {
		TextView view = new TextView(getContext());
		view.setTextColor(Color.WHITE);
		view.setTextSize(size);
		addView(view);
		return view;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLabel(String text) {
		label.setText(text);
	}

	// utc in seconds
	public void setTime(long utc) {
		// Seconds are scaled to milliseconds for DateFormat, which formats in the device's default
		// time zone.
		setTime(DateFormat.format("HH:mm:ss", utc * 1000).toString());
	}

	public void setTime(String text) {
		time.setText(text);
	}

	public void setTemp(float value) {
		setTemp(value + " °C");
	}

	public void setTemp(String text) {
		temp.setText(text);
	}

	public void setMinTemp(float value) {
		setMinTemp(String.valueOf(value));
	}

	public void setMinTemp(String text) {
		minTemp.setText("min " + text);
	}

	public void setMaxTemp(float value) {
		setMaxTemp(String.valueOf(value));
	}

	public void setMaxTemp(String text) {
		maxTemp.setText("max " + text);
	}

	public void setHumid(float value) {
		setHumid(value + " %");
	}

	public void setHumid(String text) {
		humid.setText(text);
	}

	// show humidity only for boxes that have it
	public void isHumid(boolean show) {
		// GONE rather than INVISIBLE, so the hidden line takes no space and isShown() reports
		// false for it.
		humid.setVisibility(show ? VISIBLE : GONE);
	}
}
