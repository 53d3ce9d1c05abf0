/*
 * Gives every screen its own ReminderReceiver and registers it only between onResume and onPause.
 * Because of that, at most the screen in front receives "ReminderAction".
 */
package com.ixrator.main;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Base of the app's screens. While a screen is in front it receives the dashboard's
 * "ReminderAction" broadcast, so the reminder dialog shows over whichever screen is open.
 */
public class BaseActivity extends Activity {

    private ReminderReceiver reminderReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new receiver for each activity instance, told which screen it belongs to.
        reminderReceiver = new ReminderReceiver();
        reminderReceiver.setActivityContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This registration is paired with the unregister in onPause. An onPause without a
        // matching register would make unregisterReceiver throw IllegalArgumentException.
        registerReceiver(reminderReceiver, new IntentFilter("ReminderAction"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(reminderReceiver);
    }
}
