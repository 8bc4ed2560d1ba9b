package io.repro.android.message;

import android.graphics.Paint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Utility for Paint, etc.
 */
public class PaintUtils {

	/**
	 * Analog of Paint#breakText(CharSequence, boolean, float, float[])
	 * that complements withdrawn characters,
	 * referencing Paint#breakText(String, boolean, float, float[]) implementation.
	 */
	public static int breakTextWithComplement(
			@NonNull Paint paint, @NonNull String text, float maxWidth, @Nullable float[] measuredWidth) {
		// breakText with measureForwards true gives a first count; the loop below re-measures
		// whole prefixes with measureText, and its result decides the break.
		float[] widthLastTime = new float[1];
		int result = paint.breakText(text, true, maxWidth, widthLastTime);
		if (result < text.length()) { // withdrawn some characters
			int adjusted = -1;
			float resultInternal = widthLastTime[0];
			// Grows the prefix one character at a time, starting just past breakText's count,
			// until it gets wider than maxWidth.
			for (int measuredIndex = result+1; measuredIndex <= text.length(); measuredIndex++) {
				float measuredWidth_ = paint.measureText(text.substring(0, measuredIndex));
				if (measuredWidth_ > maxWidth) {
					// Reports the width of the longest fitting prefix, before any word-break
					// adjustment below.
					if (measuredWidth != null) measuredWidth[0] = resultInternal;
					adjusted = measuredIndex - 1; // the maximum index that doesn't exceed the maxWidth
					break;
				}
				resultInternal = measuredWidth_;
			}
			if (adjusted == -1 ) { // the whole text fits in the maxWidth
				if (measuredWidth != null) measuredWidth[0] = resultInternal;
				return text.length(); // not splitting text
			}
			else if (adjusted < 1) { // character can't be printed in the maxWidth
				// adjusted is 0 here because even the first character is wider than maxWidth.
				return adjusted;
			}
			char c0 = text.charAt(adjusted - 1);
			char c1 = text.charAt(adjusted);
			if (c1 == ' ') { // adjusted is a break point.
				return adjusted+1;
			}
			else if (c0 == ' ') { // adjusted - 1 is a break point.
				return adjusted;
			}
			else if (adjusted < 2) {
				return adjusted;
			}
			// With "ab cd" and adjusted 4, neither neighbour is a space, so the space at 2 is
			// found and 3 is returned, leaving "ab " on this line.
			int s = text.lastIndexOf(' ', adjusted - 2);
			if (s != -1) {
				return s+1; // add 1 to exclude the space
			}
			else {
				return adjusted;
			}
		}
		else { // all characters can be printed in the width
			if (measuredWidth != null) measuredWidth[0] = widthLastTime[0];
			return result;
		}
	}

}
