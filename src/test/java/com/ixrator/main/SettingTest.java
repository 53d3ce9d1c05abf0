/*
 * Drives the settings screen from the dashboard and checks its six-row menu. Row 0 toggles the
 * stored HWAccelaration flag. Row 1 toggles ParentalLock only after the password dialog accepts
 * PASS. Row 2 clears the favourites both in memory and in preferences, and rows 3 to 5 show
 * nothing. The helpers open the screen, read each row's switch icon from the drawable resource it
 * was built from, and answer the latest password dialog; the second test reopens the screen to
 * check that stored switches come back.
 */
package com.ixrator.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixrator.AppTestBase;
import com.ixrator.R;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.ixrator.main.CatchUpTest.row;
import static com.ixrator.main.CatchUpTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppTestBase {

    private static SettingActivity open(DashboardActivity dashboard) {
        dashboard.findViewById(R.id.dsetting_butu).performClick();
        // The screen under test is whatever next reports as the SettingActivity started by the
        // click.
        return next(dashboard, SettingActivity.class);
    }

    /** The row's on/off mark: -1 hidden, 1 on, 0 off. */
    private static int mark(ListView list, int i) {
        ImageView mark = row(list, i).findViewById(R.id.row_switch);
        // Row 2 has no switch, so its hidden icon yields -1 rather than an on or off state.
        if (mark.getVisibility() != View.VISIBLE) return -1;
        // A shadowed drawable remembers the resource id it was created from, so comparing it with
        // retro_start_f tells on from off without looking at pixels; any other drawable counts as
        // off.
        return shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.retro_start_f ? 1 : 0;
    }

    private static void password(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, such as the toast and the
        // preference write, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsSwitchHardwareAccelerationParentalLockAndResetFavourites() {
        DashboardActivity dashboard = login();
        SettingActivity settings = open(dashboard);
        ListView list = settings.findViewById(R.id.m_list);
        String[] labels = settings.getResources().getStringArray(R.array.settingmenu);
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < 6; i++) assertEquals(labels[i], text(row(list, i), R.id.row_label));
        assertEquals("Hardware Acceleration", labels[0]);
        assertEquals(0, mark(list, 0));
        assertEquals(0, mark(list, 1));
        assertEquals(-1, mark(list, 2));

        list.performItemClick(null, 0, 0);
        // The flag is stored as the string "true"; the "" default keeps an unwritten key apart
        // from "false".
        assertEquals("true", Utils.getSharePreferenceValue(settings, "HWAccelaration", ""));
        assertEquals(1, mark(list, 0));

        list.performItemClick(null, 1, 1);
        password("wrong");
        // A wrong password leaves ParentalLock unwritten, so the read still returns the ""
        // default, and the row has to be clicked again to get a fresh dialog.
        assertEquals("Wrong Password, Input again", ShadowToast.getTextOfLatestToast());
        assertEquals("", Utils.getSharePreferenceValue(settings, "ParentalLock", ""));
        list.performItemClick(null, 1, 1);
        password(PASS);
        assertEquals("true", Utils.getSharePreferenceValue(settings, "ParentalLock", ""));
        assertEquals(1, mark(list, 1));

        // Favourites live in two places, the in-memory array and the comma-terminated
        // FavoriteArray string, so both are seeded to show that the reset clears each of them.
        AppConstants.FAVORITE_CHANNEL_ARRAY.add("101");
        Utils.setSharePreferenceValue(settings, "FavoriteArray", "101,");
        list.performItemClick(null, 2, 2);
        assertTrue(AppConstants.FAVORITE_CHANNEL_ARRAY.isEmpty());
        // Reading with a null default proves the key was written as an empty string, not removed.
        assertEquals("", Utils.getSharePreferenceValue(settings, "FavoriteArray", null));
        assertEquals("Favorite Channels Reset.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsKeepTheirSwitchesAndRowsThreeToFiveOnlyLog() {
        DashboardActivity dashboard = login();
        SettingActivity settings = open(dashboard);
        ListView list = settings.findViewById(R.id.m_list);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        password(PASS);
        // rows 3-5 only log
        int toasts = ShadowToast.shownToastCount();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 3; i < 6; i++) list.performItemClick(null, i, i);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(settings).getNextStartedActivity());

        // the stored switches come back on the next visit; a second toggle turns them off
        settings = open(dashboard);
        list = settings.findViewById(R.id.m_list);
        assertEquals(1, mark(list, 0));
        assertEquals(1, mark(list, 1));
        list.performItemClick(null, 0, 0);
        // A second click writes the string "false" instead of removing the key.
        assertEquals("false", Utils.getSharePreferenceValue(settings, "HWAccelaration", ""));
        list.performItemClick(null, 1, 1);
        // Turning the lock off asks for the password just as turning it on does.
        password(PASS);
        assertEquals("false", Utils.getSharePreferenceValue(settings, "ParentalLock", ""));
        assertEquals(0, mark(list, 1));
    }
}
