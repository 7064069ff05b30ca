/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio, using XML attributes read
 * once in the constructor. onMeasure first shrinks the space from the measure specs to a fraction
 * of a chosen ancestor's size. It then uses the fit flags either to scale the drawable to fit both
 * sides or to derive one side from the other, and passes exact specs to ImageView.onMeasure. With
 * no drawable, no usable intrinsic size or no fit flag set, ImageView gets the specs unchanged.
 */
package com.dordalio.songs.ikhits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Set from bit 0x1 of aspectFit, while bit 0x2 sets measureByHeight; a value of 3 sets both,
	 * which fits the image inside both sides.
	 */
	private final boolean measureByWidth;
	private final boolean measureByHeight;
	/**
	 * Resource id of the ancestor whose size limits this view; it is -1 when the attribute is
	 * absent, which turns the limit off.
	 */
	private final int parentId;
	/**
	 * Fractions of the ancestor's width and height to allow; both default to 1.0, and the ancestor
	 * limit applies only when at least one differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		
		// defStyle is passed as the default style attribute; recycle below returns the TypedArray
		// once all five values are copied into final fields.
		final TypedArray ta = context.obtainStyledAttributes(attrs, 
				R.styleable.AspectRatioImageView, defStyle, 0);

		measureByWidth = ((ta.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 0x1) ==  0x1);
		measureByHeight = ((ta.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 0x2) ==  0x2);
		parentId = ta.getResourceId(R.styleable.AspectRatioImageView_aspectParent, -1);
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// set the dimensions

		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		final int paddingTop = getPaddingTop();
		final int paddingBottom = getPaddingBottom();
		final double paddingWidth = paddingLeft + paddingRight;
		final double paddingHeight = paddingTop + paddingBottom;
		// Space left for the image itself; the padding is added back when the exact specs are
		// built.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		if ((parentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			View parent = (getParent() instanceof View) ? (View)getParent() : null;
			double ancestorWidth, ancestorHeight;

			// walk the view hierarchy looking for the ancestor with the specified id

			while (parent != null)
			{
				if (parent.getId() == parentId)
				{
					final ViewGroup.LayoutParams ancestorParams = parent.getLayoutParams();
	
					if (ancestorParams != null)
					{
						// An explicit positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's measured size is used instead. For a 400 px
						// ancestor, widthRatio 0.5 and 20 px of horizontal padding, the limit is
						// 400*0.5-20=180.
						ancestorWidth =  (ancestorParams.width > 0) ? ancestorParams.width : parent.getMeasuredWidth();
						ancestorWidth = ancestorWidth * widthRatio - paddingWidth;

						ancestorHeight = (ancestorParams.height > 0) ? ancestorParams.height : parent.getMeasuredHeight();
						ancestorHeight = ancestorHeight * heightRatio - paddingHeight;
						
						// The limit only ever shrinks the available space, and a limit of zero or
						// less is ignored.
						if ((ancestorWidth > 0) && (availableWidth > ancestorWidth))
							availableWidth = ancestorWidth;
						
						if ((ancestorHeight > 0) && (availableHeight > ancestorHeight))
							availableHeight = ancestorHeight;
					}

					// The walk stops at the first ancestor with the id, even when that ancestor
					// has no layout params.
					break;
				}
				
				// The window root's parent is not a View, and the walk ends there.
				parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
			}
		}

		// adjust bounds to match original aspect ratio
		
		Drawable image = getDrawable();

		if (image != null)
		{
			if (measureByWidth && measureByHeight)
			{
				// stretch to fit bounds maintaining original aspect ratio

				double imageWidth = image.getIntrinsicWidth();
				double imageHeight = image.getIntrinsicHeight();

				if ((imageWidth > 0) && (imageHeight > 0))
				{
					// With 300x200 of space and a 100x100 image, widthScale=3, heightScale=2 and
					// scale=2, which gives 200x200 plus padding. An UNSPECIFIED side does not limit
					// the scale; with both UNSPECIFIED the image keeps its intrinsic size.
					final double widthScale = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(availableWidth / imageWidth);
					final double heightScale = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(availableHeight / imageHeight);
					final double scale = ((widthMode == MeasureSpec.UNSPECIFIED) && (heightMode == MeasureSpec.UNSPECIFIED)) ? 1.0 : Math.min(widthScale, heightScale);
					imageWidth *= scale;
					imageHeight *= scale;
					
					// Rounds each side to the nearest pixel and adds the padding back; EXACTLY
					// makes ImageView take these sizes as given.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(imageWidth + 0.5) + paddingLeft + paddingRight, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(imageHeight + 0.5) + paddingTop + paddingBottom, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				return;
			}
			else if (measureByWidth)
			{
				// Height follows from the available width: 300 px across for a 100x50 image gives
				// 300*50/100=150, plus vertical padding. The width spec is passed through as
				// given.
				final double imageWidth = image.getIntrinsicWidth();
					
				// An UNSPECIFIED width gives no space to scale to; the default measure applies.
				if ((imageWidth > 0) && (widthMode != MeasureSpec.UNSPECIFIED))
				{
					final double imageHeight = image.getIntrinsicHeight();
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)((availableWidth * imageHeight / imageWidth) + 0.5) + paddingTop + paddingBottom, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (measureByHeight)
			{
				double imageHeight = image.getIntrinsicHeight();
				
				if ((imageHeight > 0) && (heightMode != MeasureSpec.UNSPECIFIED))
				{
					final double imageWidth = image.getIntrinsicWidth();
					// The mirror of the width case: 200 px high for a 100x50 image gives a width
					// of 200*100/50=400, plus horizontal padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((availableHeight * imageWidth / imageHeight) + 0.5) + paddingLeft + paddingRight, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
		}

		// nothing to measure -- just let the default code worry about the intrinsic dimensions
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
