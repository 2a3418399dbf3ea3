/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio, optionally inside a box taken
 * from a chosen ancestor view. The constructor reads XML attributes once: which dimensions are
 * fixed, the ancestor id, and the fractions of that ancestor's size to use. onMeasure then caps
 * the free space by that ancestor, scales the drawable's intrinsic size to fit, and hands exact
 * specs to ImageView's own measuring.
 */
package com.mivorio.dev800077.app920601;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	private final boolean fixWidth;
	private final boolean fixHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(
				attrs,
				R.styleable.AspectRatioImageView,
				defStyle, 0
		);

		// fixedDimensions is a bit set: bit 1 fixes width, bit 2 fixes height, so 3 sets both and 0
		// leaves plain ImageView measuring.
		fixWidth = ((a.getInt(R.styleable.AspectRatioImageView_fixedDimensions, 0) & 1) == 1);
		fixHeight = ((a.getInt(R.styleable.AspectRatioImageView_fixedDimensions, 0) & 2) == 2);
		// -1 means no ancestor, and onMeasure then skips the ancestor search.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);

		// These are fractions of the ancestor's size; if both stay at 1.0, the ancestor cap is
		// skipped even when parentViewId is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthType = MeasureSpec.getMode(widthMeasureSpec);
		int heightType = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		int pWidth = getPaddingLeft() + getPaddingRight();
		int pHeight = getPaddingTop() + getPaddingBottom();
		double div;
		// This is the space left for the drawable once padding is removed; every scaling branch
		// adds the padding back before calling super.
		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - pWidth;
		double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - pHeight;

		double modifiedWidth;
		double modifiedHeight;

		// Walks up the parent chain to the first ancestor whose id is parentViewId; a fixed layout
		// size wins over the measured one. For example, a 400px-wide ancestor with widthRatio 0.5
		// and 20px of padding caps desiredWidth at 180. The cap only shrinks the space.
		if ((parentViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			View v = (getParent() instanceof View) ? (View) getParent() : null;
			while (v != null) {
				if (v.getId() == parentViewId) {
					// We have our parent view
					ViewGroup.LayoutParams parentParams = v.getLayoutParams();
					if (parentParams != null) {
						double parentWidth = (parentParams.width > 0 ? parentParams.width : v.getMeasuredWidth()) * widthRatio;
						parentWidth -= pWidth;
						double parentHeight = (parentParams.height > 0 ? parentParams.height : v.getMeasuredHeight()) * heightRatio;
						parentHeight -= pHeight;
						if ((parentWidth > 0) && (desiredWidth > parentWidth)) {
							desiredWidth = parentWidth;
						}
						if ((parentHeight > 0) && (desiredHeight > parentHeight)) {
							desiredHeight = parentHeight;
						}
					}
					break;
				}
				v = (v.getParent() instanceof View) ? (View) v.getParent() : null;
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			// With both dimensions fixed, the drawable is scaled uniformly to fit the box: desired
			// 200x100 with an intrinsic 50x50 gives ratios 4 and 2, and the smaller, 2, makes it
			// 100x100. Intrinsic sizes of 0 or -1 fall back to plain measuring.
			if (fixWidth && fixHeight) {
				modifiedWidth = d.getIntrinsicWidth();
				modifiedHeight = d.getIntrinsicHeight();
				if ((modifiedWidth > 0d) && (modifiedHeight > 0d)) {
					double ratio =
							Math.min(
									Math.abs(desiredWidth / modifiedWidth),
									Math.abs(desiredHeight / modifiedHeight)
							);
					modifiedWidth *= ratio;
					modifiedHeight *= ratio;
					final int finalWidth = (int) (modifiedWidth + 0.5) + pWidth;
					final int finalHeight = (int) (modifiedHeight + 0.5) + pHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixWidth) {
				div = d.getIntrinsicWidth();
				if (div > 0d) {
					int finalHeight =
							(int) (((desiredWidth * d.getIntrinsicHeight()) / div) + 0.5)
									+ pHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) desiredWidth + pWidth, widthType),
							MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixHeight) {
				div = d.getIntrinsicHeight();
				if (div > 0d) {
					int finalWidth =
							(int) (((desiredHeight * d.getIntrinsicWidth()) / div) + 0.5)
									+ pWidth;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) desiredHeight + pHeight, heightType)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
