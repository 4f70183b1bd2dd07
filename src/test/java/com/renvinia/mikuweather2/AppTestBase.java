package com.renvinia.mikuweather2;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renvinia.mikuweather2.activities.MainActivity;
import com.renvinia.mikuweather2.utils.RRUtil;
import com.renvinia.mikuweather2.widget_providers.MikuMikuRefreshAlarmReceiver;
import com.renvinia.mikuweather2.widget_providers.MikuWeatherWidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import k780.K780Stub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test as a new app against one K780 stand-in for the whole JVM, and clears the
 * statics that the app keeps for the life of its process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** Requests each appkey may make; every test gets its own appkey. */
    static final int QUOTA = 30;
    private static int keys;
    /** Null where the caller started the stand-in (the start command). */
    static K780Stub stub;

    static {
        if (System.getProperty("mikuweather.api") == null) {
            stub = startStub(0);
            System.setProperty("mikuweather.api", stub.address());
        }
    }

    static K780Stub startStub(int port) {
        try {
            return new K780Stub(port, Paths.get("stubs/k780/cities.tsv"), QUOTA);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the job with the stand-in down, then starts it again at the same address. */
    protected static void withServerDown(Runnable job) {
        int port = java.net.URI.create(stub.address()).getPort();
        stub.stop();
        try {
            job.run();
        } finally {
            stub = startStub(port);
        }
    }

    protected Application app;
    protected String appkey;

    @Before
    public void resetApp() {
        // Local time is noon, so the icons are the day ones.
        setLocalHour(12);
        ReflectionHelpers.setStaticField(RRUtil.class, "context", null);
        ReflectionHelpers.setStaticField(MikuMikuRefreshAlarmReceiver.class, "mikuMikuRefreshSet", false);
        ReflectionHelpers.setStaticField(MikuMikuRefreshAlarmReceiver.class, "alarmManager", null);
        app = RuntimeEnvironment.getApplication();
        appkey = "test" + (++keys) + "-" + System.nanoTime();
        prefs().edit().putString("stored_appkey", appkey).commit();
        // The home screen holds the widget under id 0, the id the provider uses until onUpdate
        // stores another: the host ignores updates of ids it does not hold, Robolectric fails them.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, MikuWeatherWidgetProvider.class);
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(0, info);
    }

    /** Sets the default time zone so that the local hour is now the given one. */
    protected static void setLocalHour(int hour) {
        int offset = ((hour - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
    }

    /**
     * Lets the worker threads that the test started finish and deliver within the test; the
     * service's threads sleep between their rounds.
     */
    @After
    public void finishWork() {
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Thread-") && t.getState() != Thread.State.TIMED_WAITING));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the city list and waits for its first card. */
    protected static ActivityController<MainActivity> openList() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = main.get().findViewById(R.id.mwconcept_listview);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        return main;
    }

    /** Spends this test's request quota at the stand-in. */
    protected void spendQuota() throws IOException {
        for (int i = 0; i < QUOTA; i++) {
            try (InputStream in = new URL(RRUtil.WeatherProvider_0_Of_3 + "1&appkey=" + appkey).openStream()) {
                in.readAllBytes();
            }
        }
    }

    /** Taps the preference on its screen. */
    protected static void click(PreferenceFragment screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected android.content.SharedPreferences prefs() {
        return app.getSharedPreferences(RRUtil.DEFAULT_SECTION, Context.MODE_PRIVATE);
    }

    /** Runs the main looper until done holds; the app fetches on worker threads. */
    protected static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list's card at a position, laid out. */
    protected static View card(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }
}
