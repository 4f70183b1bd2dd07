/*
 * Main settings screen: onCreate loads the preference XML, copies stored values from RRUtil into
 * each control's checked state or summary, then attaches one listener per control that writes the
 * new value back under a fixed key. Some listeners also zero "last_refresh" and call
 * MikuWeatherPanel.sendUpdate, while others only store the value. The no-service switch starts or
 * stops the update service and enables or disables the refresh-interval list to match. Background
 * image and card transparency hold no value of their own: clicking them opens a dialog, the
 * gallery or an input box.
 */
package com.renvinia.mikuweather2.preferences;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.renvinia.mikuweather2.R;
import com.renvinia.mikuweather2.activities.SettingsActivity;
import com.renvinia.mikuweather2.utils.MikuWeatherPanel;
import com.renvinia.mikuweather2.utils.RRUtil;

public class SettingsPreference extends PreferenceFragment {
    public int selected;
    private ListPreference prefRefreshInterval;
    /**
     * Copy of the stored image path read in onCreate; the click listener tests this field, not the
     * store, and the delete dialog clears both.
     */
    private String backgroundImagePath;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settingspreference);
        selected = 0;
        // Keys come from string resources for some controls and from literals for others; each
        // must match a key in settingspreference.xml or the cast and later calls fail.
        prefRefreshInterval = (ListPreference) findPreference(getString(R.string.list05));
        final ListPreference prefSnowMikuOptions = (ListPreference) findPreference("snow_miku_options");
        final SwitchPreference prefNoDisturb = (SwitchPreference) findPreference(getString(R.string.list07));
        final SwitchPreference prefNoService = (SwitchPreference) findPreference(getString(R.string.list08));
        final SwitchPreference prefAqi = (SwitchPreference) findPreference(getString(R.string.list09));
        final SwitchPreference prefOnClickRefresh = (SwitchPreference) findPreference(getString(R.string.list13));
        final ListPreference prefMinMax = (ListPreference) findPreference(getString(R.string.list18));
        final SwitchPreference prefKeepStatusbar = (SwitchPreference) findPreference("detail_pref_keep_statusbar");
        Preference prefChangeBackgroundImage = findPreference("detail_pref_change_background_image");
        final SwitchPreference prefLightBar = (SwitchPreference) findPreference("detail_pref_light_bar");
        Preference prefCardTransparency = findPreference("detail_pref_card_transparancy");
        final ListPreference prefPanelSkin = (ListPreference)findPreference(getString(R.string.list16));

        // With nothing stored the default 60 gives the one-hour summary; the long is cast to int
        // only to switch on it.
        long interval = RRUtil.readLong("interval", 60);
        switch ((int) interval) {
            case 60:
                prefRefreshInterval.setSummary(getString(R.string.list05add_1hr));
                break;
            case 180:
                prefRefreshInterval.setSummary(getString(R.string.list05add_3hr));
                break;
            case 360:
                prefRefreshInterval.setSummary(getString(R.string.list05add_6hr));
                break;
            // 10000 and every unlisted value share the list05add_mn summary, so a stored 90 shows
            // the same text as 10000.
            case 10000:
                prefRefreshInterval.setSummary(getString(R.string.list05add_mn));
                break;
            default:
                prefRefreshInterval.setSummary(getString(R.string.list05add_mn));
                break;
        }
        backgroundImagePath = RRUtil.readString("background_image_path","");
        // An empty path means no image is set, and the summary stays as the XML defines it.
        if (!(backgroundImagePath.equals("")))
            prefChangeBackgroundImage.setSummary(backgroundImagePath);
        prefAqi.setChecked(RRUtil.readBoolean("aqi", true));

        prefNoService.setChecked(RRUtil.readBoolean("noservice", false));
        // As in the change listener below: with no service the interval has nothing to drive.
        prefRefreshInterval.setEnabled(!RRUtil.readBoolean("noservice", false));


        prefOnClickRefresh.setChecked(RRUtil.readBoolean("onclickrefresh", true));

        prefKeepStatusbar.setChecked(RRUtil.readBoolean("keep_statusbar", true));

        prefLightBar.setChecked(RRUtil.readBoolean("light_bar",true));

        // The stored flag (default true) selects list index 0, otherwise index 1, keeping the
        // list's checked entry in step with the boolean the listener below saves.
        if (RRUtil.readBoolean("min_max", true)) {
            prefMinMax.setSummary(getString(R.string.list18add_min_max));
            prefMinMax.setValueIndex(0);
        } else {
            prefMinMax.setSummary(getString(R.string.list18add_max_min));
            prefMinMax.setValueIndex(1);
        }


        prefPanelSkin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The entry values must be integer strings that are also indexes into
                // getEntries(): value "2" shows the third entry as summary; a non-numeric value
                // throws NumberFormatException and one past the end throws
                // ArrayIndexOutOfBoundsException.
                final int choiceNum = Integer.valueOf(newValue.toString());
                prefPanelSkin.setSummary(prefPanelSkin.getEntries()[choiceNum]);
                // Saved as a string under "paneltype", unlike the snow option below, which is
                // saved as an integer.
                RRUtil.writeString("paneltype",newValue.toString());
                RRUtil.writeLong("last_refresh",0); // 强制刷新
                MikuWeatherPanel.sendUpdate(preference.getContext());
                return true;
            }
        });



        prefRefreshInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The same text is parsed twice, as a long to store and as an int for the switch;
                // the summary mapping repeats the one in onCreate and both must change together.
                RRUtil.writeLong("interval", Long.valueOf(newValue.toString()));
                MikuWeatherPanel.sendUpdate(preference.getContext());
                switch (Integer.valueOf(newValue.toString())) {
                    case 60:
                        prefRefreshInterval.setSummary(getString(R.string.list05add_1hr));
                        break;
                    case 180:
                        prefRefreshInterval.setSummary(getString(R.string.list05add_3hr));
                        break;
                    case 360:
                        prefRefreshInterval.setSummary(getString(R.string.list05add_6hr));
                        break;
                    case 10000:
                        prefRefreshInterval.setSummary(getString(R.string.list05add_mn));
                        break;
                    default:
                        prefRefreshInterval.setSummary(getString(R.string.list05add_mn));
                        break;
                }
                return true;
            }
        });

        prefSnowMikuOptions.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                RRUtil.writeLong("last_refresh",0); // 强制刷新
                // The list value is parsed to an int, so the entry values of snow_miku_options
                // must be numeric.
                RRUtil.writeInteger("winterset", Integer.valueOf(newValue.toString()));
                MikuWeatherPanel.sendUpdate(preference.getContext());
                return true;
            }
        });

        prefNoDisturb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // SwitchPreference passes a Boolean, and equals(true) compares it with the
                // autoboxed Boolean.TRUE.
                RRUtil.writeBoolean("nodisturb", newValue.equals(true));
                return true;
            }
        });

        prefNoService.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning no-service on disables the interval list and stops the service; turning
                // it off re-enables the list and starts the service again.
                if (newValue.equals(true)) {
                    prefRefreshInterval.setEnabled(false);

                    Intent intent = new Intent();
                    intent.setAction("android.appwidget.action.MIKUWEATHER_UPDATE_WIDGET_SERVICE");
                    // Limiting the intent to this app's package is needed because Android 5.0 and
                    // later reject service intents that are only implicit, with
                    // IllegalArgumentException.
                    intent.setPackage(getActivity().getPackageName());
                    getActivity().stopService(intent);
                    Toast.makeText(getActivity(), "Miku Weather - 服务已经停止运行", Toast.LENGTH_SHORT).show();
                } else {
                    prefRefreshInterval.setEnabled(true);

                    Intent intent = new Intent();
                    intent.setAction("android.appwidget.action.MIKUWEATHER_UPDATE_WIDGET_SERVICE");
                    intent.setPackage(getActivity().getPackageName());
                    getActivity().startService(intent);
                    Toast.makeText(getActivity(), "Miku Weather - 服务已经启动", Toast.LENGTH_SHORT).show();
                }
                // The flag is saved after the service call, and returning true lets the switch
                // show its new state.
                RRUtil.writeBoolean("noservice", newValue.equals(true));
                return true;
            }
        });

        prefAqi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                RRUtil.writeBoolean("aqi", newValue.equals(true));
                MikuWeatherPanel.sendUpdate(preference.getContext());
                return true;
            }
        });

        prefOnClickRefresh.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                RRUtil.writeBoolean("onclickrefresh", newValue.equals(true));
                return true;
            }
        });
        prefMinMax.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only the list value "0" stores true (min before max); any other value stores
                // false and gets the max-min summary.
                RRUtil.writeBoolean("min_max", (newValue.equals("0")));
                if (newValue.equals("0")) {
                    preference.setSummary(getString(R.string.list18add_min_max));
                } else {
                    preference.setSummary(getString(R.string.list18add_max_min));
                }
                // As in the skin and snow listeners, the stored refresh time is zeroed before
                // sendUpdate is called.
                RRUtil.writeLong("last_refresh",0);
                MikuWeatherPanel.sendUpdate(preference.getContext());
                return true;
            }
        });
        prefKeepStatusbar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                RRUtil.writeBoolean("keep_statusbar", newValue.equals(true));
                return true;
            }
        });
        prefChangeBackgroundImage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                final Activity activity = getActivity();
                // With an image set, confirming deletion only clears the stored path and this
                // field, so the next click takes the gallery branch.
                if (!(backgroundImagePath.equals(""))) {
                    RRUtil.messageBoxSelective(activity,
                            "已经设置过背景图。将其删除并还原为纯色背景吗？",
                            "删除", "返回", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    RRUtil.writeString("background_image_path","");
                                    backgroundImagePath = "";
                                }
                            }, null, true);
                } else {
                    // Permissions are checked before the gallery opens; both static helpers of
                    // SettingsActivity take the current activity.
                    SettingsActivity.checkPermissions(activity);
                    SettingsActivity.openGallery(activity);
                }
                return true;
            }
        });
        prefLightBar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                RRUtil.writeBoolean("light_bar",newValue.equals(true));
                return true;
            }
        });
        prefCardTransparency.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                // Only a whole number from 0 to 255, the range the prompt gives, is stored; any
                // other text keeps the old value and repeats the range.
                RRUtil.inputBox(getActivity(), "透明度介于 0~255 之间", new RRUtil.InputBoxCallback() {
                    @Override
                    public void onUserInputFinished(String inputText) {
                        // The pattern runs first so that Integer.valueOf sees only one to three
                        // digits and cannot throw: "300" matches but fails the bound, "1000" and
                        // "-1" fail the pattern, and "007" is stored as 7.
                        if (inputText.matches("\\d{1,3}") && Integer.valueOf(inputText) <= 255)
                            RRUtil.writeInteger("card_transparancy",Integer.valueOf(inputText));
                        else
                            Toast.makeText(getActivity(), "透明度介于 0~255 之间", Toast.LENGTH_SHORT).show();
                    }
                });
                return true;
            }
        });

    }
}
