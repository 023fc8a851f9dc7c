/*
 * Runs the sign-up screen, where a user registers with either an email address or a mobile number
 * plus an SMS verification code. The screen opens in email mode, and the switch button flips
 * between the two modes, clearing every input each time. In phone mode, asking for a code locks
 * the phone field and the mode switch for a 60-second countdown while an SMS request is sent.
 * Registration checks the fields locally and then posts them. A successful reply saves the account
 * and token, then fires a user-info request and a device-binding request; the user-info reply
 * opens the main screen. Volley failures reset the countdown controls, and known server messages
 * become specific toasts.
 */
package com.jaltetra.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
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
import com.jaltetra.app.dialog.PublicListDialog;
import com.jaltetra.app.network.ErrResponse;
import com.jaltetra.app.network.user.Info;
import com.jaltetra.app.network.user.User;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.utils.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Value of mMode while the phone fields are visible and a verification code is required.
     */
    private static final int REGISTER_MODE_PHONE = 0;

    private static final int REGISTER_MODE_MAIL = 1;

    /**
     * 邮箱／电话 切换按钮
     */
    private TextView mSwitchModeBtn;

    /**
     * 国际代码配置控件
     */
    private TextView mInterCode;

    /**
     * 电话号码输入控件
     */
    private EditText mPhoneEdit;

    /**
     * 获取验证码按钮
     */
    private TextView mPhoneBtn;

    /**
     * 用户名（邮箱）／验证码 输入控件
     */
    private EditText mAccountOrCodeEdit;

    /**
     * 密码输入控件
     */
    private EditText mPasswordEdit;

    /**
     * 确认密码输入控件
     */
    private EditText mConfirmEdit;

    /**
     * 注册模式
     */
    private int mMode = REGISTER_MODE_PHONE;

    /**
     * 国际代码（默认中国）
     */
    private String mInternationalCode = "086";

    /**
     * Shown only when HttpUtil.addRequest accepts a request. It is dismissed by the SMS reply, by
     * the user-info reply, by a null parsed User, or by any Volley error.
     */
    private ProgressDialog mDialog;

    /**
     * 计时器控制
     */
    private CountDownTimer mTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 45,300 ms remaining shows as 45. The label counts
            // down once per second until onFinish restores it.
            mPhoneBtn.setText((millisUntilFinished / 1000) + "秒后可重新获取");
        }

        @Override
        public void onFinish() {
            // Undoes every lock verifyCode applied. onErrorResponse also calls this directly, so a
            // failed request re-enables the controls without waiting out the 60 seconds.
            mPhoneEdit.setEnabled(true);
            mPhoneBtn.setEnabled(true);
            mPhoneBtn.setText("获取验证码");
            mPhoneBtn.setTextColor(getResources().getColor(R.color.green_color));
            mSwitchModeBtn.setEnabled(true);
            mSwitchModeBtn.setTextColor(getResources().getColor(R.color.green_color));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mInterCode = (TextView)findViewById(R.id.tv_register_inter_code);
        mPhoneBtn = (TextView)findViewById(R.id.tv_register_phone_code);
        mSwitchModeBtn = (TextView)findViewById(R.id.tv_register_switch_mode);
        mPhoneEdit = (EditText)findViewById(R.id.et_register_phone);
        mAccountOrCodeEdit = (EditText)findViewById(R.id.et_register_account_or_code);
        mPasswordEdit = (EditText)findViewById(R.id.et_register_password);
        mConfirmEdit = (EditText)findViewById(R.id.et_register_password_confirm);
        mConfirmEdit.setOnEditorActionListener(this);
        findViewById(R.id.tv_register_inter_code).setOnClickListener(this);
        findViewById(R.id.tv_register_phone_code).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
        findViewById(R.id.tv_register_switch_mode).setOnClickListener(this);
        // mMode starts as REGISTER_MODE_PHONE, so this first toggle moves the screen into email
        // mode and sets the matching label, hint and input type.
        switchMode();
        // Created after switchMode, so nothing in switchMode may touch mDialog.
        mDialog = new ProgressDialog(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 注册按钮
            case R.id.tv_register:
                register();
                break;

            // 国际代码设置
            case R.id.tv_register_inter_code:
                showSelectDialog();
                break;

            // 获取验证码
            case R.id.tv_register_phone_code:
                verifyCode();
                break;

            // 邮箱／手机注册切换
            case R.id.tv_register_switch_mode:
                switchMode();
                break;

            default:
                break;
        }
    }


    /**
     * 获取验证码
     */
    private void verifyCode() {
        // Trimmed first, so a number typed with surrounding spaces still passes the mobile-number
        // check.
        String phone = mPhoneEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(phone) && StringUtil.isMobileNumber(phone)) {
            // Locks the number and the mode switch while a code is pending, so the user cannot
            // edit or clear the phone field during the countdown. The timer's onFinish reverses
            // each of these calls.
            mPhoneEdit.setEnabled(false);
            mPhoneBtn.setEnabled(false);
            mPhoneBtn.setTextColor(getResources().getColor(R.color.text_secondary_color));
            mSwitchModeBtn.setEnabled(false);
            mSwitchModeBtn.setTextColor(getResources().getColor(R.color.text_secondary_color));
            // The countdown starts before the request is queued, so the lock holds even if queuing
            // fails. In that case onErrorResponse is not involved and the lock lasts the full 60
            // seconds.
            mTimer.start();
            smsRequest(phone);
        } else {
            Toast.makeText(RegisterActivity.this, "手机号格式错误，请检查", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 邮箱／手机切换模式
     */
    private void switchMode() {
        // Each toggle clears all four inputs, so data entered in one mode never carries into the
        // other. It also swaps the input type: email text in mail mode, digits only in phone mode.
        if (mMode == REGISTER_MODE_PHONE) {
            mMode = REGISTER_MODE_MAIL;
            // Hides the whole phone row, including the country code and the get-code button,
            // because email sign-up needs neither.
            findViewById(R.id.ll_register_phone).setVisibility(View.GONE);
            mSwitchModeBtn.setText("手机注册");
            mPhoneEdit.setText("");
            mAccountOrCodeEdit.setText("");
            mPasswordEdit.setText("");
            mConfirmEdit.setText("");
            ((TextView)findViewById(R.id.tv_register_account_or_code)).setText("邮箱");
            mAccountOrCodeEdit.setHint("输入邮箱地址");
            mAccountOrCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            mMode = REGISTER_MODE_PHONE;
            findViewById(R.id.ll_register_phone).setVisibility(View.VISIBLE);
            mSwitchModeBtn.setText("邮箱注册");
            mPhoneEdit.setText("");
            mAccountOrCodeEdit.setText("");
            mPasswordEdit.setText("");
            mConfirmEdit.setText("");
            ((TextView)findViewById(R.id.tv_register_account_or_code)).setText("验证码");
            mAccountOrCodeEdit.setHint("输入验证码");
            mAccountOrCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * 注册
     */
    private void register() {

        // The analytics event is logged on every press, before validation, so it counts attempts
        // rather than successful registrations.
        MobclickAgent.onEvent(RegisterActivity.this, "register_click");

        // Hides the keyboard first so the validation toast is not covered.
        ComUtil.hideSoftKeyboard(this, mConfirmEdit);
        // The checks run in order, and only the first failing one shows a toast. Passwords are
        // trimmed too, so leading or trailing spaces in either field are dropped before they are
        // compared and sent.
        if (mMode == REGISTER_MODE_PHONE) {
            String phone = mPhoneEdit.getText().toString().trim();
            String code = mAccountOrCodeEdit.getText().toString().trim();
            String password = mPasswordEdit.getText().toString().trim();
            String comfirm = mConfirmEdit.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(RegisterActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
            } else if (!StringUtil.isMobileNumber(phone)) {
                Toast.makeText(RegisterActivity.this, "手机号格式错误，请检查", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(code)) {
                Toast.makeText(RegisterActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(password)) {
                Toast.makeText(RegisterActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(comfirm)) {
                Toast.makeText(RegisterActivity.this, "确认密码不能为空", Toast.LENGTH_SHORT).show();
            } else if (!password.equals(comfirm)) {
                Toast.makeText(RegisterActivity.this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
            } else {
                // Arguments are (account, password, code). The phone number is passed without the
                // country code, which registerRequest sends as a separate field.
                registerRequest(phone, password, code);
            }
        } else {
            // In mail mode the shared account-or-code field holds the email address.
            String email = mAccountOrCodeEdit.getText().toString().trim();
            String password = mPasswordEdit.getText().toString().trim();
            String comfirm = mConfirmEdit.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(RegisterActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
            } else if (!StringUtil.isEmail(email)) {
                Toast.makeText(RegisterActivity.this, "邮箱格式错误，请检查", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(password)) {
                Toast.makeText(RegisterActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(comfirm)) {
                Toast.makeText(RegisterActivity.this, "确认密码不能为空", Toast.LENGTH_SHORT).show();
            } else if (!password.equals(comfirm)) {
                Toast.makeText(RegisterActivity.this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
            } else {
                // A null code is fine here because registerRequest ignores it when mMode is
                // REGISTER_MODE_MAIL.
                registerRequest(email, password, null);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Lets the keyboard's Done action on the confirm field submit the form, the same as
        // pressing the register button.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            register();
        }
        // Returning false leaves the event unconsumed, so the input method still applies its
        // default Done handling.
        return false;
    }

    /***************************************************network**********************************************************/

    /**
     * 获取短信验证码
     * @param phone 手机号
     */
    private void smsRequest(final String phone) {
        StringRequest request = new StringRequest(
                Request.Method.POST,
                HttpUtil.getUrl(this, "user/limitSms", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // The SMS reply carries no data the screen uses. Only the dialog is
                        // closed, and the countdown keeps running whatever the body says.
                        Log.v(TAG, "onResponse = " + response);
                        mDialog.dismiss();
                        // The server answers with a JSON string literal, so a match needs the
                        // quote marks included in the raw body.
                        if (response.equals("\"success\"")) {
                            Log.v(TAG, "验证码获取成功！");
                        }
                    }
                },
                RegisterActivity.this
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // Joins the stored code with the typed number without a separator. For example,
                // "086" and "12345" give "08612345".
                map.put("mobile", mInternationalCode + phone);
                JSONObject jsonObject = new JSONObject(map);
                Log.v(TAG, "body = " + jsonObject.toString());
                return jsonObject.toString().getBytes();
            }
        };
        if (HttpUtil.addRequest(this, request)) {
            mDialog.show();
        }
    }

    /**
     * 注册
     * @param account 用户名
     * @param password 密码
     * @param code 验证码
     */
    private void registerRequest(final String account, String password, String code) {
        Map<String, String> map = new HashMap<>();
        // mMode is read again here rather than passed in. This matches the branch register() took,
        // because nothing changes the mode between the two calls.
        if (mMode == REGISTER_MODE_PHONE) {
            // Phone sign-up sends the number and the country code as separate fields, unlike the
            // SMS request, which joins them.
            map.put("tel", account);
            map.put("phone_international_code", mInternationalCode);
            map.put("password", password);
            map.put("verify_code", code);
        } else {
            map.put("email", account);
            map.put("password", password);
        }
        JSONObject jsonObject = new JSONObject(map);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                HttpUtil.getUrl(this, "user", null),
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.v(TAG, "onResponse");
                        try {
                            // A reply that cannot be mapped to User goes to the catch block. A
                            // null result closes the dialog, and no further requests are sent.
                            User user = GsonHandler.getInstance().parseJson2Obj(response.toString(), User.class);
                            if (user != null) {
                                // 保存账号信息到本地
                                SpHandler.getInstance(RegisterActivity.this).putString("account", account);
                                SpHandler.getInstance(RegisterActivity.this).putString("token", user.token);
                                // The token must be stored before these two requests are built,
                                // since both send getHeader(). The two then run concurrently, and
                                // only the user-info reply closes the dialog and leaves the
                                // screen.
                                userInfoRequest();
                                pushBindRequest();
                            } else {
                                mDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                this
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }
        };

        if (HttpUtil.addRequest(this, request)) {
            mDialog.show();
        }
    }


    /**
     * 请求用户信息
     */
    private void userInfoRequest() {
        StringRequest request = new StringRequest(
                Request.Method.GET,
                HttpUtil.getUrl(this, "user/info", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        Log.v(TAG, "onResponse = " + response);
                        mDialog.dismiss();
                        try {
                            // The body is an object whose "info" member is read as a string and
                            // parsed into Info. A missing key throws, and that exception is caught
                            // and only printed.
                            JSONObject jsonObject = new JSONObject(response);
                            Info info = GsonHandler.getInstance().parseJson2Obj(jsonObject.getString("info"), Info.class);
                            if (info != null) {
                                // The local profile is updated before navigation, so MainActivity
                                // starts with the new user's data.
                                ComUtil.updateInfo(RegisterActivity.this, info);
                                // 友盟统计
                                MobclickAgent.onProfileSignIn(info.uid);
                                startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                                // Finishing removes the sign-up screen, so going back from the
                                // main screen does not return here.
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                RegisterActivity.this
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }
        };
        // Unlike the other requests, this one does not show the dialog here. It relies on the
        // dialog still showing from registerRequest, and its own reply dismisses it.
        HttpUtil.addRequest(this, request);
    }


    /**
     * 绑定用户设备
     */
    private void pushBindRequest() {
        StringRequest request = new StringRequest(
                Request.Method.POST,
                HttpUtil.getUrl(this, "device", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        Log.v(TAG, "onResponse = " + response);
                        // Records that the push binding succeeded. Any other body leaves the flag
                        // unchanged.
                        if(response.equals("\"success\"")) {
                            SpHandler.getInstance(RegisterActivity.this).putBoolean("push_unicast", true);
                        }
                    }
                },
                RegisterActivity.this
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // The device token comes from the shared preferences written elsewhere. An empty
                // token is answered with an error that handleErrorResponse keeps silent.
                map.put("device_token", SpHandler.getInstance(RegisterActivity.this).getString("device_token"));
                map.put("device_type", "1");
                map.put("device_app", "app");
                JSONObject jsonObject = new JSONObject(map);
                Log.v(TAG, "body = " + jsonObject.toString());
                return jsonObject.toString().getBytes();
            }
        };
        HttpUtil.addRequest(this, request);
    }

    @Override
    protected void onDestroy() {
        // The countdown would otherwise go on updating this screen after it is gone.
        mTimer.cancel();
        // The timer is cancelled before the superclass teardown runs.
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Runs for failures of every request on this screen, since each one passes this activity
        // as its error listener.
        super.onErrorResponse(error);
        mDialog.dismiss();
        // Cancelling and then calling onFinish restores the get-code button and the mode switch at
        // once, even if no countdown was running.
        mTimer.cancel();
        mTimer.onFinish();
    }

    @Override
    public void handleErrorResponse(final ErrResponse errResponse) {
        // An error whose message mentions the empty device token is dropped without any toast.
        // Every other message is checked against the phrases below. A null message skips all of
        // them and reaches the superclass handler.
        if (errResponse.message == null || !errResponse.message.contains("device_token is empty")) {
            if (errResponse.message != null && errResponse.message.contains("Email already registered")) {
                Toast.makeText(RegisterActivity.this, "邮箱已经被注册，请使用其他邮箱", Toast.LENGTH_SHORT).show();
            } else if (errResponse.message != null && errResponse.message.contains("Mobile number was existed")) {
                Toast.makeText(RegisterActivity.this, "手机号已经被注册，请使用其他手机号", Toast.LENGTH_SHORT).show();
            } else if (errResponse.message != null && errResponse.message.contains("SMS verify code was incorrect")) {
                Toast.makeText(RegisterActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
            } else if (errResponse.message != null && errResponse.message.contains("Mobile number already registered")) {
                Toast.makeText(RegisterActivity.this, "手机号已经被注册，请使用其他手机号", Toast.LENGTH_SHORT).show();
            } else if (errResponse.message != null && errResponse.message.contains("Three times was limited one day")) {
                Toast.makeText(RegisterActivity.this, "今日获取短信验证码次数已达上限，请明日再试", Toast.LENGTH_SHORT).show();
            } else {
                // Messages not recognised here fall back to the base activity's handling.
                super.handleErrorResponse(errResponse);
            }
        }
    }

    /*******************************************internation code select**************************************************/

    /**
     * 国际代码选择界面
     */
    private void showSelectDialog() {
        final PublicListDialog dialog = new PublicListDialog(this);
        // The list order fixes the positions handled below: index 0 is China and index 1 is the
        // United States.
        dialog.setItems(Arrays.asList("中国（+86）", "美国（+1）"));
        dialog.setTitleText("选择国家");
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setOnItemSelectedListener(new PublicListDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int parentPosition, int position, String text, Integer data) {
                // The visible label and the stored code are set together. The stored form is
                // zero-padded to three digits, for example "+1" becomes "001". Any other position
                // leaves both unchanged.
                switch (position) {
                    case 0:
                        mInterCode.setText("+86");
                        mInternationalCode = "086";
                        break;
                    case 1:
                        mInterCode.setText("+1");
                        mInternationalCode = "001";
                        break;
                }
            }
        });
        dialog.show();
    }
}
