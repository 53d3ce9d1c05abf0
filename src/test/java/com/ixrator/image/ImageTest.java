/*
 * Checks the three bitmap transforms on real pixels, and checks that images fetched over HTTP from
 * the test server reach both an adapter tile and a Picasso Target. The target field stores the
 * delivered bitmap in logo, which the second test polls. loaded() advances the paused main looper
 * until a condition holds. served() predicts the colour each served image has, so a pixel read
 * back proves which image arrived. The cover URL is invalidated first so that a cached copy cannot
 * satisfy the wait without a request.
 */
package com.ixrator.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixrator.AppTestBase;
import com.ixrator.R;
import com.ixrator.adapter.DemandAdapter;
import com.ixrator.model.DemandItem;
import com.ixrator.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Canvas drawing produce real pixels, which the getPixel checks below
 * depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest extends AppTestBase {
    /**
     * Stays null until the logo load delivers a bitmap.
     */
    private Bitmap logo;
    /**
     * Kept in a field, not a local, so the target stays strongly reachable while the load runs,
     * because Picasso holds targets only weakly.
     */
    private final Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            logo = bitmap;
        }

        // Failures and placeholders are ignored, so a failed load leaves logo null and the test's
        // wait for it never succeeds.
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * The bitmap is a single colour, so any pixel read back from a transform is either that
     * colour, a drawn border or transparency.
     */
    private static Bitmap filled(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** The colour the server paints its image NAME.png with. */
    private static int served(String name) {
        // & binds tighter than |, so this is full alpha OR the low 24 hash bits OR 0x404040. Bit 6
        // is therefore set in every channel: a masked hash of 0x000000 still gives 0xff404040.
        return 0xff000000 | name.hashCode() & 0xffffff | 0x404040;
    }

    /** Picasso batches its results on a 200 ms delay, so the paused clock has to move on. */
    private static void loaded(BooleanSupplier condition) {
        // Each poll moves the clock 250 ms, past the 200 ms batching delay, so every attempt can
        // deliver at least one pending batch.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void transformsShapeRealBitmaps() {
        Bitmap source = filled(400, 300, Color.RED);
        // A 400x300 source becomes a 300x300 circle: the shorter side sets the size, the corners
        // are transparent and the centre keeps the source colour. The source is recycled, so a
        // caller must not use it afterwards.
        Bitmap circle = new CircleTransform().transform(source);
        assertTrue(source.isRecycled());
        assertEquals(300, circle.getWidth());
        assertEquals(300, circle.getHeight());
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(0, Color.alpha(circle.getPixel(299, 299)));
        assertEquals(Color.RED, circle.getPixel(150, 150));

        // A 1600x900 source comes back halved to 800x450 with a black border, while the 500x300
        // source below keeps its size, so whether it shrinks depends on the input size.
        Bitmap square = new SquareTransform().transform(filled(1600, 900, Color.WHITE));
        assertEquals(800, square.getWidth());
        assertEquals(450, square.getHeight());
        // a 4-pixel black band along each side
        assertEquals(Color.BLACK, square.getPixel(0, 225));
        assertEquals(Color.BLACK, square.getPixel(3, 225));
        // White at x = 4 and black at x = 3 pin the band to exactly pixels 0 to 3.
        assertEquals(Color.WHITE, square.getPixel(4, 225));
        assertEquals(Color.BLACK, square.getPixel(796, 449));
        assertEquals(Color.BLACK, square.getPixel(400, 0));
        assertEquals(Color.WHITE, square.getPixel(400, 225));
        Bitmap small = new SquareTransform().transform(filled(500, 300, Color.WHITE));
        assertEquals(500, small.getWidth());
        assertEquals(300, small.getHeight());

        // The rounded rectangle keeps the size and clears only the corners: the middle of the top
        // edge, (100, 0), is still blue.
        Bitmap round = new RoundRectTransform().transform(filled(200, 100, Color.BLUE));
        assertEquals(200, round.getWidth());
        assertEquals(100, round.getHeight());
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(0, Color.alpha(round.getPixel(199, 99)));
        assertEquals(Color.BLUE, round.getPixel(100, 50));
        assertEquals(Color.BLUE, round.getPixel(100, 0));
    }

    @Test
    public void coversAndLogosLoadFromTheServer() {
        // a grid tile asks Picasso for its cover; the rounded bitmap lands in the tile
        String cover = "http://" + server.address() + "/images/nightrun.png";
        // Without this, a copy cached by an earlier load could fill the tile and the request check
        // below would fail.
        Picasso.get().invalidate(cover);
        DemandItem movie = new DemandItem();
        movie.name = "Night Run";
        movie.stream_icon = cover;
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // getView binds the row and stores its ImageView on movie.iv, which is the test's only
        // handle on the tile.
        new DemandAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Collections.singletonList(movie))).getView(0, null, parent);
        ImageView tile = movie.iv;
        // The wait ends only when the centre pixel has the served colour, not on any bitmap
        // drawable.
        loaded(() -> tile.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) tile.getDrawable()).getBitmap().getPixel(32, 32) == served("nightrun"));
        assertTrue(server.requests().contains("/images/nightrun.png"));
        Bitmap shown = ((BitmapDrawable) tile.getDrawable()).getBitmap();
        // The 64-pixel width and the transparent corner show that the cover was resized and
        // rounded before display.
        assertEquals(64, shown.getWidth());
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));

        // a channel logo reaches a Target resized and rounded
        Utils.loadImageInto(RuntimeEnvironment.getApplication(), "http://" + server.address() + "/images/fox.png", 123, 41, target);
        loaded(() -> logo != null);
        assertTrue(server.requests().contains("/images/fox.png"));
        assertEquals(123, logo.getWidth());
        assertEquals(41, logo.getHeight());
        assertEquals(0, Color.alpha(logo.getPixel(0, 0)));
        // A pixel near the middle of the 123x41 result keeps the served colour.
        assertEquals(served("fox"), logo.getPixel(60, 20));
    }
}
