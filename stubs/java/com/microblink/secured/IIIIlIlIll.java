// Stand-in for com.microblink.secured.IIIIlIlIll of the microblink PDF417 SDK (no registry serves it; the name is
// the vendor's obfuscated one): the focus rectangle, outlining the central area the camera focuses on.
package com.microblink.secured;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class IIIIlIlIll extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IIIIlIlIll(Context context) {
        super(context);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /** The middle third of the view, where the camera's default focus area lies. */
    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / 3f;
        float h = getHeight() / 3f;
        canvas.drawRect(w, h, 2 * w, 2 * h, mPaint);
    }
}
