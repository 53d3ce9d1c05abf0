/*
 * Builds the multi-view screen once in onCreate. It picks up to four channels from
 * AppConstants.EPGDATA with the same category rules as the guide and gives each a cell; cells with
 * no channel are hidden. onStart creates one ExoPlayer per chosen channel and starts HLS playback
 * at once. onStop releases every player and clears its slot, so each return to the front builds
 * new players. The channel list and the player views stay fixed for the life of the activity.
 */
package com.ixrator.main;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.ixrator.R;
import com.ixrator.model.ChannelItem;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;

import java.util.ArrayList;

/**
 * Plays the first channels (up to four) of the guide's category at once, each with a player of its
 * own. Players live from onStart to onStop; Back returns to the guide.
 */
public class MultiViewActivity extends BaseActivity {

    /**
     * The cells are filled in this order, and the array's length caps the number of channels at
     * four.
     */
    private static final int[] CELL_IDS = {R.id.multi_cell1, R.id.multi_cell2, R.id.multi_cell3, R.id.multi_cell4};

    /**
     * Chosen once in onCreate; the index of a channel is the index of its cell, view and player.
     */
    private final ArrayList<ChannelItem> channels = new ArrayList<>();
    private final PlayerView[] playerViews = new PlayerView[CELL_IDS.length];
    /**
     * Each slot holds a player only between onStart and onStop, and null at other times.
     */
    private final SimpleExoPlayer[] players = new SimpleExoPlayer[CELL_IDS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiview);

        // "Category" has the meanings of TvGuideActivity.filterChannel: favourites, all channels
        // or a category id; the adult category is left out while ParentalLock is "true".
        String category = getIntent().getStringExtra("Category");
        // Both are string comparisons against resource texts. A null category matches neither of
        // them, and equalsIgnoreCase(null) is false, so no channel is chosen.
        boolean favorites = getString(R.string.favorite_category).equals(category);
        boolean all = getString(R.string.all_channels).equals(category);
        // The lock counts as on only when the saved value is exactly "true".
        boolean parentalLock = Utils.getSharePreferenceValue(this, "ParentalLock", "false").equals("true");
        for (ChannelItem ch : AppConstants.EPGDATA) {
            // The loop stops as soon as four channels are chosen, so later channels in EPGDATA are
            // never looked at.
            if (channels.size() == CELL_IDS.length) break;
            // In favourites mode the test is on the stream id. Otherwise every channel matches
            // "all", or the category id must equal the extra, with case ignored.
            boolean inCategory = favorites ? AppConstants.FAVORITE_CHANNEL_ARRAY.contains(ch.m_sStreamID)
                    : all || (ch.m_sCategory_ID != null && ch.m_sCategory_ID.equalsIgnoreCase(category));
            // The adult category is skipped only when the lock is on.
            if (inCategory && !(parentalLock && Utils.AdultLiveCategoryNumber.equals(ch.m_sCategory_ID))) {
                channels.add(ch);
            }
        }

        // Cells without a channel are hidden.
        for (int i = 0; i < CELL_IDS.length; i++) {
            View cell = findViewById(CELL_IDS[i]);
            if (i < channels.size()) {
                playerViews[i] = cell.findViewById(R.id.multi_player);
                // Without controllers the cells show only video.
                playerViews[i].setUseController(false);
                ((TextView) cell.findViewById(R.id.multi_name)).setText(channels.get(i).m_sTvName);
            } else {
                // INVISIBLE keeps the empty cell's space in the layout, so the filled cells do not
                // move.
                cell.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // One data source factory serves every player in this round.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"));
        for (int i = 0; i < channels.size(); i++) {
            // A new player for each channel on every onStart, bound to that channel's view.
            players[i] = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), new DefaultTrackSelector());
            playerViews[i].setPlayer(players[i]);
            players[i].setPlayWhenReady(true);
            // The stream url from Utils.makeStreamURL goes through Utils.makeAvaiableUrl and is
            // then played as HLS.
            String url = Utils.makeAvaiableUrl(Utils.makeStreamURL(this, channels.get(i).m_sStreamID));
            players[i].prepare(new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url)));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // All four slots are checked, and empty slots are skipped.
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].release();
                players[i] = null;
            }
        }
    }
}
