/*
 * Checks, without any screen, the helpers behind the weather list: K780Util's city-name lookup,
 * MikuWeatherPanel's requests and reply parsing, RRUtil's HTTP read, and the dash-joined city list
 * in shared preferences. Requests go to the server AppTestBase sets up, with its appkey and QUOTA,
 * so the expected values are that server's data for each city id.
 */
package com.renvinia.mikuweather2;

import com.renvinia.mikuweather2.structures.MikuWeatherAttribute;
import com.renvinia.mikuweather2.utils.K780Util;
import com.renvinia.mikuweather2.utils.MikuWeatherPanel;
import com.renvinia.mikuweather2.utils.RRUtil;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that the list's jobs rest on: the city lookup, the reply parsing, the city list. */
public class WeatherRulesTest extends AppTestBase {

    @Test
    public void cityNamesResolveToIdsOfOneToThreeDigits() {
        RRUtil.init(app);
        assertEquals("1", K780Util.cityNameToCityId("北京"));
        assertEquals("36", K780Util.cityNameToCityId("上海"));
        assertEquals("101", K780Util.cityNameToCityId("重庆"));
        // Names outside the table, and the empty name, give null, not an id.
        assertNull(K780Util.cityNameToCityId("纽约"));
        assertNull(K780Util.cityNameToCityId(""));
        // "1" first stands in the list's head, before any id.
        assertNull(K780Util.cityNameToCityId("1"));
    }

    @Test
    public void todaysReplyCarriesWeatherAndAirQuality() {
        MikuWeatherAttribute today = MikuWeatherPanel.UpdateWeather("1", appkey, "sign");
        assertEquals("北京", today.city);
        assertEquals("晴", today.weatherCate);
        assertEquals("3", today.temHigh);
        assertEquals("-6", today.temLow);
        assertEquals("北风", today.wind);
        assertEquals("3级", today.winp);
        assertEquals("82", today.aqi);
        assertEquals("良。\n空气质量可以接受。", today.windp);
    }

    @Test
    public void eachDayIsReadFromItsOwnItem() {
        String reply = MikuWeatherPanel.getWeatherRawData("160", appkey, "sign");
        // One raw reply holds all seven days; item_3 is the fourth, read on its own.
        MikuWeatherAttribute day3 = MikuWeatherPanel.parseWeatherDataNew(reply, "item_3");
        assertEquals("多云", day3.weatherCate);
        assertEquals("-11", day3.temHigh);
        assertEquals("-23", day3.temLow);
        MikuWeatherAttribute tomorrow = MikuWeatherPanel.UpdateWeatherTomorrow("160", appkey, "sign");
        assertEquals("晴", tomorrow.weatherCate);
        assertEquals("-27", tomorrow.temLow);
        // Tomorrow's aqi is -1 where today's is 82, so today's air-quality reading is not carried
        // over.
        assertEquals("-1", tomorrow.aqi);
    }

    @Test
    public void unknownCitiesAndQuotaRepliesReadAsNoData() {
        MikuWeatherAttribute unknown = new MikuWeatherAttribute();
        MikuWeatherPanel.parseWeatherData(unknown, MikuWeatherPanel.getWeatherRawData("999", appkey, "sign"), "item_0");
        assertEquals("N/A", unknown.weatherCate);
        // With the request above, this loop makes QUOTA requests with appkey, so the calls below
        // go past the quota, and both must still read N/A rather than fail.
        for (int i = 1; i < QUOTA; i++)
            MikuWeatherPanel.getWeatherRawData("1", appkey, "sign");
        assertEquals("N/A", MikuWeatherPanel.UpdateWeather("1", appkey, "sign").weatherCate);
        assertEquals("N/A", MikuWeatherPanel.parseWeatherDataNew(MikuWeatherPanel.getWeatherRawData("1", appkey, "sign"), "item_0").weatherCate);
    }

    @Test
    public void failedAndCutOffRequestsReadAsNetworkFail() throws Exception {
        // A refused connection gives Network Fail, a value apart from the N/A of a quota or
        // unknown-city reply.
        withServerDown(() -> assertEquals("Network Fail",
                MikuWeatherPanel.updateWeatherExtend("1", "3", appkey, "sign").weatherCate));
        // Port 0 lets the system pick a free port for this one-shot server.
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    // Reads request lines up to the blank line that ends the headers, then sends a
                    // chunk header for 0x40 = 64 bytes followed by only the 9 of "<weather>", and
                    // closes the socket when the try block ends.
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    while (!request.readLine().isEmpty()) ;
                    // The connection drops in the middle of the reply's body.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n<weather>".getBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            // A body cut short this way reads as an empty string, not the partial text.
            assertEquals("", RRUtil.HTTPRead("http://127.0.0.1:" + server.getLocalPort() + "/", "utf-8"));
        }
    }

    @Test
    public void citiesAreAddedOnceAndDeletedFromTheDashJoinedList() {
        // 1 is already listed, so addCity refuses it and returns false; new ids return true and
        // are appended in order.
        assertFalse(MikuWeatherPanel.addCity(app, "1"));
        assertTrue(MikuWeatherPanel.addCity(app, "5"));
        assertTrue(MikuWeatherPanel.addCity(app, "9"));
        assertEquals("1-5-9", prefs().getString("cities", null));
        assertTrue(MikuWeatherPanel.deleteCity(app, "5"));
        assertEquals("1-9", prefs().getString("cities", null));
        // Deleting an id that is not listed returns false and leaves the list as it was.
        assertFalse(MikuWeatherPanel.deleteCity(app, "7"));
        assertEquals("1-9", prefs().getString("cities", null));
        prefs().edit().putString("cities", "9").commit();
        MikuWeatherPanel.deleteCity(app, "9");
        // Removing the only id leaves an empty string, not a missing key.
        assertEquals("", prefs().getString("cities", null));
    }
}
