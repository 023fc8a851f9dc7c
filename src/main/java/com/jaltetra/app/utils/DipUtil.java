/*
 * Converts dp to pixels using the screen density.
 */
package com.jaltetra.app.utils;

import android.content.Context;

/**
 * function : dp与px转换
 */
public class DipUtil {

    /**
     * dp转px，四舍五入
     */
    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: 3 dp at density 1.5 is 4.5, plus 0.5 is 5.0, which is cast to 5.
        return (int) (dp * density + 0.5f);
    }
}
