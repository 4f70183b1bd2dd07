/*
 * Builds the main preference screen: a notice board whose summary switches between short and full
 * text, entries for settings, about and an immediate refresh, and a panel-type list. In onCreate a
 * worker thread posts a message with what 2 to a Handler, which shows the notice. For the text
 * FORCE_UPDATE the Handler instead sets "fu" and opens a blocking dialog, unless "staff" is set.
 * The dialog's code entry calls doCheck, which posts 1 to mark the user as staff, or another value
 * to show a toast and exit.
 */
package com.renvinia.mikuweather2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.renvinia.mikuweather2.activities.AboutActivity;
import com.renvinia.mikuweather2.activities.SettingsActivity;

public class Preference_Main extends PreferenceFragment {
    /**
     * Full notice text; shortNotification holds the same text, or its first 50 characters plus the
     * 点击展开 suffix when it is longer.
     */
    String wholeNotification = "";
    String shortNotification = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.mainpreference);
        final SharedPreferences sp = getActivity().getSharedPreferences("mikuweather", Context.MODE_PRIVATE);

        PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.cate2));
        Preference pNoticeBorad = findPreference(getString(R.string.list11));
        Preference pRefreshNow = findPreference(getString(R.string.list04));
        Preference pAbout = findPreference(getString(R.string.list03));
        Preference pSettings = findPreference(getString(R.string.list10));
        final ListPreference lpSelectPanel = (ListPreference) findPreference(getString(R.string.list16));

        pNoticeBorad.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The 点击展开 suffix marks the short form, so a click on it expands to the full text
                // and a click on any other summary collapses to shortNotification.
                if (preference.getSummary().toString().contains("点击展开"))
                    preference.setSummary(wholeNotification);
                else
                    preference.setSummary(shortNotification);
                return true;
            }
        });
        pSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(preference.getContext(), SettingsActivity.class));
                return true;
            }
        });
        pRefreshNow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The refresh goes through sendUpdate, so nothing is broadcast while "fu" is set
                // for a user without "staff".
                new MikuWeatherPanel().sendUpdate(preference.getContext());
                return true;
            }
        });
        pAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(preference.getContext(), AboutActivity.class));
                return true;
            }
        });

        assert lpSelectPanel != null;
        lpSelectPanel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The entry value is used as an index into getEntries, so the list's values must
                // be "0", "1" and so on, in the same order as its entries.
                int newindex = Integer.valueOf(o.toString());
                lpSelectPanel.setSummary(lpSelectPanel.getEntries()[newindex]);
                sp.edit().putString("paneltype", o.toString()).apply();
                SharedPreferences sp1 = getActivity().getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
                // last_refresh_ is zeroed with a synchronous commit before the update broadcast,
                // so anything reading it after the broadcast sees 0.
                sp1.edit().putLong("last_refresh_", 0).commit();
                new MikuWeatherPanel().sendUpdate(preference.getContext());
                return true;
            }
        });

        // Created in onCreate, so it handles messages on the thread that runs onCreate; only
        // messages with what 2 are acted on.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 2) {
                    // list11sum is used only when the bundle has no "nofi" entry or holds null for
                    // it.
                    String nofi = message.getData().getString("nofi", getString(R.string.list11sum));
                    SharedPreferences S = getActivity().getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
                    if (nofi.equals("FORCE_UPDATE")) {
                        if (S.getBoolean("staff", false)) {
                            String id = S.getString("staffname", "");
                            Toast.makeText(getActivity(), "Welcome, " + id, Toast.LENGTH_LONG).show();
                            pNoticeBorad.setSummary("[MIKU WEATHER DEBUG MODE]\nWelcome, " + id);
                        } else {
                            // fu is saved before the dialog appears and stays true until a later
                            // notice other than FORCE_UPDATE clears it.
                            S.edit().putBoolean("fu", true).apply();
                            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                            // The dialog can't be cancelled, so the only ways out are the close
                            // button, which exits, and the code entry.
                            adb.setMessage(getString(R.string.ERR_VERSION_TOO_OLD)).setTitle("Miku Weather").setCancelable(false).
                                    setNegativeButton(getString(R.string.CLOSE), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            System.exit(0);
                                        }
                                    }).setNeutralButton("调试授权", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final EditText et = new EditText(getActivity());
                                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                                    adb.setView(et).setTitle("输入调试授权码").setCancelable(false).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doCheck(et.getText().toString());
                                        }
                                    }).setNegativeButton("退出", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            System.exit(0);
                                        }
                                    }).show();
                                }
                            }).show();
                        }
                    } else {
                        // Any ordinary notice clears fu, which lets sendUpdate broadcast again.
                        getActivity().getSharedPreferences("mikuweather", Context.MODE_PRIVATE).edit().putBoolean("fu", false).apply();
                        wholeNotification = nofi;
                        // A 70-character notice shows its first 50 characters plus "... 点击展开", and
                        // all 70 stay in wholeNotification for the click toggle.
                        if (nofi.length() > 50) {
                            shortNotification = nofi.substring(0, 50) + "... 点击展开";
                            nofi = shortNotification;
                        } else shortNotification = wholeNotification;
                        pNoticeBorad.setSummary(nofi);
                    }
                }
                super.handleMessage(message);
            }
        };
        // The message is built on a background thread but delivered through handler, so the UI
        // work in handleMessage runs on the handler's thread.
        new Thread() {
            @Override
            public void run() {
                String nofi = "";
                Bundle bundle = new Bundle();
                bundle.putString("nofi", nofi);
                Message msg = new Message();
                msg.what = 2;
                msg.setData(bundle);
                msg.setTarget(handler);
                msg.sendToTarget();
            }
        }.start();

    }

    /**
     * Checks a code on a background thread and reports back through checkerHandler. A reply
     * containing KEY VALID. posts what 1, with the id that GetMidStr takes between "(" and ")".
     * Any other reply posts 2, which shows 无效的授权码 and exits the process.
     */
    void doCheck(String key) {
        final Preference pNoticeBorad = findPreference(getString(R.string.list11));
        final SharedPreferences sp = getActivity().getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
        Handler checkerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    String id = msg.getData().getString("id");
                    Toast.makeText(getActivity(), "Welcome, " + id, Toast.LENGTH_LONG).show();
                    pNoticeBorad.setSummary("[MIKU WEATHER DEBUG MODE]\nWelcome, " + id);
                    // Once staff is true, sendUpdate broadcasts regardless of fu, and a later
                    // FORCE_UPDATE notice shows the debug welcome in place of the blocking dialog.
                    sp.edit().putBoolean("staff", true).putString("staffname", id).apply();
                } else {
                    Toast.makeText(getActivity(), "无效的授权码。", Toast.LENGTH_LONG).show();
                    System.exit(0);
                }
                super.handleMessage(msg);
            }
        };
        // This final alias lets the anonymous Thread capture the handler it reports to.
        final Handler f2 = checkerHandler;
        new Thread() {
            @Override
            public void run() {
                String ret = "";
                if (ret.contains("KEY VALID.")) {
                    Message msg = new Message();
                    String id = new Xuniverse().GetMidStr(ret, "(", ")", "");
                    msg.what = 1;
                    Bundle bd = new Bundle();
                    bd.putString("id", id);
                    msg.setData(bd);
                    f2.sendMessage(msg);
                } else {
                    f2.sendEmptyMessage(2);
                }
            }
        }.start();

    }
}
