/*
 * Draws a scanning overlay around a caller-supplied rectangle: four dark bands mask the outside,
 * then either a result bitmap fills the rectangle or a grey rounded border and a second rectangle
 * are stroked. Boolean flags set from outside turn each edge and the second rectangle green.
 * Setters only store values, so the caller must invalidate the view for changes to show. A single
 * Paint is reused, with its colour and style reset before each drawing stage.
 */
package com.android.zcardcapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay that darkens the area outside the alignment rectangle and highlights
 * the touched edges and the MRZ rectangle.
 */
public final class ViewfinderView extends View {

    /**
     * Eight alpha steps indexed by scannerAlpha.
     */
    private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
    private final Paint paint;
    private final int maskColor;
    private final int resultColor;
    private final int frameColor;
    private final int laserColor;
    private int scannerAlpha;
    private Bitmap resultBitmap;
    private Rect frame;
    private Rect frameMRZ;
    /**
     * Each flag is read on every onDraw; the setters below do not trigger a redraw themselves.
     */
    private boolean isTouchedLeft = false, isTouchedUp = false, isTouchedRight = false, isTouchedDown = false, isTouchedMRZ = false;


    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize these once for performance rather than calling them every time in onDraw().
        paint = new Paint();
        getResources();
        // Mask colour used while no result bitmap is set; resultColor replaces it once one is.
        maskColor = 0x99000000;
        resultColor = 0xB0000000;
        frameColor = 0xFFCCCCCC;
        laserColor = 0xFF00FF00;
        scannerAlpha = 0;
    }

    public void setTouchedLeft(boolean touchedLeft) {
        isTouchedLeft = touchedLeft;
    }

    public void setTouchedUp(boolean touchedUp) {
        isTouchedUp = touchedUp;
    }

    public void setTouchedRight(boolean touchedRight) {
        isTouchedRight = touchedRight;
    }

    public void setTouchedDown(boolean touchedDown) {
        isTouchedDown = touchedDown;
    }

    public void setTouchedMRZ(boolean isTouchedMRZ) {
        this.isTouchedMRZ = isTouchedMRZ;
    }

    public void setFrame(Rect frame) {
        this.frame = frame;
    }

    public void setFrameMRZ(Rect frameMRZ) {
        this.frameMRZ = frameMRZ;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing, not even the mask, is drawn until setFrame has supplied a rectangle.
        if (frame == null) {
            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // The four bands tile the canvas around frame without overlap: full-width strips above and
        // below, and side strips only between frame.top and frame.bottom.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);
        if (resultBitmap != null) {
            // Draw the semi-transparent result bitmap over the scanning rectangle
            paint.setAlpha(160);
            // The setAlpha call above overrides the colour's alpha with 160, and the null source
            // rect scales the whole bitmap to fill frame.
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {

            // Draw the rounded frame border and the MRZ rectangle
            paint.setColor(frameColor);
            paint.setStrokeWidth(10);
            paint.setStyle(Paint.Style.STROKE);

            Rect inner = new Rect(frame.left, frame.top, frame.right, frame.bottom);
            RectF innerf = new RectF(inner);
            canvas.drawRoundRect(innerf, 10, 10, paint);

            // frameMRZ must already be set whenever frame is set and no result bitmap exists,
            // since it is drawn here without a null check.
            canvas.drawRect(frameMRZ, paint);

            // Advances the index through SCANNER_ALPHA, wrapping from 7 back to 0.
            scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;

            // Highlight the touched MRZ rectangle and edges
            paint.setColor(laserColor);
            if (isTouchedMRZ) {
                // The stroke style is still active here, so the MRZ outline turns green over the
                // grey one.
                canvas.drawRect(frameMRZ, paint);
            }

            // The edge bars below are filled 10px-thick strips centred on each edge and inset 10px
            // from the corners, e.g. left=100, top=200, bottom=800 gives a left bar from x 95 to
            // 105 and y 210 to 790.
            paint.setStyle(Paint.Style.FILL);

            if (isTouchedLeft) {
                canvas.drawRect((frame.left - 5), (frame.top + 10), (frame.left + 5), (frame.bottom - 10), paint);
            }
            if (isTouchedUp) {
                canvas.drawRect((frame.left + 10), (frame.top - 5), (frame.right - 10), (frame.top + 5), paint);
            }
            if (isTouchedRight) {
                canvas.drawRect((frame.right - 5), (frame.top + 10), (frame.right + 5), (frame.bottom - 10), paint);
            }
            if (isTouchedDown) {
                canvas.drawRect((frame.left + 10), (frame.bottom - 5), (frame.right - 10), (frame.bottom + 5), paint);
            }
        }
    }
}
