/*
 * Plays a channel from AppConstants.EPG_FILTERED_DATA, shows its name, number and programme in an
 * overlay, and lets the remote switch channels. onCreate picks the first stream: a catch-up URL
 * for a chosen programme, a recorded URL passed in, or the channel's live stream. The up, down,
 * digit and left keys only set channelNumber and restart a one-second timer. When the timer fires,
 * runnable finds that number in AppConstants.EPGDATA, rebuilds the filtered list to the channel's
 * category, recomputes the indexes and restarts the player. The overlay hides after a delay that
 * each user interaction restarts, and finish reports the playing channel's index to the caller.
 */
package com.ixrator.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrator.R;
import com.ixrator.model.ChannelItem;
import com.ixrator.model.ItemTopic;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;

public class LivePlayerActivity extends PlayerBaseActivity {
    private LinearLayout llDetails;

    private ImageView ivChannelThumb;
    private TextView tvChannelName;
    private TextView tvChannelNumber;
    private TextView tvEpgName;
    private TextView tvEpgTime;
    private TextView tvEpgDetails;
    private TextView tvCurrentTiime;
    private TextView tvSelChnnelNumber;

    /**
     * currentChannelIndex is the channel actually playing. selectedChannelIndex is the one shown
     * in the overlay and can run ahead of it while the user zaps. Both index EPG_FILTERED_DATA.
     */
    private int currentChannelIndex;
    /**
     * Picks which programme of the selected channel the overlay describes.
     */
    private int selectedTopicIndex;
    private int selectedChannelIndex;
    /**
     * oldChannelNumber is the number the left key returns to. channelNumber is the pending, not
     * yet tuned number and is empty when nothing is pending.
     */
    private String oldChannelNumber = "";
    private String channelNumber = "";
    /**
     * handler runs the delayed channel change and detailHandler hides the overlay; each has its
     * own queue, so removing one callback leaves the other alone.
     */
    private Handler handler = new Handler();
    private Handler detailHandler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            String channelCategory = null;
            // The number is looked up in the full EPGDATA rather than the filtered list, so a
            // channel outside the current category is still found; the first match wins.
            for (ChannelItem item : AppConstants.EPGDATA) {
                if (item.m_sTvNum.equals(channelNumber)) {
                    channelCategory = item.m_sCategory_ID;
                    break;
                }
            }

            // A number no channel has keeps the list the stored indexes point into.
            if (channelCategory == null || channelCategory.equals(Utils.AdultLiveCategoryNumber) && Utils.getSharePreferenceValue(LivePlayerActivity.this, "ParentalLock", "false").equals("true")) {
                // A missing channel ends here, and so does one in the adult category while
                // ParentalLock is "true". Since && binds tighter than ||, the lock check applies
                // only when a category was found. The pending number is dropped and nothing is
                // tuned.
                channelNumber = "";
                tvSelChnnelNumber.setText(channelNumber);
                return;
            }

            // 필터된 데이터를 만들어야 한다.
            AppConstants.EPG_FILTERED_DATA.clear();
            // Keeps channels whose category matches ignoring case, or every channel when the
            // category equals the all_channels string. Indexes into the old list no longer apply
            // after this, so they are recomputed below.
            for (ChannelItem item : AppConstants.EPGDATA) {
                if ((item.m_sCategory_ID != null && item.m_sCategory_ID.equalsIgnoreCase(channelCategory)) ||
                        channelCategory.equals(getString(R.string.all_channels))) {
                    AppConstants.EPG_FILTERED_DATA.add(item);
                }
            }

