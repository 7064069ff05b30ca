package com.dordalio.songs.ikhits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio. It can first cap the space it may
 * use at a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean measureByWidth;
	private final boolean measureByHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		
		final TypedArray ta = context.obtainStyledAttributes(attrs, 
				ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);

		// Bit 0x1 fits to the width and bit 0x2 fits to the height. With both set, the image
		// scales to fit inside both.
		measureByWidth = ((ta.getInt(0, 0) & 0x1) ==  0x1);
		measureByHeight = ((ta.getInt(0, 0) & 0x2) ==  0x2);
		// -1 means no ancestor cap.
		parentId = ta.getResourceId(2, -1);
		widthRatio = ta.getFloat(3, 1.0f);
		heightRatio = ta.getFloat(1, 1.0f);
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int inmwms = MeasureSpec.getMode(widthMeasureSpec);
		final int inmhms = MeasureSpec.getMode(heightMeasureSpec);
		final int insws = MeasureSpec.getSize(widthMeasureSpec);
		final int inshs = MeasureSpec.getSize(heightMeasureSpec);

		// set the dimensions

		final int pl = getPaddingLeft();
		final int pr = getPaddingRight();
		final int pt = getPaddingTop();
		final int pb = getPaddingBottom();
		final double paddingWidth = pl + pr;
		final double paddingHeight = pt + pb;
		double ws = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double hs = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// The ancestor walk is skipped when both ratios are 1.0, even if an ancestor id is set.
		if ((parentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			View parent = (getParent() instanceof View) ? (View)getParent() : null;
			double pws, phs;

			// walk the view hierarachy looking for the ancestor with the specified id

			while (parent != null)
			{
				if (parent.getId() == parentId)
				{
					final ViewGroup.LayoutParams plp = parent.getLayoutParams();
	
					if (plp != null)
					{
						// A positive layout size wins over the measured size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the measured size.
						pws =  (plp.width > 0) ? plp.width : parent.getMeasuredWidth();
						pws = pws * widthRatio - paddingWidth;

						phs = (plp.height > 0) ? plp.height : parent.getMeasuredHeight();
						phs = phs * heightRatio - paddingHeight;
						
						// The cap only shrinks the space. A result of zero or less is ignored.
						if ((pws > 0) && (ws > pws))
							ws = pws;
						
						if ((phs > 0) && (hs > phs))
							hs = phs;
					}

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

				double si = image.getIntrinsicWidth();
				double sh = image.getIntrinsicHeight();

				// Drawables with no intrinsic size report -1 and take the default measure.
				if ((si > 0) && (sh > 0))
				{
					// With 300x200 of space and a 100x100 image, dx=3, dy=2 and ss=2, which gives
					// 200x200 plus padding. An UNSPECIFIED side does not limit the scale; with both
					// UNSPECIFIED the image keeps its intrinsic size.
					final double dx = (inmwms == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(ws / si);
					final double dy = (inmhms == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(hs / sh);
					final double ss = ((inmwms == MeasureSpec.UNSPECIFIED) && (inmhms == MeasureSpec.UNSPECIFIED)) ? 1.0 : Math.min(dx, dy);
					si *= ss;
					sh *= ss;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(si + 0.5) + pl + pr, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(sh + 0.5) + pt + pb, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				return;
			}
			else if (measureByWidth)
			{
				final double si = image.getIntrinsicWidth();
					
				// An UNSPECIFIED width gives no space to scale to; the default measure applies.
				if ((si > 0) && (inmwms != MeasureSpec.UNSPECIFIED))
				{
					final double sh = image.getIntrinsicHeight();
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)((ws * sh / si) + 0.5) + pt + pb, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (measureByHeight)
			{
				double sh = image.getIntrinsicHeight();
				
				if ((sh > 0) && (inmhms != MeasureSpec.UNSPECIFIED))
				{
					final double si = image.getIntrinsicWidth();
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((hs * si / sh) + 0.5) + pl + pr, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
		}

		// nothing to measure -- just let the default code worry about the intrinsic dimensions
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
