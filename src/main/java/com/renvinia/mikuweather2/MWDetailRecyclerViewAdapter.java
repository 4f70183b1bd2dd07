/*
 * Renders the detail screen as two rows for the city named by "current_nh_display". Row 0 shows
 * today from list element 0 and a six-day strip from elements 1 to 6. Row 1 is a configuration
 * cell that is inflated but left unbound. Colours and the city name are read once in the
 * constructor, so later preference changes need a new adapter. getItemViewType hands the position
 * to onCreateViewHolder to pick the layout, and binding uses parseAndSet for each weather image
 * and theWeekdayAfter for day labels.
 */
package com.renvinia.mikuweather2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MWDetailRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<MikuWeatherAttribute> list;
    SharedPreferences sp;
    private String current_nh;
    private int textColor;
    private int cardColor;
    private int baseColor;
    private boolean inited = false;
    private LayoutInflater inflater;

    public MWDetailRecyclerViewAdapter(Context context, List<MikuWeatherAttribute> list) {
        this.context = context;
        this.list = list;
        // Colour keys are the display name plus a suffix. For example, with "北京" the text colour
        // is read from "北京text_color", falling back to the DG colour, and the card colour falls
        // back to white.
        sp = context.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
        current_nh = sp.getString("current_nh_display", "北京");
        baseColor = sp.getInt("base_color", context.getResources().getColor(R.color.colorPink));
        textColor = sp.getInt(current_nh + "text_color", context.getResources().getColor(R.color.DG));
        cardColor = sp.getInt(current_nh + "card_color", Color.WHITE);
        inflater = LayoutInflater.from(context);
    }

    @Override
    @SuppressLint("InflateParams")
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        // The view type is the position (getItemViewType): row 0 is the weather cell and row 1
        // the configuration cell, so a recycled or new holder always matches its row.
        if (viewType == 1) {
            // Inflating with a null parent means the layout's root layout params are ignored,
            // which is what the suppressed lint warning covers.
            view = inflater.inflate(R.layout.detailconfigurationcell, null);
            holder = new MWViewHolderPrefernce(view);
        } else {
            inited = true;
            view = inflater.inflate(R.layout.detailweathercell, null);
            holder = new MWViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MWViewHolder holderw;
        // Only position 0 carries data; the configuration row at position 1 falls to default and
        // is left as inflated.
        switch (position) {
            case 0:
                holderw = (MWViewHolder) holder;
                final TextView[] ts = {holderw.t1, holderw.t2, holderw.t3, holderw.t4, holderw.t5, holderw.t6};
                final TextView[] ws = {holderw.w1, holderw.w2, holderw.w3, holderw.w4, holderw.w5, holderw.w6};
                final TextView[] ds = {holderw.d1, holderw.d2, holderw.d3, holderw.d4, holderw.d5, holderw.d6};
                final ImageView[] mikus = {holderw.miku1, holderw.miku2, holderw.miku3, holderw.miku4, holderw.miku5, holderw.miku6};
                // The list must hold at least seven records, today at index 0 and six following
                // days, or get throws IndexOutOfBoundsException.
                MikuWeatherAttribute mwa_first = list.get(0);
                holderw.weather.setText(mwa_first.WeatherCate);
                holderw.weather.setTextColor(textColor);
                // With TemLow "3" and TemHigh "12" this shows "3 ~ 12°".
                holderw.temp.setText(mwa_first.TemLow + " ~ " + mwa_first.TemHigh + "°");
                holderw.temp.setTextColor(textColor);
                holderw.wind.setText(mwa_first.wind);
                holderw.wind.setTextColor(textColor);
                holderw.aqi.setText("AQI " + mwa_first.AQI);
                holderw.aqi.setTextColor(textColor);
                holderw.cv.setBackgroundColor(cardColor);
                holderw.today.setTextColor(textColor);
                // t15 and today both point to textView15, so the colour set just above and this
                // text land on one view.
                holderw.t15.setText(current_nh + " 今天");
                parseAndSet(holderw.miku, mwa_first.WeatherCate, mwa_first.TemLow);
                // The first forecast slot gets a fixed label, and the loop's continue keeps it
                // from being overwritten by a weekday name.
                ds[0].setText("明天");
                ds[0].setTextColor(textColor);
                for (int i = 0; i < 6; i++) {
                    // Slot i shows the record i + 1 days after today.
                    MikuWeatherAttribute mwa = list.get(i + 1);
                    ts[i].setText(mwa.TemLow + "~" + mwa.TemHigh + "°");
                    ts[i].setTextColor(textColor);
                    ws[i].setText(mwa.WeatherCate);
                    ws[i].setTextColor(textColor);
                    parseAndSet(mikus[i], mwa.WeatherCate, mwa.TemLow);
                    if (i == 0) {
                        continue;
                    }
                    // Slot i is i + 1 days ahead, so i = 2 asks theWeekdayAfter(3).
                    ds[i].setText(theWeekdayAfter(i + 1));
                    ds[i].setTextColor(textColor);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The view type equals the position, so 1 selects the configuration cell and 0 selects the
        // weather cell.
        return position;
    }

    @Override
    public int getItemCount() {
        // The row count is fixed at two whatever the list size.
        return 2;
    }

    /**
     * Holds the weather cell's views; the numbered fields 1 to 6 line up with forecast slots 0 to
     * 5 in onBindViewHolder.
     */
    private class MWViewHolder extends RecyclerView.ViewHolder {
        private ImageView miku;
        private TextView weather;
        private TextView temp;
        private TextView wind;
        private TextView aqi;
        private ImageView miku1;
        private ImageView miku2;
        private ImageView miku3;
        private ImageView miku4;
        private ImageView miku5;
        private ImageView miku6;
        private TextView w1;
        private TextView w2;
        private TextView w3;
        private TextView w4;
        private TextView w5;
        private TextView w6;
        private TextView t1;
        private TextView t2;
        private TextView t3;
        private TextView t4;
        private TextView t5;
        private TextView t6;
        private TextView t15;
        private TextView d1;
        private TextView d2;
        private TextView d3;
        private TextView d4;
        private TextView d5;
        private TextView d6;
        private CardView cv;
        private TextView today;

        public MWViewHolder(View itemView) {
            super(itemView);
            miku = (ImageView) itemView.findViewById(R.id.cell_detail_miku_0);
            weather = (TextView) itemView.findViewById(R.id.cell_detail_weatherd0);
            temp = (TextView) itemView.findViewById(R.id.cell_detail_temp0);
            wind = (TextView) itemView.findViewById(R.id.cell_detail_wind0);
            aqi = (TextView) itemView.findViewById(R.id.cell_detail_aqi0);
            miku1 = (ImageView) itemView.findViewById(R.id.detail_miku1);
            miku2 = (ImageView) itemView.findViewById(R.id.detail_miku2);
            miku3 = (ImageView) itemView.findViewById(R.id.detail_miku3);
            miku4 = (ImageView) itemView.findViewById(R.id.detail_miku4);
            miku5 = (ImageView) itemView.findViewById(R.id.detail_miku5);
            miku6 = (ImageView) itemView.findViewById(R.id.detail_miku6);
            w1 = (TextView) itemView.findViewById(R.id.detail_weather1);
            w2 = (TextView) itemView.findViewById(R.id.detail_weather2);
            w3 = (TextView) itemView.findViewById(R.id.detail_weather3);
            w4 = (TextView) itemView.findViewById(R.id.detail_weather4);
            w5 = (TextView) itemView.findViewById(R.id.detail_weather5);
            w6 = (TextView) itemView.findViewById(R.id.detail_weather6);
            t1 = (TextView) itemView.findViewById(R.id.detail_temp1);
            t2 = (TextView) itemView.findViewById(R.id.detail_temp2);
            t3 = (TextView) itemView.findViewById(R.id.detail_temp3);
            t4 = (TextView) itemView.findViewById(R.id.detail_temp4);
            t5 = (TextView) itemView.findViewById(R.id.detail_temp5);
            t6 = (TextView) itemView.findViewById(R.id.detail_temp6);
            t15 = (TextView) itemView.findViewById(R.id.textView15);
            d1 = (TextView) itemView.findViewById(R.id.detail_day1);
            d2 = (TextView) itemView.findViewById(R.id.detail_day2);
            d3 = (TextView) itemView.findViewById(R.id.detail_day3);
            d4 = (TextView) itemView.findViewById(R.id.detail_day4);
            d5 = (TextView) itemView.findViewById(R.id.detail_day5);
            d6 = (TextView) itemView.findViewById(R.id.detail_day6);
            cv = (CardView) itemView.findViewById(R.id.UIDetailViewCell);
            today = (TextView) itemView.findViewById(R.id.textView15);
        }
    }

    /**
     * Builds a preference key from the weather category and a suffix, then loads the drawable id
     * stored under it in "temset", falling back to tenki_hare. "Night" is added for night hours,
     * then "Winter" per "winterset": 0 always, 2 only below zero, and any other value never. For
     * example, category B at 20:00 with winterset 0 gives key "BNightWinter".
     */
    void parseAndSet(ImageView miku, String weathercate, String temlow) {
        SharedPreferences sp = context.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
        String WeatherCateDec = "";
        Date date = new Date(System.currentTimeMillis());
        // Date.getHours uses the device's default time zone, so hours 19 to 23 and 0 to 6 count as
        // night.
        if (date.getHours() > 18 || date.getHours() < 7)
            WeatherCateDec = "Night";
        switch (sp.getInt("winterset", 1)) {
            default:
                break;
            case 0:
                WeatherCateDec += "Winter";
                break;
            case 2:
                // Integer.valueOf throws NumberFormatException if temlow is not an integer string;
                // it is only parsed in mode 2.
                if (Integer.valueOf(temlow) < 0)
                    WeatherCateDec = WeatherCateDec + "Winter";
                break;
        }
        if (weathercate.contains("转")) {
            String[] temstring = weathercate.split("转");
            // For a compound category "A转B" only "B" is kept; for "A转B转C" index 1 is also "B".
            weathercate = temstring[1];
        }
        sp = context.getSharedPreferences("temset", Context.MODE_PRIVATE);
        miku.setImageResource(sp.getInt(weathercate + WeatherCateDec, R.drawable.tenki_hare));
    }

    /**
     * Holds no view references because the configuration row is never bound.
     */
    private class MWViewHolderPrefernce extends RecyclerView.ViewHolder {
        public MWViewHolderPrefernce(View itemView) {
            super(itemView);
        }
    }

    /**
     * Reads DAY_OF_WEEK in GMT+8, where 1 is Sunday and 7 is Saturday, adds days and wraps once.
     * For example, Friday 6 plus 3 is 9, which wraps to 2, Monday. A single subtraction handles
     * sums up to 14, and callers pass 2 to 6.
     */
    private String theWeekdayAfter(int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        int weekday = c.get(Calendar.DAY_OF_WEEK) + days;
        if (weekday > 7)
            weekday -= 7;
        // The lookup table is rebuilt on every call from localized strings.
        SparseArray<String> dic = new SparseArray<>();
        dic.put(1, context.getString(R.string.clist_sun));
        dic.put(2, context.getString(R.string.clist_mon));
        dic.put(3, context.getString(R.string.clist_tue));
        dic.put(4, context.getString(R.string.clist_wed));
        dic.put(5, context.getString(R.string.clist_thu));
        dic.put(6, context.getString(R.string.clist_fri));
        dic.put(7, context.getString(R.string.clist_sat));
        return dic.get(weekday);
    }
}
