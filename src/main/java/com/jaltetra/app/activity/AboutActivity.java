/*
 * Screen that shows the about layout and fills its version text with the prefix 版本 followed by
 * whatever ComUtil.getVersion returns for this context; it does nothing else.
 */
package com.jaltetra.app.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.utils.ComUtil;

/**
 * Shows the app's name and the installed version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.tv_about_version)).setText("版本 " + ComUtil.getVersion(this));
    }
}
