/*
 * Applies one fixed typeface to the text it covers, both when that text is measured and when it is
 * drawn, so the laid-out widths match the glyphs painted.
 */
package app.chart2;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.annotation.NonNull;

public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Typeface typeface) {
        super();
        this.typeface = typeface;
    }

    private void applyTypeface(Paint paint, Typeface tf) {
        paint.setTypeface(tf);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint textPaint) {
        applyTypeface(textPaint, typeface);
    }

    @Override
    public void updateMeasureState(@NonNull TextPaint textPaint) {
        applyTypeface(textPaint, typeface);
    }
}
