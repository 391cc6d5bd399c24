/*
 * Stand-in for the ad service's banner (stubs/, see README): a plain empty View that takes no
 * room, since no ad is ever served here.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /**
     * Empty here; the SDK's loadAd fetches and displays a banner.
     */
    public void loadAd(AdRequest request) {
    }
}
