// Stand-in for com.microblink.view.viewfinder.quadview.QuadViewManager of the microblink PDF417 SDK (no registry
// serves it): draws the viewfinder quad and moves it, animated, between its preset place and a detected barcode.
package com.microblink.view.viewfinder.quadview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import com.microblink.detectors.quad.QuadDetectorResult;

import java.util.Arrays;

public class QuadViewManager {

    private final QuadView mView;
    private int mAnimationDuration = 200;
    private ValueAnimator mAnimator;

    QuadViewManager(Context context, QuadViewPreset preset) {
        mView = new QuadView(context, preset);
    }

    View getView() {
        return mView;
    }

    public void setAnimationDuration(int animationDuration) {
        mAnimationDuration = animationDuration;
    }

    public void animateQuadToDefaultPosition() {
        animateTo(mView.defaultCorners());
    }

    public void animateQuadToDetectionPosition(QuadDetectorResult detectorResult) {
        animateTo(detectorResult.getCorners());
    }

    /** Runs the action once the quad has stopped moving (at once if it is still). */
    public void runAfterAnimation(final Runnable action) {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    action.run();
                }
            });
        } else {
            action.run();
        }
    }

    private void animateTo(PointF[] target) {
        if (Arrays.equals(target, mView.mTarget)) {
            return;
        }
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        final PointF[] from = mView.mCorners;
        mView.mTarget = target;
        if (from == null || mAnimationDuration <= 0) {
            mView.setCorners(target);
            return;
        }
        final PointF[] to = target;
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(mAnimationDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                PointF[] corners = new PointF[4];
                for (int i = 0; i < 4; i++) {
                    corners[i] = new PointF(from[i].x + (to[i].x - from[i].x) * t, from[i].y + (to[i].y - from[i].y) * t);
                }
                mView.setCorners(corners);
            }
        });
        mAnimator.start();
    }

    private static class QuadView extends View {

        private final QuadViewPreset mPreset;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private PointF[] mCorners;
        private PointF[] mTarget;

        QuadView(Context context, QuadViewPreset preset) {
            super(context);
            mPreset = preset;
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        }

        PointF[] defaultCorners() {
            float l = mPreset.left * getWidth();
            float t = mPreset.top * getHeight();
            float r = mPreset.right * getWidth();
            float b = mPreset.bottom * getHeight();
            return new PointF[] {new PointF(l, t), new PointF(r, t), new PointF(r, b), new PointF(l, b)};
        }

        void setCorners(PointF[] corners) {
            mCorners = corners;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (mTarget == null || Arrays.equals(mTarget, mCorners)) {
                mTarget = defaultCorners();
                setCorners(mTarget);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mCorners == null) {
                return;
            }
            for (int i = 0; i < 4; i++) {
                PointF a = mCorners[i];
                PointF b = mCorners[(i + 1) % 4];
                canvas.drawLine(a.x, a.y, b.x, b.y, mPaint);
            }
        }
    }
}
