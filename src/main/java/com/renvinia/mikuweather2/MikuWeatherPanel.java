/*
 * Fetches weather and air-quality XML from a remote service, takes field values out of it with
 * Xuniverse.GetMidStr, and keeps per-city state in two SharedPreferences stores. The Update
 * methods build one request URL from city id, appkey and sign. They map an empty reply to "Network
 * Fail" and a 配额 reply to "N/A", and otherwise fill a MikuWeatherAttribute through
 * ParseWeatherData. The city list is a '-'-joined string under "cities" in "mikuweather", edited
 * by addCity and deleteCity. Seven-slot forecasts are cached under city-prefixed keys in
 * "mw_local_storage" by WriteLocalStorage and read back by FetchLocalStorage.
 */
package com.renvinia.mikuweather2;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class MikuWeatherPanel {

    /**
     * One helper instance serves every HTTP read, substring extraction and broadcast made by this
     * panel.
     */
    private Xuniverse util = new Xuniverse();

    /**
     * Builds today's reading from slot item_0 of the weather reply, then adds AQI data from a
     * second request. The AQI request is made only when the first reply was non-empty and had no
     * 配额 marker, so a failed first call returns an object with only WeatherCate set by this
     * method.
     */
    MikuWeatherAttribute UpdateWeather(String CityID, String appkey, String sign) {
        MikuWeatherAttribute mwa = new MikuWeatherAttribute();
        String ret;
        // Every weather fetcher here sends this same URL and reads the reply as UTF-8 text.
        ret = util.HTTPRead("https://weather-api.example/mwa/weather.php?app=weather&weaid=" + CityID + "&appkey=" + appkey + "&sign=" + sign + "&format=xml", "utf-8");
        if (ret.equals("")) mwa.WeatherCate = "Network Fail";
        else {
            // ParseWeatherData also checks for 配额, so this outer check mainly keeps the AQI
            // request from being sent when the quota reply arrives.
            if (ret.contains("配额")) {
                mwa.WeatherCate = "N/A";
            } else {
                ParseWeatherData(mwa, ret, "item_0");
                // Same city, key and sign with app=aqi; ParseAQIData writes into the object that
                // already holds the forecast instead of replacing it.
                ret = util.HTTPRead("https://weather-api.example/mwa/weather.php?app=aqi&weaid=" + CityID + "&appkey=" + appkey + "&sign=" + sign + "&format=xml", "utf-8");
                // A failed AQI request leaves AQI and windp unset and keeps the weather.
                if (!ret.equals("")) ParseAQIData(mwa, ret);
            }
        }
        return mwa;
    }

    /**
     * Same request as UpdateWeather, but reads item_1 and makes no AQI call. AQI "-1" marks "no
     * air-quality data" for callers. An empty reply becomes "Network Fail", as in UpdateWeather.
     */
    MikuWeatherAttribute UpdateWeatherTomorrow(String CityID, String appkey, String sign) {
        MikuWeatherAttribute mwa = new MikuWeatherAttribute();
        String ret;
        ret = util.HTTPRead("https://weather-api.example/mwa/weather.php?app=weather&weaid=" + CityID + "&appkey=" + appkey + "&sign=" + sign + "&format=xml", "utf-8");
        if (ret.equals("")) mwa.WeatherCate = "Network Fail";
        else if (ret.contains("配额")) {
            mwa.WeatherCate = "N/A";
        } else {
            ParseWeatherData(mwa, ret, "item_1");
            mwa.AQI = "-1";
        }
        return mwa;
    }

    /**
     * Reads slot "item_" + itemID, so itemID "3" reads item_3. Unlike the other fetchers, this
     * returns null on a 配额 reply, so callers must check for null. An empty reply becomes
     * "Network Fail".
     */
    MikuWeatherAttribute UpdateWeatherExtend(String CityID, String itemID, String appkey, String sign) {
        MikuWeatherAttribute mwa = new MikuWeatherAttribute();
        String ret;
        ret = util.HTTPRead("https://weather-api.example/mwa/weather.php?app=weather&weaid=" + CityID + "&appkey=" + appkey + "&sign=" + sign + "&format=xml", "utf-8");
        if (ret.equals("")) mwa.WeatherCate = "Network Fail";
        else if (ret.contains("配额")) {
            mwa.WeatherCate = "N/A";
            mwa = null;
        } else {
            ParseWeatherData(mwa, ret, "item_" + itemID);
            mwa.AQI = "-1";
        }
        return mwa;
    }

    /**
     * Returns the unparsed reply of the request the Update methods send, so ParseWeatherDataNew
     * can read several item slots from one reply.
     */
    String getWeatherRawData(String CityID, String appkey, String sign) {
        return util.HTTPRead("https://weather-api.example/mwa/weather.php?app=weather&weaid=" + CityID + "&appkey=" + appkey + "&sign=" + sign + "&format=xml", "utf-8");
    }

    /**
     * Fills mwa in place from the slot named by preSub, which is passed as GetMidStr's fourth
     * argument. Temperatures are split on the ℃/ marker: with <temperature>25℃/18℃</temperature>
     * in the slot, the markers pick 25 for TemHigh and 18 for TemLow. A 配额 or 不存在的 marker anywhere
     * in the reply sets only WeatherCate to N/A and leaves the other fields untouched.
     */
    void ParseWeatherData(MikuWeatherAttribute mwa, String XmlData, String preSub) {
        if (!(XmlData.contains("配额") || XmlData.contains("不存在的"))) {
            mwa.City = util.GetMidStr(XmlData, "<citynm>", "</citynm>", preSub);
            mwa.WeatherCate = util.GetMidStr(XmlData, "<weather>", "</weather>", preSub);
            mwa.TemHigh = util.GetMidStr(XmlData, "<temperature>", "℃/", preSub);
            mwa.TemLow = util.GetMidStr(XmlData, "℃/", "℃</temperature>", preSub);
            mwa.wind = util.GetMidStr(XmlData, "<wind>", "</wind>", preSub);
            mwa.winp = util.GetMidStr(XmlData, "<winp>", "</winp>", preSub);
        } else {
            mwa.WeatherCate = "N/A";
        }
    }

    /**
     * Same extraction as ParseWeatherData, but it returns a new object, and only 配额 (not 不存在的)
     * turns the result into N/A. A 不存在的 reply therefore still goes through extraction.
     */
    MikuWeatherAttribute ParseWeatherDataNew(String XmlData, String preSub) {
        MikuWeatherAttribute mwa = new MikuWeatherAttribute();
        if (XmlData.contains("配额")) {
            mwa.WeatherCate = "N/A";
        } else {
            mwa.City = util.GetMidStr(XmlData, "<citynm>", "</citynm>", preSub);
            mwa.WeatherCate = util.GetMidStr(XmlData, "<weather>", "</weather>", preSub);
            mwa.TemHigh = util.GetMidStr(XmlData, "<temperature>", "℃/", preSub);
            mwa.TemLow = util.GetMidStr(XmlData, "℃/", "℃</temperature>", preSub);
            mwa.wind = util.GetMidStr(XmlData, "<wind>", "</wind>", preSub);
            mwa.winp = util.GetMidStr(XmlData, "<winp>", "</winp>", preSub);
        }
        return mwa;
    }

    /**
     * Reads aqi, aqi_levnm and aqi_remark with "<" as the fourth GetMidStr argument in place of an
     * item slot. A 配额 reply overwrites WeatherCate with N/A even though the forecast was already
     * parsed into mwa.
     */
    private void ParseAQIData(MikuWeatherAttribute mwa, String XmlData) {
        if (XmlData.contains("配额")) {
            mwa.WeatherCate = "N/A";
        } else {
            mwa.AQI = util.GetMidStr(XmlData, "<aqi>", "</aqi>", "<");
            // Level name and remark each end with 。 and are joined by a newline, so a level A and
            // remark B give "A。\nB。".
            mwa.windp = util.GetMidStr(XmlData, "<aqi_levnm>", "</aqi_levnm>", "<") + "。\n"
                    + util.GetMidStr(XmlData, "<aqi_remark>", "</aqi_remark>", "<") + "。";
        }
    }

    /**
     * Rebuilds the seven day slots 0 to 6 that WriteLocalStorage stored for this city, keyed as
     * city + index + field; for example, city 101, slot 2, low temperature is stored under
     * "1012temlow". Missing keys fall back to "0", or to "-" for the city name, so a city that was
     * never cached still yields seven entries. winp and windp are not restored.
     */
    List<MikuWeatherAttribute> FetchLocalStorage(Context context, String city) {
        List<MikuWeatherAttribute> mwa = new ArrayList<MikuWeatherAttribute>();
        SharedPreferences sp = context.getSharedPreferences("mw_local_storage", Context.MODE_PRIVATE);
        for (int i = 0; i < 7; i++) {
            MikuWeatherAttribute day = new MikuWeatherAttribute();
            day.TemLow = sp.getString(city + String.valueOf(i) + "temlow", "0");
            day.TemHigh = sp.getString(city + String.valueOf(i) + "temhigh", "0");
            day.wind = sp.getString(city + String.valueOf(i) + "wind", "0");
            day.AQI = sp.getString(city + String.valueOf(i) + "aqi", "0");
            day.WeatherCate = sp.getString(city + String.valueOf(i) + "weather", "0");
            // lastupdated has one key per city, so all seven entries get the same timestamp.
            day.lastupdate = sp.getString(city + "lastupdated", "0");
            day.City = sp.getString(city + String.valueOf(i) + "city", "-");
            day.cityid = city;
            mwa.add(day);
        }
        return mwa;
    }

    /**
     * Returns false without writing if the id is already present. A missing key reads as the list
     * "1", so a first add of 5 stores "1-5"; commit() writes synchronously before true is
     * returned.
     */
    boolean addCity(Context context, String citynh) {
        SharedPreferences sp = context.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
        String citiesraw = sp.getString("cities", "1");
        String[] cities;
        cities = citiesraw.split("-");
        for (String city : cities) {
            if (citynh.equals(city)) {
                return false;
            }
        }
        // An emptied list takes the id alone, without a leading '-'.
        citiesraw += (citiesraw.equals("") ? "" : "-") + citynh;
        sp.edit().putString("cities", citiesraw).commit();
        return true;
    }

    /**
     * Rebuilds the list without any entry equal to citynh and returns whether one was found; for
     * "1-5-7", deleting 5 stores "1-7" and returns true. A one-entry list takes the else branch:
     * it is stored as "" and false is returned, whatever citynh is.
     */
    boolean deleteCity(Context context, String citynh) {
        SharedPreferences sp = context.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
        String citiesraw = sp.getString("cities", "1");
        String[] cities;
        boolean ret = false;
        cities = citiesraw.split("-");
        citiesraw = "";
        if (cities.length > 1) {
            for (String city : cities) {

                if (!citynh.equals(city)) {
                    citiesraw += city + "-";
                } else {
                    ret = true;
                }
            }

            // Drops the '-' that the loop appends after each kept id.
            citiesraw = citiesraw.substring(0, citiesraw.length() - 1);
            sp.edit().putString("cities", citiesraw).commit();

        } else {
            sp.edit().putString("cities", citiesraw).commit();
        }
        return ret;
    }

    /**
     * Stores slots 0 to 6 of mwa under the keys FetchLocalStorage reads, so mwa needs at least
     * seven entries or List.get throws. All puts go into one editor that is committed once after
     * the loop.
     */
    void WriteLocalStorage(Context context, List<MikuWeatherAttribute> mwa, String city) {
        SharedPreferences sp = context.getSharedPreferences("mw_local_storage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        MikuWeatherAttribute day;
        for (int i = 0; i < 7; i++) {
            day = mwa.get(i);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy-HH-mm-ss", Locale.CHINA);
            Date date = new Date(System.currentTimeMillis());
            // lastupdated is rewritten on each pass with the current time in MM-dd-yyyy-HH-mm-ss
            // form, so the value from the last pass is kept.
            editor.putString(city + String.valueOf(i) + "temlow", day.TemLow)
                    .putString(city + String.valueOf(i) + "temhigh", day.TemHigh)
                    .putString(city + String.valueOf(i) + "wind", day.wind)
                    .putString(city + String.valueOf(i) + "city", day.City)
                    .putString(city + String.valueOf(i) + "aqi", day.AQI)
                    .putString(city + String.valueOf(i) + "weather", day.WeatherCate)
                    .putString(city + "lastupdated", simpleDateFormat.format(date));
        }
        editor.commit();
    }

    /**
     * Sends Xuniverse.ACTION_UPDATE_ALL through the application context. Preference_Main sets "fu"
     * when a FORCE_UPDATE notice arrives and sets "staff" after a passed code check.
     */
    void sendUpdate(Context context) {
        SharedPreferences SP = context.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
        // Broadcast only for authorized debug users or when no forced update is pending.
        if (SP.getBoolean("staff", false) || !(SP.getBoolean("fu", false))) {
            util.sendBroadcast(context.getApplicationContext(), Xuniverse.ACTION_UPDATE_ALL);

        }

    }
}
