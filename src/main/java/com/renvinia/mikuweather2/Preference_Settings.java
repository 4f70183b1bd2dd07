/*
 * Builds the settings screen from an XML resource and keeps its entries in step with a private
 * shared-preferences file named "mikuweather". onCreate first loads stored values into each
 * widget's checked state, text and summary, then attaches listeners. Each listener writes its own
 * key back to that file, and several then call MikuWeatherPanel.sendUpdate so the panel picks up
 * the change. A new city name is looked up in a bundled raw resource: the id found there is stored
 * under "city", and the typed name under "city_display". The service switch starts or stops the
 * update service directly.
 */
package com.renvinia.mikuweather2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Widgets are found by key in onCreate, so each key must exist in R.xml.settingspreference;
 * findPreference returns null for an unknown key, and the calls made on that widget afterwards
 * would then throw.
 */
public class Preference_Settings extends PreferenceFragment {

    private Preference preference3,preference4;
    /**
     * Kept as a field because the interval listener updates its summary and the service listener
     * enables or disables it.
     */
    private ListPreference intervalPreference;
    public int selected;
    /**
     * Handle to the "mikuweather" file, set in onCreate before any listener can fire; the city
     * listener reassigns it to the same file.
     */
    private SharedPreferences sp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settingspreference);
        sp = getActivity().getSharedPreferences("mikuweather", Context.MODE_PRIVATE);

        selected=0;

        // Most keys come from string resources, but snow_miku_options and change_ui are literal
        // strings in code.
        final EditTextPreference cityPreference = (EditTextPreference) findPreference(this.getString(R.string.list01));
        intervalPreference = (ListPreference) findPreference(this.getString(R.string.list05));
        final Preference donatePreference = findPreference(this.getString(R.string.list02));
        final Preference appKeyPreference = findPreference(this.getString(R.string.list15));
        final ListPreference winterSetPreference = (ListPreference) findPreference("snow_miku_options");
        final SwitchPreference nodisturbPreference = (SwitchPreference) findPreference(this.getString(R.string.list07));
        final SwitchPreference noServicePreference = (SwitchPreference) findPreference(this.getString(R.string.list08));
        final SwitchPreference aqiPreference = (SwitchPreference) findPreference(this.getString(R.string.list09));
        final SwitchPreference aqiWarnPreference = (SwitchPreference) findPreference(this.getString(R.string.list12));
        final SwitchPreference onClickRefreshPreference = (SwitchPreference) findPreference(this.getString(R.string.list13));
        final SwitchPreference displayCityPreference = (SwitchPreference) findPreference(this.getString(R.string.list17));
        final ListPreference minMaxPreference = (ListPreference) findPreference(this.getString(R.string.list18));
        final ListPreference lpSelectPanel = (ListPreference) findPreference(this.getString(R.string.list16));
        final Preference change_ui = findPreference("change_ui");


        // The stored display name is shown both as the edit text and as the summary, with 北京 used
        // when nothing is saved yet.
        cityPreference.setText(sp.getString("city_display", "北京"));
                        cityPreference.setSummary(sp.getString("city_display", "北京"));

        // The interval is stored as a long and switched on as an int through a string round trip.
        // With no key stored it is 10000, which selects the list05add_mn summary, the same text
        // the default case gives any unlisted value.
        int interval = Integer.valueOf(String.valueOf(sp.getLong("interval", 10000)));
        switch (interval) {
            case 60:
                intervalPreference.setSummary(this.getString(R.string.list05add_1hr));
                break;
            case 180:
                intervalPreference.setSummary(this.getString(R.string.list05add_3hr));
                break;
            case 360:
                intervalPreference.setSummary(this.getString(R.string.list05add_6hr));
                break;
            case 10000:
                intervalPreference.setSummary(this.getString(R.string.list05add_mn));
                break;
            default:
                intervalPreference.setSummary(this.getString(R.string.list05add_mn));
                break;
        }

        // Each switch shows its key from the mikuweather file, or the default given here when the
        // key is absent; nodisturb is not set here, so its shown state is not read from this file.
        aqiPreference.setChecked(sp.getBoolean("aqi", true));
        noServicePreference.setChecked(sp.getBoolean("noservice", true));
        aqiWarnPreference.setChecked(sp.getBoolean("aqiwarn", true));
        onClickRefreshPreference.setChecked(sp.getBoolean("onclickrefresh", false));
        displayCityPreference.setChecked(sp.getBoolean("displaycity", true));
        appKeyPreference.setSummary(sp.getString("stored_appkey","APP_KEY_PLACEHOLDER"));
        // true maps to list index 0 and false to index 1; the change listener below treats the
        // value "0" as true.
        if (sp.getBoolean("min_max", true) == true) {
          minMaxPreference.setSummary(this.getString(R.string.list18add_min_max));
          minMaxPreference.setValueIndex(0);
        } else {
           minMaxPreference.setSummary(this.getString(R.string.list18add_max_min));
           minMaxPreference.setValueIndex(1);
        }
        // When nodonate is set, the donate entry is removed from the cate1 group; its click
        // listener is still attached below but cannot be reached.
        if (sp.getBoolean("nodonate", false) == true) {
            PreferenceGroup settings = (PreferenceGroup) findPreference(getString(R.string.cate1));
            settings.removePreference(donatePreference);
        }

        lpSelectPanel.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                // The new value is parsed as an int and used directly as an index into the
                // entries, so each entry value must equal its own position; for example, value "2"
                // shows entries[2].
                int newindex = Integer.valueOf(newValue.toString());
                lpSelectPanel.setSummary(lpSelectPanel.getEntries()[newindex]);
                sp.edit().putString("paneltype", newValue.toString()).apply();
                // This local sp shadows the field but opens the same file; commit() writes
                // synchronously, so last_refresh_ is already 0 when sendUpdate runs.
                SharedPreferences sp = getActivity().getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
                sp.edit().putLong("last_refresh_", 0).commit();
                new MikuWeatherPanel().sendUpdate( preference.getContext() );
                return true;
            }
        });

        change_ui.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The flag counts as true when absent. The negated value is stored, and the toast
                // is chosen by the old value, so true here means the page just switched to false.
                boolean concept = sp.getBoolean("concept",true);
                sp.edit().putBoolean("concept",!concept).commit();
                if(concept){
                    Toast.makeText(preference.getContext(), "已经切换到原版页面。\n更改在下次启动时生效。", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(preference.getContext(), "已经切换到新版页面。\n更改在下次启动时生效。", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        cityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                Object newValue) {
                // Look up the entered city's weaid in the bundled city list
                String ParsingData = "";
                // The whole raw resource is read into memory in 4096-byte chunks and decoded with
                // the platform default charset. On an IOException ParsingData stays empty, so the
                // match index is at most 0 and the lookup falls through to the unsupported-city
                // toast.
                try (InputStream is = getResources().openRawResource(R.raw.cityid)) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len = 0;
                    while( (len=is.read(buffer)) != -1 ) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                    ParsingData=byteArrayOutputStream.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // This is a plain substring search, so only the first occurrence counts, and a
                // partial name can match. A hit before index 17 is treated like no hit.
                int namePosition = ParsingData.indexOf(newValue.toString());
                if (namePosition>=17) {
                    // Takes the 17 characters just before the match (a match at 100 gives indices
                    // 83 to 99) and extracts the id between the "weaid:" and ",citynm" markers in
                    // that window.
                    String inParsingData = ParsingData.substring(namePosition-17, namePosition);
                    String weaid = new Xuniverse().
                            GetMidStr(inParsingData, "weaid:", ",citynm", "{");
                    sp = getActivity().getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
                    // Both keys go into one synchronous commit, so the id and the display name are
                    // stored together before the panel is asked to update.
                    sp.edit().putString("city",weaid).putString("city_display",newValue.toString()).commit();
                    new MikuWeatherPanel().sendUpdate( preference.getContext() );
                    preference.setSummary(sp.getString("city_display", "北京"));
                } else {
                    Toast.makeText(getActivity(), "不支持此城市 (" + newValue.toString() + ")", Toast.LENGTH_SHORT).show();
                }
                // true is returned even for an unsupported city, so the framework still accepts
                // the typed text as this preference's value.
                return true;
            }
        });

        intervalPreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference,
                            Object newValue) {
                        // Long.valueOf and Integer.valueOf throw NumberFormatException on a
                        // non-numeric value. The summary mapping below repeats the one in
                        // onCreate, so the two switch statements must be changed together.
                        sp.edit().putLong("interval",Long.valueOf(newValue.toString())).apply();
                        new MikuWeatherPanel().sendUpdate( preference.getContext() );
                        switch (Integer.valueOf(newValue.toString())) {
                            case 60:
                                intervalPreference.setSummary(getString(R.string.list05add_1hr));
                                break;
                            case 180:
                                intervalPreference.setSummary(getString(R.string.list05add_3hr));
                                break;
                            case 360:
                                intervalPreference.setSummary(getString(R.string.list05add_6hr));
                                break;
                            case 10000:
                                intervalPreference.setSummary(getString(R.string.list05add_mn));
                                break;
                            default:
                                intervalPreference.setSummary(getString(R.string.list05add_mn));
                                break;
                        }
                        return true;
                    }
                });

        donatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The click opens DonationActivity using the preference's own context.
                startActivity(new Intent(preference.getContext(), DonationActivity.class));
                return true;
            }
        });

        winterSetPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                // Resets last_refresh_ and stores the chosen option as an int in one synchronous
                // commit before sendUpdate runs.
                sp.edit().putLong("last_refresh_", 0)
                        .putInt("winterset",Integer.valueOf(newValue.toString()))
                        .commit();
                new MikuWeatherPanel().sendUpdate( preference.getContext() );
                return true;
            }
        });


        nodisturbPreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {

                        // equals(true) compares against a boxed Boolean, so any value that is not
                        // Boolean.TRUE stores false.
                        sp.edit().putBoolean("nodisturb",newValue.equals(true)).apply();
                        return true;
                    }
                });

        noServicePreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {


                        // A true value turns the service off, and the interval entry stays
                        // disabled until the switch is turned back.
                        if (newValue.equals(true)){
                            intervalPreference.setEnabled(false);
                            Intent serviceIntent;
                            serviceIntent = new Intent();
                            serviceIntent.setAction("android.appwidget.action.MIKUWEATHER_UPDATE_WIDGET_SERVICE");
                            // setPackage makes the action intent explicit to this app, which
                            // Android 5.0 and later require for startService and stopService.
                            serviceIntent.setPackage(getActivity().getPackageName());
                            getActivity().stopService(serviceIntent);
                            Toast.makeText(getActivity(), "Miku Weather - 服务已经停止运行", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            intervalPreference.setEnabled(true);
                            Intent serviceIntent;
                            serviceIntent = new Intent();
                            serviceIntent.setAction("android.appwidget.action.MIKUWEATHER_UPDATE_WIDGET_SERVICE");
                            serviceIntent.setPackage(getActivity().getPackageName());
                            getActivity().startService(serviceIntent);
                            Toast.makeText(getActivity(), "Miku Weather - 服务已经启动", Toast.LENGTH_SHORT).show();
                        }
                        // The flag is stored after the service call; apply() updates memory at
                        // once and writes to disk in the background.
                        sp.edit().putBoolean("noservice", newValue.equals(true)).apply();
                        return true;
                    }
                });
        aqiPreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {

                        // Only this switch among the boolean settings also calls sendUpdate after
                        // storing its flag.
                        sp.edit().putBoolean("aqi", newValue.equals(true)).apply();
                        new MikuWeatherPanel().sendUpdate( preference.getContext() );
                        return true;
                    }
                });

        aqiWarnPreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {

                        // This switch and the next two only store their flag and do not notify the
                        // panel.
                        sp.edit().putBoolean("aqiwarn", newValue.equals(true)).apply();
                        return true;
                    }
                });


        onClickRefreshPreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {

                        sp.edit().putBoolean("onclickrefresh", newValue.equals(true)).apply();
                        return true;
                    }
                });

        displayCityPreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {

                        sp.edit().putBoolean("displaycity", newValue.equals(true)).apply();

                        return true;
                    }
                });

         appKeyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The click is reported as handled and nothing else is done.
                        return true;
                    }

                });

        minMaxPreference
        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                // Only the exact string "0" selects min-first; any other value, such as "1",
                // stores false.
                if (newValue.equals("0")) {
                    sp.edit().putBoolean("min_max", true).apply();
                    preference.setSummary(getString(R.string.list18add_min_max));
                } else {
                    sp.edit().putBoolean("min_max", false).apply();
                        preference.setSummary(getString(R.string.list18add_max_min));
                    }
                // This repeats the shadowed reset done in the panel listener but uses apply(), so
                // the disk write may finish after sendUpdate is called, while the in-memory value
                // is already 0.
                SharedPreferences sp = getActivity().getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
                sp.edit().putLong("last_refresh_", 0).apply();
                new MikuWeatherPanel().sendUpdate( preference.getContext() );
                return true;
            }
        });

    }

}
