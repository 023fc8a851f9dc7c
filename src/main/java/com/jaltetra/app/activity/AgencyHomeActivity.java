/*
 * Loads one organization's details and shows them, or shows a retry view in their place when
 * loading fails. onCreate reads the id from the intent, wires the phone and e-mail rows, and
 * starts agencyRequest, which sends a GET for org/<id> with the headers from getHeader. A parsed
 * Organization goes to initView, which stores it, fills the views and swaps the empty view for the
 * content. A null parse, an exception, a Volley error or a request that addRequest rejects leads
 * to showEmptyView, whose tap sends the request again.
 */
package com.jaltetra.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.umeng.analytics.MobclickAgent;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.network.school.recruit.Organization;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.squareup.picasso.Picasso;

import java.util.Map;

/**
 * An agency's home page: logo, name, address, phone, e-mail and business description. Tapping the
 * phone opens the dialer and tapping the e-mail opens a mail app.
 */
public class AgencyHomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Organization id from the "org_id" extra; it is 0 when the extra is absent, and the path then
     * becomes org/0.
     */
    private long mOrgId;
    /**
     * Null until initView runs, which lets onClick ignore taps made before the data has arrived.
     */
    private Organization mOrganization;
    /**
     * The details view stays hidden until initView reveals it; mEmptyView is the progress/retry
     * area shown in its place.
     */
    private View mContentView;
    private View mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_home);

        // Callers put a boxed Long; getLongExtra reads it as a long.
        mOrgId = getIntent().getLongExtra("org_id", 0);
        mContentView = findViewById(R.id.sv_agency_home);
        mEmptyView = findViewById(R.id.empty_view);
        findViewById(R.id.ll_agency_home_tel).setOnClickListener(this);
        findViewById(R.id.ll_agency_home_email).setOnClickListener(this);

        agencyRequest();
    }

    @Override
    public void onClick(View v) {
        // Nothing to open before the organization has loaded or when it gave no number/address.
        if (mOrganization == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_agency_home_tel:
                if (!TextUtils.isEmpty(mOrganization.tel)) {
                    MobclickAgent.onEvent(this, "agency_call_click");
                    ComUtil.openCall(this, mOrganization.tel);
                }
                break;
            case R.id.ll_agency_home_email:
                if (!TextUtils.isEmpty(mOrganization.email)) {
                    MobclickAgent.onEvent(this, "agency_email_click");
                    ComUtil.openEmail(this, mOrganization.email);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets mOrganization first so the tap handlers see the loaded record, then fills each text
     * view; only the logo loads asynchronously through Picasso, with default_logo shown while it
     * loads.
     */
    private void initView(Organization organization) {
        mOrganization = organization;
        if (!TextUtils.isEmpty(organization.logo)) {
            Picasso.with(this).load(organization.logo).placeholder(R.mipmap.default_logo)
                    .into((ImageView) findViewById(R.id.iv_agency_home_logo));
        }
        ((TextView) findViewById(R.id.tv_agency_home_name)).setText(organization.name);
        // Empty fields show the "暂无" placeholder.
        ((TextView) findViewById(R.id.tv_agency_home_address)).setText(
                !TextUtils.isEmpty(organization.address) ? organization.address : "暂无");
        ((TextView) findViewById(R.id.tv_agency_home_tel)).setText(
                !TextUtils.isEmpty(organization.tel) ? organization.tel : "暂无");
        ((TextView) findViewById(R.id.tv_agency_home_email)).setText(
                !TextUtils.isEmpty(organization.email) ? organization.email : "暂无");
        ((TextView) findViewById(R.id.tv_agency_home_desc)).setText(
                !TextUtils.isEmpty(organization.business_desc) ? organization.business_desc : "暂无");
        // The progress/retry area is hidden only after every field is set, and then the content is
        // shown.
        mEmptyView.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the tap-to-retry text in place of the page.
     */
    private void showEmptyView() {
        mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
        mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
        // The listener is set again on every failure; a tap brings back the progress bar and
        // repeats the same request for mOrgId.
        mEmptyView.findViewById(R.id.empty_view_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.VISIBLE);
                mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.GONE);
                agencyRequest();
            }
        });
    }

    private void agencyRequest() {
        // No query parameters are sent; with mOrgId 42, the path passed to getUrl is org/42.
        String url = HttpUtil.getUrl(this, "org/" + mOrgId, null);
        Log.v(TAG, "url = " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);
                // A malformed body makes the parser throw; the exception is caught here and
                // handled like an empty result.
                try {
                    Organization organization = GsonHandler.getInstance().parseJson2Obj(response, Organization.class);
                    if (organization != null) {
                        initView(organization);
                    } else {
                        showEmptyView();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showEmptyView();
                }
            }
        }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each request carries the activity's common headers from getHeader.
                return getHeader();
            }
        };
        // When addRequest returns false, the failure view is shown straight away.
        if (!HttpUtil.addRequest(this, request)) {
            showEmptyView();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Runs the base handling first, then shows the retry view for the error.
        super.onErrorResponse(error);
        showEmptyView();
    }
}
