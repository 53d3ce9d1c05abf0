package com.ixrator.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrator.R;
import com.ixrator.adapter.ChannelAdapter;
import com.ixrator.adapter.MainMenuAdapter;
import com.ixrator.model.ArrayChannelItem;
import com.ixrator.model.ChannelItem;
import com.ixrator.model.ItemTopic;
import com.ixrator.model.LiveCategoryInfo;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;
import com.ixrator.view.EPGView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Builds on PlayerBaseActivity, which supplies streamUrl, playerView, progressBar,
 * initializePlayer and setEventListener that this screen fills in and calls to preview the
 * selected channel.
 */
public class TvGuideActivity extends PlayerBaseActivity {

    /**
     * The grid of channels and programmes; a negative selected channel index is treated throughout
     * as no selection.
     */
    private EPGView m_epgView;
    private TextView m_tvChannelNumber;
    private TextView m_tvTopicName;
    private TextView m_tvTopicDateTime;
    private TextView m_tvTopicDescription;
    private TextView m_tvCurrentTime;
    private TextView m_tvCurrentDate;

    private TextView m_tvExpirationDate;
    RelativeLayout m_rlBottomMenu;

    /**
     * One value per sports group; channels found in the matching AppConstants list open a picker
     * of that group's sub-channels instead of playing directly.
     */
    public enum GROUP_CHANNEL_KIND {
        MLB_CHANNEL, EPL_CHANNEL, NBA_CHANNEL, NFL_CHANNEL, NHL_CHANNEL, PPV_CHANNEL
    }
    /**
     * When false the key listener swallows every key without acting; initControl sets it to true.
     */
    private boolean m_bEnableKeyEvent;
    /**
     * One-shot flag set by the context menu's watch-from-beginning row, read by
     * StartActivityFullScreen and cleared there once the player is launched.
     */
    private boolean bIsStartFromBeginning;
    /**
     * The value last passed to filterChannel (the favourites string, the all-channels string or a
     * category ID), also replaced from the channel returned by the player and handed to the
     * multiview screen.
     */
    private String m_currentCategory;
    /**
     * Both handlers are built with the activity on the UI thread, so the runnables posted to them
     * update views on that thread.
     */
    private Handler m_timeHandler = new Handler();
    private Handler m_resetTimelineHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initControl looks views up with findViewById, so it has to run after the layout is set.
        setContentView(R.layout.activity_tv_guide);
        initControl();

        // A literal "null" text or an empty value both show as Unlimited; any other text is shown
        // as is.
        if (Utils.userInfo.exp_date.equals("null") || Utils.userInfo.exp_date.isEmpty()){
            m_tvExpirationDate.setText("Unlimited");
        } else {
            m_tvExpirationDate.setText(Utils.userInfo.exp_date);
        }

