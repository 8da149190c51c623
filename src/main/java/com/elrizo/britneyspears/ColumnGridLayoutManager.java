package com.elrizo.britneyspears;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens, picks the column count whose width on this view comes closest to the screen
 * width divided by the requested span count. Elsewhere the requested count is kept.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{

	/**
	 * Weak, so the manager does not hold on to a RecyclerView that has been detached. It is
	 * cleared on detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	protected int spanCount;

	/**
	 * One-shot listener: it removes itself, then recalculates once the view has a width.
	 */
	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanCountListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout()
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
			//noinspection deprecation
			recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
		else
		{
			recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
		ColumnGridLayoutManager.super
			.setSpanCount(calculateSpanCount(spanCount));
	}
}

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// Remembers the last requested count, which calculateSpanCount uses as its minimum. The
		// calculated counts bypass this, so they never replace the request.
		this.spanCount = spanCount;
	}

	/**
	 * Returns its input unchanged when the view is detached, has zero width, or the screen is not
	 * large. The input must be at least 1. Only counts from the input up to input + 8 are tried.
	 */
	final protected int calculateSpanCount(int newSpanCount)
	{
		int minSpanCount = newSpanCount;
		RecyclerView recyclerView = recyclerViewRef.get();
		if(recyclerView == null)
		{
			return minSpanCount; //------>>>
		}
		if(recyclerView.getWidth() == 0)
		{
			// view isn't laid out yet - wait until it is
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanCountListener(recyclerView));
			return minSpanCount; //------>>>
		}
		Context context = recyclerView.getContext();
		if(!DeviceUtils.isLargeScreen(context))
		{
			return minSpanCount; //------>>>
		}

		// target column width = screen width divided by the requested span count;
		// pick the span count whose column width on this view comes closest to it
		int totalWidthPX = recyclerView.getWidth();
		// Example: screen 1200 px with a request of 3 gives a target of 400 px. On a 1600 px view,
		// 3 columns give 533 px (off by 133), 4 give 400 px (off by 0) and 5 give 320 px (off by
		// 80), so the search stops and returns 4.
		int targetWidthPX = DeviceUtils.screenWidth(context) / minSpanCount;
		int maxDeviation = Integer.MAX_VALUE;
		int lastDeviation = Integer.MAX_VALUE;
		for(int ix = 0, max = 9; ix < max; ++ix)
		{
			int rowColumnCount = minSpanCount + ix;
			int compWidthPX = totalWidthPX / rowColumnCount;
			int deviationPX = Math.abs(compWidthPX - targetWidthPX); // always >= 0
			// A strict comparison keeps the smaller count when two deviations are equal.
			if(deviationPX < maxDeviation)
			{
				// found better match - remember this one
				maxDeviation = deviationPX;
				newSpanCount = rowColumnCount;

			} else if(deviationPX > lastDeviation)
			{
				// deviation is growing again, stop searching
				break;
			}
			lastDeviation = deviationPX;
		}

		return newSpanCount;
	}
}
