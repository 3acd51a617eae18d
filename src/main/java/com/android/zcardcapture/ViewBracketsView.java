package com.android.zcardcapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay on the card camera: four corner brackets around the area where the card is to be held.
 * The screen is portrait and the card is held across it, so the area's long side runs down the
 * screen; ratio is the card's height over its width (e.g. 0.637 for an ID-1 card).
 */
public class ViewBracketsView extends View {

	private final float ratio;
	private final Paint paint;

	public ViewBracketsView(Context context, AttributeSet attrs, float ratio) {
		super(context, attrs);
		this.ratio = ratio;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// Worked example for a 1080 x 1500 view with ratio 0.637: areaWidth is 918 and areaHeight
		// is 918 / 0.637 = 1441. That exceeds 0.9 * 1500 = 1350, so the area is capped at 1350
		// high and 1350 * 0.637 = 860 wide.
		float areaWidth = width * 0.85f;
		float areaHeight = areaWidth / ratio;
		if (areaHeight > height * 0.9f) {
			areaHeight = height * 0.9f;
			areaWidth = areaHeight * ratio;
		}
		// The area is centred both ways. Each bracket corner sits exactly on the area's edge.
		float left = (width - areaWidth) / 2;
		float top = (height - areaHeight) / 2;
		float right = left + areaWidth;
		float bottom = top + areaHeight;
		// Both arms of every bracket are a sixth of the area width, including the vertical arms.
		float arm = areaWidth / 6;

		canvas.drawLine(left, top, left + arm, top, paint);
		canvas.drawLine(left, top, left, top + arm, paint);
		canvas.drawLine(right, top, right - arm, top, paint);
		canvas.drawLine(right, top, right, top + arm, paint);
		canvas.drawLine(left, bottom, left + arm, bottom, paint);
		canvas.drawLine(left, bottom, left, bottom - arm, paint);
		canvas.drawLine(right, bottom, right - arm, bottom, paint);
		canvas.drawLine(right, bottom, right, bottom - arm, paint);
	}
}
