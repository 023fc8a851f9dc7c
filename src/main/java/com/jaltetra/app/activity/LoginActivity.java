/*
 * Acts as the launch login screen, checking credentials and signing the user in before moving on
 * to MainActivity. onCreate skips the screen completely when a session exists or the "ignore" flag
 * is set. Otherwise a tap or the keyboard's Go key runs login(), which checks the input and then
 * calls loginRequest. When the server answers with a user, the account and token are stored and
 * two follow-up requests are queued. userInfoRequest saves the profile and opens MainActivity,
 * while pushBindRequest registers the push device token. The activity is the error listener for
 * all three requests, so every failure goes through its two error overrides.
 */
package com.jaltetra.app.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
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
import com.jaltetra.app.base.SchoolApplication;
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

public class LoginActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText mAccountEdit;
    private EditText mPasswordEdit;
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On API 19 and above the status and navigation bars are made translucent. The flags are
        // added before super.onCreate and before any layout is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setSupportSwipeBack(false);
        super.onCreate(savedInstanceState);
        // A stored session or an earlier 随便看看 goes straight on to the main screen.
        if (ComUtil.isLogin(this) || SpHandler.getInstance(this).getBoolean("ignore", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);

        mAccountEdit = (EditText) findViewById(R.id.et_login_account);
        mPasswordEdit = (EditText) findViewById(R.id.et_login_password);
        mPasswordEdit.setOnEditorActionListener(this);
        // Fills in the account that the last successful loginRequest stored, so a returning user
        // only has to type the password.
        String account = SpHandler.getInstance(this).getString("account");
        if (!TextUtils.isEmpty(account)) {
            mAccountEdit.setText(account);
        }
        // One progress dialog is shared by the whole flow: loginRequest shows it and the user-info
        // response or any error dismisses it.
        mDialog = new ProgressDialog(this);
        findViewById(R.id.tv_login).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
        findViewById(R.id.tv_ignore).setOnClickListener(this);
        findViewById(R.id.tv_forget).setOnClickListener(this);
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
            // Opens MainActivity and sets the "ignore" flag, so that on later launches the check
            // in onCreate skips this screen. This screen itself is not finished here.
            case R.id.tv_ignore:
                MobclickAgent.onEvent(this, "login_ignore_click");
                startActivity(new Intent(this, MainActivity.class));
                SpHandler.getInstance(this).putBoolean("ignore", true);
                break;
            case R.id.tv_forget:
                MobclickAgent.onEvent(this, "login_forget_click");
                ComUtil.hideSoftKeyboard(this);
                startActivity(new Intent(this, ForgetActivity.class));
                break;
        }
    }

    /**
     * Only the Go action starts a login. Returning false leaves the event unconsumed, so the
     * keyboard's default handling still runs.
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

        // Both fields are trimmed before they are checked and sent. For example, "  abc " goes to
        // the server as "abc".
        final String account = mAccountEdit.getText().toString().trim();
        String password = mPasswordEdit.getText().toString().trim();

        // The checks run in order, and the first one that fails shows a toast and stops without a
        // request. The account must be non-empty and either an email or a mobile number, and the
        // password must be non-empty.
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

    /**
     * Posts a JSON body with "username" and "password" to the user/login endpoint. The activity is
     * passed as the Volley error listener.
     */
    private void loginRequest(final String account, final String password) {
        Map<String, String> params = new HashMap<>();
        params.put("username", account);
        params.put("password", password);
        JSONObject body = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, HttpUtil.getUrl(this, "user/login", null), body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    User user = GsonHandler.getInstance().parseJson2Obj(response.toString(), User.class);
                    // A null parse result dismisses the dialog and stops the flow. A user result
                    // stores the account and token before either follow-up request is built.
                    if (user != null) {
                        SpHandler.getInstance(LoginActivity.this).putString("account", account);
                        SpHandler.getInstance(LoginActivity.this).putString("token", user.token);
                        // The two follow-ups are queued back to back and do not wait for each
                        // other. Only the user-info response dismisses the dialog on success.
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
        // The dialog is shown only when HttpUtil reports the request as queued, so a request that
        // fails to queue leaves no spinner behind.
        if (HttpUtil.addRequest(this, request)) {
            mDialog.show();
        }
    }

    private void userInfoRequest() {
        StringRequest request = new StringRequest(Request.Method.GET, HttpUtil.getUrl(this, "user/info", null), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);
                // The dialog is dismissed before parsing, so it closes even when the body turns
                // out to be unreadable.
                mDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The response must be a JSON object whose "info" field parses as an Info
                    // object. A missing field throws, the exception is caught below, and the user
                    // stays on this screen.
                    Info info = GsonHandler.getInstance().parseJson2Obj(jsonObject.getString("info"), Info.class);
                    if (info != null) {
                        ComUtil.updateInfo(LoginActivity.this, info);
                        MobclickAgent.onProfileSignIn(info.uid);
                        // MainActivity is started but this screen is not finished.
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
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
        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getUrl(LoginActivity.this, "device", null), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);
                // Success is an exact match on the body "success" with its JSON quote marks. Any
                // other body leaves "push_unicast" unchanged.
                if (response.equals("\"success\"")) {
                    SpHandler.getInstance(LoginActivity.this).putBoolean("push_unicast", true);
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
                params.put("device_token", SpHandler.getInstance(LoginActivity.this).getString("device_token"));
                params.put("device_type", "1");
                params.put("device_app", "app");

                JSONObject body = new JSONObject(params);
                Log.v(TAG, "body = " + body.toString());
                return body.toString().getBytes();
            }
        };
        HttpUtil.addRequest(LoginActivity.this, stringRequest);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mDialog.dismiss();
    }

    @Override
    public void handleErrorResponse(ErrResponse errResponse) {
        // An error whose message contains "device_token is empty" is swallowed. Every other error,
        // including one with a null message, goes to the base handler.
        if (errResponse.message != null && errResponse.message.contains("device_token is empty")) {
            // a missing push device token is not reported to the user
        } else {
            super.handleErrorResponse(errResponse);
        }
    }

    @Override
    public void onBackPressed() {
        SchoolApplication.getApplication().exit();
    }
}
