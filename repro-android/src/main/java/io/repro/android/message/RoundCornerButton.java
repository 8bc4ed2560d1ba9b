/*
 * A button whose background color setter installs a rounded, state-dependent background in place
 * of a flat color: a rounded rectangle in the given color normally, and a darker one while
 * pressed. The corner radius comes from a dimension resource and is also applied as padding on
 * every side.
 */
package io.repro.android.message;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import io.repro.android.Utils;
import io.repro.android.util.ViewUtils;

class RoundCornerButton extends Button {

	/**
	 * Amount taken from each of the red, green and blue channels to build the pressed shade.
	 */
	private static final int COLOR_SHADE_FILTER_VALUE = 48;

	public RoundCornerButton(Context context) {
		super(context);
	}

	public RoundCornerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundCornerButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Set background drawable for press/normal state with rounded rectangle color.
	 */
	@Override
	public void setBackgroundColor(int backgroundColor) {
		int roundRadius = getContext().getResources().getDimensionPixelSize(Utils.RID(getContext(), "io_repro_android_cta_button_round_radius", "dimen"));
		GradientDrawable backgroundNotPressed = new GradientDrawable();
		backgroundNotPressed.setCornerRadius(roundRadius);
		backgroundNotPressed.setColor(backgroundColor);
		GradientDrawable backgroundPressed = new GradientDrawable();
		backgroundPressed.setCornerRadius(roundRadius);
		backgroundPressed.setColor(darkenedColor(backgroundColor));
		StateListDrawable stateListDrawable = new StateListDrawable();

		// Each state is keyed by the pressed flag, the first negated and the second plain, so
		// exactly one drawable matches at any moment.
		stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, backgroundNotPressed);
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, backgroundPressed);

		ViewUtils.setBackground(this, stateListDrawable);
		// Padding equal to the radius keeps the label clear of the curved corners.
		this.setPadding(roundRadius, roundRadius, roundRadius, roundRadius);
	}

	private int darkenedColor(int backgroundColor) {
		// Alpha is kept, and each color channel is lowered by 48 and floored at 0; for example red
		// 200 becomes 152 and red 30 becomes 0.
		return Color.argb(Color.alpha(backgroundColor),
				(Color.red(backgroundColor) - COLOR_SHADE_FILTER_VALUE) > 0 ? (Color.red(backgroundColor) - COLOR_SHADE_FILTER_VALUE) : 0 ,
				(Color.green(backgroundColor) - COLOR_SHADE_FILTER_VALUE) > 0 ? (Color.green(backgroundColor) - COLOR_SHADE_FILTER_VALUE) : 0 ,
				(Color.blue(backgroundColor) - COLOR_SHADE_FILTER_VALUE) > 0 ? (Color.blue(backgroundColor) - COLOR_SHADE_FILTER_VALUE) : 0);
	}
}
