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

    private AspectRatioImageView measured(String match, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, match).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setPadding(10, 10, 10, 10);
        view.setImageDrawable(new BitmapDrawable(view.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void widthMatchingTakesHeightFromTheDrawableRatio() {
        // 300 wide less 20 of padding leaves 280, so the 2:1 drawable is 140 high, plus padding.
        assertEquals(160, measured("width", 300, 1000).getMeasuredHeight());
    }

    @Test
    public void heightMatchingTakesWidthFromTheDrawableRatio() {
        assertEquals(420, measured("height", 1000, 220).getMeasuredWidth());
    }
}
