package com.jaltetra.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Window;

import com.jaltetra.app.R;

/**
 * function : 加载中提示框
 * Callers dismiss it in every response and error path, shown or not, so dismiss() is safe at
 * any time.
 */
public class ProgressDialog extends Dialog {

    private static final String TAG = "ProgressDialog";

    private Context mContext;

    public ProgressDialog(Context context) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        setCanceledOnTouchOutside(false);
    }

    /**
     * 显示，所在Activity已结束时不显示
     */
    @Override
    public void show() {
        // getContext() is a theme wrapper, so the activity is the one passed in.
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            Log.v(TAG, "show skipped: activity is finishing");
            return;
        }
        super.show();
    }

    /**
     * 关闭，未显示时不做处理
     */
    @Override
    public void dismiss() {
        if (!isShowing()) {
            return;
        }
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            // The window was already detached with its activity.
            Log.v(TAG, "dismiss " + e.getMessage());
        }
    }
}
