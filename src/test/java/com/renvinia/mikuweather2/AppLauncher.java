/*
 * Starts a K780Stub from the city table, passing 0 for its port and quota arguments, and puts its
 * address in the mikuweather.api property so the app fetches from it. It then runs the Screen test
 * class through JUnit and prints what the main screen shows. The property must be set before
 * AppTestBase is initialized, because its static block starts its own K780Stub only when the
 * property is absent; here its stub field stays null. The process exits with 0 only when the
 * Screen run succeeds.
 */
package com.renvinia.mikuweather2;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.renvinia.mikuweather2.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

import k780.K780Stub;

/**
 * The README's start command: starts the K780 stand-in, opens MainActivity (the manifest's
 * launcher) under Robolectric and prints what the screen shows.
 */
public class AppLauncher {
    public static void main(String[] args) throws Exception {
        K780Stub stub = new K780Stub(0, Paths.get("stubs/k780/cities.tsv"), 0);
        System.setProperty("mikuweather.api", stub.address());
        System.out.println("K780 stand-in at " + stub.address());
        System.exit(JUnitCore.runClasses(Screen.class).wasSuccessful() ? 0 : 1);
    }

    public static class Screen extends AppTestBase {
        @Test
        public void show() {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            RecyclerView list = activity.findViewById(R.id.mwconcept_listview);
            // The fetch runs on worker threads, so the main looper is idled until either a card
            // arrives or the empty-list overlay shows, with a 15 second limit.
            idleUntil(() -> list.getAdapter().getItemCount() > 0
                    || activity.findViewById(R.id.no_items_overlap).getVisibility() == View.VISIBLE);
            // A welcome dialog is the latest dialog Robolectric recorded, when the launch showed
            // one; the null check covers a launch that showed none.
            Dialog welcome = ShadowDialog.getLatestDialog();
            if (welcome != null && welcome.isShowing())
                System.out.println("[dialog] " + ((TextView) welcome.findViewById(android.R.id.message)).getText());
            System.out.println("[header] " + text(activity.getWindow().getDecorView(), R.id.textView14)
                    + "    [" + text(activity.getWindow().getDecorView(), R.id.menubutton) + "]");
            // card lays the list out at 1080x1920 before each lookup, so each position is looked
            // up in a laid-out list.
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View card = card(list, i);
                System.out.println("[card] " + text(card, R.id.cell_city_displayname) + "  "
                        + text(card, R.id.cell_weatherd) + "  " + text(card, R.id.cell_temp));
            }
            if (activity.findViewById(R.id.no_items_overlap).getVisibility() == View.VISIBLE)
                System.out.println("[list] " + text(activity.getWindow().getDecorView(), R.id.no_items_overlap));
            // Prints the three floating buttons' titles in the order add, refresh, tool.
            for (int id : new int[]{R.id.button_add, R.id.button_refresh, R.id.button_tool})
                System.out.println("[button] " + ((FloatingActionButton) activity.findViewById(id)).getTitle());
        }
    }
}
