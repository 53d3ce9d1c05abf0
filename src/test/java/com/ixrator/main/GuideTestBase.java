/*
 * Shared helpers for the guide, live player, multiview and reminder tests. openGuide signs in,
 * clicks the dashboard tile and returns the guide activity, and it keeps the dashboard in dash so
 * that tests can pause or resume it later. Key presses and list clicks idle the main looper once
 * they are done, so any work they posted has run before a test asserts. rows, pick and menu always
 * read the most recently shown dialog, so they must run right after the dialog in question has
 * opened.
 */
package com.ixrator.main;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.ListView;

import com.ixrator.AppTestBase;
import com.ixrator.R;
import com.ixrator.model.ChannelItem;
import com.ixrator.utils.AppConstants;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for the guide, live player and reminder tests: opens the guide from the dashboard tile. */
public abstract class GuideTestBase extends AppTestBase {
    /**
     * Set only by openGuide and null until it runs; reminder tests pause and resume this dashboard
     * by hand.
     */
    protected DashboardActivity dash;

    protected TvGuideActivity openGuide() {
        dash = login();
        dash.findViewById(R.id.dplay_but1).performClick();
        return next(dash, TvGuideActivity.class);
    }

    /** Presses the keys through the activity, as the remote's keys arrive. */
    protected static void key(Activity a, int... codes) {
        // Each code is sent as a down event followed by an up event. The looper is idled only
        // once, after every code has been sent, so a multi-digit number such as 1 then 0 is fully
        // typed before any posted work runs.
        for (int code : codes) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        shadowOf(getMainLooper()).idle();
    }

    protected static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until a request whose path+query contains `part` arrived after the first `from` requests. */
    protected static void awaitRequest(int from, String part) {
        // Only requests received after index from count. With from = 5, requests 5 to size - 1 are
        // searched, so a matching request made before the step under test cannot satisfy the wait.
        idleUntil(() -> server.requests().subList(from, server.requests().size()).stream().anyMatch(r -> r.contains(part)));
    }

    protected static List<String> rows(int listId) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // A row is shown as a ChannelItem's m_sTvName or else as a String; any other item type
            // throws ClassCastException.
            rows.add(item instanceof ChannelItem ? ((ChannelItem) item).m_sTvName : (String) item);
        }
        return rows;
    }

    /** Clicks the row labelled `label` in the latest dialog's list. */
    protected static void pick(int listId, String label) {
        Dialog dlg = ShadowDialog.getLatestDialog();
        int pos = rows(listId).indexOf(label);
        // indexOf returns -1 for a missing label, and the failure message then lists every row
        // that was present.
        assertTrue(label + " in " + rows(listId), pos >= 0);
        ListView list = dlg.findViewById(listId);
        // The position is passed as both the position and the id.
        list.performItemClick(null, pos, pos);
        shadowOf(getMainLooper()).idle();
    }

    /** Opens the guide's context menu (MENU key) and picks `label`. */
    protected static void menu(TvGuideActivity guide, String label) {
        key(guide, KeyEvent.KEYCODE_MENU);
        pick(R.id.ID_CONTEXT_MENU, label);
    }

    protected static List<String> names() {
        List<String> names = new ArrayList<>();
        // The names come from the guide's filtered list, in its order.
        for (ChannelItem ch : AppConstants.EPG_FILTERED_DATA) names.add(ch.m_sTvName);
        return names;
    }
}
