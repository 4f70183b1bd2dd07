/*
 * Shows the cached multi-day forecast for one city in a RecyclerView. onCreate registers the
 * activity as "detail_view", fills the root with the accent color, loads the list from local
 * storage and binds an adapter to it. onResume switches to a background image when DeltaUtil
 * supplies one.
 */
package com.renvinia.mikuweather2.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvinia.mikuweather2.R;
import com.renvinia.mikuweather2.adapters.DetailRecyclerViewAdapter;
import com.renvinia.mikuweather2.structures.MikuWeatherAttribute;
import com.renvinia.mikuweather2.utils.DeltaUtil;
import com.renvinia.mikuweather2.utils.MikuWeatherPanel;
import com.renvinia.mikuweather2.utils.RRUtil;

import java.util.List;

public class WeatherDetailViewActivity extends Activity {
    List<MikuWeatherAttribute> list;
    View rootview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mwconcept_detail_view);
        ActivityColletor.addActivity(this, "detail_view");
        int accentColor = DeltaUtil.colorize(this);
        rootview = findViewById(R.id.mwconcept_detailview);
        rootview.setBackgroundColor(accentColor);
        // Must run before the adapter is built, or the adapter would be given null.
        initList();
        RecyclerView detailRCV = (RecyclerView) findViewById(R.id.detail_recycler_view);
        DetailRecyclerViewAdapter adapter = new DetailRecyclerViewAdapter(this, list);
        detailRCV.setLayoutManager(new LinearLayoutManager(this));
        detailRCV.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Drawable img;
        // Without an image the accent color set in onCreate stays; with one, top padding equal to
        // the status bar height keeps the content below the bar.
        if ((img = DeltaUtil.adaptWithBackgroundImage(this)) == null)
            return;
        rootview.setBackground(img);
        rootview.setPadding(0, DeltaUtil.getStatusBarHeight(this), 0, 0);
    }

    void initList() {
        // The city id comes from the stored current_nh key, defaulting to "1", the same default
        // the main list uses for its cities string.
        list = MikuWeatherPanel.fetchLocalStorage(this, RRUtil.readString("current_nh", "1"));
    }
}
