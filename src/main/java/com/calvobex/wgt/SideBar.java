/*
 * Vertical letter index that maps a touch height to one of 27 symbols. It shows that symbol in the
 * optional overlay and jumps the attached list to the first row of that section. setListView and
 * setTextView must be called before touches have any effect beyond the background tint.
 */
package com.calvobex.wgt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

/**
 * A letter index (# and A-Z) beside a ListView. Touching a letter shows it in the overlay TextView
 * and scrolls the list to the first row whose "cpy" or "f_py" value starts with that letter ("#" for
 * rows not starting with A-Z).
 */
public class SideBar extends View {
	/**
	 * The order here sets both the draw order and which symbol a touch height maps to.
	 */
	private static final String LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView listView;
	private TextView textView;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFF666666);
		paint.setTextSize(12 * getResources().getDisplayMetrics().density);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Lifting or cancelling the touch clears the tint and hides the overlay, but the list
		// stays where it was scrolled.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setBackgroundColor(Color.TRANSPARENT);
			if (textView != null)
				textView.setVisibility(View.INVISIBLE);
			return true;
		}
		// Each symbol gets an equal band: at 540 px tall each band is 20 px, so y = 45 gives i =
		// 2, which is 'B'.
		int i = (int) (event.getY() * LETTERS.length() / getHeight());
		// Clamped so touches above or below the view map to '#' or 'Z'.
		char letter = LETTERS.charAt(Math.max(0, Math.min(LETTERS.length() - 1, i)));
		setBackgroundColor(0x33000000);
		if (textView != null) {
			textView.setText(String.valueOf(letter));
			textView.setVisibility(View.VISIBLE);
		}
		if (listView != null && listView.getAdapter() != null)
			scrollTo(listView.getAdapter(), letter);
		// Returning true for every action keeps move events coming while the finger slides.
		return true;
	}

	private void scrollTo(ListAdapter adapter, char letter) {
		for (int p = 0; p < adapter.getCount(); p++) {
			if (!(adapter.getItem(p) instanceof Map))
				continue;
			Map<?, ?> row = (Map<?, ?>) adapter.getItem(p);
			// A row with a "cpy" key is read by that key, otherwise by "f_py".
			Object value = row.containsKey("cpy") ? row.get("cpy") : row.get("f_py");
			// Stops at the first match; if no row starts with the letter, the list does not move.
			if (value != null && section(value.toString()) == letter) {
				listView.setSelection(p);
				return;
			}
		}
	}

	private static char section(String value) {
		// An empty value and any first character outside A-Z both map to '#'.
		char c = value.isEmpty() ? '#' : Character.toUpperCase(value.charAt(0));
		return c >= 'A' && c <= 'Z' ? c : '#';
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = (float) getHeight() / LETTERS.length();
		for (int i = 0; i < LETTERS.length(); i++)
			canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, h * i + (h + paint.getTextSize()) / 2, paint);
	}
}
