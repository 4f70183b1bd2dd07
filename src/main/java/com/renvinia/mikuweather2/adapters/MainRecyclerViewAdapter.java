/*
 * Shows one card per stored city id and opens the detail screen for a tapped card. Each bind loads
 * that city's cached forecast through MikuWeatherPanel.fetchLocalStorage, takes its first entry
 * and applies the city's own card and text colors, reusing DetailRecyclerViewAdapter.parseAndSet
 * for the icon. A tap writes the card's hidden city id and display name to the current_nh keys,
 * which the detail adapter's constructor reads, and then starts WeatherDetailViewActivity.
 */
package com.renvinia.mikuweather2.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvinia.mikuweather2.R;
import com.renvinia.mikuweather2.activities.WeatherDetailViewActivity;
import com.renvinia.mikuweather2.structures.MikuWeatherAttribute;
import com.renvinia.mikuweather2.utils.MikuWeatherPanel;
import com.renvinia.mikuweather2.utils.RRUtil;

import java.util.List;

@SuppressWarnings("ALL")
public class MainRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<String> list;
    private Context context;
    private Activity activity;
    private LayoutInflater inflater;
    private float transparancy;

    public MainRecyclerViewAdapter(Context context, List<String> list, Activity activity) {
        this.context = context;
        this.list = list;
        this.activity = activity;
        inflater = LayoutInflater.from(context);
        transparancy = (float) (RRUtil.readInteger("card_transparancy", 255)) / (float) (255);
    }

    /**
     * Replaces the whole city list and redraws every row; nothing is compared item by item.
     */
    public void reload(List<String> list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.recyclerviewcell, null);

        CardView cv = view.findViewById(R.id.UIRecyclerViewCell);

        // The listener is attached once per created card and reads the ids from the views at click
        // time, so a recycled card reports the city it currently shows.
        cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view here is the clicked card, so both text views must sit inside the card
                // layout; cell_cityid holds the id written during binding.
                TextView cityId = view.findViewById(R.id.cell_cityid);
                TextView cityDisplay = view.findViewById(R.id.cell_city_displayname);
                String id = cityId.getText().toString();

                // Both keys are written before the activity starts, because the detail adapter
                // reads them in its constructor.
                RRUtil.writeString("current_nh", id);
                RRUtil.writeString("current_nh_display", cityDisplay.getText().toString());

                Intent intent = new Intent(view.getContext(), WeatherDetailViewActivity.class);
                context.startActivity(intent);
            }
        });

        return new MWViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        MWViewHolder holder = (MWViewHolder) viewHolder;
        String cityID = list.get(i);
        // This local list shadows the field, so the field is reached through this.list below.
        // Entry 0 is used as the current day, so the cached forecast must not be empty.
        List<MikuWeatherAttribute> list = MikuWeatherPanel.fetchLocalStorage(context, cityID);
        MikuWeatherAttribute attribute = list.get(0);

        // Colors are read per city on every bind, whereas the detail adapter reads them once at
        // construction.
        int cardColor = RRUtil.readInteger(cityID + "card_color", Color.WHITE);
        int textColor = RRUtil.readInteger(cityID + "text_color", context.getResources().getColor(R.color.DG));

        holder.weather.setText(attribute.weatherCate);
        holder.weather.setTextColor(textColor);
        holder.cv.setCardBackgroundColor(cardColor);
        holder.cv.setAlpha(transparancy);
        holder.city.setTextColor(textColor);

        holder.city.setText(attribute.city);
        DetailRecyclerViewAdapter.parseAndSet(context, holder.miku, attribute.weatherCate, attribute.temLow);
        holder.temp.setText(attribute.temLow + " ~ " + attribute.temHigh + "°");
        holder.temp.setTextColor(textColor);
        // The city id is stored in a view so the click listener can recover which city the card
        // shows.
        holder.cityid.setText(this.list.get(i));
    }

    @Override
    public int getItemCount() {
        return this.list.size();
    }

    private class MWViewHolder extends RecyclerView.ViewHolder {
        private ImageView miku;
        private TextView weather;
        private TextView temp;
        private TextView city;
        private TextView cityid;
        private CardView cv;

        public MWViewHolder(View v) {
            super(v);
            miku = (ImageView) v.findViewById(R.id.cell_miku);
            weather = (TextView) v.findViewById(R.id.cell_weatherd);
            temp = (TextView) v.findViewById(R.id.cell_temp);
            city = (TextView) v.findViewById(R.id.cell_city_displayname);
            cityid = (TextView) v.findViewById(R.id.cell_cityid);
            cv = (CardView) v.findViewById(R.id.UIRecyclerViewCell);
        }
    }
}
