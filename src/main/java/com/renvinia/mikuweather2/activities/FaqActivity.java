/*
 * Shows the FAQ layout and applies the shared theme coloring through DeltaUtil.colorize, ignoring
 * the color it returns.
 */
package com.renvinia.mikuweather2.activities;

import android.app.Activity;
import android.os.Bundle;

import com.renvinia.mikuweather2.R;
import com.renvinia.mikuweather2.utils.DeltaUtil;

public class FaqActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        DeltaUtil.colorize(this);
    }
}
