/*
 * Fetches forecast and air-quality XML from the weather service with RRUtil.HTTPRead, cuts each
 * field out with RRUtil.getMidString and returns MikuWeatherAttribute objects whose weatherCate
 * doubles as a failure marker ("Network Fail" for no reply, "N/A" for a 配额 reply). A day is picked
 * by the item_N block its searches start from. Seven days per city are cached in the
 * mw_local_storage preferences under keys made of city id, day index and field name. The city list
 * is one "-"-joined string under "cities" in the DEFAULT_SECTION file.
 */
package com.renvinia.mikuweather2.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.renvinia.mikuweather2.structures.MikuWeatherAttribute;
import com.renvinia.mikuweather2.widget_providers.MikuMikuRefreshAlarmReceiver;
import com.renvinia.mikuweather2.widget_providers.MikuWeatherWidgetProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

abstract public class MikuWeatherPanel {
    /**
     * Schedules the periodic refresh through the alarm receiver; sendUpdate calls it before each
     * update broadcast.
     */
    static public void startMikuMikuRefresh(Context context) {
        MikuMikuRefreshAlarmReceiver.setupMikuMikuRefresh(context);
    }

    static public void parseWeatherData(MikuWeatherAttribute object, String data, String tomorrow) {
        // A reply containing 配额 or 不存在的 is treated as unusable: only weatherCate is set, to "N/A",
        // and the other fields stay null.
        if (data.contains("配额") || data.contains("不存在的")) {
            object.weatherCate = "N/A";
            return;
        }
        // tomorrow names the item block each search starts from, so every field comes from the
        // same day; with "item_1", getMidString finds that marker first and then the first
        // matching tag after it.
        object.city = RRUtil.getMidString(data, "<citynm>", "</citynm>", tomorrow);
        object.weatherCate = RRUtil.getMidString(data, "<weather>", "</weather>", tomorrow);
        object.temHigh = RRUtil.getMidString(data, "<temp_high>", "</temp_high>", tomorrow);
        object.temLow = RRUtil.getMidString(data, "<temp_low>", "</temp_low>", tomorrow);
        object.wind = RRUtil.getMidString(data, "<wind>", "</wind>", tomorrow);
        object.winp = RRUtil.getMidString(data, "<winp>", "</winp>", tomorrow);
    }

    /**
     * Builds a new object instead of filling one, and checks only 配额, so a reply with 不存在的 is
     * still parsed.
     */
    static public MikuWeatherAttribute parseWeatherDataNew(String data, String tomorrow) {
        MikuWeatherAttribute object = new MikuWeatherAttribute();
        if (data.contains("配额")) {
            object.weatherCate = "N/A";
        } else {
            object.city = RRUtil.getMidString(data, "<citynm>", "</citynm>", tomorrow);
            object.weatherCate = RRUtil.getMidString(data, "<weather>", "</weather>", tomorrow);
            object.temHigh = RRUtil.getMidString(data, "<temp_high>", "</temp_high>", tomorrow);
            object.temLow = RRUtil.getMidString(data, "<temp_low>", "</temp_low>", tomorrow);
            object.wind = RRUtil.getMidString(data, "<wind>", "</wind>", tomorrow);
            object.winp = RRUtil.getMidString(data, "<winp>", "</winp>", tomorrow);
        }
        return object;
    }

    static private void parseAQIData(MikuWeatherAttribute object, String data) {
        if (data.contains("配额")) {
            object.weatherCate = "N/A";
            return;
        }
        // Searching from the first "<" takes the first occurrence of each tag in the reply.
        object.aqi = RRUtil.getMidString(data, "<aqi>", "</aqi>", "<");
        // windp joins the level name and remark, each followed by "。", with a line break between
        // them; level L and remark R give "L。\nR。".
        object.windp = RRUtil.getMidString(data, "<aqi_levnm>", "</aqi_levnm>", "<") + "。\n" + RRUtil.getMidString(data, "<aqi_remark>", "</aqi_remark>", "<") + "。";
    }

    static public void sendUpdate(Context context) {
        // The refresh schedule is set up again before the widgets are told to update.
        startMikuMikuRefresh(context);
        Intent updateIntent = new Intent(RRUtil.ACTION_UPDATE_ALL);
        // setComponent makes the ACTION_UPDATE_ALL broadcast explicit, so only
        // MikuWeatherWidgetProvider receives it.
        updateIntent.setComponent(new ComponentName(context, MikuWeatherWidgetProvider.class));
        context.sendBroadcast(updateIntent);
    }

