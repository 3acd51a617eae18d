// Stand-in for com.microblink.view.viewfinder.PointSetView of the microblink PDF417 SDK (no registry serves it):
// marks the points of the latest detection over the camera preview.
package com.microblink.view.viewfinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.microblink.hardware.orientation.Orientation;

public class PointSetView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private PointF[] mPoints = new PointF[0];

    /** Points arrive in view coordinates, already turned for the host orientation, so it is not needed here. */
    public PointSetView(Context context, AttributeSet attrs, Orientation hostOrientation) {
        super(context, attrs);
        mPaint.setColor(Color.GREEN);
        mRadius = 3 * context.getResources().getDisplayMetrics().density;
    }

    /** The points to mark; none clears the marks. */
    public void setPoints(PointF[] points) {
        mPoints = points == null ? new PointF[0] : points;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (PointF point : mPoints) {
            canvas.drawCircle(point.x, point.y, mRadius, mPaint);
        }
    }
}
