/*
 * Plain weather record; every field is an unparsed string, converted only where used.
 */
package com.renvinia.mikuweather2;

class MikuWeatherAttribute {
    String WeatherCate;
    String TemHigh;
    String TemLow;
    String AQI;
    String winp;
    String lastupdate;
    String wind;
    String City;
    String cityid;
    String windp;
}
