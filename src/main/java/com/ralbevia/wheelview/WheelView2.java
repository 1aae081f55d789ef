package com.ralbevia.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.ralbevia.main.R;

/**
 * The wheel picker used by the library's dialogs: a TosGallery that marks its middle row with
 * a line above and below.
 */
public class WheelView2 extends TosGallery {
	private final Paint mLine = new Paint();

	public WheelView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLine.setColor(context.getResources().getColor(R.color.cu_cr_blue1));
		// At least one pixel, so the line shows on low-density screens.
		mLine.setStrokeWidth(Math.max(1f, Utils.pixelToDp(context, 1)));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getChildCount() == 0) {
			return;
		}
		int rowHeight = getChildAt(0).getHeight();
		// Adding getScrollY keeps the lines fixed on screen while the rows scroll.
		float top = getScrollY() + (getHeight() - rowHeight) / 2f, bottom = top + rowHeight;
		canvas.drawLine(0, top, getWidth(), top, mLine);
		canvas.drawLine(0, bottom, getWidth(), bottom, mLine);
	}
}
