/*
 * Checks under Robolectric that AspectRatioImageView keeps its drawable's 2:1 shape within the
 * measure limits, and within a box that a reference view and two ratios set.
 */
package com.bradator.jordansandhupunjabisongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Each test gets a set-up activity to serve as the views' context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The view as a layout with these attributes inflates it, showing a 100x50 drawable. */
    private AspectRatioImageView view(String adjust, String widthRatio, String heightRatio, String referenceView) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        // The ratios and the reference view are set together or not at all.
        if (widthRatio != null)
            builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio)
                    .addAttribute(R.attr.referenceView, referenceView);
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * AT_MOST specs give the view upper limits, not sizes it must take.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void measuresToItsDrawablesAspectWithinItsLimits() {
        AspectRatioImageView fitBoth = view("width|height", null, null, null);
        // With both sides adjustable, the 300 width limit decides: 300 wide by 300/2 = 150 high.
        measure(fitBoth, 300, 300);
        assertEquals(300, fitBoth.getMeasuredWidth());
        assertEquals(150, fitBoth.getMeasuredHeight());

        AspectRatioImageView keepWidth = view("width", null, null, null);
        // Only the height adjusts, so the 240 width gives a height of 240/2 = 120.
        measure(keepWidth, 240, 300);
        assertEquals(120, keepWidth.getMeasuredHeight());

        // A 200x400 reference view at half its width and a tenth of its height bounds the view
        // to 100x40, so the drawable fits at 80x40.
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        AspectRatioImageView bounded = view("width|height", "0.5", "0.1", "@id/recycler");
        // The bounded view sits inside the reference, which is its parent while it is measured.
        reference.addView(bounded);
        measure(bounded, 300, 300);
        assertEquals(80, bounded.getMeasuredWidth());
        assertEquals(40, bounded.getMeasuredHeight());
    }
}
