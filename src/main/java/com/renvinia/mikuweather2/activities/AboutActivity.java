/*
 * Shows the about screen and tints the system bars with the saved base color, or the pink color
 * resource when none is saved.
 */
package com.renvinia.mikuweather2.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.renvinia.mikuweather2.R;
import com.renvinia.mikuweather2.utils.RRUtil;

public class AboutActivity extends AppCompatActivity {
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        prefs = getSharedPreferences(RRUtil.DEFAULT_SECTION, Context.MODE_PRIVATE);
        int basec = prefs.getInt("base_color", getResources().getColor(R.color.colorPink));
        // The navigation bar color needs API 21 and the status bar is tinted only from API 23, so
        // on API 21 and 22 only the navigation bar changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(basec);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(basec);
            }
        }
    }
}
