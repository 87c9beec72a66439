/*
 * Draws a track with a highlighted span between two round thumbs and lets touch drag either thumb,
 * telling a listener the selected pair at every step. Both selections are kept as fractions of the
 * absolute range: toNormalized and toValue convert between fractions and values of T, and
 * toScreenX and toNormalizedX convert between fractions and pixels, with one thumb radius of
 * margin at each end. onTouchEvent picks a thumb on ACTION_DOWN and keeps it in mDraggingMinThumb
 * until ACTION_UP or ACTION_CANCEL, and onDraw reads that same field to shade the thumb being
 * held.
 */
package com.garsalix.Utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between an absolute minimum and maximum. The min
 * thumb never passes the max thumb.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private final T mAbsoluteMin, mAbsoluteMax;
	private final double mMin, mMax;
	// selected values as fractions 0..1 of the range
	private double mNormalizedMin = 0d, mNormalizedMax = 1d;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mThumbRadius;
	/**
	 * null while no drag is under way, TRUE while the min thumb is held and FALSE while the max
	 * thumb is held.
	 */
	private Boolean mDraggingMinThumb = null;
	private OnRangeSeekBarChangeListener<T> mListener;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		mAbsoluteMin = absoluteMinValue;
		mAbsoluteMax = absoluteMaxValue;
		mMin = absoluteMinValue.doubleValue();
		mMax = absoluteMaxValue.doubleValue();
		// The radius is 12 density-independent pixels. It also sets the end margins of the track
		// and, in onMeasure, the view height.
		mThumbRadius = 12 * context.getResources().getDisplayMetrics().density;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		mListener = listener;
	}

	private T getSelectedMinValue() {
		return toValue(mNormalizedMin);
	}

	private T getSelectedMaxValue() {
		return toValue(mNormalizedMax);
	}

	public void setSelectedMinValue(T value) {
		// A value above the selected max puts both thumbs at the max fraction.
		mNormalizedMin = Math.min(toNormalized(value), mNormalizedMax);
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		mNormalizedMax = Math.max(toNormalized(value), mNormalizedMin);
		invalidate();
	}

	private double toNormalized(T value) {
		// With equal bounds there is nothing to divide by, so every value maps to fraction 0.
		if (mMax == mMin) return 0d;
		// Example: bounds 10..50 and value 30 give (30 - 10) / 40 = 0.5. Values outside the bounds
		// clamp to 0 or 1.
		return Math.max(0d, Math.min(1d, (value.doubleValue() - mMin) / (mMax - mMin)));
	}

	@SuppressWarnings("unchecked")
	private T toValue(double normalized) {
		// Example with Integer bounds 0..100: fraction 0.505 gives v = 50.5, which rounds to 51.
		// Float and Long also get boxes of their own type, and any other T gets a Double.
		double v = mMin + normalized * (mMax - mMin);
		if (mAbsoluteMin instanceof Float) return (T) Float.valueOf((float) v);
		if (mAbsoluteMin instanceof Integer) return (T) Integer.valueOf((int) Math.round(v));
		if (mAbsoluteMin instanceof Long) return (T) Long.valueOf(Math.round(v));
		return (T) Double.valueOf(v);
	}

	private float toScreenX(double normalized) {
		// Example: a width of 300 and a radius of 12 leave a 276-pixel track starting at x = 12,
		// so fraction 0.5 lands at 12 + 138 = 150.
		return (float) (mThumbRadius + normalized * (getWidth() - 2 * mThumbRadius));
	}

	private double toNormalizedX(float x) {
		float width = getWidth() - 2 * mThumbRadius;
		// Before layout the width is 0 and the track width is negative, so every touch maps to
		// fraction 0.
		if (width <= 0) return 0d;
		return Math.max(0d, Math.min(1d, (x - mThumbRadius) / width));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width constraint the bar asks for 200 pixels. The height is three thumb radii.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, (int) (mThumbRadius * 3));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cy = getHeight() / 2f;
		mPaint.setStrokeWidth(mThumbRadius / 3);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawLine(mThumbRadius, cy, getWidth() - mThumbRadius, cy, mPaint);
		float minX = toScreenX(mNormalizedMin), maxX = toScreenX(mNormalizedMax);
		mPaint.setColor(0xFF1565C0);
		canvas.drawLine(minX, cy, maxX, cy, mPaint);
		// the thumb being dragged is drawn darker
		mPaint.setColor(Boolean.TRUE.equals(mDraggingMinThumb) ? 0xFF0D47A1 : 0xFF42A5F5);
		canvas.drawCircle(minX, cy, mThumbRadius, mPaint);
		mPaint.setColor(Boolean.FALSE.equals(mDraggingMinThumb) ? 0xFF0D47A1 : 0xFF42A5F5);
		canvas.drawCircle(maxX, cy, mThumbRadius, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// the nearer thumb is taken; on a tie, the one that can still move toward the touch
			float toMin = Math.abs(x - toScreenX(mNormalizedMin)), toMax = Math.abs(x - toScreenX(mNormalizedMax));
			// Example: thumbs at 100 and 200 and a touch at 140 give 40 < 60, so the min thumb is
			// taken. With both thumbs at 150, a touch at 150 ties and, since it is not left of
			// them, takes the max thumb.
			mDraggingMinThumb = toMin < toMax || (toMin == toMax && x < toScreenX(mNormalizedMin));
			// This keeps a scrolling parent from taking over the gesture while a thumb is dragged.
			getParent().requestDisallowInterceptTouchEvent(true);
			moveThumb(x);
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves count only after this view has received an ACTION_DOWN.
			if (mDraggingMinThumb != null) moveThumb(x);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDraggingMinThumb != null) moveThumb(x);
			mDraggingMinThumb = null;
			invalidate();
			break;
		}
		return true;
	}

	private void moveThumb(float x) {
		double normalized = toNormalizedX(x);
		// This is reached only with mDraggingMinThumb set. The moved thumb stops at the other
		// thumb, which stays where it is.
		if (mDraggingMinThumb) mNormalizedMin = Math.min(normalized, mNormalizedMax);
		else mNormalizedMax = Math.max(normalized, mNormalizedMin);
		invalidate();
		// The listener hears every step of a drag, not only its end, with both fractions converted
		// back to T.
		if (mListener != null) mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
	}
}
