/*
 * Edits one piece of text: the title, starting text and tip come from the intent, the caret is
 * placed after any starting text, and the keyboard opens at once. The toolbar action hides the
 * keyboard and returns the text to the caller.
 */
package com.jaltetra.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.view.ToolBarView;

/**
 * 文本编辑页
 * Extras: "title" (toolbar title), "text" (initial text, may be null), "tip" (the line under the
 * box). Save returns RESULT_OK with the text, untrimmed, as "edit_text_result"; back returns
 * nothing. Callers decide themselves whether an empty text is acceptable.
 */
public class TextEditActivity extends BaseActivity implements View.OnClickListener {

    private EditText mEditText;     // 编辑框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_edit);

        ToolBarView toolBar = (ToolBarView) findViewById(R.id.tool_bar_view);
        toolBar.getOperator1().setOnClickListener(this);
        mEditText = (EditText) findViewById(R.id.et_text_edit);
        TextView tipTv = (TextView) findViewById(R.id.tv_text_edit_tip);

        Intent intent = getIntent();
        toolBar.getTitle().setText(intent.getStringExtra("title"));
        String text = intent.getStringExtra("text");
        // A missing or empty text leaves the box empty, so setSelection never runs on a null
        // string.
        if (!TextUtils.isEmpty(text)) {
            mEditText.setText(text);
            // 光标放到文字末尾
            mEditText.setSelection(text.length());
        }
        tipTv.setText(intent.getStringExtra("tip"));

        mEditText.requestFocus();
        ComUtil.showSoftKeyboard(this, mEditText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_operator1:
                // The text is read before the keyboard is hidden and the screen finishes, and it
                // is returned exactly as typed, including spaces.
                String result = mEditText.getText().toString();
                Log.v(TAG, "edit_text_result = " + result);
                ComUtil.hideSoftKeyboard(this, mEditText);
                Intent data = new Intent();
                data.putExtra("edit_text_result", result);
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                break;
        }
    }
}