            int i = 0;
            // Example: if the category holds "101", "103" and "105" and "105" was typed, the loop
            // stops at i = 2 and both indexes become 2.
            for (ChannelItem item : AppConstants.EPG_FILTERED_DATA) {
                if (item.m_sTvNum.equals(channelNumber)) {
                    currentChannelIndex = i;
                    selectedChannelIndex = i;

                    if (llDetails.getVisibility() != View.VISIBLE) {
                        llDetails.setVisibility(View.VISIBLE);
                    }

                    // The overlay switches to that channel's current programme before the stream
                    // is rebuilt.
                    selectedTopicIndex = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).getCurrentTopicIndex();
                    updateCurrentTopicInfo();

                    streamUrl = Utils.makeStreamURL(LivePlayerActivity.this, AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_sStreamID);

                    initializePlayer();
                    break;
                }
                i++;
            }
            // Cleared in every case, so the next digit starts a new number.
            channelNumber = "";
            tvSelChnnelNumber.setText(channelNumber);
        }
    };

    private Runnable detailRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 3 seconds after start and 4 seconds after the last user interaction.
            if (llDetails.getVisibility() == View.VISIBLE) {
                llDetails.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_player);

        initControl();

        // Without the extra, the first channel of the filtered list plays.
        currentChannelIndex = getIntent().getIntExtra("ChannelIndex", 0);
        // -1 means no programme was chosen for playback from its start.
        selectedTopicIndex = getIntent().getIntExtra("WatchFromBeginning", -1);

        // WatchFromBeginning을 선택했으면 Catchup 스트림주소 만든다.
        if (selectedTopicIndex > -1) {
            // The catch-up stream spans the chosen programme's start and end. selectedTopicIndex
            // stays on that programme, so the overlay describes it.
            streamUrl = Utils.makeCatchUpTVURL(
                    this,
                    AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_sStreamID,
                    AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_arrItemTopic.get(selectedTopicIndex).m_dateTopicStart,
                    AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_arrItemTopic.get(selectedTopicIndex).m_dateTopicEnd
            );
            selectedChannelIndex = currentChannelIndex;

            Log.i("stream URL", streamUrl);
        } else {
            // A non-empty RecordedMap is played as given, with the overlay on the channel's first
            // programme. Otherwise the live stream plays, with the overlay on the programme airing
            // now.
            streamUrl = getIntent().getStringExtra("RecordedMap");
            selectedChannelIndex = currentChannelIndex;

            if (streamUrl != null && !streamUrl.isEmpty()) {
                Log.e("Url", streamUrl);

                selectedTopicIndex = 0;
            } else {
                streamUrl = Utils.makeStreamURL(LivePlayerActivity.this, AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_sStreamID);

                selectedTopicIndex = AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).getCurrentTopicIndex();
            }
        }

        updateCurrentTopicInfo();

        super.setEventListener();
        SetKeyListener();

        // The overlay shown at start is hidden after 3 seconds unless user interaction restarts
        // the timer.
        detailHandler.postDelayed(detailRunnable, 3000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // a channel change typed before the screen stopped is carried out now
        if (!channelNumber.isEmpty()) {
            handler.postDelayed(runnable, 1000);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // a pending channel change would build a player after this one is released
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // The caller gets the index of the channel actually playing, not the one merely shown in
        // the overlay. It points into the filtered list, which runnable may have rebuilt.
        intent.putExtra("ChannelIndex", currentChannelIndex);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each key press or touch pushes the hiding of the overlay 4 seconds further; it never
        // shows the overlay by itself.
        detailHandler.removeCallbacks(detailRunnable);
        detailHandler.postDelayed(detailRunnable, 4000);
    }

    @Override
    protected void initControl() {
        super.initControl();

        llDetails = findViewById(R.id.ID_LL_DETAILS);
        ivChannelThumb = findViewById(R.id.ID_CHANNEL_THUMBNAIL);
        tvChannelName = findViewById(R.id.ID_CHANNEL_NAME);
        tvChannelNumber = findViewById(R.id.ID_CHANNEL_NUMBER);
        tvEpgName = findViewById(R.id.ID_TEXT_VIEW_EPG_NAME);
        tvEpgTime = findViewById(R.id.ID_TEXT_VIEW_TIME);
        tvEpgDetails = findViewById(R.id.ID_TEXT_VIEW_DESCRIPTION);

        tvCurrentTiime = findViewById(R.id.ID_TEXT_VIEW_CURRENT_TIME);
        tvSelChnnelNumber = findViewById(R.id.ID_TEXT_VEW_SEL_CHANNEL_NUMBER);

        // progressBar and playerView are set here for the base class. initializePlayer reads
        // playerView's subtitle view, so these must be set before it runs.
        progressBar = findViewById(R.id.pbProgress);
        playerView = findViewById(R.id.player_view);
    }


    @Override
    protected void initializePlayer() {
        super.initializePlayer();

        //setting of closed caption
        boolean isClosedCaption = Boolean.valueOf(Utils.getSharePreferenceValue(LivePlayerActivity.this, "ClosedCaption", String.valueOf(false)));
        // The preference is stored as text; only "true" in any case turns captions on, and a
        // missing value counts as false.
        if (isClosedCaption) {
            playerView.getSubtitleView().setVisibility(View.VISIBLE);
        } else {
            playerView.getSubtitleView().setVisibility(View.GONE);
        }
    }

    private void SetKeyListener() {
        View.OnKeyListener mKeyListener = (v, keyCode, event) -> {
            switch (keyCode) {
                // Presses are consumed and only the release acts, so holding the key does not step
                // through channels.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    //다음 채널로
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    // The left key will return to the channel playing now, not to the one shown in
                    // the overlay.
                    oldChannelNumber = AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_sTvNum;
                    selectedChannelIndex++;
                    if (llDetails.getVisibility() != View.VISIBLE) {
                        llDetails.setVisibility(View.VISIBLE);
                    }

                    // Example: with 10 channels and index 9, the press makes it 10, which is
                    // clamped back to 9, and nothing is scheduled.
                    if (selectedChannelIndex > AppConstants.EPG_FILTERED_DATA.size() - 1) {
                        selectedChannelIndex = AppConstants.EPG_FILTERED_DATA.size() - 1;
                        return true;
                    }

                    selectedTopicIndex = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).getCurrentTopicIndex();
                    updateCurrentTopicInfo();

                    // Restarting the timer means quick repeated presses tune only the last channel
                    // reached, one second after the final press.
                    handler.removeCallbacks(runnable);

                    channelNumber = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).m_sTvNum;
                    tvSelChnnelNumber.setText(channelNumber);
                    handler.postDelayed(runnable, 1000);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    //이전 채널로
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    oldChannelNumber = AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_sTvNum;
                    selectedChannelIndex--;
                    if (llDetails.getVisibility() != View.VISIBLE) {
                        llDetails.setVisibility(View.VISIBLE);
                    }

                    // Same clamp at the top of the list: index 0 stays 0 and nothing is scheduled.
                    if (selectedChannelIndex < 0) {
                        selectedChannelIndex = 0;
                        return true;
                    }

                    selectedTopicIndex = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).getCurrentTopicIndex();
                    updateCurrentTopicInfo();

                    handler.removeCallbacks(runnable);

                    channelNumber = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).m_sTvNum;
                    tvSelChnnelNumber.setText(channelNumber);
                    handler.postDelayed(runnable, 1000);
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }

                    if (oldChannelNumber.isEmpty()) {
                        // 처음으로 누른거면,
                        return true;
                    }

                    // Swaps the two numbers. Watching "5" after "3", left schedules "3" and stores
                    // "5", so a second left goes back to "5".
                    channelNumber = oldChannelNumber;

                    oldChannelNumber = AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_sTvNum;

                    handler.removeCallbacks(runnable);

                    tvSelChnnelNumber.setText(channelNumber);
                    handler.postDelayed(runnable, 1000);

                    return true;
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;

                    oldChannelNumber = AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_sTvNum;
                    //0~9까지 채널로 이동하는 기능
                    handler.removeCallbacks(runnable);

                    // KEYCODE_0 to KEYCODE_9 are consecutive, so the difference is the digit. Each
                    // digit is appended and restarts the timer, so pressing 1 then 2 within a
                    // second tunes channel "12".
                    channelNumber += String.valueOf(keyCode - KeyEvent.KEYCODE_0);
                    tvSelChnnelNumber.setText(channelNumber);

                    handler.postDelayed(runnable, 1000);
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    // With the overlay visible, back only hides it; with the overlay gone, back
                    // closes the player, which reports the channel through finish.
                    if (event.getAction() == KeyEvent.ACTION_UP && llDetails.getVisibility() == View.VISIBLE) {
                        //Details 가리기
                        llDetails.setVisibility(View.GONE);
                        return true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP && llDetails.getVisibility() == View.GONE) {
                        //이전 Activity로 인텐드 시킨다.
                        finish();
                    }
                    // Presses and every other case are consumed as well, so back is never left to
                    // the system here.
                    return true;

                default:
                    return false;
            }
        };

        // The listener sits on the activity's root container, which must be focusable to receive
        // key events.
        findViewById(R.id.ID_LIVE_ACTIVITY).getRootView().clearFocus();
        findViewById(R.id.ID_LIVE_ACTIVITY).setFocusable(true);

        findViewById(R.id.ID_LIVE_ACTIVITY).setOnKeyListener(mKeyListener);
    }

    private void updateCurrentTopicInfo() {
        // Out-of-range indexes leave the overlay unchanged instead of failing.
        if (selectedChannelIndex > AppConstants.EPG_FILTERED_DATA.size() - 1) {
            return;
        }

        ChannelItem currentItem = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex);
        if (selectedTopicIndex > currentItem.m_arrItemTopic.size() - 1) {
            return;
        }

        ItemTopic currentTopic = currentItem.m_arrItemTopic.get(selectedTopicIndex);

        // Bitmaps are cached by icon URL in a shared map, so a channel seen before shows its icon
        // at once.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(currentItem.m_sStreamIcon)) {
            Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(currentItem.m_sStreamIcon);
            BitmapDrawable ob = new BitmapDrawable(getResources(), bitmap);
            ivChannelThumb.setBackground(ob);
        } else if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(currentItem.m_sStreamIcon)) {
            // no icon of the channel shown before meanwhile
            ivChannelThumb.setBackground(null);
            // The Target is held in CHANNEL_IMAGE_TARGET_CACHE while loading, because Picasso
            // keeps only a weak reference to targets. On success it fills the bitmap cache and the
            // view, and on either outcome it removes itself.
            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(currentItem.m_sStreamIcon, new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    AppConstants.CHANNEL_IMAGE_CACHE.put(currentItem.m_sStreamIcon, bitmap);
                    BitmapDrawable ob = new BitmapDrawable(getResources(), bitmap);
                    ivChannelThumb.setBackground(ob);
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(currentItem.m_sStreamIcon);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(currentItem.m_sStreamIcon);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });

            // A null or empty icon URL starts no load, and the target just registered is removed
            // again.
            if (currentItem.m_sStreamIcon != null && !currentItem.m_sStreamIcon.isEmpty()) {
                Utils.loadImageInto(this, currentItem.m_sStreamIcon,
                        getResources().getDimensionPixelOffset(R.dimen.img_size_170dp),
                        getResources().getDimensionPixelSize(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(currentItem.m_sStreamIcon));
            } else {
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(currentItem.m_sStreamIcon);
            }
        }

        tvChannelName.setText(currentItem.m_sTvName);
        tvChannelNumber.setText(currentItem.m_sTvNum);

        tvEpgName.setText(currentTopic.m_sTitle);

        if (currentTopic.m_dateTopicStart != null && currentTopic.m_dateTopicEnd != null) {
            // The time line shows day of month, short month name and weekday, then start and end
            // in 12-hour form with AM/PM. A programme missing either date gets an empty line.
            String dayOfWeek = (String) DateFormat.format("EEEE", currentTopic.m_dateTopicStart);
            String day = (String) DateFormat.format("dd", currentTopic.m_dateTopicStart);
            String monthString = (String) DateFormat.format("MMM", currentTopic.m_dateTopicStart);
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

            String timeString = day + " " + monthString + ", " + dayOfWeek + " " + sdf.format(currentTopic.m_dateTopicStart) + " - " + sdf.format(currentTopic.m_dateTopicEnd);

            tvEpgTime.setText(timeString);
        } else {
            tvEpgTime.setText("");
        }

        tvEpgDetails.setText(currentTopic.m_sDescription);
        // Also refreshes the overlay clock to the current time.
        tvCurrentTiime.setText(Utils.getShortTime(Utils.CurrentTime().getTime()));
    }

    /**
     * Switches to the given filtered-list index at once, without the one-second delay. It makes
     * that index both the selected and the playing channel and rebuilds the live stream; the
     * overlay text is not refreshed here.
     */
    public void updatedCurrentChannel(int channelIndex) {
        selectedChannelIndex = channelIndex;
        selectedTopicIndex = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex).getCurrentTopicIndex();
        currentChannelIndex = selectedChannelIndex;

        streamUrl = Utils.makeStreamURL(this, AppConstants.EPG_FILTERED_DATA.get(currentChannelIndex).m_sStreamID);

        initializePlayer();
    }
}
