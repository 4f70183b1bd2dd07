/*
 * Main screen that lists the user's cities with their weather. onCreate initializes RRUtil,
 * schedules the widget refresh, shows a welcome on first run, wires the floating buttons and the
 * popup menu, then starts initList and binds a RecyclerView adapter to cityList. initList splits
 * the stored dash-separated city ids and starts a background thread. For each city the thread
 * either downloads fresh data (message 1) or loads cached data (message 5), posting to a
 * main-thread Handler that fills a new list; a final message 4 swaps that list into cityList and
 * reloads the adapter. onResume reapplies colors and, after a deletion, rebuilds the list from the
 * cache.
 */
package com.renvinia.mikuweather2.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.renvinia.mikuweather2.R;
import com.renvinia.mikuweather2.adapters.MainRecyclerViewAdapter;
import com.renvinia.mikuweather2.structures.MikuWeatherAttribute;
import com.renvinia.mikuweather2.utils.DeltaUtil;
import com.renvinia.mikuweather2.utils.K780Util;
import com.renvinia.mikuweather2.utils.MikuWeatherPanel;
import com.renvinia.mikuweather2.utils.RRUtil;
import com.renvinia.mikuweather2.widget_providers.MikuMikuRefreshAlarmReceiver;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * accentColor is what DeltaUtil.colorize returns; fabColor comes from the stored fab_color
     * setting, -1 when unset.
     */
    int fabColor, accentColor;
    RecyclerView weatherRecyclerView;
    MainRecyclerViewAdapter weatherRecyclerViewAdapter;
    FloatingActionsMenu buttonToolMenu;
    FloatingActionButton buttonAdd, buttonRefresh, buttonTool;
    Button menuButton;
    /**
     * Holds only the most recently handled city's forecast; each message 1 or 5 overwrites it.
     */
    List<MikuWeatherAttribute> weatherData;
    /**
     * The list being filled by the latest initList call; each call replaces it with a new
     * instance.
     */
    List<String> cityListBackup;
    /**
     * The list currently shown; the adapter gets this instance when it is created, and later lists
     * reach it through reload.
     */
    List<String> cityList;

    @Override
    protected void onResume() {
        super.onResume();
        updateColor();
        // When after_delete is set, zeroing the stamp keeps initList's throttle check from posting
        // an early reload, and initList(false) rebuilds the list from cached data without network
        // requests.
        if (RRUtil.readBoolean("after_delete", false)) {
            RRUtil.writeLong("main_last_refresh", 0);
            RRUtil.writeBoolean("after_delete", false);
            initList(false);
        }
    }

    /**
     * Uses the accent color for the root view and spacer unless DeltaUtil supplies a background
     * image. With an image, top padding equal to the status bar height keeps the content below the
     * bar. The spacer and menu text take the environment hue either way.
     */
    void updateColor() {
        accentColor = DeltaUtil.colorize(this);
        menuButton = (Button) findViewById(R.id.menubutton);
        fabColor = RRUtil.readInteger("fab_color", -1);
        weatherRecyclerView = (RecyclerView) findViewById(R.id.mwconcept_listview);
        TextView whiteSpace = (TextView) findViewById(R.id.textView14);
        View rootView = findViewById(R.id.mwconcept_rootview);
        Drawable img;
        if ((img = DeltaUtil.adaptWithBackgroundImage(this)) == null) {
            whiteSpace.setBackgroundColor(accentColor);
            rootView.setBackgroundColor(accentColor);
        } else {
            whiteSpace.setBackground(null);
            rootView.setBackground(img);
            rootView.setPadding(0, DeltaUtil.getStatusBarHeight(this), 0, 0);
        }
        int ehue = DeltaUtil.getEnvironmentHue();
        whiteSpace.setTextColor(ehue);
        menuButton.setTextColor(ehue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first because every RRUtil read, write and getGlobalContext call below comes after
        // it.
        RRUtil.init(this);
        MikuMikuRefreshAlarmReceiver.setupMikuMikuRefresh(this); // 设置定时刷新
        setContentView(R.layout.activity_mwconcept_view); // 设置视图
        SharedPreferences launchPrefs = getSharedPreferences(RRUtil.TEMSET_SECTION, Context.MODE_PRIVATE);
        // The key includes the version string, so the welcome and FirstRunConfiguration run once
        // for each new version string; FirstRunConfiguration then stores false under this key.
        String firstRunKey = "newfirstrun" + getString(R.string.version);
        if (launchPrefs.getBoolean(firstRunKey, true)) {
            FirstRunConfiguration(); // 首次配置
            String welcome = getString(R.string.Welcome);
            SpannableString styledWelcome = new SpannableString(welcome);
            // The welcome text must contain a blank line: pink bold styling runs from there to the
            // end, and a -1 from indexOf would make setSpan throw.
            int start = welcome.indexOf("\n\n");
            int end = welcome.length();
            styledWelcome.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPink)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledWelcome.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            RRUtil.messageBox(this, styledWelcome); // 首次运行时弹出提示
        }
        // Registered as "list_view" so the network-failure dialog in initList can finish this
        // activity through ActivityColletor.
        ActivityColletor.addActivity(this, "list_view");
        // With the stamp at 0, the first initList finds no recent refresh and skips its early
        // reload.
        RRUtil.writeLong("main_last_refresh", 0);
        updateColor();
        // 界面初始化
        buttonToolMenu = (FloatingActionsMenu) findViewById(R.id.button_tool_menu);
        buttonAdd = (FloatingActionButton) findViewById(R.id.button_add);
        buttonRefresh = (FloatingActionButton) findViewById(R.id.button_refresh);
        buttonTool = (FloatingActionButton) findViewById(R.id.button_tool);
        menuButton = (Button) findViewById(R.id.menubutton);
        // Application-wide context used below for dialogs, toasts and intents.
        final Context context = RRUtil.getGlobalContext();
        // 刷新列表
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.initList(true);
            }
        });
        // 设置
        buttonTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RRUtil.getGlobalContext(), SettingsActivity.class));
            }
        });
        //  添加城市
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            /**
             * 显示一个添加城市的对话框
             */
            @SuppressLint("InflateParams")
            @Override
            public void onClick(View clickedView) {
                final View inputboxview = LayoutInflater.from(context).inflate(R.layout.inputboxview, null);
                new AlertDialog.Builder(context)
                        .setView(inputboxview)
                        .setTitle("你所在的城市")
                        .setPositiveButton("好", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String cityName = ((TextView) inputboxview.findViewById(R.id.inputbox_textbox)).getText().toString();
                                // cityNameToCityId returns null for names it does not know; the
                                // dialog then only shows a toast and stores nothing.
                                String cityCode = K780Util.cityNameToCityId(cityName);
                                if (cityCode == null) {
                                    Toast.makeText(context, "输入的城市未收录 ("+cityName+")", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The city is stored through MikuWeatherPanel, the stamp is
                                // zeroed, and a full refresh rebuilds the shown list from the
                                // stored cities.
                                MikuWeatherPanel.addCity(context, cityCode);
                                cityListBackup.add(cityCode);
                                RRUtil.writeLong("main_last_refresh", 0);
                                initList(true);
                            }
                        })
                        .setCancelable(true).create().show();
            }
        });
        // The white set here lasts only until onResume calls updateColor, which applies the
        // environment hue.
        menuButton.setTextColor(Color.WHITE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                PopupMenu popup = new PopupMenu(MainActivity.this, clickedView);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.mainmenu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Items are matched by title text, so these strings must equal the titles
                        // in the mainmenu resource; an unmatched title does nothing.
                        CharSequence title = menuItem.getTitle();
                        if (title.equals("设定"))
                            startActivity(new Intent(context, SettingsActivity.class));
                        else if (title.equals("FAQ"))
                            startActivity(new Intent(context, FaqActivity.class));
                        else if (title.equals("关于..."))
                            startActivity(new Intent(context, AboutActivity.class));
                        else if (title.equals("开源许可"))
                            RRUtil.showLicenses(context);
                        else if (title.equals("♂"))
                            RRUtil.showPyView(MainActivity.this);
                        // Every click counts as handled, matched or not.
                        return true;
                    }
                });

                popup.show();
            }
        });
        // updateColor already looked this view up, so this runs only if that lookup returned null.
        if (weatherRecyclerView == null)
            weatherRecyclerView = (RecyclerView) findViewById(R.id.mwconcept_listview);
        // These lists must exist before initList runs, since its handler adds to them and
        // reloadListView reads cityList.
        weatherData = new ArrayList<MikuWeatherAttribute>();
        cityListBackup = new ArrayList<String>();
        cityList = new ArrayList<String>();
        // initList only starts a thread; its messages are handled on this main thread after
        // onCreate returns, when the adapter below already exists.
        initList(true);
        weatherRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is built with the cityList instance that exists at this point.
        weatherRecyclerViewAdapter = new MainRecyclerViewAdapter(this, cityList, MainActivity.this);
        weatherRecyclerView.setItemAnimator(new DefaultItemAnimator());
        weatherRecyclerView.setAdapter(weatherRecyclerViewAdapter);
    }

    public void reloadListView() {
        // Shows the empty-list overlay when there are no cities. From onCreate, initList can get
        // here before the adapter exists; the adapter is then created with this cityList.
        findViewById(R.id.no_items_overlap).setVisibility(cityList.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        if (weatherRecyclerViewAdapter != null)
            weatherRecyclerViewAdapter.reload(cityList);
    }

    /**
     * needrefresh true downloads each city's weather, false loads each city from local storage.
     * Called on the main thread, so the Handler below is bound to the main looper.
     */
    public void initList(final boolean needrefresh) {
        // Each call's messages fill its own list, so an earlier refresh that is still running
        // neither adds to this one nor publishes it half built.
        final List<String> backup = cityListBackup = new ArrayList<String>();
        // Cities are one dash-separated string of ids, default "1": "12-34" gives ["12", "34"] and
        // "-12" gives ["", "12"], whose empty entry the loop skips. split drops trailing empty
        // strings, so a string of only dashes gives zero entries.
        final String citiesLong = RRUtil.readString("cities", "1");
        final String[] citySet = citiesLong.split("-");
        if (citySet.length == 0) { // no cities
            cityList = cityListBackup;
            reloadListView();
            return;
        }
        final Context context = RRUtil.getGlobalContext();
        // Each message is handled on the main thread, so weatherData, cityList and backup are
        // changed only there.
        final Handler mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Bundle bundle;
                String currentCity = null;
                // Codes: 5 means a cached city was loaded, 4 reloads or publishes the list, 3 is a
                // network failure, 2 means no data, and 1 carries fresh data to parse and cache.
                switch (message.what) {
                    case 5:  // 从本地存储读取天气
                        bundle = message.getData();
                        currentCity = bundle.getString("city");
                        weatherData = MikuWeatherPanel.fetchLocalStorage(context, currentCity);
                        // Messages are handled in the order they were sent, so backup keeps the
                        // order of the stored city ids.
                        backup.add(currentCity);
                        break;
                    case 4: // 更新列表
                        // arg1 1 comes only from the throttle check and just redisplays the
                        // current list; the final message, with arg1 0, publishes backup.
                        if (message.arg1 != 1)
                            cityList = backup;
                        reloadListView();
                        break;
                    case 3: // 无法连接网络
                        // Not cancelable, so the only way out is the exit button, which finishes
                        // the registered list activity and ends the process.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Miku Weather")
                                .setMessage("无法连接到网络呢。")
                                .setCancelable(false);
                        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityColletor.kill("list_view");
                                System.exit(0);
                            }
                        });
                        builder.show();
                        return false;
                    case 2: // 该地区天气暂无数据
                        Toast.makeText(context, context.getString(R.string.WEATHER_NA), Toast.LENGTH_SHORT).show();
                        break;
                    case 1: // 强制更新列表
                        // A new list for each city keeps one city's days out of another's cache.
                        weatherData = new ArrayList<MikuWeatherAttribute>();
                        bundle = message.getData();
                        String aqi = bundle.getString("AQI");
                        String xmlData = bundle.getString("data");
                        String windp = bundle.getString("wdp");
                        currentCity = bundle.getString("city");
                        // Parses up to seven days, item_0 to item_6. Only day 0 carries AQI and
                        // wind. If xmlData is null, an empty list is still cached and the city is
                        // still listed.
                        for (int i = 0; i < 7; i++) {
                            if (xmlData != null) {
                                MikuWeatherAttribute tmp = MikuWeatherPanel.parseWeatherDataNew(xmlData, "item_" + String.valueOf(i));
                                if (i == 0) {
                                    tmp.aqi = aqi;
                                    tmp.windp = windp;
                                }
                                weatherData.add(tmp);
                            }
                        }
                        // Cached under the city id, which is the key that message 5 later reads
                        // through fetchLocalStorage.
                        MikuWeatherPanel.writeLocalStorage(context, weatherData, currentCity);
                        backup.add(currentCity);
                        break;
                }
                return false;
            }
        });
        new Thread() {
            public void run() {
                // Throttle: if the last refresh is within min_limit milliseconds (default
                // REFRESH_LIMIT), an early message 4 redisplays the current list, and the per-city
                // work still runs afterwards. For example, last refresh 1000, now 1500, limit 600:
                // 500 ≤ 600, so the early reload is sent.
                if (((System.currentTimeMillis() - RRUtil.readLong("main_last_refresh", 0)) <=
                        RRUtil.readInteger("min_limit", RRUtil.REFRESH_LIMIT))) {
                    Message msg = new Message();
                    msg.what = 4;
                    msg.arg1 = 1;
                    mHandler.sendMessage(msg);
                }
                // Runs once per initList call, whether or not needrefresh is set, before the stamp
                // is written.
                MikuWeatherPanel.sendUpdate(context);
                // The stamp is written before any city is fetched, so another initList started
                // during this refresh takes the early-reload branch.
                RRUtil.writeLong("main_last_refresh", System.currentTimeMillis());
                for (String cityId : citySet) {
                    if (cityId.equals(""))
                        continue;
                    Bundle bundle = new Bundle();
                    Message msg = new Message();
                    if (needrefresh) {
                        MikuWeatherAttribute tmp = MikuWeatherPanel.UpdateWeather(cityId, RRUtil.readString("stored_appkey", "YOUR_APPKEY"), RRUtil.readString("stored_sign", "YOUR_SIGN"));
                        // "Network Fail" and "N/A" both end the thread without the final message
                        // 4, so cityList stays as it was and the partly filled backup is never
                        // shown.
                        if (tmp.weatherCate.equals("Network Fail")) {
                            mHandler.sendEmptyMessage(3);
                            return;
                        }
                        if (tmp.weatherCate.equals("N/A")) {
                            mHandler.sendEmptyMessage(2);
                            return;
                        }
                        // A second request fetches the raw XML that message 1 parses.
                        String xmlData = MikuWeatherPanel.getWeatherRawData(cityId, RRUtil.readString("stored_appkey", "YOUR_APPKEY"), RRUtil.readString("stored_sign", "YOUR_SIGN"));
                        bundle.putString("data", xmlData);
                        bundle.putString("AQI", tmp.aqi);
                        bundle.putString("wdp", tmp.windp);
                        msg.what = 1;
                    } else {
                        msg.arg1 = 1;
                        msg.what = 5;
                    }
                    // Every message carries the city id so the handler can add it to backup.
                    bundle.putString("city", cityId);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
                // Sent last with arg1 0, so this call's completed list replaces cityList.
                mHandler.sendEmptyMessage(4);
            }
        }.start();
    }

    /**
     * Stores false under the first-run key, then saves drawable resource ids under lookup keys:
     * teml and temr keys for digits and the hyphen in two image sets, plus each weather name alone
     * and with Night, Winter and NightWinter suffixes. Resource ids are valid only for the build
     * that wrote them, and this runs again whenever the version string changes. apply writes
     * asynchronously.
     */
    private void FirstRunConfiguration() {
        SharedPreferences.Editor editor = getSharedPreferences(RRUtil.TEMSET_SECTION, Context.MODE_PRIVATE).edit();
        editor.putBoolean("newfirstrun" + getString(R.string.version), false);
        editor.putInt("nullu", R.drawable.nullu).putInt("teml0", R.drawable.text_b_0).putInt("teml1", R.drawable.text_b_1).putInt("teml2", R.drawable.text_b_2).putInt("teml3", R.drawable.text_b_3).putInt("teml4", R.drawable.text_b_4).putInt("teml5", R.drawable.text_b_5).putInt("teml6", R.drawable.text_b_6).putInt("teml7", R.drawable.text_b_7).putInt("teml8", R.drawable.text_b_8).putInt("teml9", R.drawable.text_b_9).putInt("teml-", R.drawable.text_b_hyphen).putInt("temr0", R.drawable.text_p_0).putInt("temr1", R.drawable.text_p_1).putInt("temr2", R.drawable.text_p_2).putInt("temr3", R.drawable.text_p_3).putInt("temr4", R.drawable.text_p_4).putInt("temr5", R.drawable.text_p_5).putInt("temr6", R.drawable.text_p_6).putInt("temr7", R.drawable.text_p_7).putInt("temr8", R.drawable.text_p_8).putInt("temr9", R.drawable.text_p_9).putInt("temr-", R.drawable.text_p_hyphen).putInt("晴", R.drawable.tenki_hare).putInt("晴Night", R.drawable.tenki_hare_yoru).putInt("晴Winter", R.drawable.tenki_yuki_hare).putInt("晴NightWinter", R.drawable.tenki_hare_yuki_yoru).putInt("多云", R.drawable.tenki_hare_kumori).putInt("多云Night", R.drawable.tenki_hare_kumori_yoru).putInt("多云Winter", R.drawable.tenki_yuki_kumori).putInt("多云NightWinter", R.drawable.tenki_kumori_yuki).putInt("阴", R.drawable.tenki_hare_kumori).putInt("阴Night", R.drawable.tenki_hare_kumori_yoru).putInt("阴Winter", R.drawable.tenki_yuki_kumori).putInt("阴NightWinter", R.drawable.tenki_kumori_yuki).putInt("霾", R.drawable.tenki_hare_ame).putInt("霾Night", R.drawable.tenki_hare_ame_yoru).putInt("霾Winter", R.drawable.tenki_ame_yuki).putInt("霾NightWinter", R.drawable.tenki_yuki_ame).putInt("雷阵雨", R.drawable.tenki_hare_kaminari).putInt("雷阵雨Night", R.drawable.tenki_hare_kaminari_yoru).putInt("雷阵雨Winter", R.drawable.tenki_yuki_kaminari).putInt("雷阵雨NightWinter", R.drawable.tenki_kumori_yuki_kaminari).putInt("阵雨", R.drawable.tenki_ame_hare).putInt("阵雨Night", R.drawable.tenki_ame_hare_yoru).putInt("阵雨Winter", R.drawable.tenki_ame_yuki).putInt("阵雨NightWinter", R.drawable.tenki_ame_yuki).putInt("小雨", R.drawable.tenki_hare_ame).putInt("小雨Night", R
                .drawable.tenki_hare_ame_yoru).putInt("小雨Winter", R.drawable.tenki_ame_yuki).putInt("小雨NightWinter", R.drawable.tenki_ame_yuki).putInt("中雨", R.drawable.tenki_hare_ame).putInt("中雨Night", R.drawable.tenki_hare_ame_yoru).putInt("中雨Winter", R.drawable.tenki_ame_yuki).putInt("中雨NightWinter", R.drawable.tenki_ame_yuki).putInt("大雨", R.drawable.tenki_hare_ame).putInt("大雨Night", R.drawable.tenki_hare_ame_yoru).putInt("大雨Winter", R.drawable.tenki_ame_yuki).putInt("大雨NightWinter", R.drawable.tenki_ame_yuki).putInt("小雪", R.drawable.tenki_ame).putInt("小雪Night", R.drawable.tenki_hare_ame_yoru).putInt("小雪Winter", R.drawable.tenki_ame_yuki).putInt("小雪NightWinter", R.drawable.tenki_ame_yuki).putInt("中雪", R.drawable.tenki_ame).putInt("中雪Night", R.drawable.tenki_hare_ame_yoru).putInt("中雪Winter", R.drawable.tenki_ame_yuki).putInt("中雪NightWinter", R.drawable.tenki_ame_yuki).putInt("大雪", R.drawable.tenki_bouhuu).putInt("大雪Night", R.drawable.tenki_bouhuu).putInt("大雪Winter", R.drawable.tenki_bouhusetsu).putInt("大雪NightWinter", R.drawable.tenki_bouhusetsu).putInt("暴雪", R.drawable.tenki_bouhuu).putInt("暴雪Night", R.drawable.tenki_bouhuu).putInt("暴雪Winter", R.drawable.tenki_bouhusetsu).putInt("暴雪NightWinter", R.drawable.tenki_bouhusetsu).putInt("大暴雪", R.drawable.tenki_bouhuu).putInt("大暴雪Night", R.drawable.tenki_bouhuu).putInt("大暴雪Winter", R.drawable.tenki_bouhusetsu).putInt("大暴雪NightWinter", R.drawable.tenki_bouhusetsu).putInt("特大暴雪", R.drawable.tenki_bouhuu).putInt("特大暴雪Night", R.drawable.tenki_bouhuu).putInt("特大暴雪Winter", R.drawable.tenki_bouhusetsu).putInt("特大暴雪NightWinter", R.drawable.tenki_bouhusetsu).apply();
    }
}
