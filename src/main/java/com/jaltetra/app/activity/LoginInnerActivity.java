/*
 * Signs the user in from inside the app and returns RESULT_OK to the screen that opened it. The
 * account field is prefilled from the stored account. login() checks the input and loginRequest
 * posts the credentials. When a user comes back, the account and token are stored and two requests
 * are queued: userInfoRequest saves the profile, broadcasts a refresh and finishes, while
 * pushBindRequest registers the device token. Unlike LoginActivity, it has no skip option, keeps
 * the default back behaviour and does not open MainActivity.
 */
package com.jaltetra.app.activity;

import android.content.Intent;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.umeng.analytics.MobclickAgent;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.network.ErrResponse;
import com.jaltetra.app.network.user.Info;
import com.jaltetra.app.network.user.User;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginInnerActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText mAccountEdit;
    private EditText mPasswordEdit;
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_inner);

        mAccountEdit = (EditText) findViewById(R.id.et_login_account);
        mPasswordEdit = (EditText) findViewById(R.id.et_login_password);
        mPasswordEdit.setOnEditorActionListener(this);
        // The stored account is the one the last successful login saved.
        String account = SpHandler.getInstance(this).getString("account");
        if (!TextUtils.isEmpty(account)) {
            mAccountEdit.setText(account);
        }
        // The dialog is shown when the login request is queued and is dismissed by the user-info
        // response, a null user or any request error.
        mDialog = new ProgressDialog(this);
        findViewById(R.id.tv_login).setOnClickListener(this);
        findViewById(R.id.tv_forget).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login:
                login();
                break;
            case R.id.tv_register:
                MobclickAgent.onEvent(this, "login_register_click");
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.tv_forget:
                MobclickAgent.onEvent(this, "login_forget_click");
                ComUtil.hideSoftKeyboard(this);
                startActivity(new Intent(this, ForgetActivity.class));
                break;
        }
    }

    /**
     * Only IME_ACTION_GO triggers login. Returning false leaves the event to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            login();
        }
        return false;
    }

    private void login() {
        MobclickAgent.onEvent(this, "login_click");
        ComUtil.hideSoftKeyboard(this, mPasswordEdit);

        // Both values are trimmed before they are checked and sent, so surrounding spaces never
        // reach the server.
        final String account = mAccountEdit.getText().toString().trim();
        String password = mPasswordEdit.getText().toString().trim();

        // Nothing is sent unless the account is non-empty and either an email or a mobile number,
        // and the password is non-empty. The first failing check shows its toast and stops.
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show();
        } else if (!StringUtil.isEmail(account) && !StringUtil.isMobileNumber(account)) {
            Toast.makeText(this, "账号格式错误，请检查", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
        } else {
            loginRequest(account, password);
        }
    }

    private void loginRequest(final String account, final String password) {
        Map<String, String> params = new HashMap<>();
        params.put("username", account);
        params.put("password", password);
        JSONObject body = new JSONObject(params);
        // The credentials are sent as a JSON object to user/login. This activity handles errors
        // for this request and both follow-ups.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, HttpUtil.getUrl(this, "user/login", null), body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    User user = GsonHandler.getInstance().parseJson2Obj(response.toString(), User.class);
                    // The account and token are stored before the follow-up requests are built. A
                    // null user dismisses the dialog and ends the flow.
                    if (user != null) {
                        SpHandler.getInstance(LoginInnerActivity.this).putString("account", account);
                        SpHandler.getInstance(LoginInnerActivity.this).putString("token", user.token);
                        // The two follow-ups run independently. Only the user-info response
                        // finishes this screen.
                        userInfoRequest();
                        pushBindRequest();
                    } else {
                        mDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }
        };
        // The dialog appears only when HttpUtil accepts the request.
        if (HttpUtil.addRequest(this, request)) {
            mDialog.show();
        }
    }

    private void userInfoRequest() {
        StringRequest request = new StringRequest(Request.Method.GET, HttpUtil.getUrl(this, "user/info", null), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);
                // The dialog is dismissed before parsing, so a bad body does not leave it showing.
                mDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The body must be a JSON object with an "info" field. If the field is missing
                    // or does not parse to an Info, the screen stays open with no result set.
                    Info info = GsonHandler.getInstance().parseJson2Obj(jsonObject.getString("info"), Info.class);
                    if (info != null) {
                        ComUtil.updateInfo(LoginInnerActivity.this, info);
                        MobclickAgent.onProfileSignIn(info.uid);
                        // 通知我的页面刷新：登录也可能从其他页面打开
                        sendBroadcast(new Intent("com.jaltetra.app.refresh").putExtra("refresh_reason", "login"));
                        // The caller gets RESULT_OK with no data, and finish() returns to it.
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }
        };
        HttpUtil.addRequest(this, request);
    }

    private void pushBindRequest() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getUrl(LoginInnerActivity.this, "device", null), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);
                // Only the exact body "success", quote marks included, records "push_unicast" as
                // true.
                if (response.equals("\"success\"")) {
                    SpHandler.getInstance(LoginInnerActivity.this).putBoolean("push_unicast", true);
                }
            }
        }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("device_token", SpHandler.getInstance(LoginInnerActivity.this).getString("device_token"));
                params.put("device_type", "1");
                params.put("device_app", "app");

                JSONObject body = new JSONObject(params);
                Log.v(TAG, "body = " + body.toString());
                return body.toString().getBytes();
            }
        };
        HttpUtil.addRequest(LoginInnerActivity.this, stringRequest);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mDialog.dismiss();
    }

    @Override
    public void handleErrorResponse(ErrResponse errResponse) {
        if (errResponse.message != null && errResponse.message.contains("device_token is empty")) {
            // a missing push device token is not reported to the user
        } else {
            super.handleErrorResponse(errResponse);
        }
    }
}
