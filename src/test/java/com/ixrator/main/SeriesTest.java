/*
 * Walks the series screens from the dashboard: a category dialog, the series grid, then seasons
 * and episodes, into the player. Its next button then moves through the episode list. grid waits
 * until the adapter holds exactly the titles given and checks them in order. categories waits for
 * the category dialog and checks its rows. The second test checks the stored favourite category,
 * the search box and the Favorites entry. It also checks that a category picked while the first
 * request is still unanswered keeps only its own answer.
 */
package com.ixrator.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrator.AppTestBase;
import com.ixrator.R;
import com.ixrator.model.SeasonItem;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import static com.ixrator.main.CatchUpTest.row;
import static com.ixrator.main.CatchUpTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SeriesTest extends AppTestBase {

    private static SeriesActivity openSeries(DashboardActivity dashboard) {
        dashboard.findViewById(R.id.dplay_but6).performClick();
        return next(dashboard, SeriesActivity.class);
    }

    private static ListView categories(String... names) {
        // The wait ends only when the latest alert dialog exists and is showing.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ID_MENU);
        assertEquals(names.length, menu.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) assertEquals(names[i], ((TextView) row(menu, i)).getText().toString());
        return menu;
    }

    /** Waits until the grid shows exactly these titles. */
    private static GridView grid(Activity screen, String... titles) {
        GridView grid = screen.findViewById(R.id.grid_demandthumb);
        // Waiting on the count alone means a grid that has fewer titles, or a stale one, keeps the
        // test waiting.
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == titles.length);
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], text(row(grid, i), R.id.text_title));
        return grid;
    }

    @Test
    public void seriesToSeasonToEpisodeToNextEpisode() {
        SeriesActivity series = openSeries(login());
        // Row 1 is Drama, and it holds the single series Harbor Lights.
        categories("All Videos", "Drama", "Kids").performItemClick(null, 1, 1);
        grid(series, "Harbor Lights").performItemClick(null, 0, 0);

        SeasonActivity seasons = next(series, SeasonActivity.class);
        assertEquals("701", seasons.series_id);
        GridView seasonGrid = grid(seasons, "Season 1", "Season 2");
        // the cover's host is rewritten to the server, which then serves it to Picasso
        assertEquals("http://" + server.address() + "/images/harbor_s1.png", ((SeasonItem) seasonGrid.getAdapter().getItem(0)).cover);
        idleUntil(() -> server.requests().contains("/images/harbor_s1.png"));
        seasonGrid.performItemClick(null, 0, 0);

        EpisodeActivity episodes = next(seasons, EpisodeActivity.class);
        grid(episodes, "Harbor Lights - S01E01 - Arrival", "Harbor Lights - S01E02 - Storm").performItemClick(null, 0, 0);
        VlcPlayerActivity player = MoviesTest.startPlayer(episodes, "/series/demo/demo123/8011.mp4", "Harbor Lights - S01E01 - Arrival", 0);
        // The episode list holds both episodes, and the movie list is empty.
        assertEquals(2, AppConstants.EPISODE_ITEM_ARRAY_LIST.size());
        assertTrue(AppConstants.DEMAND_ITEM_ARRAY_LIST.isEmpty());
        MoviesTest.step(player, R.id.btnNext, "/series/demo/demo123/8012.mkv", "Harbor Lights - S01E02 - Storm");
    }

    @Test
    public void seriesSearchAndTheStoredCategory() {
        DashboardActivity dashboard = login();
        SeriesActivity first = openSeries(dashboard);
        categories("All Videos", "Drama", "Kids").performItemClick(null, 2, 2);
        grid(first, "Tiny Robots");
        // Picking Kids stores its name under favorite_name.
        assertEquals("Kids", Utils.getSharePreferenceValue(first, "favorite_name", ""));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // the next visit shows every series at once, and the search filters them by name
        SeriesActivity series = openSeries(dashboard);
        grid(series, "Harbor Lights", "Tiny Robots");
        // On the second visit no new category dialog opens; the latest dialog is still the one
        // from the first visit.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        series.findViewById(R.id.search_icon).performClick();
        EditText search = series.findViewById(R.id.txt_username);
        assertEquals(View.VISIBLE, search.getVisibility());
        // The search is case-insensitive: ROBOT matches Tiny Robots, and clearing the text shows
        // both series again.
        search.setText("ROBOT");
        grid(series, "Tiny Robots");
        search.setText("");
        grid(series, "Harbor Lights", "Tiny Robots");

        // the menu key's dialog starts with Favorites, the stored category
        series.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        String kids = "/player_api.php?username=demo&password=demo123&action=get_series&category_id=42";
        // Picking Favorites must request the stored Kids category, ID 42, exactly once more.
        long before = MoviesTest.count(kids);
        categories("Favorites", "All Videos", "Drama", "Kids").performItemClick(null, 0, 0);
        grid(series, "Tiny Robots");
        assertEquals(before + 1, MoviesTest.count(kids));

        // Drama picked while the visit's request for every series is still unanswered: only
        // Drama's answer fills the grid. The looper is idled by hand: idleUntil idles once more at
        // its end and could let that first answer in before Drama is picked.
        SeriesActivity third = openSeries(dashboard);
        // The loop waits until the three categories have loaded. The 5 ms sleeps give server
        // answers time to arrive between idles.
        while (third.cat_list.size() < 3) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        String drama = "/player_api.php?username=demo&password=demo123&action=get_series&category_id=41";
        long dramaBefore = MoviesTest.count(drama);
        third.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        int row = 0;
        while (!third.cat_list.get(row).category_name.equals("Drama")) row++;
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ID_MENU)).performItemClick(null, row, row);
        idleUntil(() -> MoviesTest.count(drama) > dramaBefore);
        // The half-second of wall-clock time gives a late answer for all series the chance to
        // arrive; if that answer filled the grid, the check below would see two titles.
        long settle = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > settle);
        grid(third, "Harbor Lights");
    }
}