    static public MikuWeatherAttribute UpdateWeather(String weaID, String appKey, String sign) {
        // Init Class and Data
        MikuWeatherAttribute weatherAttribute = new MikuWeatherAttribute();
        // The request URL is API?app=weather&weaid=ID&appkey=KEY&sign=SIGN&format=xml, pieced
        // together from the RRUtil constants.
        String today = "item_0", baseURL = RRUtil.WeatherProvider_0_Of_3 + weaID + RRUtil.WeatherProvider_1_Of_3 + appKey + RRUtil.WeatherProvider_2_Of_3 + sign + RRUtil.WeatherProvider_3_Of_3;
        final String rawString = RRUtil.HTTPRead(baseURL, "utf-8");

        // HTTPRead returns "" for any failure, so an empty reply means the request itself failed.
        if (rawString.equals("")) {
            weatherAttribute.weatherCate = "Network Fail";
            return weatherAttribute;
        }

        // Checking 配额 here, and not only inside parseWeatherData, also skips the AQI request.
        if (rawString.contains("配额")) {
            weatherAttribute.weatherCate = "N/A";
            return weatherAttribute;
        }

        parseWeatherData(weatherAttribute, rawString, today);

        // The AQI request uses the same id, key and sign, differing only in app=aqi.
        String baseAQIURL = RRUtil.AQIProvider_0_Of_3 + weaID + RRUtil.AQIProvider_1_Of_3 + appKey + RRUtil.AQIProvider_2_Of_3 + sign + RRUtil.AQIProvider_3_Of_3;
        final String rawAQIString = RRUtil.HTTPRead(baseAQIURL, "utf-8");
        // A 配额 reply to the AQI request overwrites the already parsed weatherCate with "N/A". A
        // failed AQI request leaves aqi and windp unset and keeps the weather.
        if (!rawAQIString.equals(""))
            parseAQIData(weatherAttribute, rawAQIString);

        return weatherAttribute;
    }

    /**
     * Parses item_1 only. aqi is set to "-1" because no AQI request is made here. As in
     * UpdateWeather, an empty response yields "Network Fail".
     */
    static public MikuWeatherAttribute UpdateWeatherTomorrow(String weaID, String appKey, String sign) {
        // Init Class and Data
        MikuWeatherAttribute weatherAttribute = new MikuWeatherAttribute();
        String tomorrow = "item_1", baseURL = RRUtil.WeatherProvider_0_Of_3 + weaID + RRUtil.WeatherProvider_1_Of_3 + appKey + RRUtil.WeatherProvider_2_Of_3 + sign + RRUtil.WeatherProvider_3_Of_3;
        final String rawString = RRUtil.HTTPRead(baseURL, "utf-8");
        if (rawString.equals("")) {
            weatherAttribute.weatherCate = "Network Fail";
            return weatherAttribute;
        }
        if (rawString.contains("配额")) {
            weatherAttribute.weatherCate = "N/A";
            return weatherAttribute;
        }
        parseWeatherData(weatherAttribute, rawString, tomorrow);
        weatherAttribute.aqi = "-1";
        return weatherAttribute;
    }

    static public void writeLocalStorage(Context context, List<MikuWeatherAttribute> data, String cityId) {
        // All fields go into one editor and are written together by the single commit at the end.
        SharedPreferences.Editor mw_ls_editor = context.getSharedPreferences("mw_local_storage", Context.MODE_PRIVATE).edit();
        // Exactly seven entries are stored, so data must hold at least seven items or get throws
        // IndexOutOfBoundsException.
        for (int i = 0; 7 > i; i++) {
            MikuWeatherAttribute temp = data.get(i);
            SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy-HH-mm-ss", Locale.CHINA);
            Date date = new Date(System.currentTimeMillis());

            // Keys are city id + day index + field, so city "101" and day 3 give "1013temlow";
            // winp, windp and lastUpdate are not stored per day, and the per-city lastupdated
            // stamp is rewritten on each pass, the last write winning.
            mw_ls_editor.putString(cityId + String.valueOf(i) + "temlow", temp.temLow)
                    .putString(cityId + String.valueOf(i) + "temhigh", temp.temHigh)
                    .putString(cityId + String.valueOf(i) + "wind", temp.wind)
                    .putString(cityId + String.valueOf(i) + "city", temp.city)
                    .putString(cityId + String.valueOf(i) + "aqi", temp.aqi)
                    .putString(cityId + String.valueOf(i) + "weather", temp.weatherCate)
                    .putString(cityId + "lastupdated", format.format(date));
        }

        // commit writes synchronously, so the cache is on disk when this returns.
        mw_ls_editor.commit();
    }

