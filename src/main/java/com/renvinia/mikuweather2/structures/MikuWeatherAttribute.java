/*
 * Plain mutable holder of one day's weather, air quality and city values, all kept as strings.
 */
package com.renvinia.mikuweather2.structures;

public class MikuWeatherAttribute {
    public String cityId;
    public String weatherCate;
    public String temHigh;
    public String temLow;
    public String wind;
    public String winp;
    public String city;
    public String aqi;
    public String lastUpdate;
    public String windp;
}
