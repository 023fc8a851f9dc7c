/*
 * Gives the circle-avatar library view a class in the app's package, with only the layout
 * constructor.
 */
package com.jaltetra.app.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆形头像，由 de.hdodenhof.circleimageview.CircleImageView 完成。
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
