package com.jaltetra.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.network.user.Change;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.view.ToolBarView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sets a new password in one of two modes. Opened from ForgetActivity with the Bundle "change"
 * (uid and key from the phone check) it resets the password with the new one typed twice. Opened
 * from SettingsActivity without extras it changes a logged-in user's password, which also needs
 * the old one.
 */
public class PasswordActivity extends BaseActivity implements
        View.OnClickListener, TextView.OnEditorActionListener {

    private EditText mOldEdit;
    private EditText mNewEdit;
    private EditText mConfirmEdit;
    private ProgressDialog mDialog;
    /**
     * Non-null in reset mode only.
     */
    private Change mChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        mOldEdit = (EditText) findViewById(R.id.et_password_old);
        mNewEdit = (EditText) findViewById(R.id.et_password_new);
        mConfirmEdit = (EditText) findViewById(R.id.et_password_confirm);
        mConfirmEdit.setOnEditorActionListener(this);
        findViewById(R.id.tv_password).setOnClickListener(this);
        mDialog = new ProgressDialog(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mChange = (Change) bundle.getSerializable("change");
        }
        // A reset has no old password to ask for.
        if (mChange != null) {
            mOldEdit.setVisibility(View.GONE);
            ToolBarView toolBarView = (ToolBarView) findViewById(R.id.tool_bar_view);
            toolBarView.getTitle().setText("重置密码");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_password:
                submit();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submit();
        }
        return false;
    }

    /**
     * Checks run in order and only the first problem is shown: empty old password (change mode),
     * empty new password, empty confirmation, the two new ones differing.
     */
    private void submit() {
        ComUtil.hideSoftKeyboard(this, mConfirmEdit);
        String oldPassword = mOldEdit.getText().toString().trim();
        String password = mNewEdit.getText().toString().trim();
        String confirm = mConfirmEdit.getText().toString().trim();
        if (mChange == null && TextUtils.isEmpty(oldPassword)) {
            Toast.makeText(this, "原密码不能为空", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(confirm)) {
            Toast.makeText(this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
        } else if (!password.equals(confirm)) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
        } else if (mChange != null) {
            resetRequest(password);
        } else {
            changeRequest(oldPassword, password);
        }
    }

    /**
     * 找回密码：设置新密码
     */
    private void resetRequest(String password) {
        Map<String, String> map = new HashMap<>();
        map.put("uid", mChange.uid);
        map.put("key", mChange.key);
        map.put("password", password);
        passwordRequest(Request.Method.POST, "user/reset", map, "密码重置成功，请使用新密码登录");
    }

    /**
     * 修改密码
     */
    private void changeRequest(String oldPassword, String password) {
        Map<String, String> map = new HashMap<>();
        map.put("old_password", oldPassword);
        map.put("password", password);
        passwordRequest(Request.Method.PUT, "user/password", map, "密码修改成功");
    }

    /**
     * Sends the body as JSON; on "success" shows the done text and closes.
     */
    private void passwordRequest(int method, String path, final Map<String, String> map, final String done) {
        StringRequest request = new StringRequest(method, HttpUtil.getUrl(this, path, null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        mDialog.dismiss();
                        // The body is a JSON string literal, so the match includes the quotes.
                        if (response.equals("\"success\"")) {
                            Toast.makeText(PasswordActivity.this, done, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                JSONObject jsonObject = new JSONObject(map);
                Log.v(TAG, "body = " + jsonObject.toString());
                return jsonObject.toString().getBytes();
            }
        };
        if (HttpUtil.addRequest(this, request)) {
            mDialog.show();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mDialog.dismiss();
    }
}
