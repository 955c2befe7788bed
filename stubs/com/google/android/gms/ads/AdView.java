// Stand-in for the ads SDK's AdView (com.google.android.gms.ads), which is not rebuilt here:
// an empty view that takes the layout's place and loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads nothing, so it measures as an empty banner: the layout's width, no height. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
