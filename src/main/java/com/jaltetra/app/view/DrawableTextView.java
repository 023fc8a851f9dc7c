package com.jaltetra.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 左侧带图标的文字，如“喜欢”“分享”按钮。
 */
public class DrawableTextView extends TextView {

    public DrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows one state: drawableRes as the left icon, the text, and colorRes (a colour resource id)
     * as the text colour.
     */
    public void setTextViewStatus(int drawableRes, String text, int colorRes) {
        setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        setText(text);
        setTextColor(getResources().getColor(colorRes));
    }
}
