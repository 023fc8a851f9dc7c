/*
 * Shows an untitled alert on a transparent window with a title, a message, an OK button and an
 * optional cancel button. Callers set the texts and listeners after construction.
 * setCancelListener shows or hides the cancel button and its divider together, and a flag decides
 * whether the back key may close the dialog.
 */
package com.jaltetra.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jaltetra.app.R;

/**
 * function : 通用提示框（标题、内容、确定、取消）
 * The buttons do not close the dialog; their listeners call dismiss() themselves. The cancel
 * button shows only once a cancel listener is set.
 */
public class PublicAlertDialog extends Dialog {

    private TextView mTitleText;
    private TextView mContentText;
    private TextView mOkBtn;
    private TextView mCancelBtn;
    private View mDivider;

    /**
     * Defaults to true, so the back key closes the dialog until setBackPressed(false) is called.
     */
    private boolean mBackPressed = true;

    public PublicAlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_public_alert);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        mTitleText = (TextView) findViewById(R.id.tv_dialog_alert_title);
        mContentText = (TextView) findViewById(R.id.tv_dialog_alert_content);
        mOkBtn = (TextView) findViewById(R.id.tv_dialog_alert_ok);
        mCancelBtn = (TextView) findViewById(R.id.tv_dialog_alert_cancel);
        mDivider = findViewById(R.id.v_dialog_alert_divider);
    }

    /**
     * 设置标题
     */
    public void setTitleText(String title) {
        mTitleText.setText(title);
    }

    /**
     * 设置内容
     */
    public void setContentText(String content) {
        mContentText.setText(content);
    }

    /**
     * 设置确定按钮的监听
     */
    public void setOkListener(View.OnClickListener listener) {
        mOkBtn.setOnClickListener(listener);
    }

    /**
     * 设置取消按钮的监听，设置后才显示取消按钮
     */
    public void setCancelListener(View.OnClickListener listener) {
        mCancelBtn.setOnClickListener(listener);
        // A null listener hides the cancel button and its divider again, so passing null undoes an
        // earlier call.
        int visibility = listener != null ? View.VISIBLE : View.GONE;
        mCancelBtn.setVisibility(visibility);
        mDivider.setVisibility(visibility);
    }

    /**
     * 设置返回键是否可以关闭提示框
     */
    public void setBackPressed(boolean backPressed) {
        mBackPressed = backPressed;
    }

    @Override
    public void onBackPressed() {
        // When false the back key is swallowed, and the dialog stays until something calls
        // dismiss() or cancels it another way.
        if (mBackPressed) {
            super.onBackPressed();
        }
    }
}
