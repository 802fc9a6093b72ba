package com.alronix.songs.bryou;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/*
    AspectRatioImageView - An ImageView that sizes itself to keep the
    aspect ratio of its drawable.

    The style flags select whether the width, the height or both are
    matched. When only the width is matched, the height follows from the
    drawable's intrinsic aspect ratio, and the other way round when only
    the height is matched. When both are matched, the drawable is scaled
    by the largest factor that still fits the available width and height.

    If a ratio view id is given together with a width or height ratio
    other than 1, the available space is further limited by the size of
    that ancestor view multiplied by the ratios. The view's padding is
    added to the computed sizes.
*/

public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	TypedArray a = context.obtainStyledAttributes(
    			attrs, 
    			R.styleable.AspectRatioImageView, 
    			defStyle, 
    			0);
    	// fitSides is a bit set: bit 1 matches the width and bit 2 the height, so 3 matches
    	// both.
    	this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_fitSides, 0) & 1) == 1;
    	this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_fitSides, 0) & 2) == 2;
    	// -1 means no ratio view, which turns off the ancestor limit in onMeasure.
    	this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
    	this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    	this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    	a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int widthPadding = getPaddingLeft() + getPaddingRight();
    	int heightPadding = getPaddingTop() + getPaddingBottom();
    	// Space left for the drawable after padding. It goes negative when the padding exceeds the
    	// spec size.
    	double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
    	double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
    	
    	// When both ratios are 1 the ancestor search is skipped, even if an id is set.
    	if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
    		ViewParent ancestor = getParent();
    		// Walk up the ancestors looking for the view that limits the size
    		while (ancestor instanceof View) {
    			View ratioView = (View)ancestor;
    			if (ratioView.getId() == ratioViewId) {
    				ViewGroup.LayoutParams ratioParams = ratioView.getLayoutParams();
    				if (ratioParams != null) {
    					// A fixed layout size takes priority. MATCH_PARENT and WRAP_CONTENT are
    					// negative, so the ancestor's last measured size is used instead. Example:
    					// width 400, ratio 0.5, padding 20 gives 180.
    					double ratioWidth = 
    							(ratioParams.width > 0 ? ratioParams.width : ratioView.getMeasuredWidth()) * widthRatio - widthPadding;
    					double ratioHeight = 
    							(ratioParams.height > 0 ? ratioParams.height : ratioView.getMeasuredHeight()) * heightRatio - heightPadding;
    					// The limit can only shrink the space. A non-positive result is ignored.
    					if (ratioWidth > 0 && parentWidth > ratioWidth)
    						parentWidth = ratioWidth;
    					if (ratioHeight > 0 && parentHeight > ratioHeight)
    						parentHeight = ratioHeight;
    				}
    				// Stops at the first ancestor with the id, even when it has no layout params.
    				break;
    			}
    			else
    				ancestor = ratioView.getParent();
    		}
    	}
    	
    	final Drawable drawable = getDrawable();
    	int width, height;
    	
    	if (drawable != null) {
        	if (matchWidth && matchHeight) {
        		double drawW = drawable.getIntrinsicWidth();
        		double drawH = drawable.getIntrinsicHeight();
        		// Drawables without an intrinsic size report -1, so default measuring is used for
        		// them.
        		if (drawW > 0 && drawH > 0) {
        			// Example: space 300x200, drawable 100x50. wC is 3 and hC is 4, so the scale
        			// is 3, giving 300x150 plus padding. abs keeps the scale from going negative.
        			double wC = Math.abs(parentWidth / drawW);
        			double hC = Math.abs(parentHeight / drawH);
            		double scale = Math.min(wC, hC);
        			// Adding 0.5 rounds the non-negative result to the nearest pixel.
        			width = (int)(scale * drawW + 0.5) + widthPadding;
        			height = (int)(scale * drawH + 0.5) + heightPadding;
        			super.onMeasure(
        					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        		}
        		else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	}
        	else if (matchWidth) {
        		double drawW = drawable.getIntrinsicWidth();
        		if (drawW > 0) {
            		// The height follows the available width. Example: 300 wide with a 100x50
            		// drawable gives 150. The width spec is passed on unchanged.
            		double drawH = parentWidth * drawable.getIntrinsicHeight() / drawW;
            		super.onMeasure(widthMeasureSpec,
            				MeasureSpec.makeMeasureSpec((int)(drawH + 0.5) + heightPadding, MeasureSpec.EXACTLY));
        		}
        		else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	}
        	else if (matchHeight) {
        		double drawH = drawable.getIntrinsicHeight();
        		if (drawH > 0) {
            		double drawW = parentHeight * drawable.getIntrinsicWidth() / drawH;
            		super.onMeasure(
            				MeasureSpec.makeMeasureSpec((int)(drawW + 0.5) + widthPadding, MeasureSpec.EXACTLY), 
            				heightMeasureSpec);
        		}
        		else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	}
        	else {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		}
        }
    	else
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    
}
