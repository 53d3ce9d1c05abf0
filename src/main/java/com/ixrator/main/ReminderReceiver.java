/*
 * Shows a dialog for the first reminder in `AppConstants.REMINDER_TOPIC_ARRAY` over the activity
 * given to `setActivityContext` when a `"ReminderAction"` broadcast arrives. The dialog and its
 * views are built once and reused. Each broadcast refills them through `updateCurrentTopicInfo`,
 * which finds the reminder's channel in `AppConstants.EPGDATA` and records its position in
 * `streamIndex`. The remind button opens or switches to that channel, and the remove button only
 * drops the reminder. Both remove the head of the reminder array and dismiss the dialog.
 * Broadcasts that arrive before an activity is set are ignored.
 */
package com.ixrator.main;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrator.R;
import com.ixrator.model.ChannelItem;
import com.ixrator.model.ItemTopic;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.Objects;

public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Owns the dialog, and its type decides which remind branch runs.
     */
    private BaseActivity activityContext;
    private Dialog reminderDlg;
    /**
     * Position of the matched channel within `AppConstants.EPGDATA`, sent as `"ChannelIndex"`. It
     * stays -1 until the first lookup.
     */
    private int streamIndex = -1;
    private ImageView ivChannelThumb;
    private TextView tvChannelName;
    private TextView tvChannelNumber;
    private TextView tvEpgName;
    private TextView tvEpgDuration;
    private TextView tvEpgDescription;
    private TextView tvCurrentTime;
    private TextView tvReminderBtn;

    public void setActivityContext(BaseActivity context) {
        this.activityContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (Objects.equals(intent.getAction(), "ReminderAction")) {
            if (activityContext == null) return;
            // The view is inflated and the dialog created only on the first broadcast. Later
            // broadcasts reuse the same fields and listeners.
            if (reminderDlg == null) {
                LayoutInflater inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.reminder_alert_dialog, null, false);
                ivChannelThumb = view.findViewById(R.id.ID_CHANNEL_THUMBNAIL);
                tvChannelName = view.findViewById(R.id.ID_CHANNEL_NAME);
                tvChannelNumber = view.findViewById(R.id.ID_CHANNEL_NUMBER);
                tvEpgName = view.findViewById(R.id.ID_TEXT_VIEW_EPG_NAME);
                tvEpgDuration = view.findViewById(R.id.ID_TEXT_VIEW_TIME);
                tvEpgDescription = view.findViewById(R.id.ID_TEXT_VIEW_DESCRIPTION);
                tvReminderBtn = view.findViewById(R.id.ID_BUTTON_REMIND);
                TextView tvRemoveBtn = view.findViewById(R.id.ID_BUTTON_REMOVE);
                tvCurrentTime = view.findViewById(R.id.ID_TEXT_VIEW_CURRENT_TIME);

                tvReminderBtn.setOnClickListener(v -> {
                    // From the guide, the channel filter is reset to the all-channels entry, then
                    // the player is started for a result with the channel index.
                    if (activityContext instanceof TvGuideActivity) {
                        ((TvGuideActivity) activityContext).filterChannel(activityContext.getString(R.string.all_channels));
                        Intent liveIntent = new Intent(activityContext, LivePlayerActivity.class);
                        liveIntent.putExtra("ChannelIndex", streamIndex);
                        activityContext.startActivityForResult(liveIntent, AppConstants.REQUEST_LIVE_CODE);
                    } else if (activityContext instanceof LivePlayerActivity) {
                        AppConstants.EPG_FILTERED_DATA.clear();
                        AppConstants.EPG_FILTERED_DATA.addAll(AppConstants.EPGDATA);
                        ((LivePlayerActivity) activityContext).updatedCurrentChannel(streamIndex);
                    }
                    else {
                        // From any other screen, the filtered list is restored the same way before
                        // the player is started.
                        AppConstants.EPG_FILTERED_DATA.clear();
                        AppConstants.EPG_FILTERED_DATA.addAll(AppConstants.EPGDATA);
                        Intent liveIntent = new Intent(activityContext, LivePlayerActivity.class);
                        liveIntent.putExtra("ChannelIndex", streamIndex);
                        activityContext.startActivity(liveIntent);
                    }
                    // Drops the reminder at index 0, the one `updateCurrentTopicInfo` displayed.
                    AppConstants.REMINDER_TOPIC_ARRAY.remove(0);
                    reminderDlg.dismiss();
                });

                // Dismisses without opening any channel.
                tvRemoveBtn.setOnClickListener(v -> {
                    AppConstants.REMINDER_TOPIC_ARRAY.remove(0);
                    reminderDlg.dismiss();
                });

                reminderDlg = new Dialog(activityContext, R.style.Theme_CustomDialog);
                reminderDlg.setContentView(view);
            }
            // Shows the dialog only when the channel was found and the dialog is not already open.
            // An open dialog still gets its fields refilled with the current head reminder. Focus
            // goes to the remind button.
            if (updateCurrentTopicInfo(activityContext)&& !reminderDlg.isShowing()) {
                reminderDlg.show();
                tvReminderBtn.requestFocus();
            }
        }
    }

    /**
     * Needs at least one topic in `REMINDER_TOPIC_ARRAY`. Returns false, leaving the views partly
     * updated, when no channel matches.
     */
    private boolean updateCurrentTopicInfo(Context context) {
        ItemTopic currentTopic = AppConstants.REMINDER_TOPIC_ARRAY.get(0);
        ChannelItem currentChannelItem = null;

        // Counts the channels before the match; a match at the third entry gives 2. With no match
        // the counter ends at the list size.
        streamIndex = 0;
        for (ChannelItem itemChannel : AppConstants.EPGDATA) {
            if (itemChannel.m_sEPGChannelID.equals(currentTopic.m_sChannelID)) {
                currentChannelItem = itemChannel;
                break;
            }
            streamIndex++;
        }

        if (currentChannelItem == null) return false;

        // A cached bitmap for this icon URL is shown at once.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(currentChannelItem.m_sStreamIcon)) {
            Bitmap bmpImg = AppConstants.CHANNEL_IMAGE_CACHE.get(currentChannelItem.m_sStreamIcon);
            BitmapDrawable backGround = new BitmapDrawable(context.getResources(), bmpImg);
            ivChannelThumb.setBackground(backGround);
        }
        else {
            if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(currentChannelItem.m_sStreamIcon))
            {
                // the reused dialog shows no icon of an earlier reminder meanwhile
                ivChannelThumb.setBackground(null);
                ChannelItem finalCurrentChannelItem = currentChannelItem;
                // Picasso holds targets weakly, so the target is kept in this map until its load
                // ends.
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(currentChannelItem.m_sStreamIcon, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The bitmap is cached under its URL, so later reminders for the same
                        // channel take the cached path.
                        AppConstants.CHANNEL_IMAGE_CACHE.put(finalCurrentChannelItem.m_sStreamIcon, bitmap);
                        BitmapDrawable icon = new BitmapDrawable(context.getResources(), bitmap);
                        ivChannelThumb.setBackground(icon);
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(finalCurrentChannelItem.m_sStreamIcon);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(finalCurrentChannelItem.m_sStreamIcon);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
                // With a null or empty icon no load starts, and the target registered above goes.
                if (currentChannelItem.m_sStreamIcon != null && !currentChannelItem.m_sStreamIcon.isEmpty()) {
                    // Requests a width of 170dp (pixel offset) and a height of 45dp (pixel size).
                    Utils.loadImageInto(context,
                            currentChannelItem.m_sStreamIcon,
                            context.getResources().getDimensionPixelOffset(R.dimen.img_size_170dp),
                            context.getResources().getDimensionPixelSize(R.dimen.img_size_45dp),
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(currentChannelItem.m_sStreamIcon));
                } else {
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(currentChannelItem.m_sStreamIcon);
                }
            }
        }
        tvChannelName.setText(currentChannelItem.m_sTvName);
        tvChannelNumber.setText(currentChannelItem.m_sTvNum);
        tvEpgName.setText(currentTopic.m_sTitle);

        CharSequence day = DateFormat.format("EEEE", currentTopic.m_dateTopicStart); // Thursday
        CharSequence date = DateFormat.format("dd", currentTopic.m_dateTopicStart); // 20
        CharSequence month = DateFormat.format("MMM", currentTopic.m_dateTopicStart); // Jun
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
        // Built as `dd MMM, EEEE hh:mm a - hh:mm a`, using 12-hour times with an AM/PM marker and
        // the default locale.
        String strTopicTime = date + " " + month + ", " + day + " " + simpleDateFormat.format(currentTopic.m_dateTopicStart) + " - " + simpleDateFormat.format(currentTopic.m_dateTopicEnd);
        tvEpgDuration.setText(strTopicTime);
        tvEpgDescription.setText(currentTopic.m_sDescription);
        // Shows the current time beside the topic's time range.
        tvCurrentTime.setText(Utils.getShortTime(Utils.CurrentTime().getTime()));
        return true;
    }
}
