/*
 * Places a RingDrawableView 100dp tall as the first child of a parent view. Once the first layout
 * pass has finished, it sizes the ring to the parent's width minus its start and end padding and
 * then refreshes its paints.
 */
package com.beldaro.battery;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * Contains a method that can be used by other activities to easily integrate a
 * RingDrawableView into the preview.
 */
public class RDVUtil {
    private static final String TAG = RDVUtil.class.getName();

    public static RingDrawableView addRingDrawable(Context context, ViewGroup parent) {
        RingDrawableView ringDrawableView = new RingDrawableView(context);
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
        // Padding is read now, before layout, and captured for the listener below.
        float linearLayoutPadding = parent.getPaddingStart() + parent.getPaddingEnd();

        ringDrawableView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(height)));

        parent.addView(ringDrawableView, 0);

        ViewTreeObserver vto = parent.getViewTreeObserver();
        // The parent's width is known only after layout. The listener removes itself, so the ring
        // is sized only once and later layout changes don't resize it.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float width = parent.getWidth();

                ringDrawableView.setDimensions(width - linearLayoutPadding, height);
                ringDrawableView.updatePaints();
            }
        });

        return ringDrawableView;
    }
}
