/*
 * Keeps the largest text size it was given and, whenever the text, the size or the view's bounds
 * change, lays the text out at falling sizes until it fits the padded height.
 */
package nl.garsafen.smartstores.utils;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size it was given down to a floor, until the text
 * fits its bounds.
 */
public class AutoResizeTextView extends TextView {

    /**
     * In pixels, as resizeText sets sizes in COMPLEX_UNIT_PX.
     */
    private static final float MIN_TEXT_SIZE = 8;

    /**
     * Pixel size from getTextSize; the ceiling each resize starts from.
     */
    private float mMaxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // A size set from outside becomes the new ceiling.
        mMaxTextSize = getTextSize();
        resizeText(getWidth(), getHeight());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        resizeText(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText(w, h);
    }

    private void resizeText(int width, int height) {
        int textWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int textHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        // Before layout, width and height are 0, so nothing is done until onSizeChanged brings
        // real bounds.
        if (textWidth <= 0 || textHeight <= 0 || text == null || mMaxTextSize == 0) {
            return;
        }
        // Measures with a copy so the view's own paint keeps its size until the result is set.
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        // Steps down one pixel at a time: with a ceiling of 20 px and text that fits only at 17,
        // it tries 20, 19, 18, 17 and stops. Math.max keeps a ceiling like 8.5 from dropping below
        // the 8 px floor; text that still overflows at 8 stays at 8.
        while (size > MIN_TEXT_SIZE && heightAt(text, paint, textWidth, size) > textHeight) {
            size = Math.max(size - 1, MIN_TEXT_SIZE);
        }
        // Calls super so the override above does not replace the ceiling with this shrunk size.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private int heightAt(CharSequence text, TextPaint paint, int width, float size) {
        paint.setTextSize(size);
        // Wraps at the given width with normal line spacing and font padding included; the
        // layout's height is what must fit.
        StaticLayout layout = new StaticLayout(text, paint, width,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        return layout.getHeight();
    }
}
