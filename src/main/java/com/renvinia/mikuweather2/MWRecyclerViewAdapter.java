/*
 * Shows one card per city id in the list. Each card is filled from the first record
 * MikuWeatherPanel.FetchLocalStorage returns for that id, with card and text colours read from
 * "mikuweather" under keys prefixed by the id. Tapping a card stores its id and display name as
 * "current_nh" and "current_nh_display" and opens WeatherDetailViewActivity. reload swaps the list
 * and rebinds every row. parseAndSet picks the weather image the same way as the detail adapter's
 * method.
 */
package com.renvinia.mikuweather2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvinia.mikuweather2.activities.WeatherDetailViewActivity;

import java.util.Date;
import java.util.List;

public class MWRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<String> list;
    SharedPreferences sp;
    private Activity activity;
    private LayoutInflater inflater;

    public MWRecyclerViewAdapter(Context context, List<String> mList, Activity activity) {
        this.context = context;
        this.list = mList;
        sp = context.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
        this.activity = activity;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Only the reference is replaced, so the caller's list becomes the adapter's data;
     * notifyDataSetChanged then rebinds every visible row.
     */
    public void reload(List<String> newlist) {
        this.list = newlist;
        notifyDataSetChanged();
    }

    @Override
    @SuppressLint("InflateParams")
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.recyclerviewcell, null);
        CardView cardView = (CardView) view.findViewById(R.id.UIRecyclerViewCell);
        // The listener is set once per created view, not per bind. It reads the id and name from
        // the tapped card's own text views, so it stays correct after the holder is recycled for
        // another city.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sp = context.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
                // commit writes synchronously, so both keys are stored before the detail activity
                // starts and its adapter reads "current_nh_display".
                sp.edit().putString("current_nh", ((TextView) v.findViewById(R.id.cell_cityid)).getText().toString())
                        .putString("current_nh_display", ((TextView) v.findViewById(R.id.cell_city_displayname)).getText().toString())
                        .commit();
                // Scene transitions need API 21; below it the detail screen opens without one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    v.getContext().startActivity(new Intent(v.getContext(), WeatherDetailViewActivity.class),
                            ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());
                } else {
                    v.getContext().startActivity(new Intent(v.getContext(), WeatherDetailViewActivity.class));
                }
            }
        });
        return new MWViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MWViewHolder holderw = (MWViewHolder) holder;
        MikuWeatherPanel mwp = new MikuWeatherPanel();
        // List entries are city ids, so this card's colour keys are prefixed with the id, for
        // example id + "card_color".
        String current_nh = list.get(position);
        // Element 0 of the stored records is used; an empty result makes get throw.
        MikuWeatherAttribute itemEntity = mwp.FetchLocalStorage(context, current_nh).get(0);
        int card_color = sp.getInt(current_nh + "card_color", Color.WHITE);
        int text_color = sp.getInt(current_nh + "text_color", context.getResources().getColor(R.color.DG));
        holderw.weather.setText(itemEntity.WeatherCate);
        holderw.weather.setTextColor(text_color);
        holderw.cv.setBackgroundColor(card_color);
        holderw.city.setTextColor(text_color);
        holderw.city.setText(itemEntity.City);
        parseAndSet(holderw.miku, itemEntity.WeatherCate, itemEntity.TemLow);
        holderw.temp.setText(itemEntity.TemLow + " ~ " + itemEntity.TemHigh + "°");
        holderw.temp.setTextColor(text_color);
        // The hidden id view is filled so the click listener can read the city id back from the
        // card.
        holderw.cityid.setText(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private class MWViewHolder extends RecyclerView.ViewHolder {
        private ImageView miku;
        private TextView weather;
        private TextView temp;
        private TextView city;
        private TextView cityid;
        private CardView cv;

        public MWViewHolder(View itemView) {
            super(itemView);
            miku = (ImageView) itemView.findViewById(R.id.cell_miku);
            weather = (TextView) itemView.findViewById(R.id.cell_weatherd);
            temp = (TextView) itemView.findViewById(R.id.cell_temp);
            city = (TextView) itemView.findViewById(R.id.cell_city_displayname);
            cityid = (TextView) itemView.findViewById(R.id.cell_cityid);
            cv = (CardView) itemView.findViewById(R.id.UIRecyclerViewCell);
        }
    }

    /**
     * Same key building as the detail adapter: category after "转", plus "Night" and "Winter"
     * suffixes, looked up in "temset" with tenki_hare as the fallback.
     */
    void parseAndSet(ImageView miku, String weathercate, String temlow) {
        SharedPreferences sp = context.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
        String WeatherCateDec = "";
        Date date = new Date(System.currentTimeMillis());
        if (date.getHours() > 18 || date.getHours() < 7)
            WeatherCateDec = "Night";
        switch (sp.getInt("winterset", 1)) {
            default:
                break;
            case 0:
                WeatherCateDec += "Winter";
                break;
            case 2:
                if (Integer.valueOf(temlow) < 0)
                    WeatherCateDec = WeatherCateDec + "Winter";
                break;
        }
        if (weathercate.contains("转")) {
            String[] temstring = weathercate.split("转");
            weathercate = temstring[1];
        }
        sp = context.getSharedPreferences("temset", Context.MODE_PRIVATE);
        miku.setImageResource(sp.getInt(weathercate + WeatherCateDec, R.drawable.tenki_hare));
    }
}
