package com.jaltetra.app.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jaltetra.app.network.ErrResponse;

import java.util.Map;

/**
 * Base of the pages kept in MainActivity's ViewPager. lazyLoad() runs once, the first time the page
 * is both created and shown to the user.
 */
public class BaseFragment extends Fragment implements Response.ErrorListener {

    protected String TAG = getClass().getSimpleName();

    /**
     * Set to true right after the first lazyLoad() returns, whatever that call did.
     */
    protected boolean isLoaded = false;

    /**
     * The ViewPager can mark a page visible before its views exist, so lazyLoad() waits for this.
     */
    private boolean mIsPrepared = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mIsPrepared = true;
        if (getUserVisibleHint()) {
            tryLazyLoad();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            tryLazyLoad();
        }
    }

    private void tryLazyLoad() {
        if (mIsPrepared && !isLoaded) {
            lazyLoad();
            isLoaded = true;
        }
    }

    public void lazyLoad() {
    }

    protected Map<String, String> getHeader() {
        return BaseActivity.header(getActivity());
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        ErrResponse errResponse = BaseActivity.parseError(TAG, error);
        if (errResponse != null) {
            handleErrorResponse(errResponse);
        } else if (getActivity() != null) {
            Toast.makeText(getActivity(), BaseActivity.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the server's message. Nothing is shown once the page has left its activity.
     */
    public void handleErrorResponse(ErrResponse errResponse) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), !TextUtils.isEmpty(errResponse.message) ? errResponse.message : BaseActivity.NETWORK_ERROR,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
