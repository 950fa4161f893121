/*
 * Sizes an ImageView so it keeps its drawable's intrinsic aspect ratio, scaled to fill the width,
 * the height or both, as set by the fit attribute read once in the constructor. Before scaling,
 * the space from the measure specs can be capped by a named ancestor's size times widthRatio and
 * heightRatio. Padding is taken off before scaling and added back into the exact specs passed on.
 * With no drawable, a non-positive intrinsic size or no fit flag, measuring falls back to
 * ImageView's own.
 */
package com.nordeto.jackkicmmusicofalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link ImageView} with customizable {@linkplain AspectRatioImageView#onMeasure(int, int) measure}
 * behavior.
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Taken from the fit attribute bits; when both are set, onMeasure scales the drawable to fit
	 * inside both bounds at once.
	 */
	private final boolean fitToWidth;
	private final boolean fitToHeight;
	/**
	 * Resource id of the ancestor whose size caps the measured space; the default of -1 turns the
	 * cap off.
	 */
	private final int parentId;
	/**
	 * Share of the ancestor's size that may be used, default 1.0; the cap runs only when parentId
	 * is set and at least one ratio differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * <p>Create a new {@link ImageView} with aspect ratio-based measuring behavior.</p>
	 * 
	 * @param context The parent {@link Context}
	 * @param attrs The XML {@link AttributeSet}
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * <p>Create a new {@link ImageView} with aspect ratio-based measuring behavior.</p>
	 * 
	 * @param context The parent {@link Context}
	 * @param attrs The XML {@link AttributeSet}
	 * @param defStyle The default style
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray attributes = context.obtainStyledAttributes(attrs, 
				R.styleable.AspectRatioImageView, 
				defStyle, 
				0);

		// Bit 0x01 of the fit attribute enables fit to width and bit 0x02 fit to height. A value of
		// 3 sets both.
		this.fitToWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x01) == 
			0x01;
		
		this.fitToHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x02) == 
			0x02;
		
		this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		// Recycle only after every attribute has been read; the TypedArray must not be touched
		// afterwards.
		attributes.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
		final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
				
		// Content space left after padding, e.g. a width spec of 500 with 10 px padding on each
		// side gives 480.
		double fitWidth = widthSize - horizontalPadding;
		double fitHeight = heightSize - verticalPadding;
		
		if ( this.parentId != -1 && ( this.widthRatio != 1.0f || this.heightRatio != 1.0f ) ) {
			/*
			 * Aspect ratio scaling & padding may push us out
			 * of the boundaries of our parent, so we adjust and
			 * keep scaling proportional
			 */
			View v = (View) this.getParent();
			// Walks up the tree to the first ancestor whose id is parentId; the break means only
			// that nearest match is used.
			while ( v != null ) {
				if ( v.getId() == this.parentId ) {
					ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
					if ( layoutParams != null ) {
						double limitWidth;
						double limitHeight;
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's measured width is used instead.
						if ( layoutParams.width > 0 ) {
							limitWidth = layoutParams.width;
						}
						else {
							limitWidth = v.getMeasuredWidth();
						}
						// E.g. ancestor width 400, widthRatio 0.5 and padding 20 give a limit of
						// 180, so a fitWidth of 480 drops to 180.
						limitWidth = limitWidth * this.widthRatio - horizontalPadding;
						if ( layoutParams.height > 0 ) {
							limitHeight = layoutParams.height;
						}
						else {
							limitHeight = v.getMeasuredHeight();
						}
						limitHeight = limitHeight * this.heightRatio - verticalPadding;
						// A non-positive limit is ignored, and the cap can only shrink the space,
						// never grow it.
						if ( limitWidth > 0 && fitWidth > limitWidth ) {
							fitWidth = limitWidth;
						}
						if ( limitHeight > 0 && fitHeight > limitHeight ) {
							fitHeight = limitHeight;
						}
					}
					break;
				}
				v = (View) v.getParent();
			}
		}
					
		final Drawable drawable = this.getDrawable();
		if ( drawable == null ) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if ( this.fitToWidth && this.fitToHeight ) {
			final double drawableWidth = drawable.getIntrinsicWidth();
			final double drawableHeight = drawable.getIntrinsicHeight();
			if ( drawableWidth <= 0.0 || drawableHeight <= 0.0 ) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			// The smaller scale keeps the drawable inside both bounds: a 200x100 drawable in
			// 180x300 gives min(0.9, 3.0) = 0.9, so 180x90 content. Math.abs keeps the scale
			// positive when padding exceeds the spec size.
			double ratio = Math.min( 
					Math.abs( fitWidth / drawableWidth ), 
					Math.abs( fitHeight / drawableHeight ) );

			// Adding 0.5 before the int cast rounds to the nearest pixel; the padding is added
			// back and both specs become EXACTLY.
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(horizontalPadding + (int)( (ratio * drawableWidth) + 0.5 ), MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(verticalPadding + (int)( (ratio * drawableHeight) + 0.5), MeasureSpec.EXACTLY));
			return;
		}
		
		if ( this.fitToWidth ) {
			final double drawableWidth = drawable.getIntrinsicWidth();
			if ( drawableWidth <= 0.0 ) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			final double drawableHeight = drawable.getIntrinsicHeight();
			// Height follows width: fitWidth 180 with a 200x100 drawable gives hPrime 90. The
			// width spec passes through unchanged.
			final double hPrime = fitWidth * drawableHeight / drawableWidth;
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(verticalPadding + (int)(hPrime + 0.5), MeasureSpec.EXACTLY));
			return;
		}
		
		if ( this.fitToHeight ) {
			final double drawableWidth = drawable.getIntrinsicWidth();
			final double drawableHeight = drawable.getIntrinsicHeight();
			if ( drawableHeight <= 0.0 ) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// Mirror of the width case: width follows the fitted height, and the height spec
			// passes through unchanged.
			final double wPrime = fitHeight * drawableWidth / drawableHeight;
			super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + (int)(wPrime + 0.5), MeasureSpec.EXACTLY), heightMeasureSpec);
			return;
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
