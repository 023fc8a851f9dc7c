package com.jaltetra.app.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltetra.app.R;

/**
 * 页面顶部工具栏：返回、标题和右侧两个操作按钮。
 * Title, back visibility and operator icons come from the layout (app:tbTitle, app:tbShowBack,
 * app:tbOperator1, app:tbOperator2); an operator without an icon stays GONE. Back goes through the
 * host Activity's onBackPressed until a caller sets its own listener on getBack().
 */
public class ToolBarView extends RelativeLayout {

    private ImageView mBack;
    private TextView mTitle;
    private ImageView mOperator1;
    private ImageView mOperator2;
    /** The opaque background, restored by setTransparent(false). */
    private Drawable mBackground;

    public ToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_tool_bar, this);
        mBack = (ImageView) findViewById(R.id.iv_back);
        mTitle = (TextView) findViewById(R.id.tv_tip);
        mOperator1 = (ImageView) findViewById(R.id.iv_operator1);
        mOperator2 = (ImageView) findViewById(R.id.iv_operator2);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToolBarView);
        mTitle.setText(a.getString(R.styleable.ToolBarView_tbTitle));
        mBack.setVisibility(a.getBoolean(R.styleable.ToolBarView_tbShowBack, true) ? VISIBLE : GONE);
        setOperator(mOperator1, a.getResourceId(R.styleable.ToolBarView_tbOperator1, 0));
        setOperator(mOperator2, a.getResourceId(R.styleable.ToolBarView_tbOperator2, 0));
        a.recycle();

        // A layout's own android:background wins; otherwise the bar is white.
        mBackground = getBackground() != null ? getBackground()
                : new ColorDrawable(getResources().getColor(R.color.white_color));
        setBackgroundDrawable(mBackground);

        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
    }

    private static void setOperator(ImageView operator, int iconId) {
        if (iconId != 0) {
            operator.setImageResource(iconId);
            operator.setVisibility(VISIBLE);
        }
    }

    /** The Activity the bar lives in; views of a fragment carry it wrapped in their context. */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** true: no background, for the bar laid over a header image; false: the normal bar. */
    public void setTransparent(boolean transparent) {
        setBackgroundDrawable(transparent ? null : mBackground);
    }

    /** tv_tip */
    public TextView getTitle() {
        return mTitle;
    }

    /** iv_back */
    public ImageView getBack() {
        return mBack;
    }

    /** iv_operator1, the right-most button */
    public ImageView getOperator1() {
        return mOperator1;
    }

    /** iv_operator2, left of operator1 */
    public ImageView getOperator2() {
        return mOperator2;
    }
}
