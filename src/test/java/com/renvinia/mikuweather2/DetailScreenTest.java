/*
 * Tests the weather detail screen reached by tapping a card in the main list. openCard stores a
 * cities string of hyphen-joined ids, opens the list, waits for the wanted city's card, clicks it
 * and builds WeatherDetailViewActivity from the intent that the click recorded. The detail
 * screen's preference fragment then drives the checks: showing a city on the widget, picking card
 * and text colours and deleting the card. The fields hold the list and detail screens between
 * helper calls, so openCard must run before settings, click, pick or backToList.
 */
package com.renvinia.mikuweather2;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvinia.mikuweather2.activities.MainActivity;
import com.renvinia.mikuweather2.activities.WeatherDetailViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailScreenTest extends AppTestBase {
    private ActivityController<MainActivity> main;
    private RecyclerView list;
    private WeatherDetailViewActivity detail;
    private RecyclerView cells;

    /** Opens the list with the cities and taps the card at the position. */
    private void openCard(String cities, int position, String city) {
        prefs().edit().putString("cities", cities).commit();
        main = openList();
        list = main.get().findViewById(R.id.mwconcept_listview);
        // A count alone is not enough: the card at the position must also show the city, which
        // ties the position to the order of the cities string, e.g. "1-36" with position 1 gives
        // 上海.
        idleUntil(() -> list.getAdapter().getItemCount() > position
                && text(card(list, position), R.id.cell_city_displayname).equals(city));
        card(list, position).performClick();
        // Robolectric records the started intent instead of launching it, so the detail activity
        // is built from that intent and gets whatever extras the list put in.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WeatherDetailViewActivity.class.getName(), intent.getComponent().getClassName());
        detail = Robolectric.buildActivity(WeatherDetailViewActivity.class, intent).setup().get();
        cells = detail.findViewById(R.id.detail_recycler_view);
        // Lays the detail list out once so its first row exists before the tests read it.
        card(cells, 0);
    }

    private PreferenceFragment settings() {
        return (PreferenceFragment) detail.getFragmentManager().findFragmentById(R.id.detail_configuration_fragment);
    }

    private void click(String key) {
        click(settings(), key);
    }

    /**
     * Picks a colour in the open six-colour list, as a tap on its radio button. The row is one
     * that showed another colour before, as a scrolled list hands it back.
     */
    private void pick(String key, int position) {
        click(key);
        ListView colours = ((AlertDialog) ((DialogPreference) settings().findPreference(key)).getDialog()).getListView();
        // With six colours, 5 - position is the row at the other end: position 1 takes the view
        // made for row 4, and the adapter must rebind it to its new position before its radio
        // button is clicked.
        View recycled = colours.getAdapter().getView(5 - position, null, colours);
        colours.getAdapter().getView(position, recycled, colours).findViewById(R.id.radioButton).performClick();
    }

    /** Closes the detail screen and goes back to the list. */
    private void backToList() {
        detail.finish();
        // finish alone does not bring the list back; pausing and resuming the main controller
        // gives the list the resume it gets on return, after which the tests expect the cards to
        // redraw.
        main.pause().resume();
    }

    @Test
    public void detailShowsTheTappedCitysCachedForecast() {
        // The base colour saved before the detail screen opens is expected as the detail view's
        // background below.
        prefs().edit().putInt("base_color", app.getColor(R.color.tianyiblue)).commit();
        openCard("1-36", 1, "上海");
        View today = card(cells, 0);
        assertEquals("上海 今天", text(today, R.id.textView15));
        assertEquals("小雨", text(today, R.id.cell_detail_weatherd0));
        assertEquals("5 ~ 10°", text(today, R.id.cell_detail_temp0));
        assertEquals("东风", text(today, R.id.cell_detail_wind0));
        assertEquals("AQI 58", text(today, R.id.cell_detail_aqi0));
        assertEquals("明天", text(today, R.id.detail_day1));
        assertEquals("阴", text(today, R.id.detail_weather1));
        assertEquals("4~9°", text(today, R.id.detail_temp1));
        String weekdays = "一二三四五六日";
        // The expected label comes from the date in GMT+8, not in the default zone that
        // setLocalHour set; getValue runs from 1 for Monday to 7 for Sunday, so it indexes 一 to 日.
        int dayAfterTomorrow = LocalDate.now(ZoneId.of("GMT+8")).plusDays(2).getDayOfWeek().getValue();
        assertEquals("周" + weekdays.charAt(dayAfterTomorrow - 1), text(today, R.id.detail_day2));
        assertEquals("小雨转阴", text(today, R.id.detail_weather5));
        ImageView day5 = today.findViewById(R.id.detail_miku5);
        // The icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.tenki_hare_kumori, shadowOf(day5.getDrawable()).getCreatedFromResId());
        assertEquals(app.getColor(R.color.tianyiblue),
                ((ColorDrawable) detail.findViewById(R.id.mwconcept_detailview).getBackground()).getColor());
        // card lays the list out at a phone's width; there the texts beside the icons and day names show.
        for (int id : new int[]{R.id.cell_detail_weatherd0, R.id.detail_weather1, R.id.detail_temp1}) {
            assertTrue(today.findViewById(id).getWidth() > 0);
        }
    }

    @Test
    public void redrawnWeatherCardGetsANewWeatherCell() {
        openCard("1", 0, "北京");
        // A change animates from the old cell to a newly created one.
        cells.getAdapter().notifyItemChanged(0);
        assertEquals("北京 今天", text(card(cells, 0), R.id.textView15));
    }

    @Test
    public void showOnWidgetMakesThisCityTheWidgetsCity() {
        openCard("1-36", 1, "上海");
        click("detail_pref_display_on_widget");
        // The widget's city is stored as the bare id, 36 for 上海.
        assertEquals("36", prefs().getString("city", null));
        // Id 0 is the widget that AppTestBase bound in @Before; getViewFor gives the view the host
        // holds for it.
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(0);
        // The widget is filled in later, so its view is polled until STAL holds both the weather
        // and the AQI.
        idleUntil(() -> widget.findViewById(R.id.STAL) != null && text(widget, R.id.STAL).equals("小雨 / AQI 58"));
        assertEquals("阴", text(widget, R.id.STAR));
    }

    @Test
    public void pickedCardAndTextColoursDrawTheCards() {
        openCard("1", 0, "北京");
        pick("detail_pref_card_color", 1);
        pick("detail_pref_text_color", 2);
        // Position 1 of the colour list is tianyiblue, stored under the city id joined to the key,
        // 1card_color for 北京; position 2 is DGD, checked as the text colour.
        assertEquals(app.getColor(R.color.tianyiblue), prefs().getInt("1card_color", 0));
        backToList();
        // The list's card colour is polled, not read once, since the redraw after resume need not
        // be done when resume returns.
        idleUntil(() -> ((CardView) card(list, 0)).getCardBackgroundColor().getDefaultColor() == app.getColor(R.color.tianyiblue));
        assertEquals(app.getColor(R.color.DGD), ((TextView) card(list, 0).findViewById(R.id.cell_temp)).getCurrentTextColor());
        // Opening the card again builds a new detail screen, whose first row must use the same
        // stored colours.
        openCard("1", 0, "北京");
        CardView today = (CardView) cells.getLayoutManager().findViewByPosition(0);
        assertEquals(app.getColor(R.color.tianyiblue), today.getCardBackgroundColor().getDefaultColor());
        assertEquals(app.getColor(R.color.DGD), ((TextView) today.findViewById(R.id.cell_detail_temp0)).getCurrentTextColor());
    }

    @Test
    public void deletingTheCardRemovesItsCityFromTheList() {
        openCard("1-36", 1, "上海");
        click("detail_pref_delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation's title names the city of the card being deleted.
        assertEquals("确定要删除上海的天气卡片吗？", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        // Confirming finishes the detail screen and rewrites cities without 36, leaving 1.
        assertEquals("1", prefs().getString("cities", null));
        backToList();
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("北京", text(card(list, 0), R.id.cell_city_displayname));
    }
}
