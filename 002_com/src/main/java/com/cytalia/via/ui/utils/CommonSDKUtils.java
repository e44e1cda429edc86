/*
 * Thin static wrappers over ContextCompat and TextViewCompat, plus a screen-size check used to
 * choose tablet layouts.
 */
package com.cytalia.via.ui.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

public class CommonSDKUtils {

    public static int getColor(int resId, Context context) {
        return ContextCompat.getColor(context, resId);
    }

    public static boolean isTablet(Context context) {
        // The mask isolates the size bits, which are then compared with LARGE (3): normal (2)
        // returns false, while large (3) and xlarge (4) return true.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void setBackground(View v, Drawable drawable) {
        // A null view is ignored rather than causing an exception.
        if (v == null) return;
        v.setBackground(drawable);
    }

    public static void setTextAppearance(TextView view, int resId) {
        // A null view is ignored rather than causing an exception.
        if (view == null) return;
        TextViewCompat.setTextAppearance(view, resId);
    }

    public static Drawable getDrawable(int resId, Context context) {
        return ContextCompat.getDrawable(context, resId);
    }
}
