/*
 * Measures AspectRatioImageView, built from attributes with a 200x100 drawable, under several
 * measure specs and checks the sizes it settles on. The cases cover fitting to the width, keeping
 * the drawable's own size, capping by a ratio of an ancestor's width, and ending the ancestor
 * search at the window's root.
 */
package com.sytato.songs.fatnahits;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A plain Activity gives the views a context, and the last case a window to be the content of.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The view made from the README example's attributes, with a 200x100 drawable. */
    private AspectRatioImageView view(String match, String widthRatio) {
        // Values are given as strings, as in layout XML; relativeTo names the id that the capped
        // case gives its ancestor.
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, match)
                .addAttribute(R.attr.relativeTo, "@id/music_controls")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, "1")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int spec(int size, int mode) {
        return MeasureSpec.makeMeasureSpec(size, mode);
    }

    @Test
    public void sizesFromTheDrawableAndCapsByTheAncestor() {
        AspectRatioImageView byWidth = view("width", "1");
        byWidth.setPadding(0, 10, 0, 10);
        byWidth.measure(spec(300, MeasureSpec.EXACTLY), spec(0, MeasureSpec.UNSPECIFIED));
        // 300 times 100/200 of the drawable is 150, plus 10 of top and 10 of bottom padding gives
        // 170.
        assertEquals(170, byWidth.getMeasuredHeight());

        AspectRatioImageView both = view("width|height", "1");
        both.measure(spec(300, MeasureSpec.AT_MOST), spec(100, MeasureSpec.AT_MOST));
        // The drawable's own 200x100 fits under both limits of 300 and 100, so it is kept.
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // An ancestor 400 wide with widthRatio 0.5 and 20 of padding leaves 180 for the image.
        LinearLayout ancestor = new LinearLayout(activity);
        ancestor.setId(R.id.music_controls);
        // The ancestor is only given layout params; it is never measured or laid out.
        ancestor.setLayoutParams(new LinearLayout.LayoutParams(400, 1000));
        AspectRatioImageView capped = view("width|height", "0.5");
        capped.setPadding(10, 0, 10, 0);
        ancestor.addView(capped);
        capped.measure(spec(300, MeasureSpec.AT_MOST), spec(1000, MeasureSpec.AT_MOST));
        // 180 of content plus 20 of side padding is 200 wide, and half of 180, for the 2:1
        // drawable, is 90 high.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(90, capped.getMeasuredHeight());

        // With no ancestor of that id, the search ends at the window's root view.
        AspectRatioImageView alone = view("width|height", "0.5");
        activity.setContentView(alone);
        alone.measure(spec(300, MeasureSpec.AT_MOST), spec(100, MeasureSpec.AT_MOST));
        // The same uncapped 200 as in the second case.
        assertEquals(200, alone.getMeasuredWidth());
    }
}
