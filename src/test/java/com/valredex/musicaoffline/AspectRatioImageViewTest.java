/*
 * Checks under Robolectric how AspectRatioImageView sizes itself from its drawable. Each view is
 * built from an attribute set whose fit value says which sides may follow the image's 2:1 shape.
 * The measure helper returns the measured size as WxH so that results compare as strings. The
 * second test names an ancestor FrameLayout through the targetView attribute and checks that the
 * ancestor's width, the width ratio and the view's padding bound the result.
 */
package com.valredex.musicaoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A view made from XML attributes, showing a 200 x 100 image.
     */
    private AspectRatioImageView view(String fit, String... more) {
        // Extra attributes arrive in more as pairs: an attribute id written as a decimal string,
        // then its value.
        AttributeSetBuilder xml = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        for (int i = 0; i < more.length; i += 2) {
            xml.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
        }
        AttributeSet attrs = xml.build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        BitmapDrawable image = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Sets the drawable's target density to the screen's, so its intrinsic size is computed
        // for the same density the view is measured at.
        image.setTargetDensity(context.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(image);
        return view;
    }

    private static String measure(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void measuresFromTheImageForEachFitMode() {
        // A width fixed at 300 gives a height of 150 from the 2:1 image, and a height fixed at 80
        // gives a width of 160. With both sides free inside 300 x 300 the width limits the size
        // (300x150); inside 400 x 60 the height limits it (60 high, 120 wide).
        assertEquals("300x150", measure(view("width"), exactly(300), atMost(1000)));
        assertEquals("160x80", measure(view("height"), atMost(1000), exactly(80)));
        assertEquals("300x150", measure(view("width|height"), atMost(300), atMost(300)));
        assertEquals("120x60", measure(view("width|height"), atMost(400), atMost(60)));
    }

    @Test
    public void anAncestorCapsTheBox() {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
        // The view names the ancestor's id, recycler, as its target, with a width ratio of one
        // half.
        AspectRatioImageView view = view("width|height", String.valueOf(R.attr.targetView), "@id/recycler",
                                         String.valueOf(R.attr.widthRatio), "0.5");
        view.setPadding(10, 0, 10, 0);
        ancestor.addView(view);
        // Half of the ancestor's 400 width is 200. Removing 20 of side padding leaves 180 for the
        // image, so the height is 90.
        assertEquals("200x90", measure(view, atMost(1000), atMost(1000)));

        // After this change the view's target id no longer matches the ancestor, and the view is
        // also attached to an activity before measuring. Only the 400 limit applies: 380 for the
        // image after padding, so the height is 190.
        ancestor.setId(R.id.toolbar);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor);
        assertEquals("400x190", measure(view, atMost(400), atMost(1000)));
    }
}
