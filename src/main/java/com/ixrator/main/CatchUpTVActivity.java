/*
 * Screen that lets the user browse past programmes in three levels: two category panels, then the
 * channels in the chosen category, then one channel's programmes grouped by day under date tabs.
 * All filtering reads the static AppConstants.EPG_CATCH_UP_DATA and the timestamp taken in
 * onCreate. The two filtered lists are the same objects the adapters hold, so they are cleared and
 * refilled in place and the adapters notified. Back steps up one level at a time, and tapping a
 * programme builds a catch-up URL and opens the player activity.
 */
package com.ixrator.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrator.R;
import com.ixrator.adapter.CatchUpChannelAdapter;
import com.ixrator.adapter.CatchUpEpgAdapter;
import com.ixrator.model.ArrayChannelItem;
import com.ixrator.model.ArrayItemTopic;
import com.ixrator.model.ChannelItem;
import com.ixrator.model.ItemTopic;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class CatchUpTVActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    /**
     * 0 means the US panel was chosen and 1 the sports panel; back uses it to return focus to that
     * panel.
     */
    private int currentId;
    /**
     * Taken once, so a programme that ends while the screen is open only appears once the activity
     * is recreated.
     */
    private Date currentTime;
    
    // CONTROL
    private LinearLayout llUs;
    private LinearLayout llSports;
    private LinearLayout llEpgLayout;
    
    private TabLayout tabLayout;
    
    private ListView lvChannelView;
    private ListView lvEpgView;
    
    private CatchUpChannelAdapter catchUpChannelAdapter;
    private CatchUpEpgAdapter catchUpEpgAdapter;
    /**
     * Handed to the adapter in initControl; replacing the object instead of mutating it would
     * leave the adapter showing the old list.
     */
    private ArrayChannelItem filteredChannelItem = new ArrayChannelItem();
    private ArrayItemTopic filteredEpgItem = new ArrayItemTopic();
    
    /**
     * Set by a channel click and read by filterDate and by the programme click.
     */
    private ChannelItem selectedChannelItem;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup_tv);
        currentId = 0;
        // Must be set before initControl, whose counting and first filterCategory call compare
        // against it.
        currentTime = Utils.CurrentTime();
        
        initControl();
        
        setEventListener();
    }
    
    @Override
    public void onBackPressed() {
        // Levels are unwound in order: programme list to channel list, channel list to category
        // panels, and only then does the activity close.
        if (llEpgLayout.getVisibility() == View.VISIBLE)
        {
            llEpgLayout.setVisibility(View.GONE);
            lvChannelView.setVisibility(View.VISIBLE);
        }
        else if (lvChannelView.getVisibility() == View.VISIBLE)
        {
            lvChannelView.setVisibility(View.GONE);
            llUs.setVisibility(View.VISIBLE);
            llSports.setVisibility(View.VISIBLE);
            if (currentId == 0) {
                llUs.requestFocus();
            } else {
                llSports.requestFocus();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }
    
    private void initControl()
    {
        // Initiate Control
        llUs = findViewById(R.id.ID_CATEGORY_US_ENTERTAINMENT);
        llSports = findViewById(R.id.ID_CATEGORY_SPORTS);
        
        TextView tvUsCount = findViewById(R.id.ID_TEXT_COUNT_US);
        TextView tvSportsCount = findViewById(R.id.ID_TEXT_COUNT_SPORTS);
        
        llEpgLayout = findViewById(R.id.ID_LL_EPG_LAYOUT);
        
        lvChannelView = findViewById(R.id.ID_CHANNLE_LIST);
        lvEpgView = findViewById(R.id.ID_EPG_LIST);
        
        tabLayout = findViewById(R.id.ID_TAB_DATE);
        
        // Date tabs start empty; they are only built when a channel is picked.
        tabLayout.removeAllTabs();
        
        // Set Count of Channel
        int counUS = 0;
        int countSport = 0;
        for (ChannelItem channelItem : AppConstants.EPG_CATCH_UP_DATA) {
            // A channel whose only topic has no start time has no schedule to replay, so it is
            // neither counted nor listed.
            if (channelItem.m_arrItemTopic.size() == 1 && channelItem.m_arrItemTopic.get(0).m_dateTopicStart == null)
                continue;
            
            // The channel is skipped while its first topic has not finished yet. filterCategory
            // applies the same checks, so the counts match the lists it builds.
            if (channelItem.m_arrItemTopic.get(0).m_dateTopicEnd.after(currentTime))
                continue;
            
            // Category "3" feeds the US count and "5" the sports count; channels in any other
            // category are ignored here.
            if (channelItem.m_sCategory_ID != null && channelItem.m_sCategory_ID.equals("3")) {
                counUS ++;
            } else if (channelItem.m_sCategory_ID != null && channelItem.m_sCategory_ID.equals("5")) {
                countSport ++;
            }
        }
        
        tvUsCount.setText(String.valueOf(counUS));
        tvSportsCount.setText(String.valueOf(countSport));
        
        // Set Channel View
        catchUpChannelAdapter = new CatchUpChannelAdapter(CatchUpTVActivity.this, filteredChannelItem);
        lvChannelView.setAdapter(catchUpChannelAdapter);
        
        // Set Epg View
        catchUpEpgAdapter = new CatchUpEpgAdapter(CatchUpTVActivity.this, filteredEpgItem);
        // The US category is filtered once up front, so the channel list has content even before a
        // panel is clicked.
        lvEpgView.setAdapter(catchUpEpgAdapter);
        
        // Filter Category US
        filterCategory(0);
    }
    
    private void setEventListener()
    {
        // Both panels get the same handler, so it looks up both logo ids and swaps whichever
        // exists between the active and normal icon along with the background.
        llUs.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
            {
                v.setBackgroundColor(getResources().getColor(R.color.item_back_selected_color));
                if (v.findViewById(R.id.ID_LOGO_US) != null)
                    ((ImageView)v.findViewById(R.id.ID_LOGO_US)).setImageResource(R.drawable.tv_active);
                else if (v.findViewById(R.id.ID_LOGO_SPORTS) != null)
                    ((ImageView)v.findViewById(R.id.ID_LOGO_SPORTS)).setImageResource(R.drawable.tv_active);
            }
            else
            {
                v.setBackgroundColor(getResources().getColor(R.color.topic_panel_back));
                if (v.findViewById(R.id.ID_LOGO_US) != null)
                    ((ImageView)v.findViewById(R.id.ID_LOGO_US)).setImageResource(R.drawable.tv);
                else if (v.findViewById(R.id.ID_LOGO_SPORTS) != null)
                    ((ImageView)v.findViewById(R.id.ID_LOGO_SPORTS)).setImageResource(R.drawable.tv);
            }
        });
        llSports.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
            {
                v.setBackgroundColor(getResources().getColor(R.color.item_back_selected_color));
                if (v.findViewById(R.id.ID_LOGO_US) != null)
                    ((ImageView)v.findViewById(R.id.ID_LOGO_US)).setImageResource(R.drawable.tv_active);
                else if (v.findViewById(R.id.ID_LOGO_SPORTS) != null)
                    ((ImageView)v.findViewById(R.id.ID_LOGO_SPORTS)).setImageResource(R.drawable.tv_active);
            }
            else
            {
                v.setBackgroundColor(getResources().getColor(R.color.topic_panel_back));
                if (v.findViewById(R.id.ID_LOGO_US) != null)
                    ((ImageView)v.findViewById(R.id.ID_LOGO_US)).setImageResource(R.drawable.tv);
                else if (v.findViewById(R.id.ID_LOGO_SPORTS) != null)
                    ((ImageView)v.findViewById(R.id.ID_LOGO_SPORTS)).setImageResource(R.drawable.tv);
            }
        });
        
        // Filtering happens before the list becomes visible, so it never shows the other
        // category's channels.
        llUs.setOnClickListener(v -> {
            filterCategory(0);
            // Hide US & Sports
            llUs.setVisibility(View.GONE);
            llSports.setVisibility(View.GONE);
            // Show Channel List
            lvChannelView.setVisibility(View.VISIBLE);
        });
        
        llSports.setOnClickListener(v -> {
            filterCategory(1);
            // Hide US & Sports
            llUs.setVisibility(View.GONE);
            llSports.setVisibility(View.GONE);
            // Show Channel List
            lvChannelView.setVisibility(View.VISIBLE);
        });
        
        // Builds one tab per calendar day on which a topic started before currentTime. The loop
        // stops at the first future start, and a day is compared only with the previous tab, so
        // both rely on topics being ordered by start time; for example two topics on one day and
        // one on the next give two tabs.
        lvChannelView.setOnItemClickListener((adapterView, view, i, l) -> {
            tabLayout.removeAllTabs();
            // The tab text doubles as the key filterDate matches on, so this pattern must stay
            // identical to the one in filterDate.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
            selectedChannelItem = filteredChannelItem.get(i);

            String lastDate = null;
            Date firstDate = null;
            for (ItemTopic itemTopic : selectedChannelItem.m_arrItemTopic) {
                if (itemTopic.m_dateTopicStart == null)
                    continue;

                if (itemTopic.m_dateTopicStart.after(currentTime))
                    break;

                String curDate = simpleDateFormat.format(itemTopic.m_dateTopicStart);
                if (lastDate != null && lastDate.equals(curDate))
                    continue;

                if (lastDate == null)
                    firstDate = itemTopic.m_dateTopicStart;

                lastDate = curDate;
                tabLayout.addTab(tabLayout.newTab().setText(curDate));
            }
            
            // Filter by the first date
            if (firstDate != null) {
                filterDate(simpleDateFormat.format(firstDate));
            }
            
            // Hide Channel List
            lvChannelView.setVisibility(View.GONE);
            
            // Show EPG List
            llEpgLayout.setVisibility(View.VISIBLE);
        });

        // The URL is built from the channel's stream id and the programme's start and end times.
        lvEpgView.setOnItemClickListener((adapterView, view, position, l) -> {
            String catchupURL = Utils.makeCatchUpTVURL(CatchUpTVActivity.this,
                    selectedChannelItem.m_sStreamID,
                    filteredEpgItem.get(position).m_dateTopicStart,
                    filteredEpgItem.get(position).m_dateTopicEnd);

            Intent epgCatchUpIntent = new Intent(CatchUpTVActivity.this, CatchUpTVPlayerActivity.class);
            epgCatchUpIntent.putExtra("streamUrl", catchupURL);
            epgCatchUpIntent.putExtra("videoName", filteredEpgItem.get(position).m_sTitle);
            epgCatchUpIntent.putExtra("catchUpIndex", position);
            // The player reads the selected channel and programme list from these static fields;
            // catchUpIndex is the position within that list. The list object itself is stored, so
            // later filtering on this screen changes what it holds.
            AppConstants.currentCatchUpItem = selectedChannelItem;
            AppConstants.currentCatchUpList = filteredEpgItem;

            startActivity(epgCatchUpIntent);
        });
        
        // Only selection matters: picking a date tab refills the programme list for that day.
        tabLayout.addOnTabSelectedListener(this);
    }
    
    /**
     * Rebuilds filteredChannelItem for a category: 0 keeps category "3" and any other id keeps
     * "5", after the same schedule checks used for the counts. The adapter is notified right after
     * the clear so it never holds stale positions while the list is refilled.
     */
    private void filterCategory(int id)
    {
        currentId = id;
        
        // Clear
        filteredChannelItem.clear();
        catchUpChannelAdapter.notifyDataSetChanged();
        
        // Filter Category
        for (ChannelItem channelItem : AppConstants.EPG_CATCH_UP_DATA) {
            if (channelItem.m_arrItemTopic.size() == 1 && channelItem.m_arrItemTopic.get(0).m_dateTopicStart == null)
                continue;
            
            if (channelItem.m_arrItemTopic.get(0).m_dateTopicEnd.after(currentTime))
                continue;
            
            if (id == 0) {
                if (channelItem.m_sCategory_ID != null && channelItem.m_sCategory_ID.equals("3")) {
                    filteredChannelItem.add(channelItem);
                }
            } else {
                if (channelItem.m_sCategory_ID != null && channelItem.m_sCategory_ID.equals("5")) {
                    filteredChannelItem.add(channelItem);
                }
            }
        }
        
        catchUpChannelAdapter.notifyDataSetChanged();
    }
    
    /**
     * Keeps the selected channel's topics whose start time formats to the same day string as the
     * tab. With no channel selected the list is left empty.
     */
    private void filterDate(String curDate)
    {
        // Clear
        filteredEpgItem.clear();
        catchUpEpgAdapter.notifyDataSetChanged();
        
        // Filter Epg
        if (selectedChannelItem != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
            for (ItemTopic itemTopic : selectedChannelItem.m_arrItemTopic) {
                if (itemTopic.m_dateTopicStart != null && curDate.equals(simpleDateFormat.format(itemTopic.m_dateTopicStart))) {
                    filteredEpgItem.add(itemTopic);
                }
            }
        }
        
        catchUpEpgAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Every tab is created with a date string, so the text is never expected to be null.
        String text = Objects.requireNonNull(tab.getText()).toString();
        filterDate(text);
    }
    
    /**
     * Leaving or reselecting a tab needs no refresh, because onTabSelected already filtered for
     * the current tab.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    
    }
    
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    
    }
}
