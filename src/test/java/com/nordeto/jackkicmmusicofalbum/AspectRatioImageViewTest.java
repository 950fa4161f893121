/*
 * Checks how AspectRatioImageView sizes itself under Robolectric. Each test builds the view from
 * an attribute set, gives it a drawable with a chosen intrinsic size, measures it against upper
 * bounds only and reads back the measured size. The fit attribute picks which side is given and
 * which side is worked out from the drawable's ratio. The second test adds an ancestor found by
 * id, whose width, scaled by widthRatio, caps the result.
 */
package com.nordeto.jackkicmmusicofalbum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Context for every view built here; JUnit makes a new test object for each test, so each test
     * gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view made from attributes, holding a drawable of the given intrinsic size. */
    private AspectRatioImageView view(final int drawableWidth, final int drawableHeight,
            final AttributeSetBuilder attributes) {
        final AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
        // A plain ColorDrawable reports no intrinsic size, so these overrides give the view a
        // known ratio to fit to.
        final ColorDrawable drawable = new ColorDrawable(0xff336699) {
            @Override
            public int getIntrinsicWidth() {
                return drawableWidth;
            }

            @Override
            public int getIntrinsicHeight() {
                return drawableHeight;
            }
        };
        view.setImageDrawable(drawable);
        return view;
    }

    private static AttributeSetBuilder fit(final String value) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.fit, value);
    }

    private static void measure(final AspectRatioImageView view, final int width, final int height) {
        // AT_MOST makes both sizes upper bounds, so any smaller measured size comes from the
        // view's own fitting.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void fitsItsDrawableToWidthHeightOrBoth() {
        // A 200 by 100 drawable is 2:1, so fitting it to a width of 300 gives a height of 300 / 2
        // = 150.
        final AspectRatioImageView width = view(200, 100, fit("width"));
        measure(width, 300, 1000);
        assertEquals(150, width.getMeasuredHeight());

        // The same 2:1 ratio fitted to a height of 150 gives a width of 150 * 2 = 300.
        final AspectRatioImageView height = view(200, 100, fit("height"));
        measure(height, 1000, 150);
        assertEquals(300, height.getMeasuredWidth());

        // A square drawable fitted on both sides in a 300 by 200 bound is held to the smaller
        // side, which gives 200 by 200.
        final AspectRatioImageView both = view(100, 100, fit("width|height"));
        measure(both, 300, 200);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void clampsToItsAncestorScaledByTheRatio() {
        final AspectRatioImageView view = view(100, 100, fit("width|height")
                .addAttribute(R.attr.parentId, "@id/progress").addAttribute(R.attr.widthRatio, "0.5"));
        // Ten pixels on each side make 20 of horizontal padding and none vertical.
        view.setPadding(10, 0, 10, 0);
        final FrameLayout ancestor = new FrameLayout(activity);
        // This id matches the parentId attribute set above, which is how the view names the
        // ancestor that caps it.
        ancestor.setId(R.id.progress);
        ancestor.addView(view);
        // The ancestor is never measured or laid out in this test, so its 400 width is given only
        // through these layout params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        measure(view, 1000, 1000);
        // 400 * 0.5 - 20 of padding leaves 180, plus the padding again.
        assertEquals(200, view.getMeasuredWidth());
        // The drawable is square and there is no vertical padding, so the height equals the 180 of
        // content width.
        assertEquals(180, view.getMeasuredHeight());
    }
}
