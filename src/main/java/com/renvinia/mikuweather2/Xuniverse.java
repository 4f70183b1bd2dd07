/*
 * Shared helpers and constants: URL pieces for weather and air-quality queries, broadcast action
 * names and theme ids. HTTPRead fetches a URL with GET and decodes the body through
 * StreamToString. Both turn every failure into an empty string, so callers must treat "" as no
 * data. GetMidStr cuts the text between two marker strings, which suits tag-delimited XML.
 * sendBroadcast and pushNotification wrap Android intents, and notification ids come from one
 * static counter shared by all instances.
 */
package com.renvinia.mikuweather2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class Xuniverse {
    /**
     * Each of the first three pieces ends with a parameter name (weaid, appkey, sign), so a value
     * goes after each of them. The fourth piece asks for XML output.
     */
    final static String WeatherProvider_0_Of_3 = "https://weather-host.example/mwa/weather.php?app=weather&weaid=";
    final static String WeatherProvider_1_Of_3 = "&appkey=";
    final static String WeatherProvider_2_Of_3 = "&sign=";
    final static String WeatherProvider_3_Of_3 = "&format=xml";
    final static String AQIProvider_0_Of_3 = "https://weather-host.example/mwa/weather.php?app=aqi&weaid=";
    final static String AQIProvider_1_Of_3 = "&appkey=";
    final static String AQIProvider_2_Of_3 = "&sign=";
    final static String AQIProvider_3_Of_3 = "&format=xml";

    final static String TAG = "MWA Debug --> ";
    /**
     * Static, so every Xuniverse instance draws from the same sequence, starting at 1.
     */
    private static int id = 1;

    final static String ACTION_UPDATE_ALL_ORG = "party.eggtart.mikuweather.UPDATE_ALL_ORG";
    final static String ACTION_UPDATE_ALL_ETT = "party.eggtart.mikuweather.UPDATE_ALL_ETT";
    final static String ACTION_UPDATE_ALL_MIRAI = "party.eggtart.mikuweather.UPDATE_ALL_MIRAI";
    final static String ACTION_UPDATE_ALL = "party.eggtart.mikuweather.UPDATE_ALL";
    final static String ACTION_WIDGET_ONCLICK_ORG = "party.eggtart.mikuweather.WIDGET_ONCLICK_ORG";
    final static String ACTION_WIDGET_ONCLICK_ETT = "party.eggtart.mikuweather.WIDGET_ONCLICK_ETT";
    final static String ACTION_WIDGET_ONCLICK_MIRAI = "party.eggtart.mikuweather.WIDGET_ONCLICK_MIRAI";
    final static String ACTION_WIDGET_ONCLICK = "party.eggtart.mikuweather.WIDGET_ONCLICK";

    final static int ORIGINAL = 0;
    final static int EGGTART = 1;
    final static int MIRAI = 2;
    final static int DEEPSEA = 3;
    final static int ODDSENDS = 4;
    final static int SNOW = 5;
    /**
     * These values overlap with DEEPSEA, ODDSENDS and SNOW. For example, TRANSPARENT and DEEPSEA
     * are both 3, so a stored int cannot tell the two apart.
     */
    final static int TRANSPARENT = 3;
    final static int TRANSPARENT2 = 4;
    final static int TRANSPARENT3 = 5;
    final static int BRS = 6;

    /**
     * Returns "" on any read or decoding error, such as a connection dropped during the body.
     */
    private String StreamToString(InputStream is, String Charset) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // read returns -1 only at end of stream, and len can be less than 1024, so only the
            // first len bytes of each chunk are copied.
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            baos.close();
            is.close();
            byte[] byteArray = baos.toByteArray();
            // An unknown charset name throws here, and the catch turns that into "".
            return new String(byteArray, Charset);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return "";
    }

    /**
     * Returns "" on a non-200 status or any exception, also if the body could not be read or
     * decoded.
     */
    String HTTPRead(String szURL, String Charset) {
        String ret = "";
        try {
            URL url = new URL(szURL);
            HttpURLConnection ht = (HttpURLConnection) url.openConnection();
            // The 5000 ms limit covers only opening the connection.
            ht.setConnectTimeout(5000);
            ht.setRequestMethod("GET");
            // getResponseCode sends the request. Any other status, including other 2xx codes,
            // leaves ret as "".
            if (ht.getResponseCode() == 200) {
                InputStream is = ht.getInputStream();
                ret = StreamToString(is, Charset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the text between Sub and End, searching Sub from the first PreSub. Example: Total
     * "<a><t>5</t></a>", Sub "<t>", End "</t>", PreSub "<a>" gives "5". If PreSub is absent,
     * indexOf yields -1, which searches from 0; if End is absent, substring throws.
     */
    String GetMidStr(String Total, String Sub, String End, String PreSub) {
        int i1 = Total.indexOf(Sub, Total.indexOf(PreSub)) + Sub.length();
        // End is searched from the end of Sub, so an End between PreSub and Sub is skipped.
        return Total.substring(i1, Total.indexOf(End, i1));
    }

    void sendBroadcast(Context context, String action) {
        // The intent carries only an action, so it reaches whichever receivers registered for that
        // action string.
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    void pushNotification(Context context, Class intentClass, String Message, String Title) {
        Notification notification;
        Notification.Builder builder = new Notification.Builder(context);
        NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, intentClass);
        // Request code 0 with the same target intent yields a matching PendingIntent on every
        // call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        builder.setContentTitle(Title)
                .setContentText(Message)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent);
        notification = builder.getNotification();
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if (service != null) {
            // id++ gives each notification a new id, so a new one is added next to earlier ones
            // instead of replacing them. If the service is null, nothing is shown and the counter
            // does not advance.
            service.notify(id++, notification);
        }
    }
}
