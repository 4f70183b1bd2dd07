/*
 * Drives the home-screen widget through the ways an update starts: an APPWIDGET_UPDATE broadcast,
 * MikuWeatherPanel.sendUpdate, a tap on a weather icon and an alarm armed at boot. The status text
 * STAL is the sign that an update has finished: update clears it, resets last_refresh so the time
 * limit does not refuse the request, and waits for the new text. Settings are written into prefs
 * before an update, and drawn maps each image view to the drawable resource it shows, so digits
 * and icons can be checked one by one.
 */
package com.renvinia.mikuweather2;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvinia.mikuweather2.structures.MikuWeatherAttribute;
import com.renvinia.mikuweather2.utils.MikuWeatherPanel;
import com.renvinia.mikuweather2.utils.RRUtil;
import com.renvinia.mikuweather2.widget_providers.MikuMikuRefreshAlarmReceiver;
import com.renvinia.mikuweather2.widget_providers.MikuWeatherWidgetProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTestBase {

    /**
     * Widget id 0 as laid out by the AppWidgetManager shadow; it can be null before the first
     * draw, which update and the alarm test check for.
     */
    private View widget() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(0);
    }

    /** The drawable resource that the widget's image view shows, 0 for none. */
    private int drawn(int id) {
        ImageView view = widget().findViewById(id);
        // 0 stands for an empty view, so a digit position left blank compares to 0.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private String status(int id) {
        return ((TextView) widget().findViewById(id)).getText().toString();
    }

    /** Asks the widget to update, as the app does, and waits until today's status reads so. */
    private void update(String todaysStatus) {
        if (widget() != null)
            ((TextView) widget().findViewById(R.id.STAL)).setText("");
        // 0 removes the limit on updates close together that the refused-update test shows.
        prefs().edit().putLong("last_refresh", 0).commit();
        MikuWeatherPanel.sendUpdate(app);
        idleUntil(() -> widget() != null && status(R.id.STAL).equals(todaysStatus));
    }

    /** Opens the app once, which stores the icon table, then ends its process. */
    private void storeIconTable() {
        openList();
        finishWork();
        // Nulling RRUtil's static fields leaves it as in a new process, so the code that runs next
        // starts without its context or preferences and relies on what the app stored when it was
        // opened.
        ReflectionHelpers.setStaticField(RRUtil.class, "context", null);
        ReflectionHelpers.setStaticField(RRUtil.class, "sharedPreferences", null);
    }

    @Test
    public void widgetAddedOnAColdStartDrawsTodayAndTomorrow() {
        storeIconTable();
        // The broadcast the system sends when a widget is added, aimed at the provider with widget
        // id 0.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, MikuWeatherWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{0}));
        idleUntil(() -> status(R.id.STAL).equals("晴 / AQI 82"));
        assertEquals("多云转晴", status(R.id.STAR));
        assertEquals(R.drawable.bg_wdt, drawn(R.id.miraiimageView2));
        assertEquals(R.drawable.tenki_yuki_hare, drawn(R.id.MikuLeft));
        assertEquals(R.drawable.tenki_yuki_hare, drawn(R.id.MikuRight));
        // Low before high: today -6 / 3, tomorrow -7 / 2.
        assertEquals(R.drawable.text_b_hyphen, drawn(R.id.TEM_L_HIGH_HYPHEN));
        // With min_max at its default, the views named HIGH show the low: -6 takes the hyphen and
        // digit 6 with the second digit view empty, and the high 3 shows no hyphen.
        assertEquals(R.drawable.text_b_6, drawn(R.id.TEM_L_HIGH_00));
        assertEquals(0, drawn(R.id.TEM_L_HIGH_01));
        assertEquals(0, drawn(R.id.TEM_L_LOW_HYPHEN));
        assertEquals(R.drawable.text_p_3, drawn(R.id.TEM_L_LOW_00));
        // Tomorrow's -7 / 2 follows the same rule on the right.
        assertEquals(R.drawable.text_b_7, drawn(R.id.TEM_R_HIGH_00));
        assertEquals(R.drawable.text_p_2, drawn(R.id.TEM_R_LOW_00));
        assertEquals(R.drawable.text_w_slash, drawn(R.id.TEMRH));
    }

    @Test
    public void secondUpdateWithinTheLimitIsRefusedAndNoDisturbSilencesTheNotice() {
        RRUtil.init(app);
        MikuWeatherPanel.sendUpdate(app);
        // The second call comes inside the time limit and is refused with WARNING_1_5SEC, while
        // the first completes.
        MikuWeatherPanel.sendUpdate(app);
        idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.NOTICE_WEATHER_UPDATED)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.WARNING_1_5SEC)));
        assertEquals("晴 / AQI 82", status(R.id.STAL));

        ShadowToast.reset();
        // nodisturb drops the updated notice, and aqi off drops the " / AQI n" part of the status.
        prefs().edit().putBoolean("nodisturb", true).putBoolean("aqi", false).commit();
        update("晴");
        assertFalse(ShadowToast.showedToast(app.getString(R.string.NOTICE_WEATHER_UPDATED)));
    }

    @Test
    public void quotaReplyLeavesTheWidgetAndServerDownDrawsTheCachedDays() throws Exception {
        RRUtil.init(app);
        update("晴 / AQI 82");
        // Once spendQuota has run, the update shows a WEATHER_NA toast and the widget keeps the
        // text of the last good update.
        spendQuota();
        prefs().edit().putLong("last_refresh", 0).commit();
        MikuWeatherPanel.sendUpdate(app);
        idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.WEATHER_NA)));
        finishWork();
        assertEquals("晴 / AQI 82", status(R.id.STAL));

        List<MikuWeatherAttribute> cached = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            MikuWeatherAttribute day = new MikuWeatherAttribute();
            day.weatherCate = i == 0 ? "阴" : "小雨";
            day.temLow = "12";
            day.temHigh = "18";
            day.aqi = "40";
            cached.add(day);
        }
        // Seven days for city 1, the first 阴 and the rest 小雨, all 12 / 18 with aqi 40.
        MikuWeatherPanel.writeLocalStorage(app, cached, "1");
        // With the server down the widget draws these: today's status, tomorrow's weather on STAR,
        // and the low 12 as digits 1 and 2.
        withServerDown(() -> update("阴 / AQI 40"));
        assertEquals("小雨", status(R.id.STAR));
        assertEquals(R.drawable.text_b_1, drawn(R.id.TEM_L_HIGH_00));
        assertEquals(R.drawable.text_b_2, drawn(R.id.TEM_L_HIGH_01));
    }

    @Test
    public void tappingAnIconRefreshesWhileClickToRefreshIsOn() {
        RRUtil.init(app);
        update("晴 / AQI 82");
        prefs().edit().putString("city", "36").putLong("last_refresh", 0).commit();
        // onclickrefresh is on by default, so tapping an icon refreshes, now for city 36.
        widget().findViewById(R.id.MikuLeft).performClick();
        idleUntil(() -> status(R.id.STAL).equals("小雨 / AQI 58"));

        // With onclickrefresh off, the tap leaves the status at city 36's, although the city is
        // now 1 and the limit is open.
        prefs().edit().putBoolean("onclickrefresh", false).putString("city", "1").putLong("last_refresh", 0).commit();
        widget().findViewById(R.id.MikuRight).performClick();
        finishWork();
        assertEquals("小雨 / AQI 58", status(R.id.STAL));
    }

    @Test
    public void bootArmsTheAlarmAndEachTickUpdatesAndArmsTheNext() {
        prefs().edit().putLong("interval", 180).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setComponent(new ComponentName(app, MikuMikuRefreshAlarmReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, tick.type);
        // The first tick is due at once; each later one an interval after the last.
        assertEquals(SystemClock.elapsedRealtime(), tick.triggerAtTime);

        alarms.fireAlarm(tick);
        idleUntil(() -> widget() != null && status(R.id.STAL).equals("晴 / AQI 82"));
        // The next tick is one interval later: 180 minutes × 60 × 1000 = 10,800,000 ms after the
        // current clock.
        assertEquals(SystemClock.elapsedRealtime() + 180 * 60 * 1000, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void panelsDrawTheirOwnDigitSetsInTheChosenOrder() {
        RRUtil.init(app);
        // Panel 3 with min_max off, so lows go on the LOW views.
        prefs().edit().putString("city", "160").putString("paneltype", "3").putBoolean("min_max", false).commit();
        update("大雪 / AQI 64");
        // Today -24 / -12 with the low on the low views.
        assertEquals(R.drawable.bg_wdt_t, drawn(R.id.miraiimageView2));
        assertEquals(R.drawable.t_text_b_hyphen, drawn(R.id.TEM_L_LOW_HYPHEN));
        assertEquals(R.drawable.t_text_b_2, drawn(R.id.TEM_L_LOW_00));
        // -24 becomes hyphen, 2, 4 from this panel's own t_ digit set, and the high -12 starts
        // with 1.
        assertEquals(R.drawable.t_text_b_4, drawn(R.id.TEM_L_LOW_01));
        assertEquals(R.drawable.t_text_b_1, drawn(R.id.TEM_L_HIGH_00));
        assertEquals(R.drawable.t_text_b_p, drawn(R.id.TEM_L_LOW_C));
        assertEquals(R.drawable.t_text_b_c, drawn(R.id.TEMRH));
        // This panel also sets black status text, where panel 5 below sets white.
        assertEquals(android.graphics.Color.BLACK, ((TextView) widget().findViewById(R.id.STAL)).getCurrentTextColor());

        prefs().edit().putString("paneltype", "5").putString("city", "401").commit();
        update("晴 / AQI 38");
        // Today 13 / 22: two digits each.
        assertEquals(R.drawable.bg_wdt_tri, drawn(R.id.miraiimageView2));
        // 13 is positive, so no hyphen; 13 fills LOW_00 and LOW_01, and 22's second digit sits on
        // HIGH_01.
        assertEquals(0, drawn(R.id.TEM_L_LOW_HYPHEN));
        assertEquals(R.drawable.tr_text_b_1, drawn(R.id.TEM_L_LOW_00));
        assertEquals(R.drawable.tr_text_b_3, drawn(R.id.TEM_L_LOW_01));
        assertEquals(R.drawable.tr_text_b_2, drawn(R.id.TEM_L_HIGH_01));
        assertEquals(android.graphics.Color.WHITE, ((TextView) widget().findViewById(R.id.STAL)).getCurrentTextColor());
    }

    @Test
    public void nightAndSnowSettingsPickTheIcons() {
        storeIconTable();
        RRUtil.init(app);
        // Local hour 0 makes city 36's rain draw tenki_hare_ame_yoru.
        setLocalHour(0);
        prefs().edit().putString("city", "36").commit();
        update("小雨 / AQI 58");
        assertEquals(R.drawable.tenki_hare_ame_yoru, drawn(R.id.MikuLeft));
        // winterset 0 then turns the same weather's icon into tenki_ame_yuki.
        prefs().edit().putInt("winterset", 0).commit();
        update("小雨 / AQI 58");
        assertEquals(R.drawable.tenki_ame_yuki, drawn(R.id.MikuLeft));
    }
}
