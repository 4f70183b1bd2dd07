/*
 * Shows the activity_donation layout as a screen of its own, with no other logic.
 */
package com.renvinia.mikuweather2;

import android.app.Activity;
import android.os.Bundle;

public class DonationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donation);
    }
}
