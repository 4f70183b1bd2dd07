/*
 * Provides an FAQ screen with a reset entry that sets the "newfirstrun" + version flag to true in
 * the "temset" preferences, then shows a dialog whose one button ends the process.
 */
package com.renvinia.mikuweather2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class Preference_FAQ extends PreferenceFragment {
    Context context;
    SharedPreferences sp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.faqpreference);
        context = getActivity();
        sp = context.getSharedPreferences("temset", Context.MODE_PRIVATE);
        Preference faq_fix_reset = findPreference("faq_fix_reset");
        faq_fix_reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // commit() is synchronous, so the flag is saved before the dialog's exit button
                // can call System.exit.
                sp.edit().putBoolean("newfirstrun" + getString(R.string.version), true).commit();
                new AlertDialog.Builder(context).setTitle("数据已经重置").setMessage("重启 Miku Weather 就好啦。").setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                }).show();
                return true;
            }
        });
    }

}
