/*
 * FAQ screen whose only wired item, faq_fix_reset, sets a first-run flag and then offers to exit
 * the app. The flag goes into the SharedPreferences file named by RRUtil.TEMSET_SECTION, opened in
 * onCreate from the fragment's activity.
 */
package com.renvinia.mikuweather2.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.renvinia.mikuweather2.R;
import com.renvinia.mikuweather2.utils.RRUtil;

public class FaqPreference extends PreferenceFragment {
    Context context;
    SharedPreferences sharedPreferences;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.faqpreference);

        context = getActivity();
        sharedPreferences = context.getSharedPreferences(RRUtil.TEMSET_SECTION, Context.MODE_PRIVATE);
        findPreference("faq_fix_reset").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                // The key carries the version string, so the flag only affects a first run under
                // this same version string. MainActivity reads it from "temset".
                sharedPreferences.edit().putBoolean("newfirstrun" + getString(R.string.version), true).commit();
                // commit() above writes synchronously, so the flag is already saved when the
                // dialog's button ends the process with System.exit.
                new AlertDialog.Builder(context).setTitle("数据已经重置")
                        .setMessage("重启 Miku Weather 就好啦。").setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        System.exit(0);
                    }
                }).show();
                // Returning true marks the click as handled.
                return true;
            }
        });

    }
}
