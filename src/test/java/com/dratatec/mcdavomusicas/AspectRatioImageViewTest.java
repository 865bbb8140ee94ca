/*
 * Measures an AspectRatioImageView that holds a 200 by 100 drawable with 10 px of padding on each
 * side, under several aspectMatch values and MeasureSpecs. Each test checks the side derived from
 * the drawable's 2:1 ratio, with the padding added back on.
 */
package com.dratatec.mcdavomusicas;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * match is the aspectMatch attribute's text, for example "width", "height" or "width|height".
     */
    private AspectRatioImageView measured(String match, int widthSpec, int heightSpec) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, match).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setPadding(10, 10, 10, 10);
        view.setImageDrawable(new BitmapDrawable(view.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void widthMatchingTakesHeightFromTheDrawableRatio() {
        // 300 wide less 20 of padding leaves 280, so the 2:1 drawable is 140 high, plus padding.
        assertEquals(160, measured("width", exactly(300), exactly(1000)).getMeasuredHeight());
    }

    @Test
    public void heightMatchingTakesWidthFromTheDrawableRatio() {
        // 220 high less 20 of padding leaves 200, so the 2:1 drawable is 400 wide; adding 20 of
        // padding gives 420.
        assertEquals(420, measured("height", exactly(1000), exactly(220)).getMeasuredWidth());
    }

    /**
     * With "height" matched and no height limit, the drawable's own 100 is used, giving 200 wide
     * plus 20 of padding, which is 220.
     */
    @Test
    public void anUnspecifiedSizeSetsNoLimit() {
        // A vertical scroller asks for any height, with a size of 0.
        int anyHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        AspectRatioImageView both = measured("width|height", exactly(300), anyHeight);
        assertEquals(300, both.getMeasuredWidth());
        // The exact width stays 300, and 280 of content gives 140 high plus 20 of padding, which
        // is 160.
        assertEquals(160, both.getMeasuredHeight());
        // Matching an unlimited height keeps the drawable's own height of 100.
        assertEquals(220, measured("height", exactly(1000), anyHeight).getMeasuredWidth());
    }
}
