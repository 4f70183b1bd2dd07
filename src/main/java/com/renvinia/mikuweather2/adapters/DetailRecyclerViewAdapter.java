/*
 * Renders a two-row detail screen for the city currently chosen in preferences: row 0 is a weather
 * card for today plus six following days, and row 1 is a configuration cell whose only binding is
 * its alpha. The constructor reads the city id, the display name, the per-city text and card
 * colors and the global card transparency once, so later preference changes show only in a newly
 * built adapter. Binding row 0 reads list entries 0 through 6. It picks each icon through the
 * static parseAndSet, which the main list adapter also calls, and labels the days through
 * theWeekdayAfter.
 */
package com.renvinia.mikuweather2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvinia.mikuweather2.R;
import com.renvinia.mikuweather2.structures.MikuWeatherAttribute;
import com.renvinia.mikuweather2.utils.RRUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@SuppressWarnings("ALL")
public class DetailRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Forecast entries in day order: index 0 is today and 1 to 6 are the following days, so
     * binding row 0 needs at least seven entries or list.get throws.
     */
    private List<MikuWeatherAttribute> list;
    private Context context;
    private LayoutInflater inflater;
    private boolean inited = false;
    /**
     * Id of the city being shown; it prefixes the per-city color keys and falls back to "1" when
     * none has been stored.
     */
    private String currentCityId;
    private String currentCity;
    /**
     * Colors are looked up under the city id followed by "text_color" or "card_color", the same
     * id-plus-name key form that the color picker writes as currentCityId + type.
     */
    private int textColor;
    private int cardColor;
    /**
     * Card alpha from 0 to 1, scaled from a stored 0–255 value; for example 128 gives 128 / 255 ≈
     * 0.50, and the default 255 gives fully opaque.
     */
    private float transparancy;

    public DetailRecyclerViewAdapter(Context context, List<MikuWeatherAttribute> list) {
        this.context = context;
        this.list = list;
        currentCityId = RRUtil.readString("current_nh", "1");
        currentCity = RRUtil.readString("current_nh_display", "");
        textColor = RRUtil.readInteger(currentCityId + "text_color", context.getResources().getColor(R.color.DG));
        cardColor = RRUtil.readInteger(currentCityId + "card_color", Color.WHITE);
        inflater = LayoutInflater.from(context);
        transparancy = (float) (RRUtil.readInteger("card_transparancy", 255)) / (float) (255);
    }

    @SuppressLint({"InflateParams"})
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is the position (getItemViewType): 0 is the weather cell, 1 the
        // configuration cell, so a recycled or new holder always matches its row.
        if (viewType == 1) {
            View viewPreference = inflater.inflate(R.layout.detailconfigurationcell, null);
            return new MWViewHolderPrefernce(viewPreference);
        }
        this.inited = true;
        View view = inflater.inflate(R.layout.detailweathercell, null);
        return new MWViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Positions 0 and 1 match getItemCount, and each holder was created for its position's
        // view type.
        switch (i) {
            case 0:
                MWViewHolder holder = (MWViewHolder) viewHolder;
                TextView[] temps = new TextView[]{
                        holder.t1, holder.t2, holder.t3, holder.t4, holder.t5, holder.t6
                };
                TextView[] weathers = new TextView[]{
                        holder.w1, holder.w2, holder.w3, holder.w4, holder.w5, holder.w6
                };
                TextView[] days = new TextView[]{
                        holder.d1, holder.d2, holder.d3, holder.d4, holder.d5, holder.d6
                };
                ImageView[] mikus = new ImageView[]{
                        holder.miku1, holder.miku2, holder.miku3, holder.miku4, holder.miku5, holder.miku6
                };

                // Today's entry drives the large header: category, low~high range, wind and AQI,
                // all drawn in the city's text color.
                MikuWeatherAttribute attribute = list.get(0);
                holder.weather.setText(attribute.weatherCate);
                holder.weather.setTextColor(textColor);
                holder.temp.setText(attribute.temLow + " ~ " + attribute.temHigh + "°");
                holder.temp.setTextColor(textColor);
                holder.wind.setText(attribute.wind);
                holder.wind.setTextColor(textColor);
                holder.aqi.setText("AQI " + attribute.aqi);
                holder.aqi.setTextColor(textColor);
                holder.cv.setCardBackgroundColor(cardColor);
                holder.cv.setAlpha(transparancy);
                holder.today.setTextColor(textColor);
                // The header title is the stored display name followed by the word for today.
                holder.t15.setText(this.currentCity + " 今天");

                // The big icon follows today's category and low temperature; parseAndSet uses the
                // low to decide on the winter variant.
                parseAndSet(context, holder.miku, attribute.weatherCate, attribute.temLow);
                // The first small column always carries the fixed label for tomorrow, and the loop
                // below leaves days[0] untouched.
                days[0].setText("明天");
                days[0].setTextColor(textColor);

                // Column j shows list entry j + 1, so the six columns consume entries 1 through 6.
                for (int j = 0; j < 6; j++) {
                    MikuWeatherAttribute weatherAttribute = list.get(j + 1);
                    temps[j].setText(weatherAttribute.temLow + "~" + weatherAttribute.temHigh + "°");
                    temps[j].setTextColor(textColor);
                    weathers[j].setText(weatherAttribute.weatherCate);
                    weathers[j].setTextColor(textColor);
                    parseAndSet(context, mikus[j], weatherAttribute.weatherCate, weatherAttribute.temLow);
                    if (j != 0) {
                        // Column j is j + 1 days ahead: j = 1 gives the weekday two days from
                        // today, and j = 5 gives the one six days ahead.
                        days[j].setText(theWeekdayAfter(j + 1));
                        days[j].setTextColor(textColor);
                    }
                }
                break;
            case 1:
                MWViewHolderPrefernce holderPrefernce = (MWViewHolderPrefernce) viewHolder;
                // The configuration row only takes the shared transparency; its contents come from
                // its layout.
                holderPrefernce.rootView.setAlpha(transparancy);
                break;
        }
    }

    /**
     * Chooses a weather icon by building a key from the weather category, an optional "Night"
     * suffix and an optional "Winter" suffix. It then looks that key up as an int drawable id in
     * the RRUtil.TEMSET_SECTION preferences, and a missing key falls back to tenki_hare. For
     * example, "A转B" at 22:00 with winterset 2 and temp "-3" becomes the key "BNightWinter".
     */
    public static void parseAndSet(Context context, ImageView imageView, String str, String temp) {
        String type = "";
        Date currentTime = new Date(System.currentTimeMillis());
        // Night covers 19:00 through 06:59 in the device's default time zone; hour 18 itself still
        // counts as day.
        if (currentTime.getHours() > 18 || currentTime.getHours() < 7) {
            type = "Night";
        }
        int winterSetting = RRUtil.readInteger("winterset", 2);
        // A winterset of 0 forces the winter set, 2 (the default) adds it only when the low
        // temperature is below zero, and any other value never adds it. In mode 2, temp must parse
        // as an integer or Integer.valueOf throws.
        switch (winterSetting) {
            case 0:
                type += "Winter";
                break;
            case 2:
                if (Integer.valueOf(temp) < 0) type += "Winter";
                break;
        }

        // For a transition such as "A转B", only the second segment after splitting on 转 is kept, so
        // the icon reflects the later weather. The dash case below works the same way on the
        // already shortened text.
        if (str.contains("转")) {
            str = str.split("转")[1];
        }
        if (str.contains("-")) {
            str = str.split("-")[1];
        }

        // The suffix order is fixed, Night before Winter, so keys look like "BNightWinter" and
        // never "BWinterNight".
        str = str + type;
        int resId = context.getSharedPreferences(RRUtil.TEMSET_SECTION, Context.MODE_PRIVATE).getInt(str, R.drawable.tenki_hare);
        imageView.setImageResource(resId);
    }

    /**
     * Returns the localized weekday name i days after today, using a GMT+8 calendar. Calendar
     * numbers Sunday as 1 through Saturday as 7, so one subtraction of 7 wraps the result: Friday
     * (6) plus 3 gives 9, minus 7 gives 2, which is Monday. Callers pass 2 to 6, which keeps the
     * sum at most 13, within a single wrap.
     */
    private String theWeekdayAfter(int i) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        int dayOfWeek = instance.get(Calendar.DAY_OF_WEEK) + i;
        if (dayOfWeek > 7) {
            dayOfWeek = dayOfWeek - 7;
        }

        // The map is keyed by those same 1–7 numbers and is rebuilt on every call.
        SparseArray<String> weekDays = new SparseArray<>();
        weekDays.put(1, context.getString(R.string.clist_sun));
        weekDays.put(2, context.getString(R.string.clist_mon));
        weekDays.put(3, context.getString(R.string.clist_tue));
        weekDays.put(4, context.getString(R.string.clist_wed));
        weekDays.put(5, context.getString(R.string.clist_thu));
        weekDays.put(6, context.getString(R.string.clist_fri));
        weekDays.put(7, context.getString(R.string.clist_sat));

        return weekDays.get(dayOfWeek);
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // The screen always has exactly two rows, regardless of how many entries the list holds.
        return 2;
    }

    /**
     * Holds the weather cell's views: the unnumbered ones show today, and the numbered miku, w, t
     * and d views are the six forecast columns, which binding gathers into arrays by number.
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
        private TextView today;
        private TextView d1;
        private TextView d2;
        private TextView d3;
        private TextView d4;
        private TextView d5;
        private TextView d6;
        private CardView cv;

        MWViewHolder(View v) {
            super(v);
            this.miku = (ImageView) v.findViewById(R.id.cell_detail_miku_0);
            this.weather = (TextView) v.findViewById(R.id.cell_detail_weatherd0);
            this.temp = (TextView) v.findViewById(R.id.cell_detail_temp0);
            this.wind = (TextView) v.findViewById(R.id.cell_detail_wind0);
            this.aqi = (TextView) v.findViewById(R.id.cell_detail_aqi0);
            this.miku1 = (ImageView) v.findViewById(R.id.detail_miku1);
            this.miku2 = (ImageView) v.findViewById(R.id.detail_miku2);
            this.miku3 = (ImageView) v.findViewById(R.id.detail_miku3);
            this.miku4 = (ImageView) v.findViewById(R.id.detail_miku4);
            this.miku5 = (ImageView) v.findViewById(R.id.detail_miku5);
            this.miku6 = (ImageView) v.findViewById(R.id.detail_miku6);
            this.w1 = (TextView) v.findViewById(R.id.detail_weather1);
            this.w2 = (TextView) v.findViewById(R.id.detail_weather2);
            this.w3 = (TextView) v.findViewById(R.id.detail_weather3);
            this.w4 = (TextView) v.findViewById(R.id.detail_weather4);
            this.w5 = (TextView) v.findViewById(R.id.detail_weather5);
            this.w6 = (TextView) v.findViewById(R.id.detail_weather6);
            this.t1 = (TextView) v.findViewById(R.id.detail_temp1);
            this.t2 = (TextView) v.findViewById(R.id.detail_temp2);
            this.t3 = (TextView) v.findViewById(R.id.detail_temp3);
            this.t4 = (TextView) v.findViewById(R.id.detail_temp4);
            this.t5 = (TextView) v.findViewById(R.id.detail_temp5);
            this.t6 = (TextView) v.findViewById(R.id.detail_temp6);
            this.t15 = (TextView) v.findViewById(R.id.textView15);
            this.d1 = (TextView) v.findViewById(R.id.detail_day1);
            this.d2 = (TextView) v.findViewById(R.id.detail_day2);
            this.d3 = (TextView) v.findViewById(R.id.detail_day3);
            this.d4 = (TextView) v.findViewById(R.id.detail_day4);
            this.d5 = (TextView) v.findViewById(R.id.detail_day5);
            this.d6 = (TextView) v.findViewById(R.id.detail_day6);
            this.cv = (CardView) v.findViewById(R.id.UIDetailViewCell);
            // today is the same view as t15, so the header title receives both the display-name
            // text and the text color.
            this.today = t15;
        }
    }

    /**
     * Holds the configuration cell; only its root view is kept, so that its alpha can be set.
     */
    private class MWViewHolderPrefernce extends RecyclerView.ViewHolder {

        private View rootView;

        MWViewHolderPrefernce(View v) {
            super(v);
            rootView = v;
        }
    }
}