    static public List<MikuWeatherAttribute> fetchLocalStorage(Context context, String cityId) {
        List<MikuWeatherAttribute> fetchData = new ArrayList<MikuWeatherAttribute>();
        int i = 0;
        SharedPreferences mw_ls_temp = context.getSharedPreferences("mw_local_storage", Context.MODE_PRIVATE);
        // Always returns seven entries; keys never written read back as "0", and city as "-".
        while (7 > i) {
            MikuWeatherAttribute temp = new MikuWeatherAttribute();

            temp.temLow = mw_ls_temp.getString(cityId + String.valueOf(i) + "temlow", "0");
            temp.temHigh = mw_ls_temp.getString(cityId + String.valueOf(i) + "temhigh", "0");
            temp.wind = mw_ls_temp.getString(cityId + String.valueOf(i) + "wind", "0");
            temp.aqi = mw_ls_temp.getString(cityId + String.valueOf(i) + "aqi", "0");
            temp.weatherCate = mw_ls_temp.getString(cityId + String.valueOf(i) + "weather", "0");
            // Every day shares the one per-city lastupdated stamp.
            temp.lastUpdate = mw_ls_temp.getString(cityId + "lastupdated", "0");
            temp.city = mw_ls_temp.getString(cityId + String.valueOf(i) + "city", "-"); // since city was saved along.
            temp.cityId = cityId;
            fetchData.add(temp);
            i++;
        }

        return fetchData;
    }

    static public void removeNextRefreshingLimit() {
        // Writing 0 to last_refresh needs RRUtil.init to have run, as writeLong uses RRUtil's
        // stored preferences.
        RRUtil.writeLong("last_refresh", 0);
    }

    /**
     * index selects the item block, e.g. "3" gives "item_3". Unlike the other fetchers, a 配额
     * response returns null rather than an "N/A" object; an empty response yields "Network Fail".
     */
    static public MikuWeatherAttribute updateWeatherExtend(String weaID, String index, String appKey, String sign) {
        // Init Class and Data
        MikuWeatherAttribute object = new MikuWeatherAttribute();
        String tomorrow = "item_" + index, baseURL = RRUtil.WeatherProvider_0_Of_3 + weaID + RRUtil.WeatherProvider_1_Of_3 + appKey + RRUtil.WeatherProvider_2_Of_3 + sign + RRUtil.WeatherProvider_3_Of_3;
        final String rawString = RRUtil.HTTPRead(baseURL, "utf-8");

        if (rawString.equals("")) {
            object.weatherCate = "Network Fail";
            return object;
        }
        if (rawString.contains("配额")) {
            object.weatherCate = "N/A";
            return null;
        }
        parseWeatherData(object, rawString, tomorrow);
        object.aqi = "-1";
        return object;
    }

    static public String getWeatherRawData(String weaID, String appKey, String sign) {
        // Returns the raw weather reply, or "" on any failure, leaving parsing to the caller.
        String baseURL = RRUtil.WeatherProvider_0_Of_3 + weaID + RRUtil.WeatherProvider_1_Of_3 + appKey + RRUtil.WeatherProvider_2_Of_3 + sign + RRUtil.WeatherProvider_3_Of_3;
        return RRUtil.HTTPRead(baseURL, "utf-8");
    }

    static public boolean addCity(Context context, String cityId) {
        SharedPreferences appPref = context.getSharedPreferences(RRUtil.DEFAULT_SECTION, Context.MODE_PRIVATE);
        // With nothing stored the list reads as "1", so the id 1 counts as already present.
        String citiesConcat = appPref.getString("cities", "1");
        String[] cities;
        cities = citiesConcat.split("-");

        // Matching is exact string equality against each "-"-separated entry: with "101-102",
        // adding "102" returns false and writes nothing, while adding "103" stores "101-102-103".
        for (String city : cities) {
            if (cityId.equals(city)) {
                return false;
            }
        }
        // An emptied list takes the id alone, without a leading "-".
        citiesConcat += (citiesConcat.equals("") ? "" : "-") + cityId;
        appPref.edit().putString("cities", citiesConcat).commit();
        return true;
    }

    static public boolean deleteCity(Context context, String cityId) {
        SharedPreferences appPref = context.getSharedPreferences(RRUtil.DEFAULT_SECTION, Context.MODE_PRIVATE);
        boolean matched = false;
        String citiesConcat = appPref.getString("cities", "1"), fetchedNiceCities = "";
        String[] cities;
        cities = citiesConcat.split("-");
        if (cities.length > 1) {
            // Every entry except cityId is re-joined with a trailing "-" that is trimmed before
            // saving, so removing "102" from "101-102-103" stores "101-103" and returns true; an
            // absent id rewrites the list unchanged and returns false.
            for (String city : cities) {
                if (cityId.equals(city)) {
                    matched = true;
                    continue;
                }
                fetchedNiceCities += city + "-";
            }
            appPref.edit().putString("cities", fetchedNiceCities.substring(0, fetchedNiceCities.length() - 1)).commit();
        } else {
            appPref.edit().putString("cities", "").commit();
        }
        return matched;
    }
}
