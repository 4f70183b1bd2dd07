/*
 * Checks three classes built directly rather than through MainActivity: MWConceptViewActivity's
 * failed refresh and its add dialog, MWDetailRecyclerViewAdapter's rebinding of its first row, and
 * MikuListPreferenceAdapter's reuse of a row made for another colour.
 */
package com.renvinia.mikuweather2;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renvinia.mikuweather2.utils.RRUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The earlier screens; their service address is out of reach here. */
public class EarlierScreensTest extends AppTestBase {

    @Test
    public void failedPullToRefreshStopsTheSpinnerAndEarlyMatchesAreNoCity() {
        MWConceptViewActivity list = Robolectric.buildActivity(MWConceptViewActivity.class).setup().get();
        // Waits out the fetch that setup started, so the refresh below is the only one running
        // when the spinner is checked.
        finishWork();
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipeRefreshView);
        // Past the throttle, as after a delete.
        prefs().edit().putLong("_main_last_refresh_", 0).commit();
        swipe.setRefreshing(true);
        // initList(true) is the refresh path; once its failing fetch has ended, the spinner must
        // be off.
        list.initList(true);
        finishWork();
        assertFalse(swipe.isRefreshing());

        list.findViewById(R.id.button_add).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputbox_textbox)).setText("1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast repeats the typed text in parentheses.
        assertTrue(ShadowToast.showedToast("不支持此城市 (1)"));
    }

    @Test
    public void redrawnDetailWeatherRowGetsANewWeatherCell() {
        // The adapter reads through RRUtil, whose context @Before clears, so init sets it to the
        // app first.
        RRUtil.init(app);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView cells = new RecyclerView(screen);
        screen.setContentView(cells);
        cells.setLayoutManager(new LinearLayoutManager(screen));
        // The row data is city 1's weather read from local storage by FetchLocalStorage, with no
        // fetch.
        cells.setAdapter(new MWDetailRecyclerViewAdapter(screen, new MikuWeatherPanel().FetchLocalStorage(app, "1")));
        card(cells, 0);
        cells.getAdapter().notifyItemChanged(0);
        assertEquals("北京 今天", text(card(cells, 0), R.id.textView15));
    }

    @Test
    public void recycledColourRowShowsAndStoresItsOwnColour() {
        MikuListPreferenceAdapter colours = new MikuListPreferenceAdapter(app, app.getResources().getTextArray(R.array.color_entries), "card_color");
        ListView parent = new ListView(app);
        // Row 2 is bound into the view made for row 5, so it must replace that row's colour text
        // with its own, #484848, and its click must store DGD under 1card_color.
        View row = colours.getView(2, colours.getView(5, null, parent), parent);
        assertEquals("#484848", text(row, R.id.colordisplay));
        row.findViewById(R.id.radioButton).performClick();
        assertEquals(app.getColor(R.color.DGD), prefs().getInt("1card_color", 0));
    }
}
