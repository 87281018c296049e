/*
 * Paints one drawable over the edge strips of this layout that are covered by system window
 * insets, leaving the children to draw normally underneath. fitSystemWindows stores the insets and
 * enables drawing when a drawable exists, draw then paints the strips after the children, and the
 * attach and detach hooks link the drawable to this view.
 */
package com.mivorio.dev260045.app438101;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Custom FrameLayout that maintains a scrim around its edges using a drawable resource,
 * sized by the system window insets.
 */

public class ScrimInsetsFrameLayout extends FrameLayout {
	private Rect scrimBounds = new Rect();
	private Drawable scrimDrawable;
	private Rect insets;

	private InsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		readAttributes(context, attributeSet, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet, int defaultStyleId) {
		super(context, attributeSet, defaultStyleId);
		readAttributes(context, attributeSet, defaultStyleId);
	}

	private void readAttributes(Context context, AttributeSet attributeSet, int defaultStyleId) {
		// Index 0 of the styleable is read as the scrim drawable; drawing is switched off here and
		// only turned back on in fitSystemWindows once insets arrive and a drawable exists.
		TypedArray attributes = context.obtainStyledAttributes(attributeSet,
				AppResources.Styleables.ScrimInsetsFrameLayout, defaultStyleId, 0);
		if (attributes != null) {
			scrimDrawable = attributes.getDrawable(0);
			attributes.recycle();
			setWillNotDraw(true);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null) {
			if (scrimDrawable != null) {
				int savedCount = canvas.save();
				// Offsetting by the scroll position pins the strips to the visible edges when
				// content scrolls; restoreToCount afterwards undoes the shift.
				canvas.translate(getScrollX(), getScrollY());
				// Top
				scrimBounds.set(0, 0, width, insets.top);
				scrimDrawable.setBounds(scrimBounds);
				scrimDrawable.draw(canvas);
				// Bottom
				scrimBounds.set(0, height - insets.bottom, width, height);
				scrimDrawable.setBounds(scrimBounds);
				scrimDrawable.draw(canvas);
				// Left
				scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
				scrimDrawable.setBounds(scrimBounds);
				scrimDrawable.draw(canvas);
				// Right
				scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
				scrimDrawable.setBounds(scrimBounds);
				scrimDrawable.draw(canvas);
				canvas.restoreToCount(savedCount);
			}
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect rect) {
		// The insets are copied into a new Rect, and super is never called, so they are not turned
		// into padding; returning true marks them as consumed.
		insets = new Rect(rect);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Lets the drawable request redraws of this view, which animated or state-changing
			// drawables need.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback callback) {
		insetsCallback = callback;
	}

	/**
	 * The callback to owners when insets change.
	 */
	public interface InsetsCallback {
	}
}
