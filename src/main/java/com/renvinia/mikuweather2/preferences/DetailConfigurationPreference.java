/*
 * Settings screen for one weather card that shows whether the card's city is the one stored for
 * the widget, lets the user make it so, and deletes the card after a confirmation dialog. onCreate
 * must run first: it loads the preference XML, reads three stored strings and registers this
 * fragment as the listener for the switch, the delete item and the dialog's confirm button. All
 * three callbacks then work from the ids and the activity captured there.
 */
package com.renvinia.mikuweather2.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.renvinia.mikuweather2.R;
import com.renvinia.mikuweather2.utils.MikuWeatherPanel;
import com.renvinia.mikuweather2.utils.RRUtil;

public class DetailConfigurationPreference extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, DialogInterface.OnClickListener {
    SwitchPreference prefShowOnWidget;
    Preference prefDeleteCard;
    /**
     * Id of the card on this screen, read from "current_nh"; actualCityId holds the widget's id
     * from "city".
     */
    String currentCityId;
    String actualCityId;
    String currentCity;

    Activity currentActivity;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.detailviewpreference);
        currentActivity = getActivity();

        prefShowOnWidget = (SwitchPreference) findPreference("detail_pref_display_on_widget");
        prefDeleteCard = findPreference("detail_pref_delete");

        actualCityId = RRUtil.readString("city", "1");
        currentCityId = RRUtil.readString("current_nh", "1");
        currentCity = RRUtil.readString("current_nh_display", "null");

        // The switch is checked only when the two ids match; with neither key stored, both
        // defaults are "1", so it shows checked.
        prefShowOnWidget.setChecked(actualCityId.equals(currentCityId));

        prefShowOnWidget.setOnPreferenceChangeListener(this);
        prefDeleteCard.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The card's id is written as the widget city first, then removeNextRefreshingLimit runs,
        // then sendUpdate; newValue is not read, and returning true lets the switch keep its new
        // state.
        if (preference == prefShowOnWidget) {
            RRUtil.writeString("city", currentCityId);
            MikuWeatherPanel.removeNextRefreshingLimit();
            MikuWeatherPanel.sendUpdate(currentActivity);
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == prefDeleteCard) {
            Activity currentActivity = getActivity();
            AlertDialog.Builder dialog = new AlertDialog.Builder(currentActivity);
            // If "current_nh_display" was never stored, the default makes the title show the
            // literal text "null".
            dialog.setTitle(String.format("确定要删除%s的天气卡片吗？", currentCity));
            dialog.setPositiveButton("删除", this);
            dialog.setNegativeButton("否", null);
            dialog.setCancelable(true);
            dialog.create().show();
        }
        // Returning false reports the click as not consumed, so the preference's default click
        // handling still runs.
        return false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MikuWeatherPanel.deleteCity(currentActivity, currentCityId);
        RRUtil.writeBoolean("after_delete", true);
        currentActivity.finish();
    }
}
