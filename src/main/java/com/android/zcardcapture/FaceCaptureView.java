/*
 * Draws a full-screen face-capture overlay: a dark mask with an oval cut-out centred on the view,
 * an optional red rectangle, and instruction text. Paints, margins and strings are read once from
 * the SDK controller singleton at construction, so later changes there do not reach an existing
 * view. Callers pass the rectangle through setFrame and then call drawTouchLine, which only
 * invalidates. onDraw recomputes the oval from the canvas size on every pass.
 */
package com.android.zcardcapture;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;

public final class FaceCaptureView extends View {
    private static final String TAG = FaceCaptureView.class.toString();
    private Path mPath = new Path();
    private Paint mTransparentPaint;
    private Paint mSemiBlackPaint;
    private Paint paint;
    private Paint clearPaint;
    private Rect frame;
    private Rect oldFrame;
    private float textLeft;
    private float textTop;
    private Paint textPaint;
    private String instructionText;
    private float subtextLeft;
    private float subtextTop;
    private Paint subtextPaint;
    private String subInstructionText;

    public FaceCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        mTransparentPaint = new Paint();
        mTransparentPaint.setColor(Color.TRANSPARENT);
        mTransparentPaint.setStrokeWidth(1000);
        mSemiBlackPaint = new Paint();
        mSemiBlackPaint.setColor(Color.TRANSPARENT);
        mSemiBlackPaint.setStrokeWidth(1000);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        // Red 30px anti-aliased outline used for the rectangle passed to setFrame.
        paint.setStrokeWidth(30);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setStyle(Paint.Style.STROKE);
        clearPaint.setStrokeWidth(30);

        // A null paint or null text taken from the singleton disables the matching drawing step in
        // onDraw.
        NorrilinAndroidMobileSDKController norrilinAndroidMobileSDKController = NorrilinAndroidMobileSDKController.getInstance();
        textLeft = norrilinAndroidMobileSDKController.getInstructionMarginLeft();
        textTop = norrilinAndroidMobileSDKController.getInstructionMarginTop();
        textPaint = norrilinAndroidMobileSDKController.getInstructionPaint();
        instructionText = norrilinAndroidMobileSDKController.getInstructionText();
        subtextLeft = norrilinAndroidMobileSDKController.getSubInstructionMarginLeft();
        subtextTop = norrilinAndroidMobileSDKController.getSubInstructionMarginTop();
        subtextPaint = norrilinAndroidMobileSDKController.getSubInstructionPaint();
        subInstructionText = norrilinAndroidMobileSDKController.getSubInstructionText();
    }

    /**
     * Stores the rectangle without requesting a redraw, so call drawTouchLine afterwards to show
     * it; a null or empty rectangle hides both the red outline and the sub-instruction.
     */
    public void setFrame(Rect frame) {
        this.frame = frame;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Any exception raised while drawing is caught and ignored, so the rest of that pass is
        // simply not drawn.
        try {
            if (frame != null && !frame.isEmpty()) {
                oldFrame = frame;
                canvas.drawRect(frame, paint);
            }

            int width = canvas.getWidth();
            int height = canvas.getHeight();

            int minValue = Math.min(width, height);

            // The oval is 90% of the shorter canvas side wide and 1.5 times that tall, or 1.2
            // times on tablets; for a 1080x1920 canvas this gives 972 by 1458 at x=54, y=231, and
            // on a tablet the height becomes about 1166.
            float newWidth = (float) (minValue*0.90);
            float newHeight = (float) (newWidth*1.5);

            if (isTabletDevice(getContext())) {
                newHeight = (float) (newWidth*1.20);
            }

            float x = (width - newWidth)/2;
            float y = (height - newHeight)/2;

            final RectF ovalOut = new RectF(x, y, x + newWidth, y + newHeight);

            // Darken everything outside the face oval
            mPath.reset();
            mPath.addOval(ovalOut, Path.Direction.CW);
            // INVERSE_EVEN_ODD makes the path cover everything outside the oval, so after clipPath
            // the drawColor below fills only the surround with semi-transparent black.
            mPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

            canvas.drawOval(ovalOut, mTransparentPaint);
            // The clip stays in force for the rest of onDraw, so any instruction text that falls
            // inside the oval is not shown.
            canvas.clipPath(mPath);
            canvas.drawColor(Color.parseColor("#A6000000"));

            if (instructionText != null && textPaint != null) {
                // The regex splits on newline characters; blank or whitespace-only lines are
                // skipped without adding vertical space.
                String[] lineList = instructionText.split("\\n");
                float lineStartingY = textTop;
                for (int i = 0; i < lineList.length; i++) {
                    if (lineList[i] == null || lineList[i].trim().equals("")) {
                        continue;
                    }

                    canvas.drawText(lineList[i], textLeft, lineStartingY, textPaint);
                    Rect rect = new Rect();
                    textPaint.getTextBounds(lineList[i], 0, lineList[i].length(), rect);
                    // Each drawn line moves the baseline down by its measured bounds height plus
                    // 5px, e.g. from textTop=100 with a 40px-tall line the next baseline is 145.
                    lineStartingY = lineStartingY + rect.height() + 5;
                }
            }

            // The sub-instruction appears only while a non-empty frame is set.
            if (frame != null && !frame.isEmpty() && subInstructionText != null && subtextPaint != null) {
                canvas.drawText(subInstructionText, subtextLeft, subtextTop, subtextPaint);
            }
        } catch (Exception e) {}
    }

    /**
     * Only requests a redraw; onDraw runs later on the UI thread, not inside this call.
     */
    public void drawTouchLine() {
        try {
            invalidate();
        } catch (Exception e) {}
    }

    /**
     * True when the screen size bucket is large or larger, which switches the oval to the shorter
     * 1.2 height ratio.
     */
    public static boolean isTabletDevice(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
