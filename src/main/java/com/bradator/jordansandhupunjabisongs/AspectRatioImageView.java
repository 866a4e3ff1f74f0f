package com.bradator.jordansandhupunjabisongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/*
	 * Extension of ImageView which can make its width or height to adjust to 
	 * aspect ratio of its drawable.
	 */
	private final boolean adjustToWidth, adjustToHeight;
	private final double widthRatio, heightRatio;
	private final int referenceViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0x01 keeps the width and derives the height from the drawable. Bit 0x02 keeps the
		// height and derives the width. Setting both (3) fits the drawable inside both.
		adjustToWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01);
		adjustToHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02);
		// NO_ID means no reference view, and the ancestor walk below is skipped.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);	// ratio of reference view's layout width to adjust ours to:
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);	// ratio of reference view's layout height
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int paddingW = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingH = this.getPaddingTop() + this.getPaddingBottom();
		double w = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double h = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
		
		// With both ratios at 1.0 the walk is skipped and only the measure spec limits the size.
		if ((referenceViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// check for other (typically 1st-level) parent view & if it's found, base maximum width/height
			// to which this view will be resized from the reference view's width/height & our width/height
			// ratio pars:
			ViewParent parent = this.getParent();
			// Stops at the first ancestor whose id matches, or at the root once getParent() no
			// longer returns a View.
			while (parent instanceof View) {
				View p = (View)parent;
				if (p.getId() == referenceViewId) {
					double pw, ph;	// max width/height given the supplied ratio
					ViewGroup.LayoutParams lp = p.getLayoutParams();
					if (lp != null) {
						// get the set width/height:
						if (lp.width > 0) pw = lp.width; else pw = p.getMeasuredWidth();
						if (lp.height > 0) ph = lp.height; else ph = p.getMeasuredHeight();
						pw *= widthRatio;
						ph *= heightRatio;
						// get the max width/height given our parent's width/height & our offset:
						pw -= paddingW;
						ph -= paddingH;
						// if there's valid max values & the current these are less than the current (from widthSpec), substitute:
						if (pw > 0.0 && w > pw) w = pw;
						if (ph > 0.0 && h > ph) h = ph;
					} //lp != null
					break;
				} //if p.getId()...
				parent = p.getParent();
			}
		}
		final Drawable drawable = this.getDrawable();
		if (drawable == null) {
			// no changes:
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		if (adjustToWidth && adjustToHeight) {
			// adjust to best fit given regard to original aspect ratio:
			double dw = drawable.getIntrinsicWidth();
			double dh = drawable.getIntrinsicHeight();
			// getIntrinsicWidth/Height return -1 for drawables without a natural size, so those
			// leave the measure unchanged.
			if (dw > 0.0 && dh > 0.0) {
				// The smaller scale keeps the whole drawable inside both limits. E.g. a 100x50
				// drawable in 300x300 gives min(3, 6) = 3, so 300x150.
				double scale = Math.min(Math.abs(w / dw), Math.abs(h / dh));
				// Adding 0.5 before the int cast rounds to the nearest pixel.
				w = (int) ((dw * scale) + 0.5);
				h = (int) ((dh * scale) + 0.5);
				// NOTE: need to add back here any padding given:
				super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) w + paddingW, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) h + paddingH, MeasureSpec.EXACTLY)
				);
			} else {
				// (invalid drawable dimensions)
				// no changes:
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (adjustToWidth) {
			// adjust to fill current width given regard to original aspect ratio:
			double dw = drawable.getIntrinsicWidth();
			if (dw > 0.0) {
				double scale = w / dw;
				double dh = drawable.getIntrinsicHeight();
				h = (int) ((dh * scale) + 0.5);
				// NOTE: need to add back here any padding given:
				super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int) h + paddingH, MeasureSpec.EXACTLY)
				);
			} else {
				// (invalid drawable dimensions)
				// no changes:
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (adjustToHeight) {
			// adjust to fill current height given regard to original aspect ratio:
			double dh = drawable.getIntrinsicHeight();
			if (dh > 0.0) {
				double scale = h / dh;
				double dw = drawable.getIntrinsicWidth();
				w = (int) ((dw * scale) + 0.5);
				// NOTE: need to add back here any padding given:
				super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) w + paddingW, MeasureSpec.EXACTLY),
						heightMeasureSpec
				);
			} else {
				// (invalid drawable dimensions)
				// no changes:
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// no adjustment required:
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
