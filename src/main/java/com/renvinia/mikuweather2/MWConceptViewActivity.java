/*
 * Shows the saved cities' weather in a RecyclerView and handles adding cities, refreshing, theming
 * and a startup notice. onCreate wires the floating buttons, swipe gesture, notice card and popup
 * menu, then calls initList. initList runs a worker thread that either fetches each city through
 * mwp or reads it from local storage, and reports back to a main-thread Handler with message codes
 * 1 to 5. That handler appends each finished city to citylistbackup and, on message 4, swaps it
 * into citylist and reloads the adapter. A preference timestamp throttles loads, and callers reset
 * it to 0 when a load must not be skipped, while a second worker in onCreate and doCheck manage a
 * forced-update prompt and a staff flag in the same preferences.
 */
package com.renvinia.mikuweather2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import com.renvinia.mikuweather2.activities.AboutActivity;
import com.renvinia.mikuweather2.activities.ActivityColletor;
import com.renvinia.mikuweather2.activities.FaqActivity;
import com.renvinia.mikuweather2.activities.SettingsActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MWConceptViewActivity extends Activity {

    /**
     * citylist is the list the adapter shows; citylistbackup collects city ids while initList runs
     * and replaces citylist when message 4 arrives with arg1 other than 1.
     */
    List<String> citylist,citylistbackup;
    RecyclerView listview;
    /**
     * Holds the seven entries of the last city handled by initList's handler; each message 1 or 5
     * overwrites it.
     */
    List<MikuWeatherAttribute> list;
    /**
     * One instance is shared by the add-city dialog and by initList's worker and handler for
     * adding cities, fetching, parsing and local storage.
     */
    final MikuWeatherPanel mwp = new MikuWeatherPanel();
    MWRecyclerViewAdapter adapter;
    SwipeRefreshLayout swipeRefreshView;
    Context context;
    CardView cv;
    TextView notification;
    /**
     * Opened from the "mikuweather" preferences in onCreate; onResume and updateColor rely on it
     * being set by then.
     */
    SharedPreferences sp;
    String notification_content;
    int fabColor,baseColor;

    FloatingActionButton buttonRefresh,buttonTool,buttonAdd;
    FloatingActionsMenu buttonToolMenu;


    @Override
    protected void onResume() {
        super.onResume();
        updateColor();
        // When after_delete is set, the throttle timestamp is cleared with commit so the worker
        // started by initList reads 0 and does not skip. initList(false) then rebuilds the list
        // from local storage through message 5, without calling UpdateWeather.
        if (sp.getBoolean("after_delete", false)){
            sp.edit().putLong("_main_last_refresh_",0).commit();
            initList(false);
            sp.edit().putBoolean("after_delete",false).apply();
        }
    }

    /**
     * Reads the base colour from preferences, defaulting to colorPink, and paints the header text
     * view and root view with it; status and navigation bars are tinted too on Android M and
     * later. It runs on create and on every resume, so a colour chosen in settings shows on
     * return.
     */
    void updateColor(){
        baseColor = sp.getInt("base_color",getResources().getColor(R.color.colorPink));
        fabColor =sp.getInt("fab_color", -1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(baseColor);
            getWindow().setNavigationBarColor(baseColor);
        }
        TextView tv14 = (TextView) findViewById(R.id.textView14);
        tv14.setBackgroundColor(baseColor);
        View rootview = findViewById(R.id.mwconcept_rootview);
        rootview.setBackgroundColor(baseColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mwconcept_view);
        context = this;
        ActivityColletor.addActivity(this,"list_view");

        cv = ((CardView)findViewById(R.id.notificationCardView));
        notification = (TextView)findViewById(R.id.textView19);

        sp = getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
        // Both timestamps are reset synchronously so the initList(true) below is never throttled
        // by a load from an earlier launch.
        sp.edit().putLong("_main_last_refresh_",0).putLong("_last_refresh",0).commit();
        updateColor();
        // Until the notice card has been tapped once it shows the warning text; afterwards it is
        // hidden with INVISIBLE, which still keeps its space in the layout.
        if(!sp.getBoolean("confirmed_coolapk",false)) {
            notification.setText(R.string.APPSRC_WARNING);
        }else{cv.setVisibility(View.INVISIBLE);}
        swipeRefreshView = (SwipeRefreshLayout) this.findViewById(R.id.swipeRefreshView);
        swipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Keeping the indicator on makes message 4 call sendUpdate and then switch it off.
                swipeRefreshView.setRefreshing(true);
                initList(true);
            }
        });

        buttonToolMenu = (FloatingActionsMenu) findViewById(R.id.button_tool_menu);
        buttonAdd = (FloatingActionButton) findViewById(R.id.button_add);
        buttonRefresh = (FloatingActionButton) findViewById(R.id.button_refresh);
        buttonTool = (FloatingActionButton) findViewById(R.id.button_tool);

        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the swipe, this path leaves the refresh indicator off, so message 4
                // reloads the list without calling sendUpdate.
                initList(true);
            }
        });
        buttonTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, SettingsActivity.class));

            }
        });
        // Asks for a city name, looks it up in the bundled raw cityid resource, and on a match
        // stores the id through mwp and reloads with needrefresh true.
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("InflateParams")
            public void onClick(View v) {
                final View inputboxview = LayoutInflater.from(context)
                        .inflate(R.layout.inputboxview, null);
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setView(inputboxview)
                        .setTitle("你所在的城市")
                        .setPositiveButton("好", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TextView input = (TextView) inputboxview.findViewById(R.id.inputbox_textbox);
                                String ParsingData = "";

                                // The whole raw resource is read in 4096-byte chunks into memory
                                // and turned into a String with the platform default charset.
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                byte[] buffer = new byte[4096];
                                int len;
                                try (InputStream is = getResources().openRawResource(R.raw.cityid)) {
                                    while ((len = is.read(buffer)) != -1) {
                                        byteArrayOutputStream.write(buffer, 0, len);
                                    }
                                    ParsingData = byteArrayOutputStream.toString();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                String typedCity = input.getText().toString();
                                // indexOf returns only the first occurrence, so a name that also
                                // appears inside an earlier entry matches there. An empty input
                                // returns 0 and falls through to the unsupported-city toast.
                                int namePosition = ParsingData.indexOf(typedCity);
                                // The 17 characters before the name are expected to contain the
                                // "weaid:" to ",citynm" span. For example, a match at 40 reads
                                // characters 23 to 39; a match before 17 has no such span.
                                if (namePosition >= 17) {
                                    // the weaid entry sits just before the city name in the raw list
                                    String inParsingData = ParsingData.substring(namePosition - 17, namePosition);
                                    String weaid = new Xuniverse().GetMidStr(inParsingData, "weaid:", ",citynm", "{");
                                    mwp.addCity(inputboxview.getContext(), weaid);
                                    citylistbackup.add(weaid);

                                    // Clearing the timestamp with commit before initList makes the
                                    // new city load at once, even if a load ran within min_limit.
                                    sp.edit().putLong("_main_last_refresh_",0).commit();
                                    initList(true);
                                } else {
                                    Toast.makeText(context, "不支持此城市 (" + typedCity + ")", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setCancelable(true)
                        .show();
            }
        });
        cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notice text stores its line breaks as _BR_ markers, which are turned into
                // newlines here.
                new AlertDialog.Builder(MWConceptViewActivity.this)
                        .setTitle("公告")
                        .setMessage(getString(R.string.APPSRC_WARNING_CONTENT).replaceAll("_BR_","\n"))
                        .setCancelable(false)
                        .setPositiveButton("OK",null).show();
                // Saving confirmed_coolapk keeps the card hidden on later launches, since onCreate
                // checks that flag.
                cv.setVisibility(View.INVISIBLE);
                sp.edit().putBoolean("confirmed_coolapk",true).apply();
            }
        });

        Button menubutton = (Button)findViewById(R.id.menubutton);
        menubutton.setTextColor(getResources().getColor(R.color.colorWhite));
        menubutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menu = new PopupMenu(MWConceptViewActivity.this,v);
                menu.getMenuInflater().inflate(R.menu.mainmenu,menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Items are matched by their displayed title, so these strings must equal
                        // the titles in the mainmenu resource; any other item is consumed and does
                        // nothing.
                        if (item.getTitle().equals("设定")){
                            startActivity(new Intent(context,SettingsActivity.class));
                        }else if (item.getTitle().equals("FAQ")){
                            startActivity(new Intent(context,FaqActivity.class));
                        }else if (item.getTitle().equals("关于...")){
                            startActivity(new Intent(context,AboutActivity.class));
                        }
                        return true;
                    }
                });
                menu.show();
            }
        });

        listview = (RecyclerView) findViewById(R.id.mwconcept_listview);
        list = new ArrayList<>();
        citylistbackup = new ArrayList<>();
        citylist = new ArrayList<>();
        // initList runs before the adapter exists. Its handler is on the main thread and cannot
        // process messages until onCreate returns, by which point the adapter is set.
        initList(true);
        listview.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the current citylist; reloadListView later passes each
        // replacement list to adapter.reload.
        adapter = new MWRecyclerViewAdapter(this,citylist, this);
        listview.setItemAnimator(new DefaultItemAnimator());
        listview.setAdapter(adapter);

        // Runs on the main thread. Message 2 carries the "nofi" string from the worker below, and
        // list11sum is used when that key is absent or null.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 2){
                    String nofi = message.getData()
                            .getString("nofi", getString(R.string.list11sum));
                    // FORCE_UPDATE blocks the app unless staff mode was already granted. Staff
                    // users get a welcome, and everyone else gets fu set and a dialog that can
                    // only exit or open the authorization prompt.
                    if (nofi.equals("FORCE_UPDATE")){
                        if (sp.getBoolean("staff",false)){
                           String id = sp.getString("staffname","");
                           Toast.makeText(MWConceptViewActivity.this,"Welcome, " + id,Toast.LENGTH_LONG).show();
                           notification.setText("[MIKU WEATHER DEBUG MODE]\nWelcome, " + id);
                        }else{
                            sp.edit().putBoolean("fu",true).apply();
                            AlertDialog.Builder adb = new AlertDialog.Builder(MWConceptViewActivity.this);
                            adb.setMessage(getString(R.string.ERR_VERSION_TOO_OLD))
                                    .setTitle("Miku Weather")
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.CLOSE), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            System.exit(0);
                                        }
                                    }).setNeutralButton("调试授权", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            final EditText et = new EditText(MWConceptViewActivity.this);
                                            AlertDialog.Builder adb = new AlertDialog.Builder(MWConceptViewActivity.this);
                                            adb.setView(et)
                                                    .setTitle("输入调试授权码")
                                                    .setCancelable(false)
                                                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // doCheck runs the check off the main thread and
                                                            // then either enables staff mode or exits.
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
                    }else {
                        // Any other value clears the fu flag and keeps the text in
                        // notification_content.
                        sp.edit().putBoolean("fu",false).apply();
                        notification_content = nofi;
                    }
                }
                super.handleMessage(message);
            }
        };
        // Builds message 2 on a worker thread and delivers it with setTarget and sendToTarget, so
        // handleMessage runs on the main thread, where dialogs and toasts can be shown.
        new Thread(){
            @Override
            public void run() {
                String nofi = "";
                Bundle bundle = new Bundle();
                bundle.putString("nofi",nofi);
                Message msg = new Message();
                msg.what = 2;
                msg.setData(bundle);
                msg.setTarget(handler);
                msg.sendToTarget();

            }
        }.start();

    }

    /**
     * Must be called on the main thread, because checkerHandler binds to the calling thread's
     * looper and touches views. The worker looks for "KEY VALID." in its response text and passes
     * GetMidStr's result for "(" and ")" as the staff id in message 1; otherwise it sends message
     * 2.
     */
    void doCheck(String key){
        final Handler checkerHandler = new Handler(){
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    String id = message.getData().getString("id");
                    Toast.makeText(MWConceptViewActivity.this,"Welcome, " + id,Toast.LENGTH_LONG).show();
                    notification.setText("[MIKU WEATHER DEBUG MODE]\nWelcome, " + id);
                    // Storing staff and staffname lets the FORCE_UPDATE branch in onCreate greet
                    // this user instead of blocking on later launches.
                    sp.edit().putBoolean("staff",true).putString("staffname",id).apply();
                }else{
                    Toast.makeText(MWConceptViewActivity.this,"无效的授权码。",Toast.LENGTH_LONG).show();
                    // Any message other than 1 ends the process after the toast.
                    System.exit(0);
                }

                super.handleMessage(message);
            }
        };
        new Thread(){
            @Override
            public void run() {
                String ret="";
                if (ret.contains("KEY VALID.")){
                    String id = new Xuniverse().GetMidStr(ret,"(",")","");
                    Message msg = new Message();
                    msg.what = 1;
                    Bundle bd = new Bundle();
                    bd.putString("id",id);
                    msg.setData(bd);
                    checkerHandler.sendMessage(msg);
                }else{
                    checkerHandler.sendEmptyMessage(2);
                }
            }
        }.start();
    }

    /**
     * Shows the no-items overlay when citylist is empty and hides it otherwise, then hands
     * citylist to the adapter. Callers replace citylist first, because the adapter only sees a new
     * list through reload.
     */
    public void reloadListView(){
        View view = findViewById(R.id.no_items_overlap);
        if (citylist.size() == 0){
            view.setVisibility(View.VISIBLE);
        }else{
            view.setVisibility(View.INVISIBLE);
        }
        adapter.reload(citylist);
    }

    /**
     * With needrefresh true each city goes through mwp.UpdateWeather and message 1; with false its
     * stored data is read through message 5. A full run ends with message 4, which swaps the
     * collected list in.
     */
    public void initList(final boolean needrefresh) {
    // A fresh list per call keeps ids from an earlier run out; this run's handler messages append
    // to it in the order they were sent.
    citylistbackup = new ArrayList<>();
    final SharedPreferences sp = getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
    // Cities are stored as one "-"-separated string, defaulting to "1". split drops trailing empty
    // strings, so a value such as "-" gives length 0 and the empty list is shown at once without a
    // worker. Inner empties, as in "a--b", are skipped in the loop.
    final String nhs[] = sp.getString("cities", "1").split("-");
    if (nhs.length == 0){
        citylist = citylistbackup;
        reloadListView();
    }else{
    // Created on the calling thread, which is the main thread for each caller in this class, so
    // every case runs where views may be touched.
    final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message message) {
                switch (message.what){
                    case 1:
                        list = new ArrayList<MikuWeatherAttribute>();
                        Bundle bd = message.getData();
                        String AQI = bd.getString("AQI");
                        String data = bd.getString("data");
                        String wdp = bd.getString("wdp");
                        String nh = bd.getString("city");

                        // Entries are parsed from the raw data under the keys item_0 to item_6.
                        // Only item_0 receives the AQI and wind values taken from UpdateWeather.
                        for (int i = 0;i<7;i++){

                            MikuWeatherAttribute mwa = mwp.ParseWeatherDataNew(data,"item_" + String.valueOf(i));
                            //add AQI and Wind speed
                            if (i == 0) {
                                mwa.AQI = AQI;
                                mwa.windp = wdp;
                            }
                            list.add(mwa);
                        }
                        // Storing under the city id is what lets a later initList(false) rebuild
                        // this city through message 5.
                        mwp.WriteLocalStorage(context, list, nh);
                        citylistbackup.add(nh);
                        break;
                    case 2:Toast.makeText(context, context.getString(R.string.WEATHER_NA), Toast.LENGTH_SHORT).show();
                        break;
                    case 3:AlertDialog.Builder adb = new AlertDialog.Builder(MWConceptViewActivity.this);
                        adb.setTitle("Miku Weather").setMessage("无法连接到网络呢。").setCancelable(false);
                        adb.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        });
                        adb.show();
                        // Returning skips super.handleMessage; the process ends when the dialog's
                        // only button is pressed.
                        return;
                    case 4:
                        // arg1 of 1 marks a throttled or failed run, where citylistbackup may be
                        // partial, so the shown list stays as it was. A completed run sends 4 with
                        // arg1 0 and replaces it.
                        if (message.arg1 != 1){
                            citylist= citylistbackup;
                        }
                        reloadListView();
                        // Only the swipe listener turns the indicator on, so sendUpdate runs only
                        // after swipe-started loads.
                        if (swipeRefreshView.isRefreshing()){
                            mwp.sendUpdate(context);
                            swipeRefreshView.setRefreshing(false);
                        }
                        break;
                    case 5:
                        Bundle bd1 = message.getData();
                        String nh1 = bd1.getString("city");
                        list = mwp.FetchLocalStorage(context,nh1);
                        citylistbackup.add(nh1);
                        break;
                    default:
                        break;
                }
                super.handleMessage(message);
            }
        };

        new Thread(){
            @Override
            public void run() {
                // With the default min_limit of 10000 ms, a load stamped at 1000 and a call at
                // 8000 give a gap of 7000, which is not above the limit, so the call is skipped.
                // At 12000 the gap of 11000 lets it through.
                long now = System.currentTimeMillis();
                long LastRefresh = sp.getLong("_main_last_refresh_",0);
                if (now - LastRefresh <= sp.getInt("min_limit",10000)){
                    // This worker thread has no running looper, so the main-thread handler
                    // shows the toast.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.WARNING_1_5SEC), Toast.LENGTH_LONG).show();
                        }
                    });
                    Message msg = new Message();
                    msg.what = 4;
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                }else{
                    // The new timestamp is written before the cities are loaded, so a second call
                    // made during a slow load is throttled as well.
                    LastRefresh = System.currentTimeMillis();
                    sp.edit().putLong("_main_last_refresh_",LastRefresh).apply();
                for (String nh : nhs){
                    if (!nh.equals("")){
                        Bundle bd = new Bundle();
                        Message msg = new Message();

                        if (needrefresh){
                            // App key and sign come from preferences, and the literal strings
                            // shown are used when nothing is stored.
                            MikuWeatherAttribute mwa = mwp.UpdateWeather(nh,
                                    sp.getString("stored_appkey", "YOUR_APPKEY"),
                                    sp.getString("stored_sign", "YOUR_SIGN"));
                            // Message 4 with arg1 1 keeps citylist as it was and stops the
                            // refresh indicator; the remaining cities are not fetched.
                            if (mwa.WeatherCate.equals("Network Fail")) {
                                handler.sendEmptyMessage(3);
                                handler.sendMessage(handler.obtainMessage(4, 1, 0));
                                return;
                            } else if (mwa.WeatherCate.equals("N/A")) {
                                handler.sendEmptyMessage(2);
                                handler.sendMessage(handler.obtainMessage(4, 1, 0));
                                return;
                            }
                            // The raw text for the seven-entry parse comes from a separate
                            // getWeatherRawData call. UpdateWeather's result supplies only the
                            // status check, AQI and wind.
                            bd.putString("data",mwp.getWeatherRawData(nh,
                                            sp.getString("stored_appkey", "YOUR_APPKEY"),
                                            sp.getString("stored_sign", "YOUR_SIGN")));

                            bd.putString("AQI",mwa.AQI);
                            bd.putString("wdp",mwa.windp);
                            msg.what = 1;
                        }else{
                            // arg1 has no effect in case 5; only case 4 reads it.
                            msg.arg1 = 1;
                            msg.what = 5;
                        }

                        bd.putString("city",nh);
                        msg.setData(bd);

                        // All messages come from this one thread in city order, so the handler
                        // appends ids to citylistbackup in that order before the final message 4
                        // arrives.
                        handler.sendMessage(msg);
                    }
                }
                handler.sendEmptyMessage(4);
            }
            }
        }.start();
    }
    }
}
