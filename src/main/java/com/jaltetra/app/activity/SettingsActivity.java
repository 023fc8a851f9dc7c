/*
 * Shows the settings screen: change password, about, and log out. When the user is not logged in,
 * the password and exit rows are hidden. Each tap records a Umeng analytics event before acting.
 * Log out queues a DELETE to "device/delete" with the current bearer token and then logs out at
 * once, without waiting for the reply. A reply of "success" clears the push_unicast flag.
 */
package com.jaltetra.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.umeng.analytics.MobclickAgent;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.SpHandler;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		findViewById(R.id.ll_setting_password).setOnClickListener(this);
		findViewById(R.id.ll_setting_about).setOnClickListener(this);
		findViewById(R.id.tv_setting_exit).setOnClickListener(this);

		// The password section's divider is hidden along with its row, so no empty section is
		// left.
		if (!ComUtil.isLogin(this)) {
			findViewById(R.id.v_setting_password_section).setVisibility(View.GONE);
			findViewById(R.id.ll_setting_password).setVisibility(View.GONE);
			findViewById(R.id.ll_setting_exit).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_setting_password:
				MobclickAgent.onEvent(this, "setting_modify_password_click");
				Intent password = new Intent(SettingsActivity.this, PasswordActivity.class);
				startActivity(password);
				break;
			case R.id.ll_setting_about:
				MobclickAgent.onEvent(this, "setting_about_click");
				Intent about = new Intent(SettingsActivity.this, AboutActivity.class);
				startActivity(about);
				break;
			case R.id.tv_setting_exit:
				MobclickAgent.onEvent(this, "setting_exit_click");
				// send request
				pushUnbindRequest();
				// Runs right after the unbind is queued, not in its callback, so logout happens
				// even when the unbind fails.
				ComUtil.logout(this);
				break;
		}
	}

	/**
	 * Request for unbind.
	 */
	private void pushUnbindRequest() {
		// The token is read now: logout clears it before Volley builds the headers.
		final String token = SpHandler.getInstance(this).getString("token");
		StringRequest request = new StringRequest(StringRequest.Method.DELETE,
			HttpUtil.getUrl(this, "device/delete", null), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.v(TAG, "onResponse = " + response);
				// The body is compared with the JSON string literal, quotes included; any other
				// reply leaves push_unicast unchanged.
				if (response.equals("\"success\"")) {
					// update sp
					SpHandler.getInstance(SettingsActivity.this).putBoolean("push_unicast", false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.v(TAG, "pushUnbindRequest fail");
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();
				// Only this header is sent, built from the token read before logout, in place of
				// the shared header set other screens get from getHeader().
				headers.put("Authorization", "Bearer " + token);
				return headers;
			}
		};
		HttpUtil.addRequest(this, request);
	}
}
