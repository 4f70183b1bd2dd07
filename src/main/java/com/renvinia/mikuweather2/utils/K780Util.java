package com.renvinia.mikuweather2.utils;

import com.renvinia.mikuweather2.R;

public class K780Util {
    /**
     * Looks the name up by plain text search in the raw cityid resource. Returns null when the
     * resource can't be read or the name is not found from index 17 on. The id is taken from the
     * 17 characters before the name, between "weaid:" and ",citynm".
     */
    static public String cityNameToCityId(String cityName) {
        String cityIdData = RRUtil.rawResourceToString(R.raw.cityid);

        if (cityIdData == null) {
            return null;
        }

        int positionCityId = cityIdData.indexOf(cityName);
        String rawString = "";
        if (positionCityId >= 17) {
            rawString = cityIdData.substring(positionCityId - 17, positionCityId);
            return RRUtil.getMidString(rawString, "weaid:", ",citynm", "{"); // seek CityId's
        } else {
            return null;
        }
    }
}
