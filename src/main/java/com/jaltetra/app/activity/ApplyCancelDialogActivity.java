package com.jaltetra.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.network.apply.Cancel;
import com.jaltetra.app.network.apply.Name_Code;

/**
 * 终止申请对话框
 * Shown with a dialog theme (see the manifest). Extra "name" is the student's name for the prompt.
 * The reasons and their codes are the two arrays in res/values/arrays.xml, paired by index. OK
 * returns RESULT_OK with the Bundle extra "cancel" (a Cancel with a non-null reason code); cancel
 * and back return nothing.
 */
public class ApplyCancelDialogActivity extends BaseActivity implements View.OnClickListener {

    private String[] mReasonNames;      // 原因名称
    private int[] mReasonCodes;         // 原因代码，与名称同下标
    private RadioGroup mReasonGroup;    // 原因单选
    private EditText mDescEdit;         // 说明

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog theme brings a title bar; the layout has its own title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_apply_cancel_dialog);
        // Tapping outside must not drop what was typed.
        setFinishOnTouchOutside(false);

        String name = getIntent().getStringExtra("name");
        ((TextView) findViewById(R.id.tv_apply_cancel_content)).setText(
                "确定要终止" + (TextUtils.isEmpty(name) ? "该学生" : name) + "的申请吗？请选择终止原因：");

        mReasonNames = getResources().getStringArray(R.array.apply_cancel_reason_names);
        mReasonCodes = getResources().getIntArray(R.array.apply_cancel_reason_codes);
        mReasonGroup = (RadioGroup) findViewById(R.id.rg_apply_cancel_reason);
        // One radio button per reason; its id is its index, so the checked id finds the code.
        for (int i = 0; i < mReasonNames.length; i++) {
            RadioButton button = new RadioButton(this);
            button.setId(i);
            button.setText(mReasonNames[i]);
            button.setTextSize(15);
            button.setTextColor(getResources().getColor(R.color.text_primary_color));
            mReasonGroup.addView(button, new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT, (int) (40 * getResources().getDisplayMetrics().density)));
        }
        mDescEdit = (EditText) findViewById(R.id.et_apply_cancel_desc);

        findViewById(R.id.tv_apply_cancel_ok).setOnClickListener(this);
        findViewById(R.id.tv_apply_cancel_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_apply_cancel_ok:
                int index = mReasonGroup.getCheckedRadioButtonId();
                if (index < 0 || index >= mReasonNames.length) {
                    Toast.makeText(this, "请选择终止原因", Toast.LENGTH_SHORT).show();
                    return;
                }
                Cancel cancel = new Cancel();
                cancel.reason = new Name_Code();
                cancel.reason.name = mReasonNames[index];
                cancel.reason.code = mReasonCodes[index];
                cancel.desc = mDescEdit.getText().toString().trim();
                Log.v(TAG, "cancel = " + cancel.reason.name + " " + cancel.reason.code + " " + cancel.desc);

                Intent data = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("cancel", cancel);
                data.putExtras(bundle);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.tv_apply_cancel_cancel:
                finish();
                break;
            default:
                break;
        }
    }
}
