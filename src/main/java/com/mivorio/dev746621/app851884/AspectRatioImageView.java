/*
 * Sizes an image view from its drawable's aspect ratio. onMeasure takes the content bounds from
 * the measure specs minus padding, and can shrink them to a fraction of an ancestor with a given
 * id. It then forces exact specs that scale the drawable to fill the width, the height or both.
 * The fit mode, ancestor id and ratios are read once from XML attributes in the constructor.
 */
package com.mivorio.dev746621.app851884;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		int fitMode = array.getInt(R.styleable.AspectRatioImageView_fitMode, 0);
		// fitMode is a bit set: 1 fits the width, 2 fits the height, 3 does both, and 0 keeps
		// plain ImageView measuring.
		fitWidth = (fitMode & 1) == 1;
		fitHeight = (fitMode & 2) == 2;
		// -1 means no ratio ancestor, which turns off the search in onMeasure.
		ratioParentId = array.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, -1);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		array.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		// These bounds exclude padding, which is added back when the exact specs are built.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// The ancestor cap applies only when a ratio differs from 1. Example: an ancestor 400
		// wide, widthRatio 0.5 and padding 20 give pWidth 180, which replaces any larger maxWidth.
		if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View) getParent();
			while (parent != null) {
				if (parent.getId() == ratioParentId) {
					ViewGroup.LayoutParams parentLayout = parent.getLayoutParams();
					if (parentLayout != null) {
						double pWidth;
						// A positive layout width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's measured width is used
						// instead, and a result that is not positive leaves the bound unchanged.
						if (parentLayout.width > 0) {
							pWidth = (parentLayout.width * widthRatio) - paddingWidth;
						} else {
							pWidth = (parent.getMeasuredWidth() * widthRatio) - paddingWidth;
						}
						double pHeight;
						if (parentLayout.height > 0) {
							pHeight = (parentLayout.height * heightRatio) - paddingHeight;
						} else {
							pHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
						}

						if (pWidth > 0 && maxWidth > pWidth) {
							maxWidth = pWidth;
						}
						if (pHeight > 0 && maxHeight > pHeight) {
							maxHeight = pHeight;
						}

					}
					// The search stops at the first ancestor with the id, even if it has no layout
					// params.
					break;
				}
				// The root view's parent is not a View, and ends the search.
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}
				
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitWidth && fitHeight) {
				double intWidth = drawable.getIntrinsicWidth();
				double intHeight = drawable.getIntrinsicHeight();

				if (intWidth > 0.0 && intHeight > 0.0) {

					// This is a uniform scale that fits both bounds. Example: max 300x300 with a
					// 100x50 drawable gives scale = min(3, 6) = 3, so 300x150.
					double scale = Math.min(Math.abs(maxWidth / intWidth), Math.abs(maxHeight / intHeight));
					
					intWidth = (scale * intWidth);
					intHeight = (scale * intHeight);
					
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					double ww = intWidth + 0.5;
					double hh = intHeight + 0.5;
					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) ww + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) hh + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size, such as color drawables reporting -1,
					// fall back to default measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) {
				double intWidth = drawable.getIntrinsicWidth();
				if (intWidth > 0.0) {
					// The width spec passes through unchanged and the height follows the
					// drawable's ratio. Example: maxWidth 200 with a 100x50 drawable gives h =
					// 100.
					double h = (maxWidth * drawable.getIntrinsicHeight()) / intWidth;
					super.onMeasure(
							widthMeasureSpec, 
							MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				double intHeight = drawable.getIntrinsicHeight();
				if (intHeight > 0.0) {
					// This mirrors the width case: a maxHeight of 100 with a 100x50 drawable gives
					// w = 200.
					double w = ((maxHeight * drawable.getIntrinsicWidth())  / intHeight);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingWidth, MeasureSpec.EXACTLY), 
							heightMeasureSpec);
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
