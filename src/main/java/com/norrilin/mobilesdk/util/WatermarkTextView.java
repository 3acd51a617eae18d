package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

/**
 * A TextView drawn turned by 90 degrees, to read along the long side of a portrait camera screen.
 * Width and height are measured swapped to match.
 */
public class WatermarkTextView extends TextView {

    public WatermarkTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are passed swapped so the text is laid out as if the view were turned. The
        // measured size is then swapped back to the view's own axes.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Moving to the right edge before rotating 90 degrees clockwise makes the text run top to
        // bottom along the right side.
        canvas.translate(getWidth(), 0);
        canvas.rotate(90);
        // Padding is applied after the rotation, so it acts in the text's own axes.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        // Only the text layout is drawn. TextView.onDraw is not called.
        getLayout().draw(canvas);
        canvas.restore();
    }
}
