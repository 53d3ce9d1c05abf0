/*
 * Opens the movies screen from the dashboard and follows playback into the player, checking the
 * intent extras and the stream requests that the test server receives. startPlayer waits for the
 * started intent, checks it, builds the player from it, and waits for the player's stream request.
 * step clicks a next or previous button and waits for the new request in the same way. SeriesTest
 * reuses count, startPlayer and step.
 */
package com.ixrator.main;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixrator.AppTestBase;
import com.ixrator.R;
import com.ixrator.model.EpisodeItem;
import com.ixrator.utils.AppConstants;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.ixrator.main.CatchUpTest.row;
import static com.ixrator.main.CatchUpTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoviesTest extends AppTestBase {

    /** How often the server received this path (a full URL counts from its path). */
    static long count(String url) {
        String path = url.startsWith("http") ? url.substring(url.indexOf('/', 7)) : url;
        // Paths must match exactly, and repeated requests each add to the count.
        return server.requests().stream().filter(path::equals).count();
    }

    static DemandActivity openMovies() {
        DashboardActivity dashboard = login();
        dashboard.findViewById(R.id.dplay_but4).performClick();
        DemandActivity movies = next(dashboard, DemandActivity.class);
        // The adapter is set asynchronously, after the movie list has loaded.
        idleUntil(() -> movies.adapter != null);
        return movies;
    }

    /** Checks what `from` started for the video at index and plays it, as far as its request. */
    static VlcPlayerActivity startPlayer(Activity from, String path, String name, int index) {
        Intent[] started = new Intent[1];
        // The array holds the intent that the lambda assigns; the wait ends at the first started
        // activity found.
        idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(VlcPlayerActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("http://" + server.address() + path, started[0].getStringExtra("streamUrl"));
        assertEquals(name, started[0].getStringExtra("videoName"));
        assertEquals(index, started[0].getIntExtra("videoIndex", -1));
        // The count is taken before the player is built, so the player's own request is still
        // detected when the same path was requested earlier.
        long before = count(path);
        VlcPlayerActivity player = Robolectric.buildActivity(VlcPlayerActivity.class, started[0]).setup().get();
        requested(player, path, name, before);
        return player;
    }

    static void requested(VlcPlayerActivity player, String path, String name, long before) {
        // The wait ends only once the path has been received again, and then the title is checked.
        idleUntil(() -> count(path) > before);
        assertEquals(name, text(player.getWindow().getDecorView(), R.id.tvTitle));
    }

    static void step(VlcPlayerActivity player, int button, String path, String name) {
        long before = count(path);
        player.findViewById(button).performClick();
        requested(player, path, name, before);
    }

    @Test
    public void moviesListAndPlayThroughTheList() {
        // an episode played before: its list must not take over the movies' next/previous
        AppConstants.EPISODE_ITEM_ARRAY_LIST.add(new EpisodeItem());
        DemandActivity movies = openMovies();
        GridView grid = movies.findViewById(R.id.grid_demandthumb);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Night Run", text(row(grid, 0), R.id.text_title));
        assertEquals("Deep Harbor", text(row(grid, 1), R.id.text_title));
        assertEquals("Laugh Lines", text(row(grid, 2), R.id.text_title));

        grid.performItemClick(null, 1, 1);
        // Clicking position 1 starts Deep Harbor with videoIndex 1 and stream 502.mkv.
        VlcPlayerActivity player = startPlayer(movies, "/movie/demo/demo123/502.mkv", "Deep Harbor", 1);
        assertEquals(3, AppConstants.DEMAND_ITEM_ARRAY_LIST.size());
        assertTrue(AppConstants.EPISODE_ITEM_ARRAY_LIST.isEmpty());
        step(player, R.id.btnNext, "/movie/demo/demo123/503.avi", "Laugh Lines");
        // nothing after the last movie: it stays, and previous goes back one
        player.findViewById(R.id.btnNext).performClick();
        step(player, R.id.btnPrev, "/movie/demo/demo123/502.mkv", "Deep Harbor");
        step(player, R.id.btnPrev, "/movie/demo/demo123/501.mp4", "Night Run");
    }

    @Test
    public void enterOnTheGridPlaysTheSelectedMovie() {
        DemandActivity movies = openMovies();
        AdapterView<?> grid = movies.findViewById(R.id.grid_demandthumb);
        grid.requestFocus();
        grid.setSelection(2);
        // Only the selected cell's itrans view is visible; cell 0 stays gone.
        idleUntil(() -> movies.list.get(2).itrans.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, movies.list.get(0).itrans.getVisibility());
        press(grid, KeyEvent.KEYCODE_ENTER);
        startPlayer(movies, "/movie/demo/demo123/503.avi", "Laugh Lines", 2);
    }
}
