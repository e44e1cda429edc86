package com.cytalia.via.ui.utils;

import android.content.Context;
import android.util.TypedValue;

public class DimensionUtils {

    /**
     * Density-independent pixels to pixels on this device's screen.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