        // Starts the clock refresh. runnableUpdateTime re-posts itself every UPDATE_TIME_DELAY
        // until onDestroy removes it.
        m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);

        AppConstants.EPG_FILTERED_DATA.addAll(AppConstants.EPGDATA);

        // Opens on the favourites list when any favourite is saved, otherwise on category "3".
        if (AppConstants.FAVORITE_CHANNEL_ARRAY.size() > 0) {
            filterChannel(getResources().getString(R.string.favorite_category));
        } else {
            filterChannel("3");
        }

        // The grid is given the shared filtered list; filterChannel later clears and refills this
        // same list and calls recalculateAndRedraw, rather than handing over a new list.
        m_epgView.setEPGData(AppConstants.EPG_FILTERED_DATA);
        m_epgView.recalculateAndRedraw(false);

        m_epgView.setEPGClickListener(new EPGView.EPGClickListener() {
            @Override
            public void onEventClicked(int channelPosition, int topicPosition, ItemTopic topic) {
                updateSelectedTopicInfo();
            }

            @Override
            public void onChannelClicked(int channelIndex, ChannelItem epgChannel) {

                // The first group list that contains the tapped channel decides the picker,
                // checked in this order; a channel in none of them is played full screen.
                if (AppConstants.MLBCHANNEL.contains(epgChannel)) {
                    showGroupChannelMenu(GROUP_CHANNEL_KIND.MLB_CHANNEL);
                } else if (AppConstants.NBACHANNEL.contains(epgChannel)) {
                    showGroupChannelMenu(GROUP_CHANNEL_KIND.NBA_CHANNEL);
                } else if (AppConstants.NFLCHANNEL.contains(epgChannel)) {
                    showGroupChannelMenu(GROUP_CHANNEL_KIND.NFL_CHANNEL);
                } else if (AppConstants.NHLCHANNEL.contains(epgChannel)) {
                    showGroupChannelMenu(GROUP_CHANNEL_KIND.NHL_CHANNEL);
                } else if (AppConstants.PPVCHANNEL.contains(epgChannel)){
                    showGroupChannelMenu(GROUP_CHANNEL_KIND.PPV_CHANNEL);
                } else if (AppConstants.EPLCHANNEL.contains(epgChannel)){
                    showGroupChannelMenu(GROUP_CHANNEL_KIND.EPL_CHANNEL);
                } else {
                    StartActivityFullScreen();
                }
            }

            @Override
            public void onResetButtonClicked() {}

            @Override
            public void onLongClicked(int topicIndex, ItemTopic itemTopic) {
                // A long click opens the same context menu as a long centre press or the menu key,
                // built for the current grid selection.
                showContextMenu();
            }
        });

        // An opening filter that leaves no channel selects none, and nothing is previewed.
        int selectedChannelIndex = m_epgView.getSelectedChannelIndex();
        // Only with a selected channel are the header number, programme details and preview URL
        // set from the filtered list.
        if (selectedChannelIndex > -1) {
            ChannelItem currentChannelItem = AppConstants.EPG_FILTERED_DATA.get(selectedChannelIndex);
            m_tvChannelNumber.setText(currentChannelItem.m_sTvNum);
            updateSelectedTopicInfo();
            streamUrl = Utils.makeStreamURL(TvGuideActivity.this, AppConstants.EPG_FILTERED_DATA.get(m_epgView.getSelectedChannelIndex()).m_sStreamID);
        }
        super.setEventListener();
        SetKeyListener();

        // Starts with no pending catch-up request, so a first centre press plays live.
        bIsStartFromBeginning = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The value is compared with contains, so any stored text containing "true" turns hardware
        // acceleration on; the default is "false".
        String hardwareAcceleration = Utils.getSharePreferenceValue(this, "HWAccelaration", "false");
        if (hardwareAcceleration.contains("true")) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops the clock loop so it no longer posts updates to this destroyed screen's views.
        m_timeHandler.removeCallbacks(runnableUpdateTime);

        // Joins the favourite stream IDs in iteration order with a comma after each, so two IDs
        // "12" and "40" are saved as "12,40,"; an empty set saves an empty string.
        StringBuilder savedFavoriteIDs = new StringBuilder();
        Iterator<String> iterator = AppConstants.FAVORITE_CHANNEL_ARRAY.iterator();
        while (iterator.hasNext()) {
            savedFavoriteIDs.append(iterator.next() + ",");
        }

        Utils.setSharePreferenceValue(this, "FavoriteArray", savedFavoriteIDs.toString());
        m_epgView.clearSelection();
        // The filtered list lives in AppConstants beyond this screen, so it is emptied here and
        // rebuilt by the next onCreate.
        AppConstants.EPG_FILTERED_DATA.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_LIVE_CODE is the one used by StartActivityFullScreen and the group picker. The
        // returned ChannelIndex indexes EPG_FILTERED_DATA and defaults to 0.
        if (resultCode == RESULT_OK && requestCode == AppConstants.REQUEST_LIVE_CODE) {
            // The index refers to EPG_FILTERED_DATA, which still holds the list this screen
            // filtered before starting the player.
            int index = data.getIntExtra("ChannelIndex", 0);
            m_epgView.setCurrentChannel(index);
            ChannelItem item = AppConstants.EPG_FILTERED_DATA.get(index);
            // The category follows the returned channel, so the category dialog and multiview use
            // it next.
            m_currentCategory = item.m_sCategory_ID;
            m_tvChannelNumber.setText(item.m_sTvNum);
            updateSelectedTopicInfo();
            streamUrl =Utils.makeStreamURL(TvGuideActivity.this, item.m_sStreamID);
            // Restarts the header preview on the channel the player returned to.
            initializePlayer();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the category picker: favourites and all channels first, then every category name in
     * upper case, leaving out the adult category while ParentalLock is "true". The row of the
     * current category is moved to the top and selected; a tap maps the row back to a category and
     * refilters.
     */
    private void showCategoryDialog(){
        LayoutInflater inflater_category = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater_category.inflate(R.layout.main_menu_dialog, null, false);
        final Dialog dlg = new Dialog(this, R.style.Theme_CustomDialog);
        dlg.setContentView(dialogLayout);
        ListView listViewCategory = dialogLayout.findViewById(R.id.ID_MENU);
        ArrayList<String> arrCategoryIndex = new ArrayList<>();

        arrCategoryIndex.add(getString(R.string.favorite_category));
        arrCategoryIndex.add(getString(R.string.all_channels));

        // Row of the current category in arrCategoryIndex; row 0 is favourites and row 1 is all
        // channels.
        int indexChoice = 0;
        if (m_currentCategory != null && m_currentCategory.equals(getString(R.string.all_channels))){
            indexChoice = 1;
        }

        // Position in CHANNEL_CATEGORY_LIST of the skipped adult category; it stays at the list
        // size when nothing is skipped, so the i > tempIndex test below never holds then.
        int tempIndex = AppConstants.CHANNEL_CATEGORY_LIST.size();

        for (int i = 0; i < AppConstants.CHANNEL_CATEGORY_LIST.size(); ++i) {
            if (AppConstants.CHANNEL_CATEGORY_LIST.get(i).m_sCategroyID.equals(Utils.AdultLiveCategoryNumber)
                    && Utils.getSharePreferenceValue(TvGuideActivity.this, "ParentalLock", "false").equals("true")){
                tempIndex = i;
                continue;
            }
            arrCategoryIndex.add(AppConstants.CHANNEL_CATEGORY_LIST.get(i).m_sCategroyName.toUpperCase());
            if (m_currentCategory != null && !m_currentCategory.isEmpty() &&
                    m_currentCategory.equalsIgnoreCase(AppConstants.CHANNEL_CATEGORY_LIST.get(i).m_sCategroyID)) {
                // Category i sits at row i + 2 after the two fixed rows, or i + 1 once the skipped
                // adult category lies before it. With categories [A, Adult, B], lock on and B
                // current, tempIndex is 1, the rows are Fav, All, A, B, and B is at 3 = 2 + 1;
                // without the lock B is at 4 = 2 + 2.
                if (Utils.getSharePreferenceValue(TvGuideActivity.this, "ParentalLock", "false").equals("true") && i > tempIndex){
                    indexChoice = i + 1;
                } else{
                    indexChoice = i + 2;
                }

            }
        }

        // Moves the current category's row to the top and selects it; when the current category is
        // favourites it is already row 0 and nothing moves.
        if (m_currentCategory != null && indexChoice > 0){
            String selectedCategory = arrCategoryIndex.get(indexChoice);
            arrCategoryIndex.remove(indexChoice);
            arrCategoryIndex.add(0,selectedCategory);
            indexChoice = 0;
        }

        listViewCategory.setAdapter(new MainMenuAdapter(this,arrCategoryIndex));
        listViewCategory.setSelection(indexChoice);

        // Rows were upper-cased, so category names are matched ignoring case and the first
        // category whose name matches supplies the ID passed to filterChannel.
        listViewCategory.setOnItemClickListener((parent, view, position, id) -> {
            String currentCategory = "";
            if (arrCategoryIndex.get(position).equals(getResources().getString(R.string.favorite_category))) {
                currentCategory = getResources().getString(R.string.favorite_category);
            }
            else if (!arrCategoryIndex.get(position).equals(getResources().getString(R.string.all_channels))) {
                boolean bIsFound = false;
                Iterator<LiveCategoryInfo> iterator = AppConstants.CHANNEL_CATEGORY_LIST.iterator();
                while (iterator.hasNext() && !bIsFound) {
                    LiveCategoryInfo cat = iterator.next();
                    if (cat.m_sCategroyName.equalsIgnoreCase(arrCategoryIndex.get(position))) {
                        currentCategory = cat.m_sCategroyID;
                        bIsFound = true;
                    }
                }
            } else {
                currentCategory = getResources().getString(R.string.all_channels);
            }
            filterChannel(currentCategory);
            dlg.dismiss();
        });

        dlg.show();
    }

    /**
     * Rebuilds EPG_FILTERED_DATA in place from EPGDATA for the given category and redraws the
     * grid; some category IDs also open their sports group picker first.
     */
    public void filterChannel(String category) {

        // Does nothing until the grid has been bound by initControl.
        if (m_epgView == null) return;

        // Each of these category IDs opens the picker for its matching sports group, and the list
        // is still filtered by the same ID below.
        switch (category) {
            case "9":
                showGroupChannelMenu(GROUP_CHANNEL_KIND.NBA_CHANNEL);
                break;
            case "8":
                showGroupChannelMenu(GROUP_CHANNEL_KIND.NHL_CHANNEL);
                break;
            case "7":
                showGroupChannelMenu(GROUP_CHANNEL_KIND.MLB_CHANNEL);
                break;
            case "6":
                showGroupChannelMenu(GROUP_CHANNEL_KIND.NFL_CHANNEL);
                break;
            case "10":
                showGroupChannelMenu(GROUP_CHANNEL_KIND.EPL_CHANNEL);
                break;
            case "16":
                showGroupChannelMenu(GROUP_CHANNEL_KIND.PPV_CHANNEL);
                break;
            default:
                break;
        }
        // The old selection indexes the list about to be cleared, so it is dropped before the
        // contents change.
        m_epgView.clearSelection();
        m_currentCategory = category;
        AppConstants.EPG_FILTERED_DATA.clear();
        Iterator<ChannelItem> iterator = AppConstants.EPGDATA.iterator();
        while (iterator.hasNext()) {
            ChannelItem ch = iterator.next();
            // Favourites are chosen by stream ID; in both branches the adult category is left out
            // only while the ParentalLock preference is "true".
            if (m_currentCategory.equals(getString(R.string.favorite_category))){
                if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(ch.m_sStreamID) && (!ch.m_sCategory_ID.equals(Utils.AdultLiveCategoryNumber)  || !Utils.getSharePreferenceValue(TvGuideActivity.this, "ParentalLock", "false").equals("true"))){
                    AppConstants.EPG_FILTERED_DATA.add(ch);
                }
            } else if ((ch.m_sCategory_ID != null && ch.m_sCategory_ID.equalsIgnoreCase(m_currentCategory)) ||m_currentCategory.equals(getString(R.string.all_channels))) {
                if (!ch.m_sCategory_ID.equals(Utils.AdultLiveCategoryNumber) || !Utils.getSharePreferenceValue(TvGuideActivity.this, "ParentalLock", "false").equals("true")){
                    AppConstants.EPG_FILTERED_DATA.add(ch);
                }
            }
        }

        // For category "5" the first channel of each non-empty sports group is inserted at the
        // front. Each insert goes to index 0, so with all six groups filled the list starts PPV,
        // EPL, NHL, NFL, NBA, MLB, the reverse of the order here.
        if (category.equals("5")){
            if (AppConstants.MLBCHANNEL.size() > 0){
                AppConstants.EPG_FILTERED_DATA.add(0,AppConstants.MLBCHANNEL.get(0));
            }

            if (AppConstants.NBACHANNEL.size() > 0){
                AppConstants.EPG_FILTERED_DATA.add(0,AppConstants.NBACHANNEL.get(0));
            }

            if (AppConstants.NFLCHANNEL.size() > 0){
                AppConstants.EPG_FILTERED_DATA.add(0,AppConstants.NFLCHANNEL.get(0));
            }

            if (AppConstants.NHLCHANNEL.size() > 0){
                AppConstants.EPG_FILTERED_DATA.add(0,AppConstants.NHLCHANNEL.get(0));
            }

            if (AppConstants.EPLCHANNEL.size() > 0){
                AppConstants.EPG_FILTERED_DATA.add(0,AppConstants.EPLCHANNEL.get(0));
            }

            if (AppConstants.PPVCHANNEL.size() > 0){
                AppConstants.EPG_FILTERED_DATA.add(0,AppConstants.PPVCHANNEL.get(0));
            }
        }
        // Redraws the grid from the refilled list.
        m_epgView.recalculateAndRedraw(false);
    }

    /**
     * Shows a dialog with the group's logo and its list of sub-channels; tapping one builds its
     * stream URL and starts LivePlayerActivity for a result that returns through onActivityResult.
     */
    private void showGroupChannelMenu(GROUP_CHANNEL_KIND groupKind) {

        LayoutInflater inflater_category = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater_category.inflate(R.layout.group_channel_dialog, null, false);
        final Dialog dlg = new Dialog(this, R.style.Theme_CustomDialog);
        dlg.setContentView(dialogLayout);
        ImageView imgChannelGroup = dialogLayout.findViewById(R.id.ID_GROUP_CHANNEL_IMG);
        ListView listViewSubChannel = dialogLayout.findViewById(R.id.ID_LIST_VIEW_SUB_CHANNEL);

        ArrayChannelItem subChannel;
        switch (groupKind) {
            case MLB_CHANNEL:
                subChannel = AppConstants.MLBCHANNEL;
                imgChannelGroup.setImageResource(R.drawable.mlb);
                break;

            case NBA_CHANNEL:
                subChannel = AppConstants.NBACHANNEL;
                imgChannelGroup.setImageResource(R.drawable.nba);
                break;

            case NFL_CHANNEL:
                subChannel = AppConstants.NFLCHANNEL;
                imgChannelGroup.setImageResource(R.drawable.sunday_ticket);
                break;

            case NHL_CHANNEL:
                subChannel = AppConstants.NHLCHANNEL;
                imgChannelGroup.setImageResource(R.drawable.nhl);
                break;

            case EPL_CHANNEL:
                subChannel = AppConstants.EPLCHANNEL;
                imgChannelGroup.setImageResource(R.drawable.epl);
                break;

            // PPV_CHANNEL falls to this default branch.
            default:
                subChannel = AppConstants.PPVCHANNEL;
                imgChannelGroup.setImageResource(R.drawable.ppv);
                break;
        }

        listViewSubChannel.setAdapter(new ChannelAdapter(this, subChannel, "GROUP_CHANNEL"));

        // A final copy so the click lambda can read the chosen group list.
        final ArrayChannelItem mainList = subChannel;
        listViewSubChannel.setOnItemClickListener((parent, view, position, id) -> {
            dlg.dismiss();
            // The dialog is closed first, so it goes away even when the grid is not bound.
            if (m_epgView == null) return;

            streamUrl = Utils.makeStreamURL(TvGuideActivity.this, mainList.get(position).m_sStreamID);
            Intent intent = new Intent(TvGuideActivity.this, LivePlayerActivity.class);
            // ChannelIndex is the grid's current selection in the filtered list, while RecordedMap
            // carries the URL of the tapped sub-channel by its position in the group list.
            intent.putExtra("ChannelIndex", m_epgView.getSelectedChannelIndex());
            intent.putExtra("RecordedMap", Utils.makeStreamURL(TvGuideActivity.this, mainList.get(position).m_sStreamID));
            startActivityForResult(intent, AppConstants.REQUEST_LIVE_CODE);
        });

        dlg.show();
    }

    /**
     * Builds a context menu whose rows depend on the selection, then dispatches a tap by row
     * position. With a channel selected the rows are the favourite toggle, a reminder row when the
     * programme is already a reminder or starts later, a watch-from-beginning row for an archive
     * channel whose programme has started, then categories, enlarge and multiview; with no
     * selection only the last three rows appear.
     */
    private void showContextMenu() {
        LayoutInflater inflater_category = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater_category.inflate(R.layout.context_menu_dialog, null, false);
        final Dialog dlg = new Dialog(this, R.style.Theme_CustomDialog);
        dlg.setContentView(dialogLayout);
        ListView listViewCategory = dialogLayout.findViewById(R.id.ID_CONTEXT_MENU);
        ArrayList<String> arrCategoryIndex = new ArrayList<>();

        ChannelItem channelItem = null;
        boolean addReminder = false;
        int index = -1;
        ItemTopic itemTopic;
        if (m_epgView.getSelectedChannelIndex() > -1){
            channelItem = AppConstants.EPG_FILTERED_DATA.get(m_epgView.getSelectedChannelIndex());
            // The favourite row's label shows the action a tap will take on this channel's stream
            // ID.
            if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(channelItem.m_sStreamID)) {
                arrCategoryIndex.add(getString(R.string.remove_from_favorite));
            } else {
                arrCategoryIndex.add(getString(R.string.add_to_favorite));
            }

            // The programme under the cursor on the selected channel; its index comes from the
            // grid.
            itemTopic = channelItem.m_arrItemTopic.get(m_epgView.getSelectedTopicIndex());
            // Finds the first stored reminder that IsSameWith treats as this programme and keeps
            // its position for removal.
            for (int i  = 0; i < AppConstants.REMINDER_TOPIC_ARRAY.size(); i++){
                ItemTopic topicItem = AppConstants.REMINDER_TOPIC_ARRAY.get(i);
                if (topicItem.IsSameWith(itemTopic)) {
                    index = i;
                    break;
                }
            }

            // addReminder marks that a reminder entry (add or remove) sits at position 1
            if (index != -1) {
                addReminder = true;
                arrCategoryIndex.add(getString(R.string.remove_from_reminder));
            } else {
                // A new reminder is offered only for a programme whose start time is after the
                // current time.
                if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicStart.after(Utils.CurrentTime())) {
                    arrCategoryIndex.add(getString(R.string.add_to_reminder));
                    addReminder = true;
                }
            }
        }

        boolean startFromBeginning = false;
        if (channelItem != null) {
            // A catch-up row is offered only when m_sTVArchive is "1" and the selected programme
            // has already started.
            if (channelItem.m_sTVArchive.equals("1")) {
                itemTopic = channelItem.m_arrItemTopic.get(m_epgView.getSelectedTopicIndex());
                if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicStart.before(Utils.CurrentTime())) {
                    arrCategoryIndex.add(getString(R.string.watch_from_begining));
                    startFromBeginning = true;
                }
            }
        }
        arrCategoryIndex.add(getString(R.string.categories));
        arrCategoryIndex.add(getString(R.string.enlarge));
        arrCategoryIndex.add(getString(R.string.multiview));

        listViewCategory.setAdapter(new MainMenuAdapter(this,arrCategoryIndex));

        // Final copies of the row layout and reminder position for the click lambda, captured when
        // the menu was built.
        final boolean _addReminder = addReminder;
        final int _index = index;
        final boolean _startFromBeginning = startFromBeginning;
        final ChannelItem _channelItem = channelItem;
        listViewCategory.setOnItemClickListener((parent, view, position, id) -> {
            // Without a selected channel the rows are categories, enlarge and multiview at
            // positions 0, 1 and 2.
            if (_channelItem == null) {
                if (position == 0) {
                    showCategoryDialog();
                } else if (position == 1) {
                    //ResizeColumn
                    TvGuideActivity.this.m_epgView.updateEnlargeOption();

                } else if (position == 2) {
                    //MultiView
                    showMultiViewActivity();
                }
            } else {
                if (_addReminder) {
                    if (position == 0) {
                        // Toggles the channel's stream ID in the favourites set; onDestroy writes
                        // the set to preferences.
                        if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(_channelItem.m_sStreamID)) {
                            AppConstants.FAVORITE_CHANNEL_ARRAY.remove(_channelItem.m_sStreamID);
                        } else {
                            AppConstants.FAVORITE_CHANNEL_ARRAY.add(_channelItem.m_sStreamID);
                        }
                    } else if (position == 1) {
                        // Removes the reminder found when the menu was built, or adds the selected
                        // programme as a new one.
                        ItemTopic selectedTopic = _channelItem.m_arrItemTopic.get(m_epgView.getSelectedTopicIndex());
                        if (_index != -1){
                            AppConstants.REMINDER_TOPIC_ARRAY.remove(_index);
                        } else {
                            AppConstants.REMINDER_TOPIC_ARRAY.add(selectedTopic);
                        }
                    }

                    // With both the reminder and catch-up rows present the rest sit at 2 watch
                    // from the beginning, 3 categories, 4 enlarge and 5 multiview.
                    if (_startFromBeginning) {
                        if (position == 2) {
                            //Watch from the beginning
                            bIsStartFromBeginning = true;
                            // Reads bIsStartFromBeginning to pass the selected programme index to
                            // the player.
                            StartActivityFullScreen();
                        } else if (position == 3) {
                            showCategoryDialog();
                        } else if (position == 4) {
                            //ResizeColumn
                            TvGuideActivity.this.m_epgView.updateEnlargeOption();

                        } else if (position == 5) {
                            showMultiViewActivity();
                        }
                    } else {
                        // With a reminder row but no catch-up row, categories, enlarge and
                        // multiview sit at 2, 3 and 4.
                        if (position == 2) {
                            showCategoryDialog();
                        } else if (position == 3) {
                            //ResizeColumn
                            TvGuideActivity.this.m_epgView.updateEnlargeOption();
                        } else if (position == 4) {
                            //MultiView
                            showMultiViewActivity();
                        }
                    }
                } else {

                    // Without a reminder row the favourite toggle stays at 0 and every later row
                    // moves up one position.
                    if (position == 0) {
                        if (AppConstants.FAVORITE_CHANNEL_ARRAY.contains(_channelItem.m_sStreamID)) {
                            AppConstants.FAVORITE_CHANNEL_ARRAY.remove(_channelItem.m_sStreamID);
                        } else {
                            AppConstants.FAVORITE_CHANNEL_ARRAY.add(_channelItem.m_sStreamID);
                        }
                    }
                    if (_startFromBeginning) {
                        if (position == 1) {
                            //Watch from the beginning
                            bIsStartFromBeginning = true;
                            StartActivityFullScreen();
                        } else if (position == 2) {
                            showCategoryDialog();
                        } else if (position == 3) {
                            //ResizeColumn
                            TvGuideActivity.this.m_epgView.updateEnlargeOption();
                        } else if (position == 4) {
                            //MultiView
                            showMultiViewActivity();
                        }
                    } else {
                        // With neither optional row, categories, enlarge and multiview sit at 1, 2
                        // and 3.
                        if (position == 1) {
                            showCategoryDialog();
                        } else if (position == 2) {
                            //ResizeColumn
                            TvGuideActivity.this.m_epgView.updateEnlargeOption();
                        } else if (position == 3) {
                            //MultiView
                            showMultiViewActivity();
                        }
                    }
                }
            }
            // The menu closes after any tap, including rows that matched no branch.
            dlg.dismiss();
        });

        dlg.show();
    }

    /**
     * Opens the multiview screen with the current category under the "Category" extra.
     */
    private void showMultiViewActivity() {
        Intent intent = new Intent(TvGuideActivity.this, MultiViewActivity.class);
        intent.putExtra("Category", m_currentCategory);
        startActivity(intent);
    }

    @Override
    protected void initControl() {

        // The base class binds its own views first; the fields below come from this screen's
        // layout, including the inherited progress bar and player view.
        super.initControl();

        m_tvChannelNumber = findViewById(R.id.ID_CURRENT_CHANNEL_NUMBER);
        m_tvTopicName = findViewById(R.id.ID_CURRENT_TOPIC_NAME);
        m_tvTopicDateTime = findViewById(R.id.ID_CURRENT_TOPIC_DATE_TIME);
        m_tvTopicDescription = findViewById(R.id.ID_CURRENT_TOPIC_DESCRIPTION);
        m_tvCurrentTime = findViewById(R.id.ID_CURRENT_TIME);
        m_tvCurrentDate = findViewById(R.id.ID_CURRENT_DATE);
        m_tvExpirationDate = findViewById(R.id.ID_EXPIRATION_DATE);

        m_epgView = findViewById(R.id.epg);
        m_rlBottomMenu = findViewById(R.id.ID_RL_BOTTOM_MENU);
        progressBar = findViewById(R.id.pbProgress);
        playerView = findViewById(R.id.ID_HEAD_VIDEO_VIEW);
        // Key handling is enabled only once the views the listener uses are bound.
        m_bEnableKeyEvent = true;
    }

    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run()
        {
            setTimeInfo();
            // The next tick is scheduled after this update finishes, so the interval counts from
            // the end of each run.
            m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };

    /**
     * Posted on a long back press to redraw the grid through recalculateAndRedraw.
     */
    private Runnable runnableResetTimeLine = new Runnable() {
        @Override
        public void run(){
            if (m_epgView != null) {
                m_epgView.recalculateAndRedraw(false);
            }
        }
    };

    /**
     * Writes the clock as a 12-hour "hh:mm a" time and the date as "dd/MM" prefixed by an English
     * weekday abbreviation, so a Wednesday reads "Wed " followed by the day and month; both
     * formatters use the default locale.
     */
    private void setTimeInfo() {

        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm a");
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM");
        Calendar cal = Calendar.getInstance();

        String timeStr = formatTime.format(cal.getTime());
        String dateStr = formatDate.format(cal.getTime());
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // The weekday prefixes are fixed English text chosen from Calendar.DAY_OF_WEEK and do not
        // follow the device locale.
        if ( day == Calendar.SUNDAY){
            dateStr = "Sun " + dateStr;
        }else if( day== Calendar.MONDAY){
            dateStr = "Mon " + dateStr;
        }else if( day== Calendar.TUESDAY){
            dateStr = "Tue " + dateStr;
        }else if( day== Calendar.WEDNESDAY){
            dateStr = "Wed " + dateStr;
        }else if( day== Calendar.THURSDAY){
            dateStr = "Thu " + dateStr;
        }else if( day== Calendar.FRIDAY){
            dateStr = "Fri " + dateStr;
        }else if( day== Calendar.SATURDAY){
            dateStr = "Sat " + dateStr;
        }

        m_tvCurrentTime.setText(timeStr);
        m_tvCurrentDate.setText(dateStr);
    }

    /**
     * Digits typed so far for a direct channel jump; the jump runnable empties it after each
     * attempt.
     */
    private String channelNumber = "";
    /**
     * Delays the channel jump so that several digits can be typed before it runs.
     */
    private Handler handler = new Handler();

    /**
     * Runs one second after the last digit. It takes the category of the first channel in EPGDATA
     * whose number matches the typed text, or all channels when none does, filters to it, then
     * selects and plays the first matching channel in the filtered list. Typing 1 then 2 within a
     * second looks up channel "12".
     */
    private Runnable runnable =  new Runnable() {
        @Override
        public void run() {
            String currentCategory = getString(R.string.all_channels);
            for (ChannelItem ch: AppConstants.EPGDATA ) {
                if (ch.m_sTvNum.equals(channelNumber)){
                    currentCategory = ch.m_sCategory_ID;
                    break;
                }
            }

            // Filtering first makes sure the channel is in EPG_FILTERED_DATA, so i below is a
            // valid grid index; some category IDs also open their sports picker here.
            filterChannel(currentCategory);

            // i tracks the position in the filtered list and grows only past channels that do not
            // match.
            int i = 0;
            for (ChannelItem ch: AppConstants.EPG_FILTERED_DATA) {

                if (ch.m_sTvNum.equals(channelNumber)){
                    if (m_epgView != null) {
                        m_epgView.setCurrentChannel(i);
                    }
                    streamUrl = Utils.makeStreamURL(TvGuideActivity.this, AppConstants.EPG_FILTERED_DATA.get(i).m_sStreamID);
                    initializePlayer();
                    break;
                } else {
                    i++;
                }
            }
            // The buffer is emptied whether or not a channel matched, so the next digit starts a
            // new number.
            channelNumber = "";
            updateSelectedTopicInfo();
        }
    };

    /**
     * Installs one key listener on the guide's root view that handles digit entry, grid
     * navigation, selection, back and menu keys.
     */
    private void SetKeyListener(){
        View.OnKeyListener m_OnKeyListener = (v, keyCode, event) -> {
            // Returning true consumes the key, so no other handler sees it while keys are
            // disabled.
            if (!m_bEnableKeyEvent)
                return true;

            int key = event.getKeyCode();
            switch (key) {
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
                    // Digits act only on key release; the press is consumed so it is not passed
                    // on.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    // Drops the pending jump so each new digit restarts the one-second wait.
                    handler.removeCallbacks(runnable);

                    // KEYCODE_0 to KEYCODE_9 are consecutive, so the offset from KEYCODE_0 is the
                    // digit. For example, KEYCODE_5 appends "5".
                    channelNumber += String.valueOf(event.getKeyCode() - KeyEvent.KEYCODE_0);
                    m_tvChannelNumber.setText(channelNumber);
                    handler.postDelayed(runnable, 1000);

                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    // Navigation acts on key-down, so the repeated down events of a held key keep
                    // moving the cursor.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }

                    // With an empty filtered list there is nothing to move through, so the key is
                    // consumed and ignored.
                    if (AppConstants.EPG_FILTERED_DATA.size() == 0) {
                        return true;
                    }
                    m_epgView.processKeyEvent(event.getKeyCode(), event);
                    updateSelectedTopicInfo();
                    return true;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // A held centre key opens the context menu on its long-press down event; a
                    // short press acts only on release.
                    if (event.isLongPress() && event.getAction() == KeyEvent.ACTION_DOWN) {
                        showContextMenu();
                        return true;
                    }
                    if (!event.isLongPress() && event.getAction() == KeyEvent.ACTION_UP) {
                        int selectedChannelIndex = m_epgView.getSelectedChannelIndex();
                        // Nothing happens when no channel is selected.
                        if (selectedChannelIndex < 0) return true;
                        ChannelItem channel = AppConstants.EPG_FILTERED_DATA.get(m_epgView.getSelectedChannelIndex());
                        // Routes the selected channel the same way as a tap on a channel in the
                        // grid.
                        if (AppConstants.MLBCHANNEL.contains(channel)) {
                            showGroupChannelMenu(GROUP_CHANNEL_KIND.MLB_CHANNEL);
                        } else if (AppConstants.NBACHANNEL.contains(channel)) {
                            showGroupChannelMenu(GROUP_CHANNEL_KIND.NBA_CHANNEL);
                        } else if (AppConstants.NFLCHANNEL.contains(channel)) {
                            showGroupChannelMenu(GROUP_CHANNEL_KIND.NFL_CHANNEL);
                        } else if (AppConstants.NHLCHANNEL.contains(channel)) {
                            showGroupChannelMenu(GROUP_CHANNEL_KIND.NHL_CHANNEL);
                        } else if (AppConstants.PPVCHANNEL.contains(channel)) {
                            showGroupChannelMenu(GROUP_CHANNEL_KIND.PPV_CHANNEL);
                        } else if (AppConstants.EPLCHANNEL.contains(channel)) {
                            showGroupChannelMenu(GROUP_CHANNEL_KIND.EPL_CHANNEL);
                        } else {
                            StartActivityFullScreen();
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_BACK:

                    // Back held longer than 1000 ms redraws the grid's timeline instead of leaving
                    // the screen.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getEventTime() - event.getDownTime() > 1000) {
                        m_resetTimelineHandler.post(runnableResetTimeLine);
                        return true;
                    }

                    // A short back press clears the selected programme's m_bIsSelected flag in the
                    // shared data before leaving, so that flag is not left set for the next visit.
                    if (event.getAction() == KeyEvent.ACTION_UP && event.getEventTime() - event.getDownTime() < 1000) {
                        if (m_epgView.getSelectedChannelIndex() > -1) {
                            AppConstants.EPG_FILTERED_DATA.get(m_epgView.getSelectedChannelIndex()).m_arrItemTopic.get(m_epgView.getSelectedTopicIndex()).m_bIsSelected = false;
                        }
                        finish();
                    }
                    return true;

                case KeyEvent.KEYCODE_MENU:
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    showContextMenu();
                    // Returns false after opening the menu, so the menu key is reported as not
                    // consumed.
                    return false;
            }

            // Keys not listed here are not consumed and pass on to other handlers.
            return false;
        };

        // Makes the guide's root view focusable and keeps the soft keyboard hidden, so remote keys
        // reach the listener set below.
        findViewById(R.id.activity_guide).getRootView().clearFocus();
        findViewById(R.id.activity_guide).setFocusable(true);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        findViewById(R.id.activity_guide).setOnKeyListener(m_OnKeyListener);
    }

    /**
     * Starts LivePlayerActivity for the selected channel with REQUEST_LIVE_CODE.
     * WatchFromBeginning carries the selected programme index when catch-up was chosen, and -1
     * otherwise.
     */
    private void StartActivityFullScreen(){
        if (m_epgView == null) return;
        int selectedChannelIndex = m_epgView.getSelectedChannelIndex();
        if (selectedChannelIndex > -1) {
            streamUrl = Utils.makeStreamURL(TvGuideActivity.this, AppConstants.EPG_FILTERED_DATA.get(m_epgView.getSelectedChannelIndex()).m_sStreamID);

            Intent intent = new Intent(TvGuideActivity.this, LivePlayerActivity.class);
            intent.putExtra("ChannelIndex", selectedChannelIndex);
            if (bIsStartFromBeginning) {
                intent.putExtra("WatchFromBeginning", m_epgView.getSelectedTopicIndex());
            } else {
                intent.putExtra("WatchFromBeginning", -1);
            }

            startActivityForResult(intent, AppConstants.REQUEST_LIVE_CODE);

            // The flag is cleared only after a launch, so the next plain play starts live.
            bIsStartFromBeginning = false;
        }
    }

    /**
     * Fills the header from the grid's current channel and programme, leaving it as it was when
     * the list is empty or either selection index is negative.
     */
    @SuppressLint("SetTextI18n")
    private void updateSelectedTopicInfo() {
        if (m_epgView == null || AppConstants.EPG_FILTERED_DATA.size() == 0) return;

        int channelIndex = m_epgView.getSelectedChannelIndex();

        if (channelIndex < 0) return;

        ChannelItem channelItem = AppConstants.EPG_FILTERED_DATA.get(channelIndex);

        int topicIndex = m_epgView.getSelectedTopicIndex();
        if (topicIndex <  0) return;

        m_tvChannelNumber.setText(channelItem.m_sTvNum);

        // The programme index comes from the grid, so it must refer to this channel's
        // m_arrItemTopic.
        ItemTopic itemTopic = channelItem.m_arrItemTopic.get(topicIndex);
        m_tvTopicName.setText(itemTopic.m_sTitle);


        // With both times present the line reads "dd MMM, EEEE hh:mm a - hh:mm a"; a programme
        // missing either time shows an empty line.
        if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicEnd != null) {

            String dateOfWeek = (String) DateFormat.format("EEEE", itemTopic.m_dateTopicStart);
            String day          = (String) DateFormat.format("dd",   itemTopic.m_dateTopicStart); // 20
            String monthString  = (String) DateFormat.format("MMM",  itemTopic.m_dateTopicStart); // Jun
            @SuppressLint("SimpleDateFormat") SimpleDateFormat time = new SimpleDateFormat("hh:mm a");

            String str = day + " " +  monthString + ", " + dateOfWeek + " " + time.format(itemTopic.m_dateTopicStart) +" - " + time.format(itemTopic.m_dateTopicEnd);
            m_tvTopicDateTime.setText(str);
        } else {
            m_tvTopicDateTime.setText("");
        }

        // The description is set even when the time line is blank.
        m_tvTopicDescription.setText(itemTopic.m_sDescription);
    }
}
