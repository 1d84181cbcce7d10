/*
 * Robolectric tests of where ForegroundLinearLayout puts its foreground drawable inside a 200×100
 * view. Each test sets the foreground through XML attributes or in code. It then calls drawAt,
 * which measures, lays out and draws the view and hands back a copy of the foreground's bounds.
 * The bounds are read only after draw, and the expected rectangles are in the view's own
 * coordinates.
 */
package com.priraren.estrattore;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.design.internal.ForegroundLinearLayout;
import android.view.Gravity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForegroundLinearLayoutTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Lays the view out at the given size with padding 10 and draws it; returns the foreground's bounds. */
    private static Rect drawAt(ForegroundLinearLayout layout, int width, int height) {
        // Padding 10 on every side makes the inner box of a 200×100 view (10, 10, 190, 90). The
        // second test expects exactly that box.
        layout.setPadding(10, 10, 10, 10);
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // The view is placed at left 50 in its parent, yet the expected bounds start at 0, so the
        // offset never shows up in the result.
        layout.layout(50, 0, 50 + width, height);
        layout.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        // The rectangle is copied, so a later drawAt that moves the drawable cannot change a
        // result already returned.
        return new Rect(layout.getForeground().getBounds());
    }

    @Test
    public void foregroundFromXmlIsPlacedByGravityOverThePadding() {
        ForegroundLinearLayout layout = new ForegroundLinearLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.foreground, "@drawable/lottoblue")
                .addAttribute(android.R.attr.foregroundGravity, "bottom|right")
                .build());
        // The expected rectangle implies a 96×96 drawable. Bottom-right gravity gives left 200 −
        // 96 = 104 and top 100 − 96 = 4, reaching the view's edges rather than stopping at the
        // padding.
        assertEquals(new Rect(104, 4, 200, 100), drawAt(layout, 200, 100));

        // A gravity without a horizontal part starts at the left.
        layout.setForegroundGravity(Gravity.BOTTOM);
        assertEquals(new Rect(0, 4, 96, 100), drawAt(layout, 200, 100));
    }

    @Test
    public void foregroundOutsidePaddingFillsTheInnerBox() {
        ForegroundLinearLayout layout = new ForegroundLinearLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(android.support.design.R.attr.foregroundInsidePadding, "false")
                .build());
        layout.setForeground(new ColorDrawable(Color.RED));
        // A ColorDrawable has no size of its own, so it stretches over the whole padded inner box.
        assertEquals(new Rect(10, 10, 190, 90), drawAt(layout, 200, 100));

        // A drawable set on the laid-out view is drawn at once, with no size change.
        layout.setForeground(new ColorDrawable(Color.BLUE));
        // The same box comes back although the view's size did not change between the two draws.
        assertEquals(new Rect(10, 10, 190, 90), drawAt(layout, 200, 100));
    }
}
