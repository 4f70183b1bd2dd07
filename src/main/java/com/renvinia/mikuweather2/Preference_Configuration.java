/*
 * Shows the detail preferences for the city whose id is stored as current_nh in "mikuweather".
 * onCreate picks the background colour, and onCreateView paints it onto the root view. The
 * listeners make this city the widget city, save its card colour under current_nh + "_card_color",
 * or delete it after a confirmation dialog.
 */
package com.renvinia.mikuweather2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvinia.mikuweather2.activities.ActivityColletor;

public class Preference_Configuration extends PreferenceFragment {
    Context context;
    SharedPreferences sp;
    String current_nh;
    int baseColor;
    MikuWeatherPanel mwp;

    /**
     * baseColor is already set here, because the fragment lifecycle runs onCreate before
     * onCreateView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(baseColor);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        sp = context.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
        // The dark background applies only when the stored base colour equals R.color.DGD exactly.
        // Otherwise opaque white.
        if (sp.getInt("base_color", 0) == context.getResources().getColor(R.color.DGD)) {
            baseColor = context.getResources().getColor(R.color.DG);
            context.setTheme(R.style.ThemeOverlay_AppCompat_Dark);
        } else baseColor = Color.WHITE;
        addPreferencesFromResource(R.xml.detailviewpreference);
        // A missing id defaults to "1", the same default the city list uses in MikuWeatherPanel.
        current_nh = sp.getString("current_nh", "1");
        mwp = new MikuWeatherPanel();
        PreferenceScreen screen = (PreferenceScreen) this.findPreference("detatil_pref_screen");
        SwitchPreference switch_display_on_widget = (SwitchPreference) findPreference("detail_pref_display_on_widget");
        Preference pref_card_color = findPreference("detail_pref_card_color");
        Preference pref_text_color = findPreference("detail_pref_text_color");
        Preference pref_delete = findPreference("detail_pref_delete");
        // The switch starts on only when the stored widget city equals this screen's city.
        switch_display_on_widget.setChecked(sp.getString("widget_nh", "1").equals(current_nh));
        switch_display_on_widget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning the switch off writes nothing, so the widget keeps this city until
                // another city's switch is turned on.
                if (newValue.equals(true)) {
                    sp.edit().putString("widget_nh", current_nh).putString("city", current_nh).apply();

                }
                return true;
            }
        });
        pref_card_color.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The colour arrives as text and is parsed with Integer.valueOf; a non-numeric
                // value throws NumberFormatException.
                sp.edit().putInt(current_nh + "_card_color", Integer.valueOf(newValue.toString())).apply();
                return true;
            }
        });
        // Accepts any text colour change without storing anything here.
        pref_text_color.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                return true;
            }
        });
        pref_delete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(context).setTitle("确定要删除吗？").setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The city is deleted and after_delete is written with a synchronous
                        // commit before ActivityColletor.kill is called with "detail_view", so the
                        // flag is saved before that call runs.
                        mwp.deleteCity(context, current_nh);
                        sp.edit().putBoolean("after_delete", true).commit();
                        ActivityColletor.kill("detail_view");
                    }
                }).setNegativeButton("否", null).show();
                return true;
            }
        });

    }
}
