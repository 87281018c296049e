package com.mivorio.dev260045.app438101;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A more powerful {@link RecyclerView.ItemDecoration ItemDecoration} class that might fit
 * the needs of some UIs.  The adapter is responsible for having its
 * {@link RecyclerView.ViewHolder ViewHolder} implement
 * {@link com.mivorio.dev260045.app438101.SelectiveDividerItemDecoration.DividerAware DividerAware} to decide
 * if it should get a divider. Extra spacing is added before the first and after the last item.
 */

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	private Drawable divider;
	private int orientation;
	private boolean fallbackDivider;
	private boolean skipFirst;
	private int dividerPadding;
	private int spacing;

	/**
	 * Implemented by {@link RecyclerView.ViewHolder ViewHolder}s to decide if a divider
	 * should be drawn for that ViewHolder.
	 */
	public interface DividerAware {
		/**
		 * Returns a flag for if this {@link RecyclerView.ViewHolder ViewHolder} should
		 * have a divider drawn before it.
		 *
		 * @return Return true if a divider line should be drawn before this view.
		 */
		boolean isDividerEnabled();
	}

	/**
	 * Creating a divider against a theme's listDivider attribute.  This acquires the drawable
	 * from the theme and proceeds through configuration.
	 *
	 * @param context     A context to load the resources from.
	 * @param attributeSet The parameters of the RecyclerView being decorated.
	 * @param orientation {@link LinearLayoutManager#HORIZONTAL horizontal}
	 *            or {@link LinearLayoutManager#VERTICAL vertical}
	 */
	public SelectiveDividerItemDecoration(Context context, AttributeSet attributeSet, int orientation) {
		// The divider and its size come from the theme's listDivider. The dividerPadding set below
		// is used as extra offset before an item with a divider.
		TypedArray attributes = context.obtainStyledAttributes(attributeSet, new int[]{android.R.attr.listDivider});
		divider = attributes.getDrawable(0);
		attributes.recycle();
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		skipFirst = true;
		dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		spacing = dividerPadding;
	}

	private boolean shouldDrawDivider(View child, RecyclerView parent) {
		RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
		if (viewHolder instanceof DividerAware) {
			boolean dividerEnabled = ((DividerAware) viewHolder).isDividerEnabled();
			return dividerEnabled;
		}
		// A holder that does not implement DividerAware gets fallbackDivider, which is never set
		// here and so stays false.
		return fallbackDivider;
	}

	@Override
	public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildLayoutPosition(view);
		int itemCount = parent.getAdapter().getItemCount();
		int firstAdd = 0;
		int lastAdd = 0;
		// With skipFirst set, the leading spacing goes on position 1 instead of 0. The trailing
		// spacing goes on the last item unless that item already took the leading spacing.
		if (position == (skipFirst ? 1 : 0))
			firstAdd = spacing;
		else if (position == parent.getAdapter().getItemCount() - 1)
			lastAdd = spacing;
		// Only draw a divider for children past the first child
		if (position > 0) {
			if (shouldDrawDivider(view, parent)) {
				// An item with a divider reserves the divider's size plus dividerPadding before
				// it. For example, with a divider of 1 px, padding of 16 px and spacing of 16 px,
				// position 1 gets a top offset of 16 + 16 + 1 = 33 px.
				firstAdd += dividerPadding;
				if (orientation == LinearLayoutManager.VERTICAL) {
					// This value is overwritten by the next call.
					rect.set(0, divider.getIntrinsicHeight(), 0, 0);
					rect.set(0, firstAdd + divider.getIntrinsicHeight(), 0, lastAdd);
				} else {
					rect.set(divider.getIntrinsicWidth(), 0, 0, 0);
					rect.set(firstAdd + divider.getIntrinsicWidth(), 0, lastAdd, 0);
				}

			} else if (orientation == LinearLayoutManager.VERTICAL)
				rect.set(0, firstAdd, 0, lastAdd);
			else
				rect.set(firstAdd, 0, lastAdd, 0);
		} else if (orientation == LinearLayoutManager.VERTICAL)
			rect.set(0, firstAdd, 0, lastAdd);
		else
			rect.set(firstAdd, 0, lastAdd, 0);
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			int dividerLeft = parent.getPaddingLeft();
			int dividerRight = parent.getWidth() - parent.getPaddingRight();
			int childCount = parent.getChildCount();
			int dividerHeight = divider.getIntrinsicHeight();
			// Dividers start at the second visible child, which matches the offsets reserved only
			// for positions after 0.
			for (int i = 1; i < childCount; i++) {
				View view = parent.getChildAt(i);
				if (shouldDrawDivider(view, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
					// Translation is rounded to the nearest pixel, so the divider follows the
					// child while it animates.
					int dividerTop = view.getTop() - params.topMargin + (int) (view.getTranslationY() + 0.5f);
					int dividerBottom = dividerTop + dividerHeight;
					divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
					divider.draw(canvas);
				}
			}
		} else {
			int dividerTop = parent.getPaddingTop();
			int dividerBottom = parent.getHeight() - parent.getPaddingBottom();
			int childCount = parent.getChildCount();
			int dividerWidth = divider.getIntrinsicWidth();
			for (int i = 1; i < childCount; i++) {
				View view = parent.getChildAt(i);
				if (shouldDrawDivider(view, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
					int dividerLeft = view.getLeft() - params.leftMargin + (int) (view.getTranslationX() + 0.5f);
					int dividerRight = dividerLeft + dividerWidth;
					divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
					divider.draw(canvas);
				}
			}
		}
	}
}
