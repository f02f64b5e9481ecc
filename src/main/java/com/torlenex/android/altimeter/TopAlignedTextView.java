package com.torlenex.android.altimeter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * This class is a subclass of TextView, and draws the text
 * aligned to the left and top boundary of its bounding
 * rectangle. Note that the class draws the text as a
 * single line.
 */
public class TopAlignedTextView extends TextView {
    private final Paint paint = new Paint();
    private final Rect textBounds = new Rect();

    /**
     * Same constructor as {@link TextView#TextView(Context)}.
     */
    public TopAlignedTextView(final Context context) {

        this(context, null);
    }

    public TopAlignedTextView(
            final Context context,
            final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopAlignedTextView(
            final Context context,
            final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs);
    }

    /**
     * Note this {@link TargetApi} is needed to use {@link TextView#TextView(Context, AttributeSet,
     * int, int)},
     * which is only available for API 21 and above.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TopAlignedTextView(
            final Context context,
            final AttributeSet attrs,
            final int defStyleAttr,
            final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    /**
     * Hook for reading the {@code attrs}; currently does nothing.
     */
    private void initAttributes(final Context context, final AttributeSet attrs) {

    }

    private String measureText() {
        final String text = this.getText().toString();
        final int textLength = text.length();

        this.paint.setTextSize(this.getTextSize());
        this.paint.getTextBounds(text, 0, textLength, this.textBounds);

        // For empty text, collapse the bounds to zero width.
        if (textLength == 0) {
            this.textBounds.right = this.textBounds.left;
        }
        return text;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final String text = this.measureText();

        final int bbLeft = this.textBounds.left;
        final int bbBottom = this.textBounds.bottom;

        this.textBounds.offset(
                -bbLeft + this.getPaddingLeft(),
                -this.textBounds.top + this.getPaddingTop());

        this.paint.setAntiAlias(true);
        this.paint.setColor(getCurrentTextColor());

        canvas.drawText(
                // The text to draw
                text,
                // The x coordinate is the text's bounding box's left bound.
                -bbLeft + this.getPaddingLeft(),
                // The y coordinate puts the top of the text at the top padding.
                this.textBounds.bottom - bbBottom,
                // Finally the text paint object.
                this.paint);
    }

    @Override
    protected void onMeasure(
            final int widthMeasureSpec,
            final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        this.measureText();

        // 1px padding.
        final int adjustedTextWidth =
                this.textBounds.width() + 1 + this.getPaddingLeft() + this.getPaddingRight();
        // 1px padding.
        final int adjustedTextHeight = -this.textBounds.top + 1 + this.textBounds.bottom +
                this.getPaddingTop() + this.getPaddingBottom();
        this.setMeasuredDimension(adjustedTextWidth, adjustedTextHeight);
    }

}
