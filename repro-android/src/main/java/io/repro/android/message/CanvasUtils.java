package io.repro.android.message;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class CanvasUtils {

    private CanvasUtils() {}

    /**
     * Draws a multi-line text. Lines that don't fit into the height of rect are not drawn.
     * This method splits a text into multiple lines at:
     *  - Any linefeed characters ('\n')
     *  - The point where a line no longer fits into the width of rect
     *
     *  @param canvas Canvas to draw a text. If null, nothing is drawn and an empty result is returned.
     *  @param textRect The bounding rectangle of the original text.
     *  @param lineHeightMultiplier If you want to make a line height x1.5, set 1.5f to this value.
     *  @param paint Text drawing options.
     */
    public static DrawTextResult drawTextMultiLine(@NonNull final Canvas canvas, @NonNull final String text,
                                                   @NonNull final RectF textRect,
                                                   final float lineHeightMultiplier,
                                                   @NonNull final Paint paint) {
        // split drops trailing empty pieces, so "a\n\n" gives one line, while "" gives one empty
        // line.
        String[] textLines = text.split("\n");
        List<String> lines = new ArrayList<>();
        for (int l = 0; l < textLines.length; l++) {
            String textLine = textLines[l];
            if (textLine.length() == 0) {
                lines.add("");
                continue;
            }

            for (int pos = 0; pos < textLine.length();) {
                String remainingText = textLine.substring(pos);
                int breakPos = PaintUtils.breakTextWithComplement(paint, remainingText, textRect.width(), null);
                // If not even one character fits the width, the rest of this paragraph is dropped;
                // this also stops an endless loop.
                if (breakPos == 0) break;
                String breakedText = textLine.substring(pos, pos + breakPos);
                lines.add(breakedText);
                pos += breakPos;
            }
        }

        DrawTextResult result = new DrawTextResult();
        if (canvas == null || lines.size() == 0) {
            return result;
        }

        float textHeight = paint.descent() - paint.ascent();
        float finalLineHeight = textHeight * lineHeightMultiplier;
        // Centres the glyphs in the taller line: ascent -8, descent 2 and multiplier 1.5 give line
        // height 15 and baseline 10.5.
        float textBaseline = finalLineHeight / 2 - textHeight / 2 - paint.ascent();

        int lineCount = lines.size();
        float left = textRect.left;
        float top = textRect.top;

        for (int i = 0; i < lines.size(); i++) {
            // The +1 allows a line that ends just past the bottom: height 30 and line height 15
            // draw two lines, and the third stops.
            if (finalLineHeight * (i + 1) >= textRect.height() + 1) {
                // line height exceeds textRect's height
                lineCount = i;
                break;
            }
            float y = finalLineHeight * i + textBaseline + top;
            canvas.drawText(lines.get(i), left, y, paint);
        }

        result.height = finalLineHeight * lineCount;
        result.lineCount = lineCount;

        return result;
    }

    /**
     * Both fields stay zero when nothing is drawn.
     */
    public static class DrawTextResult {
        public float height;
        public int lineCount;
    }

}
