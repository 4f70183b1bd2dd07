/*
 * Shared static helpers: one SharedPreferences file, opened by init, backs every read and write
 * method, and the Context kept by init also serves rawResourceToString, so init has to run before
 * any of these. HTTPRead performs a GET and hands the body to StreamToString, and getMidString
 * cuts tagged values out of the returned text. The rest builds the service's request URL pieces
 * and shows alert, choice, text-input and license dialogs.
 */
package com.renvinia.mikuweather2.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.SpannableString;
import android.widget.EditText;

import com.renvinia.mikuweather2.R;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class RRUtil {
    static public final String ACTION_WIDGET_ONCLICK = "party.eggtart.mikuweather.WIDGET_ONCLICK";
    static public final String ACTION_UPDATE_ALL = "UPDATE_ALL";
    static public final String DEFAULT_SECTION = "mikuweather";
    static public final String TEMSET_SECTION = "temset";
    // The service's address; the JVM system property mikuweather.api points it at another server.
    static public final String API = System.getProperty("mikuweather.api", "https://weather-api.example/mwa/weather.php");
    /**
     * Each piece is followed by one value (id, key, sign) in order; the AQI set differs from the
     * weather set only in app=aqi.
     */
    static public final String WeatherProvider_0_Of_3 = API + "?app=weather&weaid="; // HTTP Read Consts
    static public final String WeatherProvider_1_Of_3 = "&appkey=";
    static public final String WeatherProvider_2_Of_3 = "&sign=";
    static public final String WeatherProvider_3_Of_3 = "&format=xml";
    static public final String AQIProvider_0_Of_3 = API + "?app=aqi&weaid=";
    static public final String AQIProvider_1_Of_3 = "&appkey=";
    static public final String AQIProvider_2_Of_3 = "&sign=";
    static public final String AQIProvider_3_Of_3 = "&format=xml";
    static public final int ORIGINAL = 0, EGGTART = 1, MIRAI = 2, TRANSPARENT = 3, TRANSPARENT2 = 4, TRANSPARENT3 = 5;
    static public final int REFRESH_LIMIT = 500;
    /**
     * Null until init runs; every read and write method dereferences it.
     */
    static private SharedPreferences sharedPreferences;
    /**
     * The first Context given to init; getGlobalContext and rawResourceToString use it.
     */
    private static Context context;

    /**
     * Reads the stream fully in 1 KB chunks, closes it, and decodes it with charset. Any exception,
     * such as a connection that drops during the body, yields "", HTTPRead's failure result.
     */
    static private String StreamToString(InputStream is, String charset) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // len is set by each read, so -1 signals end of stream and only the filled bytes are
            // copied.
            for (int len = -1; (len = is.read(buf)) != -1; ) {
                baos.write(buf, 0, len);
            }
            baos.close();
            is.close();
            byte[] byteArray = baos.toByteArray();
            // An unknown charset name throws here and is caught like any other failure.
            return new String(byteArray, charset);
        } catch (Exception e) {
            return "";
        }
    }

    static public void init(Context context) {
        // Only the first call takes effect; later contexts are ignored.
        if (RRUtil.context != null) {
            return;
        }
        RRUtil.context = context;
        sharedPreferences = context.getSharedPreferences(DEFAULT_SECTION, Context.MODE_PRIVATE);
    }

    static public Context getGlobalContext() {
        return context;
    }

    static public void viewInMarket(Context context, String packageName) {
        // The market: scheme hands the listing to whatever app handles it; startActivity throws
        // ActivityNotFoundException when none does.
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
        context.startActivity(viewIntent);
    }

    static public void showPyView(final Activity activity) {
        // One listener serves both buttons and tells them apart by which: the negative button
        // opens the first listing, any other button the second.
        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    viewInMarket(activity, "com.hy.mikuweatherwidget");
                } else {
                    viewInMarket(activity, "com.hy.mikuweather");
                }
            }
        };

        messageBoxSelective(activity, SpannableString.valueOf("另可参考酷友@示例用户开发的两个版本:\n\nA.  Miku Weather Widget\nB.  Miku Weather for MIUI\n\n和本软件的性质相同，属于公主的非商业性二次创作。\n\n可选择一项，并在酷安中查看详情。"), "B", "A", clickHandler, clickHandler, true);
    }

    /**
     * Reads only the DEFAULT_SECTION file; MikuWeatherPanel opens mw_local_storage itself.
     */
    static public String readString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    static public long readLong(String key, long defValue)  {
        return sharedPreferences.getLong(key, defValue);
    }

    static public int readInteger(String key, int defValue)  {
        return sharedPreferences.getInt(key, defValue);
    }

    /**
     * defValue is unboxed for getBoolean, so null throws NullPointerException.
     */
    static public boolean readBoolean(String key, Boolean defValue)  {
        return sharedPreferences.getBoolean(key, defValue);
    }

    /**
     * commit writes synchronously, with the lint warning that prefers apply suppressed, so the
     * value is on disk when the method returns.
     */
    @SuppressLint("ApplySharedPref")
    static public void writeString(String key, String string) {
        sharedPreferences.edit().putString(key, string).commit();
    }

    @SuppressLint("ApplySharedPref")
    static public void writeInteger(String key, int _int) {
        sharedPreferences.edit().putInt(key, _int).commit();
    }

    @SuppressLint("ApplySharedPref")
    static public void writeBoolean(String key, Boolean _boolean) {
        sharedPreferences.edit().putBoolean(key, _boolean).commit();
    }

    @SuppressLint("ApplySharedPref")
    static public void writeLong(String key, long _long) {
        sharedPreferences.edit().putLong(key, _long).commit();
    }

    static public void messageBox(Activity context, CharSequence msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(msg);
        // Not cancelable, so the dialog closes only through its single button, whose null listener
        // just dismisses it.
        builder.setCancelable(false);
        builder.setPositiveButton("好", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * cancelable decides whether back or an outside touch may dismiss the dialog without either
     * listener running.
     */
    static public void messageBoxSelective(Activity context, CharSequence msg, CharSequence positive, CharSequence negative, DialogInterface.OnClickListener positiveAction, DialogInterface.OnClickListener negativeAction, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(msg);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(positive, positiveAction);
        builder.setNegativeButton(negative, negativeAction);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    static public void inputBox(final Activity activity, CharSequence title, InputBoxCallback callback) {
        final EditText input = new EditText(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The text is read only when the positive button is pressed; cancelling the dialog never
        // calls the callback.
        builder.setTitle(title).setView(input).setCancelable(true).setPositiveButton("好", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
            String text = input.getText().toString();
            callback.onUserInputFinished(text);
        }
        });
        builder.create().show();
    }

    static public String rawResourceToString(int resId) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        byte byteBuffer[] = new byte[4096];
        // try-with-resources closes the stream on both paths; an IOException is printed and null
        // returned, which callers must check for.
        try (InputStream inputStream = getGlobalContext().getResources().openRawResource(resId)) {
            int read;
            while ((read = inputStream.read(byteBuffer)) != -1) {
                outputStream.write(byteBuffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Bytes are decoded with the platform default charset.
        return outputStream.toString();
    }

    /**
     * Returns "" on a non-200 status or any exception, also while reading or decoding the body.
     * Only the connect timeout is set, at 5000 ms.
     */
    static public String HTTPRead(String url, String charset) {
        String result = "";
        try {
            // A malformed url throws MalformedURLException, which is caught and yields "".
            URL urlObject = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObject.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            // getResponseCode sends the request; any status other than 200 leaves result as "".
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                result = StreamToString(is, charset);
            }
        } catch (Exception e) {
            // Failures are only logged, and result is still "" when returned.
            e.printStackTrace();
        }
        return result;
    }

    static public String getMidString(String fullString, String leftpart, String rightpart, String startwith) {
        // Searches start at the first startwith, so leftpart and rightpart are taken from that
        // block: for "x<item_1><wind>3</wind>" with startwith "item_1", s0 = 2, s1 = 9 + 6 = 15,
        // s2 = 16, giving "3".
        int s0 = fullString.indexOf(startwith);
        // Adding leftpart.length() moves s1 past the opening tag so the tag itself is not
        // included.
        int s1 = fullString.indexOf(leftpart, s0) + leftpart.length();
        int s2 = fullString.indexOf(rightpart, s0);
        return fullString.substring(s1, s2);
    }

    static public void showLicenses(Context context) {
        // Builds the notices for the bundled third-party libraries and shows them in a
        // LicensesDialog.
        final Notice notice1 = new Notice("LicensesDialog", "http://psdev.de",
                "Copyright (C) 2013 Philip Schiffer (admin@psdev.de)", new ApacheSoftwareLicense20());

        final Notice notice3 = new Notice("FloatingActionButton", "https://github.com/futuresimple/android-floating-action-button",
                "Copyright (C) 2014 Jerzy Chalupski", new ApacheSoftwareLicense20());

        final Notice notice4 = new Notice("OverScrollDecor", "https://github.com/jeasonlzy/OverScrollDecor",
                "Copyright (C) jeasonlzy (liaojeason@126.com)", new MITLicense());

        final Notices notices = new Notices();
        notices.addNotice(notice1);
        notices.addNotice(notice3);
        notices.addNotice(notice4);

        new LicensesDialog.Builder(context).setNotices(notices).build().show();
    }

    /**
     * Receives the text typed into inputBox once its positive button is pressed.
     */
    public interface InputBoxCallback {
        void onUserInputFinished(String str);
    }
}
