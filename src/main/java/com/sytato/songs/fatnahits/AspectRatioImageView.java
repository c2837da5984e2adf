package com.sytato.songs.fatnahits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes one or both sides from its drawable's intrinsic aspect ratio. The space
 * it fills can be capped by a fraction of an ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * If set, the height of this view is derived from the available width
     * using the aspect ratio of the drawable.
     */
    private final boolean matchWidth;

    /**
     * If set, the width of this view is derived from the available height
     * using the aspect ratio of the drawable.
     */
    private final boolean matchHeight;

    /**
     * The ID of the ancestor view that this component should use as its 
     * reference when applying its width and height ratios.
     */
    private final int relativeToId;
    
    /**
     * The width ratio for the content.
     */
    private final double widthRatio;
    
    /**
     * The height ratio for the content.
     */
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attributes, int defaultStyle) {
        super(context, attributes, defaultStyle);
        TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.AspectRatioImageView, defaultStyle, 0);
        // aspectMatch is a bit set: 1 matches width, 2 matches height, and 3 sets both.
        this.matchWidth =   (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1; 
        this.matchHeight =  (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2; 
        // -1 means there is no reference ancestor, and onMeasure then skips the ancestor lookup.
        this.relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        this.widthRatio =   a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio =  a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // These values go negative when the padding is larger than the spec size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // The ancestor is consulted only when a ratio differs from 1, so with both ratios at
        // exactly 1, relativeToId has no effect.
        if (this.relativeToId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
            // Iterate through the view containment hierarchy until we find the
            // view with the ID that matches the relative-to id.
            // When we find that view check its layout parameters to determine
            // whether the width or height are specified explicitly.
            // If they are, then use those values to calculate the available
            // width/height (less padding).
            // Specified width/height values will override the current measured
            // values.
            for (View child = (View) this.getParent(); child != null;
                    child = child.getParent() instanceof View ? (View) child.getParent() : null) {
                if (child.getId() == this.relativeToId) {
                    ViewGroup.LayoutParams parentLayoutParams = child.getLayoutParams();
                    if (parentLayoutParams != null) {
                        double w = -1, h = -1;
                        // Was an explicit width specified?
                        if (parentLayoutParams.width > 0) {
                            // Example: an ancestor width of 400, a widthRatio of 0.5 and
                            // horizontal padding of 20 give w = 180.
                            w = (parentLayoutParams.width * this.widthRatio) - hPadding;
                        } else {
                            // If not, then current measured value less padding.
                            w = (child.getMeasuredWidth() * this.widthRatio) - hPadding;
                        }
                    
                        // Was an explicit height specified?
                        if (parentLayoutParams.height > 0) {
                            h = (parentLayoutParams.height * this.heightRatio) - vPadding;
                        } else {
                            // If not, then use the current measured value minus padding.
                            h =  (child.getMeasuredHeight() * this.heightRatio) - vPadding;
                        }
                        
                        // Adjust the available width and height based on the values that were set.
                        if (w > 0 && availableWidth > w) {
                            // The ancestor can only shrink the available space, never enlarge it.
                            // A w or h of 0 or less is ignored, for example from an ancestor whose
                            // measured size is still 0.
                            availableWidth = w;
                        }
                        if (h > 0 && availableHeight > h) {
                            availableHeight = h;
                        }
                    }
                    // Only the nearest ancestor with a matching id is used.
                    break;
                }
            }
        } 
        
        Drawable d = getDrawable();
        if (d != null) {
            // Are we sizing the width and height of this view based on the
            // width and height of the given drawable image?
            if (matchWidth && matchHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // A drawable with no intrinsic size reports 0 or a negative value and falls back
                // to default measuring.
                if (w > 0 && h > 0) {
                    // The drawable is scaled to fit both sides. Example: available 300 x 100 with
                    // a 200 x 100 drawable gives ratio min(1.5, 1.0) = 1, so the view is 200 x
                    // 100. Math.abs keeps the ratio positive when padding made an available size
                    // negative.
                    double ratio = Math.min(Math.abs(availableWidth / w), Math.abs(availableHeight / h));
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    w = (w * ratio) + 0.5;
                    h = (h * ratio) + 0.5;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) w + hPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) h + vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    double h = d.getIntrinsicHeight();
                    // Example: an available width of 300 with a 200 x 100 drawable gives h = 300 *
                    // 100 / 200 + 0.5 = 150.5. That is cast to 150, then vertical padding is
                    // added.
                    h = (availableWidth * h / w) + 0.5;
                    // The width spec passes through unchanged; only the height is forced to
                    // EXACTLY.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) h + vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    double w = d.getIntrinsicWidth();
                    // This mirrors the width case: the height spec is kept and the width is
                    // derived from it.
                    w = (availableHeight * w / h) + 0.5;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) w + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there is no ratio to apply.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
