/*
 * Runs password recovery in two modes, phone with an SMS code and email, with mMode choosing which
 * one. switchMode flips the mode and reuses one edit field for either the code or the email
 * address. In phone mode, verifyCode checks the number, locks the phone field and both buttons,
 * starts a 60-second countdown and posts the SMS request. forget then posts the phone number and
 * code and, on a parsed Change, opens PasswordActivity and closes this screen. In email mode,
 * forget posts the address and closes the screen on a "success" reply. onErrorResponse ends the
 * countdown at once, and handleErrorResponse turns known server messages into specific toasts.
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
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.umeng.analytics.MobclickAgent;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.dialog.PublicListDialog;
import com.jaltetra.app.network.ErrResponse;
import com.jaltetra.app.network.user.Change;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgetActivity extends BaseActivity implements
        View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Starts as phone, but onCreate calls switchMode once, so the screen opens in email mode.
     */
    private int mMode = FORGET_MODE_PHONE;
    private final static int FORGET_MODE_PHONE = 0;
    private final static int FORGET_MODE_MAIL = 1;

    private EditText mAccountOrCodeEdit;
    private EditText mPhoneEdit;
    private TextView mPhoneBtn;
    private TextView mSwitchModeBtn;
    private ProgressDialog mDialog;
    private TextView mInterCode;
    /**
     * Zero-padded country code. It is prefixed to the number in the SMS body and sent on its own
     * as phone_international_code in the phone reset. showSelectDialog changes it together with
     * the +NN label in mInterCode.
     */
    private String mInternationalCode = "086";

    /**
     * Runs 60000 ms, ticking each 1000 ms. onFinish unlocks the phone field and both buttons.
     * onErrorResponse also calls it directly to unlock them without waiting.
     */
    private CountDownTimer mTimer = new CountDownTimer(60000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction: 42500 ms left shows 42.
            mPhoneBtn.setText(millisUntilFinished / 1000 + "秒后可重新获取");
        }

        @Override
        public void onFinish() {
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
        setContentView(R.layout.activity_forget);

        mInterCode = (TextView) findViewById(R.id.tv_forget_inter_code);
        mPhoneBtn = (TextView) findViewById(R.id.tv_forget_phone_code);
        mSwitchModeBtn = (TextView) findViewById(R.id.tv_forget_switch_mode);
        mPhoneEdit = (EditText) findViewById(R.id.et_forget_phone);
        mAccountOrCodeEdit = (EditText) findViewById(R.id.et_forget_account_or_code);

        mAccountOrCodeEdit.setOnEditorActionListener(this);
        findViewById(R.id.tv_forget_inter_code).setOnClickListener(this);
        findViewById(R.id.tv_forget_phone_code).setOnClickListener(this);
        findViewById(R.id.tv_forget).setOnClickListener(this);
        findViewById(R.id.tv_forget_switch_mode).setOnClickListener(this);

        // Must run after the views are looked up, since it writes to mSwitchModeBtn and both edit
        // fields. Flips the initial phone mode to email.
        switchMode();
        mDialog = new ProgressDialog(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_forget_inter_code:
                showSelectDialog();
                break;
            case R.id.tv_forget_phone_code:
                verifyCode();
                break;
            case R.id.tv_forget:
                forget();
                break;
            case R.id.tv_forget_switch_mode:
                switchMode();
                break;
            default:
                break;
        }
    }

    /**
     * The phone field and both buttons are locked before the SMS request is sent. This keeps the
     * number fixed and stops repeat requests or mode switches until onFinish runs.
     */
    private void verifyCode() {
        String phone = mPhoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone) || !StringUtil.isMobileNumber(phone)) {
            Toast.makeText(this, "手机号格式错误，请检查", Toast.LENGTH_SHORT).show();
        } else {
            mPhoneEdit.setEnabled(false);
            mPhoneBtn.setEnabled(false);
            mPhoneBtn.setTextColor(getResources().getColor(R.color.text_secondary_color));
            mSwitchModeBtn.setEnabled(false);
            mSwitchModeBtn.setTextColor(getResources().getColor(R.color.text_secondary_color));
            mTimer.start();
            smsRequest(phone);
        }
    }

    private void switchMode() {
        // Both fields are cleared on every switch, so text typed as a code is never submitted as
        // an email or the other way round. The shared field's label, hint and keyboard type change
        // to match the mode.
        if (mMode == FORGET_MODE_PHONE) {
            mMode = FORGET_MODE_MAIL;
            findViewById(R.id.ll_forget_phone).setVisibility(View.GONE);
            mSwitchModeBtn.setText("手机找回");
            mPhoneEdit.setText("");
            mAccountOrCodeEdit.setText("");
            ((TextView) findViewById(R.id.tv_forget_account_or_code)).setText("邮箱");
            mAccountOrCodeEdit.setHint("输入邮箱地址");
            mAccountOrCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            mMode = FORGET_MODE_PHONE;
            findViewById(R.id.ll_forget_phone).setVisibility(View.VISIBLE);
            mSwitchModeBtn.setText("邮箱找回");
            mPhoneEdit.setText("");
            mAccountOrCodeEdit.setText("");
            ((TextView) findViewById(R.id.tv_forget_account_or_code)).setText("验证码");
            mAccountOrCodeEdit.setHint("输入验证码");
            mAccountOrCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * Checks run in order and only the first failure is toasted. Phone mode checks for an empty
     * number, then the number format, then an empty code. Email mode checks for an empty address,
     * then its format.
     */
    private void forget() {
        MobclickAgent.onEvent(this, "forget_click");
        // 隐藏软件盘
        ComUtil.hideSoftKeyboard(this, mAccountOrCodeEdit);
        if (mMode == FORGET_MODE_PHONE) {
            // 手机重置密码
            String phone = mPhoneEdit.getText().toString().trim();
            String code = mAccountOrCodeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show();
            } else if (!StringUtil.isMobileNumber(phone)) {
                Toast.makeText(this, "手机格式错误，请检查", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(code)) {
                Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
            } else {
                forgetPhoneRequest(phone, code);
            }
        } else {
            // 邮箱重置密码
            String email = mAccountOrCodeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show();
            } else if (!StringUtil.isEmail(email)) {
                Toast.makeText(this, "邮箱格式错误，请检查", Toast.LENGTH_SHORT).show();
            } else {
                forgetEmailRequest(email);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Pressing done on the shared field submits like the button. Returning false leaves the
        // action unconsumed, so the default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            forget();
        }
        return false;
    }

    /**
     * 获取手机验证码
     */
    private void smsRequest(final String phone) {
        // Body is {"mobile": code + phone}. For example, code 001 and phone 2025550123 give
        // 0012025550123. The countdown has already started by the time this runs.
        StringRequest request = new StringRequest(Request.Method.POST, HttpUtil.getUrl(this, "user/sms", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        mDialog.dismiss();
                        // A success reply is the JSON string literal, quotes included, so the raw
                        // body is compared with the quote characters. Any other body only closes
                        // the dialog.
                        if (response.equals("\"success\"")) {
                            Log.v(TAG, "验证码获取成功！");
                        }
                    }
                }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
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
     * 手机重置密码
     */
    private void forgetPhoneRequest(final String tel, final String code) {
        // Sends the country code and the number as separate fields, along with the entered code. A
        // parsed Change is passed to PasswordActivity in a bundle under the key change, and this
        // screen finishes.
        StringRequest request = new StringRequest(Request.Method.POST, HttpUtil.getUrl(this, "user/forgot", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        mDialog.dismiss();
                        try {
                            Change change = GsonHandler.getInstance().parseJson2Obj(response, Change.class);
                            // A null parse result only closes the dialog and stays on this screen.
                            if (change != null) {
                                Intent intent = new Intent(ForgetActivity.this, PasswordActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("change", change);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse failure goes to the same error path as a network error,
                            // which also ends the countdown.
                            onErrorResponse(new ParseError(e));
                        }
                    }
                }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("type", "2");
                map.put("phone_international_code", mInternationalCode);
                map.put("tel", tel);
                map.put("code", code);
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
     * 邮箱重置密码
     */
    private void forgetEmailRequest(final String email) {
        StringRequest request = new StringRequest(Request.Method.POST, HttpUtil.getUrl(this, "user/forgot", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        mDialog.dismiss();
                        // Only the exact quoted success body shows the mail-sent toast and closes
                        // the screen. Any other body leaves the screen open.
                        if (response.equals("\"success\"")) {
                            Toast.makeText(ForgetActivity.this, "邮件发送成功，请登录你的邮箱，找回密码",
                                    Toast.LENGTH_LONG).show();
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
                Map<String, String> map = new HashMap<>();
                map.put("email", email);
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
    protected void onDestroy() {
        // The countdown would otherwise go on updating this screen after it is gone.
        mTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Shared by all three requests. Cancelling the timer and then calling onFinish directly
        // unlocks the phone field and both buttons at once, so a failed SMS request does not hold
        // the UI for the rest of the minute.
        super.onErrorResponse(error);
        mDialog.dismiss();
        mTimer.cancel();
        mTimer.onFinish();
    }

    @Override
    public void handleErrorResponse(ErrResponse errResponse) {
        // Each check tests a substring of the server message, and the first match wins. A null
        // message, or one matching none of the four, goes to the base handling.
        if (errResponse.message != null && errResponse.message.contains("Email was not existed")) {
            Toast.makeText(this, "邮箱不存在", Toast.LENGTH_SHORT).show();
        } else if (errResponse.message != null && errResponse.message.contains("Mobile number was not existed")) {
            Toast.makeText(this, "手机号不存在", Toast.LENGTH_SHORT).show();
        } else if (errResponse.message != null && errResponse.message.contains("SMS verify code was incorrect")) {
            Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
        } else if (errResponse.message != null && errResponse.message.contains("Three times was limited one day")) {
            Toast.makeText(this, "今日获取短信验证码次数已达上限，请明日再试", Toast.LENGTH_SHORT).show();
        } else {
            super.handleErrorResponse(errResponse);
        }
    }

    private void showSelectDialog() {
        final PublicListDialog dialog = new PublicListDialog(this);
        // The list order sets the positions handled below: 0 for the first entry, 1 for the
        // second.
        dialog.setItems(Arrays.asList("中国（+86）", "美国（+1）"));
        dialog.setTitleText("选择国家");
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnItemSelectedListener(new PublicListDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int id, int position, String itemText, Integer userData) {
                // Any position other than 0 or 1 leaves both the label and the stored code
                // unchanged.
                switch (position) {
                    case 0:
                        // The visible label and the zero-padded stored code are set together, so
                        // the label always matches what the requests send.
                        mInterCode.setText("+86");
                        mInternationalCode = "086";
                        break;
                    case 1:
                        mInterCode.setText("+1");
                        mInternationalCode = "001";
                        break;

                    default:
                        break;
                }
            }
        });
        dialog.show();
    }
}
