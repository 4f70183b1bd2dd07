package com.renvinia.mikuweather2;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvinia.mikuweather2.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class MainActivityTest extends AppTestBase {
    @Test
    public void launchShowsTheListScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = activity.findViewById(R.id.mwconcept_listview);
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        View card = card(list, 0);
        assertEquals("北京", text(card, R.id.cell_city_displayname));
    }
}
