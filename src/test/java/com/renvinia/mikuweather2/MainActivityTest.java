/*
 * Tests the launcher screen against the K780Stub that AppTestBase starts: first-run setup, the
 * welcome dialog, the city cards, adding cities, refreshing and the failures of a refresh. launch
 * must run first in each test; it sets the activity and list fields and waits until a card or the
 * empty overlay shows. Saved cities live in the default preferences under cities, and fetched
 * weather in the mw_local_storage preferences that cache reads.
 */
package com.renvinia.mikuweather2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.renvinia.mikuweather2.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    private MainActivity activity;
    private RecyclerView list;

    /** Starts the manifest's launcher activity and waits for the first fetch to show. */
    private void launch() {
        // Building from the package manager's launch intent checks that the manifest's launcher is
        // MainActivity, not only that the class starts.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        list = activity.findViewById(R.id.mwconcept_listview);
        idleUntil(() -> list.getAdapter().getItemCount() > 0
                || activity.findViewById(R.id.no_items_overlap).getVisibility() == View.VISIBLE);
    }

    private void addCity(String name) {
        activity.findViewById(R.id.button_add).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is the support AlertDialog, whose title view id comes from appcompat.
        assertEquals("你所在的城市", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.inputbox_textbox)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the OK button posted, so a toast from the add is already recorded when
        // addCity returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences cache() {
        return app.getSharedPreferences("mw_local_storage", Context.MODE_PRIVATE);
    }

    @Test
    public void firstLaunchStoresIconsWelcomesAndShowsTheSavedCities() {
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView14).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menubutton).getVisibility());
        assertEquals("添加城市", ((FloatingActionButton) activity.findViewById(R.id.button_add)).getTitle());
        assertEquals("刷新", ((FloatingActionButton) activity.findViewById(R.id.button_refresh)).getTitle());
        assertEquals("设定", ((FloatingActionButton) activity.findViewById(R.id.button_tool)).getTitle());
        // First run stores icon resource ids in the temset preferences, keyed by weather and
        // season; 晴 in Winter is tenki_yuki_hare.
        SharedPreferences icons = app.getSharedPreferences("temset", Context.MODE_PRIVATE);
        assertEquals(R.drawable.tenki_yuki_hare, icons.getInt("晴Winter", 0));
        // The welcome is the first dialog shown; its text must begin with the first paragraph of
        // the Welcome string and carry exactly one coloured span.
        android.app.AlertDialog welcome = (android.app.AlertDialog) ShadowDialog.getShownDialogs().get(0);
        CharSequence message = ((TextView) welcome.findViewById(android.R.id.message)).getText();
        assertTrue(message.toString().startsWith(app.getString(R.string.Welcome).split("\n\n")[0]));
        assertEquals(1, ((Spanned) message).getSpans(0, message.length(), ForegroundColorSpan.class).length);

        // With no cities saved, the only card is 北京.
        View card = card(list, 0);
        assertEquals("北京", text(card, R.id.cell_city_displayname));
        assertEquals("晴", text(card, R.id.cell_weatherd));
        assertEquals("-6 ~ 3°", text(card, R.id.cell_temp));
        ImageView icon = card.findViewById(R.id.cell_miku);
        assertEquals(R.drawable.tenki_yuki_hare, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withNoCityTheNoItemsOverlayShows() {
        // "-" is what is left of a list whose ids were all removed: it holds no id at all.
        for (String none : new String[]{"", "-"}) {
            // Each pass launches a new activity over the same preferences, so both stored forms
            // are checked in one test.
            prefs().edit().putString("cities", none).commit();
            launch();
            assertEquals(0, list.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.no_items_overlap).getVisibility());
        }
    }

    @Test
    public void refreshPressedAgainBeforeTheLastEndsListsEachCityOnce() {
        launch();
        activity.findViewById(R.id.button_refresh).performClick();
        // The second refresh starts before the first ends; after finishWork waits for both, the
        // one saved city must be listed once, not twice.
        activity.findViewById(R.id.button_refresh).performClick();
        finishWork();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void addingAListedCityStoresItAndShowsItsCard() {
        launch();
        addCity("上海");
        // The new id 36 is appended to the stored cities after a hyphen.
        assertEquals("1-36", prefs().getString("cities", null));
        // The new card shows at once and is filled once its weather has been fetched.
        idleUntil(() -> list.getAdapter().getItemCount() == 2
                && text(card(list, 1), R.id.cell_city_displayname).equals("上海"));
        View card = card(list, 1);
        assertEquals("小雨", text(card, R.id.cell_weatherd));
        assertEquals("5 ~ 10°", text(card, R.id.cell_temp));
    }

    @Test
    public void addingAnUnknownCityShowsAToastAndStoresNothing() {
        launch();
        addCity("纽约");
        assertTrue(ShadowToast.showedToast("输入的城市未收录 (纽约)"));
        // The default of 1 lets the check pass whether cities was never written or still holds 1.
        assertEquals("1", prefs().getString("cities", "1"));
    }

    @Test
    public void refreshFetchesEveryCityAgainAndCachesSevenDays() {
        prefs().edit().putString("cities", "1-401").commit();
        launch();
        // Clearing the cache after launch leaves the refresh as the only writer of the keys below.
        // A key is the city id, the day index and the field: 16weather is city 1 on day 6 and
        // 4010city is city 401 on day 0, so the seven days run 0 to 6, and the wait is for the
        // last city's last day.
        cache().edit().clear().commit();
        activity.findViewById(R.id.button_refresh).performClick();
        idleUntil(() -> cache().contains("4016weather"));
        assertEquals("雾", cache().getString("16weather", null));
        assertEquals("-3", cache().getString("16temlow", null));
        assertEquals("82", cache().getString("10aqi", null));
        assertEquals("广州", cache().getString("4010city", null));
        assertEquals("多云", cache().getString("4016weather", null));
    }

    @Test
    public void refreshWithTheServerDownShowsTheNoNetworkDialog() {
        launch();
        // withServerDown restarts the stub at the same port even when the wait inside it times
        // out.
        withServerDown(() -> {
            activity.findViewById(R.id.button_refresh).performClick();
            idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("无法连接到网络呢。", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void refreshPastTheQuotaShowsTheNoDataToast() throws Exception {
        launch();
        // Uses up this test's appkey quota with direct requests, so the refresh that follows gets
        // no weather and must toast WEATHER_NA.
        spendQuota();
        activity.findViewById(R.id.button_refresh).performClick();
        String noData = app.getString(R.string.WEATHER_NA);
        idleUntil(() -> ShadowToast.showedToast(noData));
    }
}
