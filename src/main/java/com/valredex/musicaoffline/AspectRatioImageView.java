package com.valredex.musicaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

	/**
	 * Sizes the image from its drawable's aspect ratio, optionally capped at a fraction of an
	 * ancestor view's size.
	 */
	public class AspectRatioImageView extends ImageView
	{
	    private final boolean fitWidth;
	    private final boolean fitHeight;
	    private final int targetViewId;
	    private final double widthRatio;
	    private final double heightRatio;

	    public AspectRatioImageView(Context context, AttributeSet attrs)
	    {
	        this(context, attrs, 0);
	    }

	    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	    {
	        super(context, attrs, defStyle);

	        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	        // fit is a bit mask: bit 1 fits width and bit 2 fits height. With both bits set, the
	        // image is fitted inside the available box.
	        fitWidth = (t.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
	        fitHeight = (t.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
	        // -1 means there is no ancestor cap. The cap is applied only when one of the ratios
	        // differs from 1.
	        targetViewId = t.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
	        widthRatio = t.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
	        heightRatio = t.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
	        t.recycle();
	    }

	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	    {
	        int wm = MeasureSpec.getMode(widthMeasureSpec);
	        int hm = MeasureSpec.getMode(heightMeasureSpec);
	        int ws = MeasureSpec.getSize(widthMeasureSpec);
	        int hs = MeasureSpec.getSize(heightMeasureSpec);
	        int pl = getPaddingLeft();
	        int pr = getPaddingRight();
	        int pt = getPaddingTop();
	        int pb = getPaddingBottom();
	        int pw = pl + pr;
	        int ph = pt + pb;
	        int wc = ws - pw; // available width constraint
	        int hc = hs - ph; // available height constraint
	        double w = wc;
	        double h = hc;
	        // Walks up to the first ancestor with the target id and caps w and h at that view's
	        // size times the ratio, less this view's padding. Example: a 400 px wide ancestor,
	        // widthRatio 0.5 and 20 px of horizontal padding cap w at 180.
	        if ((targetViewId != -1) && ((widthRatio != 1) || (heightRatio != 1)))
	        {
	            for (ViewParent ancestor = getParent(); ancestor instanceof View; ancestor = ancestor.getParent())
	            {
	                View parent = (View) ancestor;
	                if (parent.getId() == targetViewId)
	                {
	                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
	                    if (lp != null)
	                    {
	                        // A fixed layout width wins; otherwise the ancestor's last measured
	                        // width is used.
	                        int pwidth = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
	                        double pw1 = (pwidth * widthRatio) - pw;
	                        double ph1;
	                        if (lp.height > 0)
	                        {
	                            ph1 = (lp.height * heightRatio) - ph;
	                        }
	                        else
	                        {
	                            ph1 = (parent.getMeasuredHeight() * heightRatio) - ph;
	                        }
	                        // A cap can only shrink the box. A non-positive cap, where padding
	                        // exceeds the scaled size, is ignored.
	                        if ((pw1 > 0) && (w > pw1))
	                        {
	                        	// target view width available for child view
	                        	w = pw1;
	                        }
	                        if ((ph1 > 0) && (h > ph1))
	                        {
	                        	// target view height available for child view
	                        	h = ph1;
	                        }
	                    }
	                    // Only the nearest matching ancestor counts, even when it has no layout
	                    // params.
	                    break;
	                }
	            }
	        }
	        Drawable d = getDrawable();
	        int ew = wc;
	        int eh = hc;
	        boolean measureSet = false;
	        if (d == null)
	        {
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	        else if (fitWidth && fitHeight)
	        {
	        	// scale image to fit inside the rectangle of width w by h
	            double dw = d.getIntrinsicWidth(); // drawable width
	            double dh = d.getIntrinsicHeight(); // drawable height
	            // A drawable with no intrinsic size gives no ratio to scale by.
	            if ((dw <= 0) || (dh <= 0))
	            {
	            	// defer to super class
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	            else
	            {
	            	// the smaller of the x and y scales keeps the image inside the w by h rectangle
	                double xscale = w / dw;
	                double yscale = h / dh;
	                // Example: a 200x100 drawable in a 300x300 box gives scales 1.5 and 3. The
	                // smaller, 1.5, is used, so the view measures 300x150 plus padding. Adding 0.5
	                // before the int cast rounds to the nearest pixel.
	                double scale = Math.min(Math.abs(xscale), Math.abs(yscale));
	                ew = (int)(dw * scale + 0.5) + pw;
	                eh = (int)(dh * scale + 0.5) + ph;
	                measureSet = true;
	            }
	        }
	        else if (fitWidth)
	        {
	        	// keep the given width and derive the height from the drawable's aspect ratio
	            double dw = d.getIntrinsicWidth();
	            if (dw <= 0)
	            {
	            	// defer to super class
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	            else
	            {
	            	// compute scaled drawable height
	                double dh = d.getIntrinsicHeight();
	                // Height follows width: w of 300 with a 200x100 drawable gives 150 plus
	                // vertical padding. The width spec is passed through unchanged.
	                eh = (int)((w * dh) / dw + 0.5) + ph;
	                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(eh, MeasureSpec.EXACTLY));
	            }
	        }
	        else if (fitHeight)
	        {
	        	// keep the given height and derive the width from the drawable's aspect ratio
	            double dh = d.getIntrinsicHeight();
	            if (dh <= 0)
	            {
	            	// defer to super class
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	            else
	            {
	            	// compute scaled drawable width
	                double dw = d.getIntrinsicWidth();
	                ew = (int)((h * dw) / dh + 0.5) + pw;
	                super.onMeasure(MeasureSpec.makeMeasureSpec(ew, MeasureSpec.EXACTLY), heightMeasureSpec);
	            }
	        }
	        else
	        {
	        	// defer to super class
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	        // Both sizes are forced as EXACTLY so the ImageView's own measuring cannot change the
	        // computed box.
	        if (measureSet)
	        {
	            widthMeasureSpec = MeasureSpec.makeMeasureSpec(ew, MeasureSpec.EXACTLY);
	            heightMeasureSpec = MeasureSpec.makeMeasureSpec(eh, MeasureSpec.EXACTLY);
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	    }
	}
