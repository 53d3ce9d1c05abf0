/*
 * Draws a scrollable TV programme grid on one canvas: a pinned column of channel cells on the
 * left, a pinned time bar on top, one row of programme blocks per channel laid out along a time
 * axis, and a bar marking the current time. Times map to x through mTimeOffset and
 * mMillisPerPixel, and channels map to y through fixed row slots. onDraw first recomputes the
 * visible time window from the scroll position, then draws channels, events, the time bar and the
 * time line in that order. Gestures, D-pad keys and taps all change the shared selection
 * (m_iSelectedChannel, m_iSelectedTopic and each topic's m_bIsSelected flag), scroll the grid so
 * the choice is visible and report clicks to an EPGClickListener. Data given through setEPGData
 * gets its scroll limits and selection only when recalculateAndRedraw runs, which onSizeChanged
 * also triggers.
 */
package com.ixrator.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.ixrator.R;
import com.ixrator.model.ArrayChannelItem;
import com.ixrator.model.ArrayItemTopic;
import com.ixrator.model.ChannelItem;
import com.ixrator.model.ItemTopic;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Calendar;
import java.util.Date;

/**
 * A ViewGroup with no children: every element is painted in onDraw, and onLayout does nothing.
 */
public class EPGView extends ViewGroup {

    /**
     * Turns raw touches from onTouchEvent into the callbacks of OnGestureListener below.
     */
    private final GestureDetector mGestureDetector;
    /**
     * Holds fling state; onDraw polls it each frame and scrolls to its current position, so a
     * fling advances only while frames keep being drawn.
     */
    private final Scroller mScroller;
    /**
     * Scratch rectangles reused on every frame so that onDraw does not allocate; each draw method
     * overwrites all four sides before use, and mMeasuringRect is shared by text measuring and the
     * hit-area helpers, so its contents last only until the next such call.
     */
    private final Rect mDrawingRect, mClipRect, mMeasuringRect;
    private final Paint mPaint;
    /**
     * Index of the selected channel and of the selected topic within it, -1 meaning nothing is
     * selected; the matching topic's m_bIsSelected flag is kept in step by clearing the old flag
     * before each change.
     */
    private int m_iSelectedChannel, m_iSelectedTopic;
    /**
     * True only while a vertical key move runs selectTopicByTime, where it stops horizontal
     * scrolling if the newly selected topic already lies in the visible time window.
     */
    private boolean m_bIsScrollLocked;
    /**
     * When set, the selected channel's row grows by two extra row slots to show the topic detail
     * panel, and every row below it moves down by the same amount; stored in shared preferences
     * under "Enlarge".
     */
    private boolean m_bIsEnlarge;
    
    private final int mTimeBarHeight;
    private final int mTimeBarTextSize;
    private final int mTimeBarLineWidth;
    private final int mTimeBarLineColor;
    
    /**
     * Full width of the pinned left column: the channel number part plus the logo area.
     */
    private final int mChannelLayoutWidth;
    private final int mChannelNumberWidth;
    private final int mChannelLayoutHeight;
    private final int mChannelLayoutPadding;
    private final int mChannelLayoutMargin;
    private final int mChannelLayoutBackground;

    private final int mEventLayoutTextColor;
    private final int mEventLayoutTextSize;
    private final int mEventLayoutBackgroundCurrent;
    private final int mEventLayoutBackground;

    private final int mResetButtonSize;
    private final int mResetButtonMargin;
    
    /**
     * The scrollable time axis starts DAYS_BACK_MILLIS before the moment resetBoundaries runs and
     * extends DAYS_FORWARD_MILLIS after it; HOURS_IN_VIEWPORT_MILLIS is the span fitted into the
     * event area and so sets the zoom.
     */
    public static final int DAYS_BACK_MILLIS = 259200000;
    public static final int DAYS_FORWARD_MILLIS = 259200000;
    public static final int HOURS_IN_VIEWPORT_MILLIS = 7200000;
    /**
     * Distance in time between the labels of the time bar.
     */
    public static final int TIME_LABEL_SPACING_MILLIS = 30*60*1000;
    
    /**
     * Times at the left and right edges of the view, recomputed from the scroll position at the
     * start of each onDraw and used for the visibility tests.
     */
    private long mTimeLowerBoundary;
    private long mTimeUpperBoundary;
    /**
     * mTimeOffset is the time at pixel zero of the time axis; mMillisPerPixel is the integer scale
     * between time and pixels.
     */
    private long mTimeOffset;
    private long mMillisPerPixel;
    /**
     * Largest scroll offsets allowed; gestures and flings clamp between 0 and these values.
     */
    private int mMaxHorizontalScroll;
    private int mMaxVerticalScroll;

    /**
     * A Handler built without a Looper binds to the thread that creates the view, so the periodic
     * redraw runs on that thread.
     */
    private Handler timeLineHandler =  new Handler();
    /**
     * Redraws every 5 seconds so the current-time bar moves, and reschedules itself each run while
     * the view is in a window.
     */
    private Runnable runnableTimeLineUpdate = new Runnable()
    {
        @Override
        public void run() {
            redraw();
            timeLineHandler.postDelayed(runnableTimeLineUpdate,5*1000);
        }
    };
    
    private EPGClickListener mClickListener;
    /**
     * Channels in display order, each holding its topics; drawEvents and getNearestTopicItem rely
     * on topics being in ascending start order.
     */
    private ArrayChannelItem epgData           = null;
    
    public EPGView(final Context context) {
        this(context, null);
    }

    public EPGView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    @SuppressWarnings("deprecation")
    public EPGView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        
        // ViewGroup skips onDraw by default; clearing this flag makes the canvas drawing in onDraw
        // run.
        setWillNotDraw(false);
        
        // Runs before the dimension fields below are assigned, so they read as 0 here and the view
        // width is still 0; the real scale and time bounds come later when onSizeChanged calls
        // recalculateAndRedraw.
        resetBoundaries();
        
        mDrawingRect     = new Rect();
        mClipRect        = new Rect();
        mMeasuringRect   = new Rect();
        mPaint           = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGestureDetector = new GestureDetector(context, new OnGestureListener());

        mScroller = new Scroller(context);
        // A higher friction makes flings slow down and stop sooner.
        mScroller.setFriction(0.2f);

        mChannelLayoutMargin = getResources().getDimensionPixelOffset(R.dimen.pad_2dp);
        mChannelLayoutPadding = getResources().getDimensionPixelSize(R.dimen.pad_5dp);
        mChannelNumberWidth  = getResources().getDimensionPixelOffset(R.dimen.img_size_70dp);
        mChannelLayoutHeight = getResources().getDimensionPixelSize(R.dimen.img_size_45dp);
        mChannelLayoutWidth = mChannelNumberWidth + getResources().getDimensionPixelSize(R.dimen.img_size_170dp);
        mChannelLayoutBackground = getResources().getColor(R.color.item_back_color);
        
        mEventLayoutBackground = getResources().getColor(R.color.item_back_color);
        mEventLayoutBackgroundCurrent = getResources().getColor(R.color.item_back_selected_color);
        mEventLayoutTextColor = Color.WHITE;
        mEventLayoutTextSize = getResources().getDimensionPixelSize(R.dimen.font_15sp);

        mTimeBarHeight   = getResources().getDimensionPixelSize(R.dimen.time_bar_height);
        mTimeBarTextSize = getResources().getDimensionPixelSize(R.dimen.font_15sp);
        mTimeBarLineWidth = getResources().getDimensionPixelSize(R.dimen.img_size_45dp);
        mTimeBarLineColor = getResources().getColor(R.color.timeline_stick);
        mResetButtonSize = getResources().getDimensionPixelSize(R.dimen.img_size_25dp);
        mResetButtonMargin = getResources().getDimensionPixelSize(R.dimen.margin_15dp);

        m_iSelectedChannel = -1;
        m_iSelectedTopic = -1;
        m_bIsScrollLocked = false;
        // The preference holds the text of a boolean; Boolean.valueOf returns true only for "true"
        // ignoring case, so any other stored text means not enlarged.
        m_bIsEnlarge = Boolean.valueOf(Utils.getSharePreferenceValue(context, "Enlarge", String.valueOf(false)));
        
        setKeyListener();
        // Starts the five-second redraw chain that keeps the current-time bar moving.
        timeLineHandler.postDelayed(runnableTimeLineUpdate,5*1000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a single chain of reschedules alive when the view is attached after
        // the constructor already posted one.
        timeLineHandler.removeCallbacks(runnableTimeLineUpdate);
        timeLineHandler.postDelayed(runnableTimeLineUpdate,5*1000);
    }

    // A view out of its window has no time bar to move.
    @Override
    protected void onDetachedFromWindow() {
        timeLineHandler.removeCallbacks(runnableTimeLineUpdate);
        super.onDetachedFromWindow();
    }

    /**
     * Nothing to place: the view has no children.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // With no channels nothing is drawn, not even the time bar.
        if( epgData != null && epgData.size() > 0 )
        {
            // getXFrom(getTimeFrom(x)) equals x plus the channel column and two margins, so the
            // lower bound is the time at the left edge of the event area and the upper bound lies
            // that same distance past the view's right edge.
            mTimeLowerBoundary = getTimeFrom(getScrollX());
            mTimeUpperBoundary = getTimeFrom(getScrollX() + getWidth());

            // Covers the visible part of the content in content coordinates, since the canvas
            // handed to onDraw is already translated by the scroll offset.
            final Rect drawingRect = mDrawingRect;
            drawingRect.left   = getScrollX();
            drawingRect.top    = getScrollY();
            drawingRect.right  = drawingRect.left + getWidth();
            drawingRect.bottom = drawingRect.top + getHeight();

            // Later layers paint over earlier ones: the time bar covers event rows scrolled under
            // it, and the time line crosses everything.
            drawChannelListItems(canvas, drawingRect);
            drawEvents(canvas, drawingRect);
            drawTimebar(canvas, drawingRect);
            drawTimeLine(canvas, drawingRect);
            // Each frame moves to the scroller's next position, and scrollTo invalidates, which
            // brings the next onDraw until the fling ends.
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            }
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes are only known from here on, so scale, scroll limits and selection are rebuilt
        // now.
        recalculateAndRedraw(false);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The detector returns true on ACTION_DOWN because onDown does, which keeps the rest of
        // the gesture coming to this view.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * -1 when nothing is selected.
     */
    public int getSelectedChannelIndex(){
        return m_iSelectedChannel;
    }
    
    public int getSelectedTopicIndex(){
        return m_iSelectedTopic;
    }
    
    /**
     * Moves the selection with the D-pad or media keys on key down only and returns true when the
     * key was handled. Up and down wrap around the channel list and keep roughly the same time
     * column; left and right step through the current channel's topics without wrapping. Each
     * handled key reads the current selection indexes, so both must be valid, not -1, beforehand.
     */
    public boolean processKeyEvent(int iKeyCode, KeyEvent event)
    {
        Date date = null;
        if ((iKeyCode == KeyEvent.KEYCODE_DPAD_DOWN || iKeyCode == KeyEvent.KEYCODE_MEDIA_NEXT) && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Remembers the start of the topic being left so the next channel selects the topic
            // running at that time.
            if (epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart != null) date = new Date(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime());
            epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
            
            m_iSelectedChannel ++;
            // Wraps from the last channel to the first.
            if (m_iSelectedChannel > epgData.size() - 1){
                m_iSelectedChannel = 0;
            }

            // If the old topic had no start, or its start lies left of the event area, the time at
            // the left edge is used instead, so the new selection does not jump back off screen.
            // Example: the old topic started at 09:00 but the view shows from 10:00, so the next
            // channel's topic running at 10:00 is chosen.
            if (date == null || getXFrom(date.getTime()) < getScrollX() + mChannelLayoutWidth)
            {
                if (date == null)
                    date = new Date();
                date.setTime(getTimeFrom(getScrollX()));
            }

            // Locking keeps the horizontal position when the found topic is already in the time
            // window, so only the vertical scroll follows the move.
            m_bIsScrollLocked = true;
            selectTopicByTime(date);
            m_bIsScrollLocked = false;
        }
        else if ((iKeyCode == KeyEvent.KEYCODE_DPAD_UP || iKeyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart != null) date = new Date(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime());
            epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
            
            m_iSelectedChannel -- ;
            if (m_iSelectedChannel < 0){
                // Wraps from the first channel to the last.
                m_iSelectedChannel = epgData.size() - 1;
            }

            if (date == null || getXFrom(date.getTime()) < getScrollX() + mChannelLayoutWidth)
            {
                if (date == null)
                    date = new Date();
                date.setTime(getTimeFrom(getScrollX()));
            }
           
            m_bIsScrollLocked = true;
            selectTopicByTime(date);
            m_bIsScrollLocked = false;
        }
        else if (iKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Steps tentatively; the step is undone below when it would run past the last topic or
            // the channel has a single topic.
            m_iSelectedTopic++;
            if (m_iSelectedTopic < epgData.get(m_iSelectedChannel).m_arrItemTopic.size() && epgData.get(m_iSelectedChannel).m_arrItemTopic.size() > 1)
            {
                epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic - 1).m_bIsSelected = false;
                // With topics in ascending start order, searching by the new topic's own start
                // finds that same index again, and selectTopicByTime then sets its flag and
                // scrolls. A topic without a start passes the null date, which makes the search
                // use the current time.
                selectTopicByTime(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart != null ? new Date(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime()) : date);
            }
            else {
                m_iSelectedTopic--;
            }
        }
        else if (iKeyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            m_iSelectedTopic--;
            if (m_iSelectedTopic > -1 && epgData.get(m_iSelectedChannel).m_arrItemTopic.size() > 1)
            {
                epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic + 1).m_bIsSelected = false;
                selectTopicByTime(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart != null ? new Date(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime()) : date);
            }
            else {
                // Already at the first topic: stay on it.
                m_iSelectedTopic = 0;
            }
        }
        else {
            // Not a key this view handles.
            return false;
        }
        return true;
    }
    
    public void setKeyListener(){
        View.OnKeyListener listener = (View v, int keyCode, KeyEvent event) -> processKeyEvent(keyCode, event);
    }
    
    /**
     * Returns the index of the last topic in the selected channel starting at or before date, or
     * at or before the current time when date is null; 0 when date precedes the first start or the
     * first topic has neither start nor end, and -1 when the channel has no topics. Example with
     * starts 10:00, 11:00, 12:00: 11:30 gives 1, 11:00 gives 1 through the exact-match return,
     * 09:00 gives 0, and 13:00 gives 2 through the final return.
     */
    private int getNearestTopicItem(Date date) {
        if (epgData.get(m_iSelectedChannel).m_arrItemTopic.size() <= 0) return -1;
        ArrayItemTopic lsItem = epgData.get(m_iSelectedChannel).m_arrItemTopic;
        ItemTopic itemTag = lsItem.get(0);
        if (itemTag.m_dateTopicStart == null && itemTag.m_dateTopicEnd == null) return 0;

        long lMinDiff = date != null ? date.getTime() - itemTag.m_dateTopicStart.getTime() : Utils.CurrentTime().getTime() - itemTag.m_dateTopicStart.getTime();
        long lTemp;
        int iIndex = 0;
        if (lMinDiff < 0) {
            return 0;
        }

        for(int i = 1; i < epgData.get(m_iSelectedChannel).m_arrItemTopic.size(); i++) {
            itemTag = epgData.get(m_iSelectedChannel).m_arrItemTopic.get(i);
            lTemp = date != null ? date.getTime() - itemTag.m_dateTopicStart.getTime() : Utils.CurrentTime().getTime() - itemTag.m_dateTopicStart.getTime();
            // While the date is past the candidate's start, each later topic that still starts
            // before it becomes the new candidate; the first topic starting at or after it ends
            // the search.
            if (lMinDiff > 0 && lTemp > 0) {
                lMinDiff = lTemp;
                iIndex = i;
            } else if (lTemp <= 0) {
                // An exact start match picks that topic; otherwise the previous one, which is
                // running at the date, is picked.
                if (lTemp*-1 == 0) return i;
                return i - 1;
            }
        }

        return iIndex;
    }

    /**
     * Marks the topic found for date as selected, scrolls just enough to bring it into view and
     * redraws. l, r, t and b are the topic's edges shifted to compare directly with the scroll
     * offsets; x and y start as the distance of its left and top edges from the visible origin,
     * and gx and gy are how far its right and bottom edges overrun the visible event area.
     */
    private void selectTopicByTime(Date date) {
        ChannelItem channel = epgData.get(m_iSelectedChannel);
        m_iSelectedTopic = getNearestTopicItem(date);
        epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = true;
        final int _scrollX = getScrollX();
        final int _scrollY = getScrollY();
        final int l = channel.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart == null ? _scrollX : getXFrom(channel.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime()) - mChannelLayoutWidth - mChannelLayoutMargin;
        final int r = channel.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd == null ? _scrollX + getWidth() : getXFrom(channel.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd.getTime()) - mChannelLayoutWidth - mChannelLayoutMargin;
        final int t = getTopFrom(m_iSelectedChannel) - mTimeBarHeight - mChannelLayoutMargin;
        // When enlarged, the selected row also spans the two detail slots below it, so its bottom
        // is counted two row slots lower.
        final int b = m_bIsEnlarge ? t + mChannelLayoutHeight + mChannelLayoutMargin + 2 * (mChannelLayoutHeight + mChannelLayoutMargin) : t + mChannelLayoutHeight + mChannelLayoutMargin;
        int x = l - _scrollX;
        int y = t - _scrollY;
        int gx = r - _scrollX - (getWidth() - mChannelLayoutWidth - mChannelLayoutMargin);
        int gy = b - _scrollY - (getHeight() - mTimeBarHeight - mChannelLayoutMargin);
        // If the left edge is already visible, scroll right only as far as needed to show the
        // right edge, but never past the left edge. Example: an event area 1316 px wide and a
        // topic from 1000 to 1500 px after the origin give gx 184, so x becomes 184 and the topic
        // then fills 816 to 1316. A topic that fits gets x 0; a left edge off either side keeps x,
        // moving the topic start to the left edge.
        if (x >= 0 && x <= getWidth() - mChannelLayoutWidth - mChannelLayoutMargin) {
            if (gx > 0) {
                if (x >= gx) {
                    x = gx;
                }
            } else {
                x = 0;
            }
        }

        // Same rule vertically, except that a row below the visible area scrolls by at most
        // mMaxVerticalScroll, and a row above it, with negative y, scrolls up to the top.
        if (y >= 0) {
            if (y > getHeight() - mTimeBarHeight - mChannelLayoutMargin) {
                y = (y > mMaxVerticalScroll) ? y = mMaxVerticalScroll : y;
            } else if (gy > 0) {
                if (y >= gy) {
                    y = gy;
                }
            } else {
                y = 0;
            }
        }
        // While locked by a vertical key move, horizontal movement is dropped when the topic has a
        // missing time or already overlaps the visible time window.
        scrollBy(m_bIsScrollLocked && (channel.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart == null 
                || channel.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd == null 
                || isEventVisible(channel.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart.getTime(), channel.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicEnd.getTime())) ? 0 : x, y);
        redraw();
    }

    /**
     * Switches the selection to channel post and selects the topic given by getCurrentTopicIndex,
     * found again through its start time so the scroll logic runs. The old selection must be valid
     * because its flag is cleared first.
     */
    public void setCurrentChannel(int post){
        epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
        m_iSelectedChannel = post;
        ChannelItem channel = epgData.get(m_iSelectedChannel);
        m_iSelectedTopic = channel.getCurrentTopicIndex();
        selectTopicByTime(channel.m_arrItemTopic.get(m_iSelectedTopic).m_dateTopicStart);
    }

    /**
     * Paints the pinned time bar across the event area, clipped so labels stay out of the corner
     * above the channel column, then draws that corner.
     */
    private void drawTimebar(final Canvas canvas, final Rect drawingRect) {
        drawingRect.left   = getScrollX() + mChannelLayoutWidth;
        drawingRect.top    = getScrollY();
        drawingRect.right  = drawingRect.left + getWidth();
        drawingRect.bottom = drawingRect.top + mTimeBarHeight;
        
        mClipRect.left   = getScrollX() + mChannelLayoutWidth;
        mClipRect.top    = getScrollY();
        mClipRect.right  = getScrollX() + getWidth();
        mClipRect.bottom = mClipRect.top + mTimeBarHeight;
        
        canvas.save();
        canvas.clipRect(mClipRect);

        mPaint.setColor(mChannelLayoutBackground);
        canvas.drawRect(drawingRect, mPaint);

        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTextSize(mTimeBarTextSize);

        for (int i = 0; i < 4; i++) {
            // Adding half a spacing before flooring to a multiple of the spacing rounds to the
            // nearest label time. Example: a left edge at 10:10 gives 10:00, 10:30, 11:00 and
            // 11:30, while 10:20 gives 10:30 through 12:00; a label left of the event area is cut
            // by the clip.
            final long millis = mTimeLowerBoundary + TIME_LABEL_SPACING_MILLIS * i + (TIME_LABEL_SPACING_MILLIS >> 1);
            final long elapsed = (millis / TIME_LABEL_SPACING_MILLIS) * TIME_LABEL_SPACING_MILLIS;
            // The text starts at the label time's x; the baseline sits half the text size below
            // the bar's middle to centre it vertically.
            canvas.drawText(Utils.getShortTime(elapsed), getXFrom(elapsed), drawingRect.top + ((drawingRect.bottom - drawingRect.top) / 2) + (mTimeBarTextSize / 2), mPaint);

        }
        canvas.restore();
        drawTimebarDayIndicator(canvas, drawingRect);
    }
    
    /**
     * Covers the corner above the channel column, which stays fixed while scrolling, and writes
     * the weekday of the left edge time in its centre.
     */
    private void drawTimebarDayIndicator(final Canvas canvas, final Rect drawingRect) {
        drawingRect.left   = getScrollX();
        drawingRect.top    = getScrollY();
        drawingRect.right  = drawingRect.left + mChannelLayoutWidth;
        drawingRect.bottom = drawingRect.top + mTimeBarHeight;

        mPaint.setColor(mChannelLayoutBackground);
        canvas.drawRect(drawingRect, mPaint);

        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTextSize(mTimeBarTextSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(Utils.getWeekdayName(mTimeLowerBoundary), drawingRect.left + ((drawingRect.right - drawingRect.left) / 2), drawingRect.top + ((drawingRect.bottom - drawingRect.top) / 2) + (mTimeBarTextSize / 2), mPaint);
        // Restores the default alignment that the other text drawing expects.
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Draws the current-time bar only when now falls in the visible window; the bitmap is
     * stretched over the full view height with its right edge at now's x.
     */
    private void drawTimeLine(final Canvas canvas, final Rect drawingRect) {
        final long currentTime = System.currentTimeMillis();
        if (shouldDrawTimeLine(currentTime)) {
            drawingRect.left   = getXFrom(currentTime) - mTimeBarLineWidth;
            drawingRect.top    = getScrollY();
            drawingRect.right  = drawingRect.left + mTimeBarLineWidth;
            drawingRect.bottom = drawingRect.top + getHeight();

            mPaint.setColor(mTimeBarLineColor);
            Bitmap timeLineBar = ((BitmapDrawable)getResources().getDrawable(R.drawable.timelinebar)).getBitmap();
            Rect mSrc       = new Rect(0, 0, timeLineBar.getWidth(), timeLineBar.getHeight());
            canvas.drawBitmap(timeLineBar, mSrc, drawingRect, mPaint);
        }
    }

    /**
     * For each channel row in the visible range, clips to that row inside the event area and draws
     * its visible topics. Row geometry must match drawChannelItem and setEventDrawingRectangle,
     * which apply the same two-slot shift in enlarged mode.
     */
    private void drawEvents(final Canvas canvas, final Rect drawingRect) {
        int startPosition = getFirstVisibleChannelPosition();
        final int stopPosition  = getLastVisibleChannelPosition();

        for (; startPosition <= stopPosition; startPosition++) {
            mClipRect.left   = getScrollX() + mChannelLayoutWidth + mChannelLayoutMargin;
            mClipRect.top    = getTopFrom(startPosition);
            mClipRect.right  = getScrollX() + getWidth();
            mClipRect.bottom = mClipRect.top + mChannelLayoutHeight;
            // In enlarged mode the selected row's clip also covers its two detail slots, where
            // drawEventDetails paints, and rows below move down two slots.
            if (m_bIsEnlarge){
                if(startPosition == m_iSelectedChannel){
                    mClipRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
                } else if(startPosition > m_iSelectedChannel){
                    mClipRect.top += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
                    mClipRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
                }
            }
            
            canvas.save();
            canvas.clipRect(mClipRect);

            boolean bIsEventDrawed = false;
            for (ItemTopic topic : epgData.get(startPosition).m_arrItemTopic) {
                // Topics missing a start or end are drawn across the full row width.
                if ((topic.m_dateTopicStart == null || topic.m_dateTopicEnd == null) || isEventVisible(topic.m_dateTopicStart.getTime(), topic.m_dateTopicEnd.getTime())) {
                    drawEvent(canvas, startPosition, topic, drawingRect);
                    if (!bIsEventDrawed) bIsEventDrawed = true;
                }
                else{
                    // Avoid finding not visible events
                    if (bIsEventDrawed) break;
                }
            }
            canvas.restore();
        }
    }

    /**
     * Fills one topic's block and writes its title, then adds the detail panel for the selected
     * topic. The fill colour prefers selected over reminder over plain; a topic counts as a
     * reminder when any entry of AppConstants.REMINDER_TOPIC_ARRAY matches it through IsSameWith.
     */
    private void drawEvent(final Canvas canvas, final int position, ItemTopic topic, final Rect drawingRect) {
        if (topic.m_dateTopicStart != null && topic.m_dateTopicEnd != null) {
            setEventDrawingRectangle(position, topic.m_dateTopicStart.getTime(), topic.m_dateTopicEnd.getTime(), drawingRect);
        }
        else{
            drawingRect.left   = getScrollX() + mChannelLayoutWidth + mChannelLayoutMargin;
            drawingRect.top    = getTopFrom(position);
            if (m_bIsEnlarge && position > m_iSelectedChannel) {drawingRect.top += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;}
            drawingRect.right  = getScrollX() + getWidth();
            drawingRect.bottom = drawingRect.top + mChannelLayoutHeight;
        }

        boolean bIsRemindered = false;
        for (ItemTopic ITopic : AppConstants.REMINDER_TOPIC_ARRAY) {
            if (ITopic.IsSameWith(topic)) {
                bIsRemindered = true;
                break;
            }
        }

        mPaint.setColor(topic.m_bIsSelected ? mEventLayoutBackgroundCurrent : (bIsRemindered ? mTimeBarLineColor : mEventLayoutBackground));

        canvas.drawRect(drawingRect, mPaint);

        drawingRect.left  += mChannelLayoutPadding;
        drawingRect.right -= mChannelLayoutPadding;

        mPaint.setColor(mEventLayoutTextColor);
        if (topic.m_bIsSelected) mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_20sp));
        else mPaint.setTextSize(mEventLayoutTextSize);

        mPaint.getTextBounds(topic.m_sTitle, 0, topic.m_sTitle.length(), mMeasuringRect);
        // Moves top down to the text baseline, centring the measured title height in the block.
        drawingRect.top += ((drawingRect.bottom - drawingRect.top) / 2) + (mMeasuringRect.height() / 2);

        final int left = getScrollX() + mChannelLayoutWidth + mChannelLayoutMargin + mChannelLayoutPadding;
        // Clamping to the event area's left edge keeps the title of a topic that began before the
        // visible window readable at the left edge.
        drawingRect.left = drawingRect.left > left ? drawingRect.left : left;
        // breakText returns how many leading characters fit in the remaining width, so the title
        // is cut rather than wrapped.
        final String sTitle_Tmp = topic.m_sTitle.substring(0, mPaint.breakText(topic.m_sTitle, true, drawingRect.right - drawingRect.left, null));

        canvas.drawText(sTitle_Tmp, drawingRect.left, drawingRect.top, mPaint);
        // The detail panel lies below the row; outside enlarged mode the row clip set in
        // drawEvents ends at the row's bottom, so the panel is cut away entirely.
        if (position == m_iSelectedChannel && topic.m_bIsSelected)
        {
            drawEventDetails(canvas, position, topic, drawingRect);
        }
    }

    /**
     * Fills the two row slots below the selected row with the title, the start and end times
     * aligned right, and as many description lines as fit. Each line gets a slot, half a row for
     * the title, a quarter row for the times and a quarter row plus a margin for each description
     * line, with the baseline near the slot's middle. Example with a 60 px row and 5 px margin:
     * the panel is 125 px high, the title slot 30 px, and description lines advance by 20 px.
     */
    private void drawEventDetails(final Canvas canvas, final int position, final ItemTopic topic, final Rect drawingRect) {
        drawingRect.left   = getScrollX() + mChannelLayoutWidth + mChannelLayoutMargin;
        drawingRect.top    = getTopFrom(position) + mChannelLayoutHeight + mChannelLayoutMargin;
        
        drawingRect.right  = getScrollX() + getWidth();
        drawingRect.bottom = drawingRect.top + (2*mChannelLayoutHeight) + mChannelLayoutMargin;
        
        // Lowest bottom a description line may reach; lines stop once the next one would cross it.
        int MAX_BOTTOM = drawingRect.bottom;

        String sTitle = topic.m_sTitle;
        
        // Draw programe's title
        boolean bIsRemindered = false;
        for (ItemTopic ITopic : AppConstants.REMINDER_TOPIC_ARRAY) {
            if (ITopic.IsSameWith(topic)) {
                bIsRemindered = true;
                break;
            }
        }

        mPaint.setColor(topic.m_bIsSelected ? mEventLayoutBackgroundCurrent : (bIsRemindered ? mTimeBarLineColor : mEventLayoutBackground));
        mPaint.setTextSize(mEventLayoutTextSize);
        canvas.drawRect(drawingRect, mPaint);

        drawingRect.top   += mChannelLayoutMargin;
        drawingRect.left  += mChannelLayoutPadding;
        
        drawingRect.bottom = drawingRect.top + ((mChannelLayoutHeight )/2);
        drawingRect.top   += ((drawingRect.bottom - drawingRect.top) / 2);
        
        String sTitle_Tmp = sTitle.substring(0, mPaint.breakText(sTitle, true, drawingRect.right - drawingRect.left, null));
        mPaint.setColor(mEventLayoutTextColor);

        // The vertical offset reuses the title height measured by drawEvent into mMeasuringRect.
        canvas.drawText(sTitle_Tmp, drawingRect.left, drawingRect.top + (mMeasuringRect.height() / 2), mPaint);
        drawingRect.top = drawingRect.bottom;

        
        // Draw programe's start and end time
        drawingRect.bottom = drawingRect.top + (mChannelLayoutHeight/4);
        // Empty when either time is missing, which draws nothing.
        String sTime = topic.m_dateTopicStart != null && topic.m_dateTopicEnd != null ? Utils.getShortTime(topic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(topic.m_dateTopicEnd.getTime()) : "";
        
        mPaint.setColor(mEventLayoutTextColor);
        mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_10sp));
        
        mPaint.getTextBounds(sTime, 0, sTime.length(), mMeasuringRect);
        drawingRect.top += ((drawingRect.bottom - drawingRect.top) / 2);

        sTime = sTime.substring(0, mPaint.breakText(sTime, true, drawingRect.right - drawingRect.left, null));
        
        // Right-aligns the times: their measured width and the padding are taken off the panel's
        // right edge.
        canvas.drawText(sTime, drawingRect.right - mMeasuringRect.width() - mChannelLayoutPadding, drawingRect.top + (mMeasuringRect.height() / 2), mPaint);
        
        // Draw programe's description
        String sDescription = topic.m_sDescription;
        mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_12sp));
        while (true) {
            drawingRect.top = drawingRect.bottom + mChannelLayoutMargin;
            drawingRect.bottom = drawingRect.top + (mChannelLayoutHeight/4);
            mPaint.getTextBounds(sDescription, 0, sDescription.length(), mMeasuringRect);
            drawingRect.top += ((drawingRect.bottom - drawingRect.top) / 2);
            sTitle_Tmp = sDescription.substring(0, mPaint.breakText(sDescription, true, drawingRect.right - drawingRect.left, null));
            // When text remains but the next line would not fit, the last three characters of this
            // line become an ellipsis.
            if (sTitle_Tmp.length() < sDescription.length() && drawingRect.bottom + (mChannelLayoutHeight/4) > MAX_BOTTOM)
                sTitle_Tmp = sTitle_Tmp.substring(0, sTitle_Tmp.length() - 3) + "...";
            canvas.drawText(sTitle_Tmp, drawingRect.left, drawingRect.top + (mMeasuringRect.height() / 2), mPaint);
            // String.replace removes every occurrence of the drawn text to leave the rest. The
            // ellipsis case always meets the exit test below, since a bottom plus a quarter row
            // above MAX_BOTTOM is also at or above it, so the altered line never has to be
            // removed.
            sDescription = sDescription.replace(sTitle_Tmp,"");
            // An empty line from breakText removes nothing, yet the loop still ends because each
            // pass moves bottom further down.
            if (sDescription.length() <= 0 || drawingRect.bottom + (mChannelLayoutHeight / 4) >= MAX_BOTTOM) break;
        }
    }
    
    /**
     * Places a timed topic from start to end on its row; the margin taken off the right edge
     * leaves a gap between adjacent topics.
     */
    private void setEventDrawingRectangle(final int position, final long start, final long end, final Rect drawingRect) {
        drawingRect.left   = getXFrom(start);
        drawingRect.top    = getTopFrom(position);
        if (m_bIsEnlarge && position > m_iSelectedChannel) {drawingRect.top += (mChannelLayoutHeight + mChannelLayoutMargin)*2;}
        drawingRect.right  = getXFrom(end) - mChannelLayoutMargin;
        drawingRect.bottom = drawingRect.top + mChannelLayoutHeight;
    }

    /**
     * Draws the pinned channel cells for the same row range as drawEvents.
     */
    private void drawChannelListItems(final Canvas canvas, final Rect drawingRect) {
        mMeasuringRect.left   = getScrollX();
        mMeasuringRect.top    = getScrollY();
        mMeasuringRect.right  = drawingRect.left + mChannelLayoutWidth;
        mMeasuringRect.bottom = mMeasuringRect.top + getHeight();
        mPaint.setColor(mChannelLayoutBackground);

        int startPosition = getFirstVisibleChannelPosition();
        final int stopPosition  = getLastVisibleChannelPosition();

        for (; startPosition <= stopPosition; startPosition++) {
            drawChannelItem(canvas, startPosition, drawingRect);
        }
    }

    /**
     * Paints one pinned channel cell at the view's left edge and fills it with text and the
     * channel logo. In enlarged mode the selected cell spans three row slots: the logo takes the
     * upper part and the channel number with its name or group label is written lower down;
     * otherwise the number is centred in its own column and the logo sits to its right.
     */
    private void drawChannelItem(final Canvas canvas, final int position, final Rect drawingRect) {
        drawingRect.left   = getScrollX();
        drawingRect.top    = getTopFrom(position);
        drawingRect.right  = drawingRect.left + mChannelLayoutWidth;
        drawingRect.bottom = drawingRect.top + mChannelLayoutHeight;
        if (m_bIsEnlarge){
            if(position == m_iSelectedChannel){
                drawingRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
            } else if(position > m_iSelectedChannel){
                drawingRect.top += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
                drawingRect.bottom += (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
            }
        }
        if (position == m_iSelectedChannel){
            mPaint.setColor(mEventLayoutBackgroundCurrent);
        }else {
            mPaint.setColor(mEventLayoutBackground);
        }

        canvas.drawRect(drawingRect, mPaint);

        final String imageURL = epgData.get(position).m_sStreamIcon;

        if (true == m_bIsEnlarge && position == m_iSelectedChannel)
        {
            String numberText = "";

            // The text area starts one and a half rows down, inset a quarter of the number width
            // on each side.
            drawingRect.top = (int)(drawingRect.top + mChannelLayoutHeight*1.5);
            drawingRect.left += mChannelNumberWidth/4;
            drawingRect.right -= mChannelNumberWidth/4;

            mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_20sp));

            String strChannelNumber = epgData.get(position).m_sTvName;

            // Channels found in one of the AppConstants group lists show the group label instead
            // of their name; the first match in this order wins.
            if (AppConstants.MLBCHANNEL.contains(epgData.get(position))){
                strChannelNumber = "MLB CHANNELS";
            }else if (AppConstants.NBACHANNEL.contains(epgData.get(position))){
                strChannelNumber = "NBA CHANNELS";
            }else if (AppConstants.NFLCHANNEL.contains(epgData.get(position))){
                strChannelNumber = "NFL CHANNELS";
            }
            else if (AppConstants.NHLCHANNEL.contains(epgData.get(position))){
                strChannelNumber = "NHL CHANNELS";
            }
            else if (AppConstants.EPLCHANNEL.contains(epgData.get(position))){
                strChannelNumber = "EPL CHANNELS";
            }
            else if (AppConstants.PPVCHANNEL.contains(epgData.get(position))){
                strChannelNumber = "PPV CHANNELS";
            }
            numberText = epgData.get(position).m_sTvNum + "  "+ strChannelNumber;

            mPaint.getTextBounds(numberText, 0, numberText.length(), mMeasuringRect);
            int imgX, imgY;
            // Baseline centred between the new top and the cell's bottom.
            imgY = drawingRect.top + ((drawingRect.bottom - drawingRect.top) / 2) + (mMeasuringRect.height() / 2);
            
            // Equals the inset width of the text area, so the text is centred when it fits and
            // starts at the left edge when it does not.
            int rectangleWidth =  mChannelLayoutWidth - mChannelNumberWidth/2;
            numberText = numberText.substring(0, mPaint.breakText(numberText, true, rectangleWidth , null));
            
            mPaint.setColor(mEventLayoutTextColor);
            if (mMeasuringRect.width() < rectangleWidth )
            {
                imgX = drawingRect.left + ((rectangleWidth - mMeasuringRect.width()) /2);
                canvas.drawText(numberText, imgX, imgY, mPaint);
            }
            else
            {
                imgX = drawingRect.left;
                canvas.drawText(numberText, imgX, imgY, mPaint);
            }
            
            // Restores the cell's top and raises the bottom by one and a half rows, leaving the
            // upper part of the cell for the logo.
            drawingRect.top = getTopFrom(position);
            drawingRect.bottom =  (int)(drawingRect.bottom - mChannelLayoutHeight * 1.5);
        }
        else
        {
            String numberText = String.valueOf(epgData.get(position).m_sTvNum);

            mPaint.getTextBounds(numberText, 0, numberText.length(), mMeasuringRect);
            int imgX, imgY;
            imgY = drawingRect.top + ((drawingRect.bottom - drawingRect.top) / 2) + (mMeasuringRect.height() / 2);
            numberText = numberText.substring(0, mPaint.breakText(numberText, true, drawingRect.right - drawingRect.left, null));
            mPaint.setColor(mEventLayoutTextColor);
            mPaint.setTextSize(mEventLayoutTextSize);
            // Centres the number horizontally in the number column.
            imgX = drawingRect.left + ((mChannelNumberWidth - mMeasuringRect.width()) /2);
            canvas.drawText(numberText, imgX, imgY, mPaint);

            // The logo area starts after the number column.
            drawingRect.left  += mChannelNumberWidth + mChannelLayoutPadding ;
        }

        // Logos come from the shared AppConstants.CHANNEL_IMAGE_CACHE; on a miss a Picasso Target
        // is stored by URL and a load is started, and when the bitmap arrives it is cached, the
        // view redraws and the target is dropped. Picasso keeps targets only through weak
        // references, so the map entry keeps this one alive until then.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(imageURL)) {
            Bitmap img = AppConstants.CHANNEL_IMAGE_CACHE.get(imageURL);
            canvas.drawBitmap(img, null, getDrawingRectForChannelImage(drawingRect, img), null);
        } else if(!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(imageURL)){
            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(imageURL, new Target() {
                @Override
                public void onBitmapLoaded(Bitmap img, Picasso.LoadedFrom loadedFrom) {
                    AppConstants.CHANNEL_IMAGE_CACHE.put(imageURL, img);
                    redraw();
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(imageURL);
                }

                // A failed load caches nothing, so the cell stays without a logo and the next draw
                // starts another load.
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
            // An empty URL registers a target but starts no load.
            if (!imageURL.isEmpty()) {
                Utils.loadImageInto(getContext(), imageURL, mChannelLayoutWidth - mChannelNumberWidth, mChannelLayoutHeight, AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(imageURL));
            }
        }
    }

    /**
     * Shrinks space by the padding, then trims it on one axis so the bitmap keeps its aspect
     * ratio, centred; space is changed in place and returned. Example: in a 200 by 100 space a 400
     * by 100 image, ratio 0.25, loses 25 px top and bottom, leaving 200 by 50; a 100 by 200 image,
     * ratio 2, loses 75 px on each side, leaving 50 by 100.
     */
    private Rect getDrawingRectForChannelImage(final Rect space, final Bitmap img) {
        space.left += mChannelLayoutPadding;
        space.top += mChannelLayoutPadding;
        space.right -= mChannelLayoutPadding;
        space.bottom -= mChannelLayoutPadding;

        final int width  = img.getWidth();
        final int height = img.getHeight();
        final float ratio = (float)height / width;

        int newWidth  = space.right - space.left;
        int newHeight = space.bottom - space.top;

        if (width > height) {
            int newCenterHeight = (int)(newHeight - newWidth * ratio);
            newCenterHeight /= 2;
            space.top += newCenterHeight;
            space.bottom -= newCenterHeight;
        } else {
            int newCenterWidth = (int)(newWidth - newHeight /  ratio);
            newCenterWidth /= 2;
            space.left += newCenterWidth;
            space.right -= newCenterWidth;
        }

        return space;
    }

    /**
     * Without a listener, taps and long presses do nothing, not even change the selection.
     */
    public void setEPGClickListener(final EPGClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Only stores the list; scroll limits and the selection follow when recalculateAndRedraw runs.
     */
    public void setEPGData(final ArrayChannelItem data) {
        epgData = data;
    }

    /**
     * Rebuilds the time origin from the current clock, the scale and both scroll limits, then
     * keeps or resets the selected channel and selects its topic from getCurrentTopicIndex. An
     * out-of-range channel index falls back to 0; an empty list clears the selection.
     */
    public void recalculateAndRedraw(final boolean scrollToCurrentTime) {
        if (epgData != null) {
            resetBoundaries();
            calculateMaxVerticalScroll();
            calculateMaxHorizontalScroll();
            if (epgData.size() > 0){
                if (m_iSelectedChannel == -1 || m_iSelectedChannel > epgData.size() - 1){
                    m_iSelectedChannel = 0;
                }
                else{
                    if (m_iSelectedTopic != -1) epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
                }

                // The selection is only moved when getCurrentTopicIndex returns an index of 0 or
                // more.
                if (m_iSelectedChannel > -1 && epgData.get(m_iSelectedChannel).getCurrentTopicIndex() > -1){
                    selectTopicByTime(epgData.get(m_iSelectedChannel).m_arrItemTopic.get(epgData.get(m_iSelectedChannel).getCurrentTopicIndex()).m_dateTopicStart);
                }
            } else{
                m_iSelectedChannel = -1;
                m_iSelectedTopic = -1;
            }

            redraw();
        }
    }

    /**
     * invalidate schedules onDraw; requestLayout asks for a new measure and layout pass.
     */
    public void redraw() {
        invalidate();
        requestLayout();
    }

    /**
     * Clears the logo cache shared through AppConstants, so each channel's logo is loaded again on
     * the next draw.
     */
    public void clearEPGImageCache() {
        AppConstants.CHANNEL_IMAGE_CACHE.clear();
    }

    /**
     * Drops the selection, clearing the topic flag only when both indexes are in range. Key
     * navigation and taps need a selection again afterwards.
     */
    public void clearSelection() {
        if (m_iSelectedChannel > -1 && m_iSelectedChannel < epgData.size()) {
            if (m_iSelectedTopic > -1 && m_iSelectedTopic < epgData.get(m_iSelectedChannel).m_arrItemTopic.size()) {
                epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
            }
        }
        m_iSelectedChannel = -1;
        m_iSelectedTopic = -1;
    }

    /**
     * Start inclusive, end exclusive.
     */
    private boolean shouldDrawTimeLine(final long time) {
        return time >= mTimeLowerBoundary && time < mTimeUpperBoundary;
    }

    /**
     * True when the topic starts or ends inside the visible window or covers it completely.
     * Example with a 10:00 to 12:00 window: 09:00 to 10:30 passes on its end, 11:30 to 13:00 on
     * its start, 08:00 to 14:00 on the third test, and 08:00 to 09:00 fails all three.
     */
    private boolean isEventVisible(final long start, final long end) {
        return 
            (start >= mTimeLowerBoundary && start <= mTimeUpperBoundary) ||
            (end   >= mTimeLowerBoundary && end <= mTimeUpperBoundary) ||
            (start <= mTimeLowerBoundary && end >= mTimeUpperBoundary);
    }

    /**
     * Origin of the time axis: DAYS_BACK_MILLIS before now.
     */
    private long calculatedBaseLine() {
        final Calendar today = Calendar.getInstance();
        return today.getTimeInMillis() - DAYS_BACK_MILLIS;
    }

    /**
     * Integer division truncates toward zero and negatives clamp to 0. In enlarged mode two rows
     * are added before the first, because rows below the selected one are drawn two slots lower.
     * Example: scrollY 500, margin 5, time bar 40 and a 50 px slot give (500 - 5 - 40) / 50 = 9.
     */
    private int getFirstVisibleChannelPosition() {
        int first = (getScrollY() - mChannelLayoutMargin - mTimeBarHeight)/ (mChannelLayoutHeight + mChannelLayoutMargin);
        if (m_bIsEnlarge){first = first - 2;}
        if (first < 0) first = 0;
        return first;
    }
    
    /**
     * Takes the slot index reaching the view's bottom plus the time bar height, caps it at the
     * last channel, then usually adds one more row. Example: scrollY 500, height 1000, time bar
     * 40, margin 5 and a 45 px row, so a 50 px slot: (500 + 1000 + 40 - 5) / 50 = 30, and since
     * 1500 exceeds 45 times 30 the result is 31 if that channel exists.
     */
    private int getLastVisibleChannelPosition() {
        final int top = getScrollY();
        final int channelCount = epgData.size();
        int last = (getScrollY() + getHeight() + mTimeBarHeight - mChannelLayoutMargin)/ (mChannelLayoutHeight + mChannelLayoutMargin);
        if (last > channelCount - 1) last = channelCount - 1;
        if (top + getHeight() > mChannelLayoutHeight * last) {
            if (last < channelCount - 1) last ++;
        }
        return last;
    }

    /**
     * Total axis length minus one viewport, in pixels. Example with 5471 ms per pixel: (259200000
     * + 259200000 - 7200000) / 5471 = 93438.
     */
    private void calculateMaxHorizontalScroll() {
        mMaxHorizontalScroll = (int) ((DAYS_BACK_MILLIS + DAYS_FORWARD_MILLIS - HOURS_IN_VIEWPORT_MILLIS) / mMillisPerPixel);
    }
    
    /**
     * Content height is the bottom of the last row plus a margin, plus two slots in enlarged mode;
     * scrolling stops when the last row reaches the view's bottom, and content that fits allows
     * none. Depends on the view height, so it is only meaningful after onSizeChanged.
     */
    private void calculateMaxVerticalScroll() {
        int len = getTopFrom(epgData.size() - 1) + mChannelLayoutHeight + mChannelLayoutMargin;
        if (m_bIsEnlarge) len = len + (mChannelLayoutHeight + mChannelLayoutMargin) * 2;
        mMaxVerticalScroll = len < getHeight() ? 0 : (len - getHeight());
    }

    /**
     * Time to content x: pixels from the axis origin, shifted past the channel column and a margin
     * on each side; integer division drops the remainder within a pixel.
     */
    private int getXFrom(final long millis) {
        final int pixels = (int) ((millis - mTimeOffset) / mMillisPerPixel);
        return pixels + mChannelLayoutMargin + mChannelLayoutWidth + mChannelLayoutMargin;
    }

    /**
     * Row top in content coordinates: the row slots above, one margin and the time bar. The
     * enlarged shift is not included; callers add it.
     */
    private int getTopFrom(final int position) {
        final int top = position * (mChannelLayoutHeight + mChannelLayoutMargin);
        return top + mChannelLayoutMargin + mTimeBarHeight;
    }

    /**
     * Reverses getXFrom without its column shift, so getXFrom(getTimeFrom(x)) lands at x plus
     * mChannelLayoutWidth and two margins, up to rounding.
     */
    private long getTimeFrom(final int x) {
        return ((x *  mMillisPerPixel) + mTimeOffset);
    }
    
    /**
     * Returns the index of the first topic whose start and end enclose time, both inclusive, or of
     * a topic with neither start nor end; -1 when none matches or the list is null.
     */
    private int getProgramPosition(int channel, long time) {        
        int pos = -1;
        ArrayItemTopic lst = epgData.get(channel).m_arrItemTopic;
        if( lst == null )
            return pos;
        for (int i = 0; i < lst.size(); i++) {
            ItemTopic topic = lst.get(i);
            if ((topic.m_dateTopicStart == null && topic.m_dateTopicEnd == null)  ||  ((topic.m_dateTopicStart.getTime()  <=  time)  &&  (topic.m_dateTopicEnd.getTime()  >=  time))){
                pos = i;
                break;
            }
        }
        return pos;
    }
    
    /**
     * Scale that fits HOURS_IN_VIEWPORT_MILLIS into the display width left after the channel
     * column and a margin; it uses the display's width, not the view's. Example: a 1920 px
     * display, a 600 px column and a 4 px margin give 7200000 / 1316 = 5471 ms per pixel. The
     * divisor must stay positive.
     */
    private long calculateMillisPerPixel() {
        return HOURS_IN_VIEWPORT_MILLIS / (getResources().getDisplayMetrics().widthPixels - mChannelLayoutWidth - mChannelLayoutMargin);
    }

    /**
     * Content x of the time half a viewport before now.
     */
    private int getXPositionStart() {
        return getXFrom(System.currentTimeMillis() - (HOURS_IN_VIEWPORT_MILLIS / 2));
    }

    /**
     * Order matters: getTimeFrom needs the new scale and offset. Because the offset comes from the
     * clock, each call moves the whole axis, so an unchanged scroll position then refers to a
     * later time.
     */
    private void resetBoundaries() {
        mMillisPerPixel   = calculateMillisPerPixel();
        mTimeOffset       = calculatedBaseLine();
        mTimeLowerBoundary = getTimeFrom(0);
        mTimeUpperBoundary = getTimeFrom(getWidth());
    }

    /**
     * Hit areas are in view coordinates below the time bar, ending at the content height or the
     * view height, whichever is smaller, and callers test the raw touch point against them. Each
     * returns the shared mMeasuringRect, so it must be tested before the next call overwrites it.
     */
    private Rect calculateChannelsHitArea() {
        mMeasuringRect.top    = mTimeBarHeight;
        int len = epgData.size() * (mChannelLayoutHeight + mChannelLayoutMargin);
        mMeasuringRect.bottom = len >= getHeight() ? getHeight() : len;
        mMeasuringRect.left   = 0;
        mMeasuringRect.right  = mChannelLayoutWidth;
        return mMeasuringRect;
    }

    /**
     * Same as calculateChannelsHitArea, but for the event area right of the channel column.
     */
    private Rect calculateProgramsHitArea() {
        mMeasuringRect.top    = mTimeBarHeight;
        int len = epgData.size() * (mChannelLayoutHeight + mChannelLayoutMargin);
        mMeasuringRect.bottom = len >= getHeight() ? getHeight() : len;
        mMeasuringRect.left   = mChannelLayoutWidth;
        mMeasuringRect.right  = getWidth();
        return mMeasuringRect;
    }

    
    /**
     * Square at the bottom-right corner of the visible content, in content coordinates, so callers
     * test it with scroll-adjusted points.
     */
    private Rect calculateResetButtonHitArea() {
        mMeasuringRect.left   = getScrollX() + getWidth()  - mResetButtonSize - mResetButtonMargin;
        mMeasuringRect.top    = getScrollY() + getHeight() - mResetButtonSize - mResetButtonMargin;
        mMeasuringRect.right  = mMeasuringRect.left + mResetButtonSize;
        mMeasuringRect.bottom = mMeasuringRect.top + mResetButtonSize;
        return mMeasuringRect;
    }


    /**
     * Toggles enlarged mode, stores it under the "Enlarge" key the constructor reads and updates
     * the vertical scroll limit, since the content grows or shrinks by two slots.
     */
    public void updateEnlargeOption()
    {
        m_bIsEnlarge = !m_bIsEnlarge;
        Utils.setSharePreferenceValue(getContext(), "Enlarge", String.valueOf(m_bIsEnlarge));
        calculateMaxVerticalScroll();
        invalidate();
    }

    /**
     * Maps a content y to a channel index. In enlarged mode the selected row covers three slots:
     * points above it use the plain formula, points three slots or more below its start subtract
     * the two extra slots, and points in between return the selected channel. Example without
     * enlarging, time bar 40, margin 5, slot 50: y 140 gives (140 - 40 + 5) / 50 = 2.
     */
    private int getChannelPosition(final int y) {
        int position;
        if (m_bIsEnlarge) {
            int nCurrenPosition = mChannelLayoutMargin + m_iSelectedChannel * (mChannelLayoutHeight + mChannelLayoutMargin);
            if (y - mTimeBarHeight < nCurrenPosition) {
                position = (y - mTimeBarHeight + mChannelLayoutMargin) / (mChannelLayoutHeight + mChannelLayoutMargin);
            } else if ((y - mTimeBarHeight) >= (nCurrenPosition + 3 * (mChannelLayoutHeight + mChannelLayoutMargin))) {
                position = (y - mTimeBarHeight + mChannelLayoutMargin) / (mChannelLayoutHeight + mChannelLayoutMargin) - 2;
            } else {
                position = m_iSelectedChannel;
            }
        } else {
            position = (y - mTimeBarHeight + mChannelLayoutMargin) / (mChannelLayoutHeight + mChannelLayoutMargin);
        }
        return epgData.size() == 0 ? -1 : position;
    }
    
    /**
     * ============================================================================================
     * Gesture Listener
     * ============================================================================================
     */

    private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Stops a running fling as soon as a finger lands; returning true lets the detector go on
         * to report taps, scrolls and flings.
         */
        @Override
        public boolean onDown(final MotionEvent e) {
            if (!mScroller.isFinished()) {
                mScroller.forceFinished(true);
            }
            return true;
        }

        /**
         * Reports a long press only on the topic that is already selected, so a tap selects and a
         * later long press acts on it; a press on the reset area reports the reset instead.
         */
        @Override
        public void onLongPress(final MotionEvent e){
            final int x = (int) e.getX();
            final int y = (int) e.getY();

            final int clientX = getScrollX() + x;
            final int clientY = getScrollY() + y;

            final int position = getChannelPosition(clientY);
            if (position != -1 && mClickListener != null) {
                if (calculateResetButtonHitArea().contains(clientX, clientY)) {
                    mClickListener.onResetButtonClicked();
                } else if (calculateProgramsHitArea().contains(x, y)) {
                    // The time is read at the touch point less the channel column width.
                    final int timePosition = getProgramPosition(position, getTimeFrom(clientX - mChannelLayoutWidth));
                    if (position == m_iSelectedChannel && timePosition == m_iSelectedTopic)
                        mClickListener.onLongClicked(m_iSelectedChannel,epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic));
                }
            }
        }
        
        /**
         * In the channel column a tap on the selected channel reports it, and a tap on another
         * channel selects it without reporting. In the event area the topic under the tap becomes
         * selected, the view redraws and the listener gets the channel index, the topic index and
         * the topic.
         */
        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            final int x = (int) e.getX();
            final int y = (int) e.getY();

            final int clientX = getScrollX() + x;
            final int clientY = getScrollY() + y;

            final int position = getChannelPosition(clientY);
            if (position != -1 && mClickListener != null) {
                if (calculateResetButtonHitArea().contains(clientX, clientY)) {
                    mClickListener.onResetButtonClicked();
                } 
                else {
                    if (calculateChannelsHitArea().contains(x, y)) {
                        if (position == m_iSelectedChannel){
                            mClickListener.onChannelClicked(m_iSelectedChannel, epgData.get(m_iSelectedChannel));
                        }else{
                            setCurrentChannel(position);
                        }
                    } else if (calculateProgramsHitArea().contains(x, y)){
                        final int timePosition = getProgramPosition(position, getTimeFrom(clientX - mChannelLayoutWidth));
                        // No topic covers the tapped time: the selection stays.
                        if (timePosition == -1) return true;
                        // Clears the old flag first, so a selection must already exist.
                        epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = false;
                        m_iSelectedChannel = position;
                        m_iSelectedTopic = timePosition;
                        epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic).m_bIsSelected = true;
                        redraw();
                        mClickListener.onEventClicked(m_iSelectedChannel, m_iSelectedTopic, epgData.get(m_iSelectedChannel).m_arrItemTopic.get(m_iSelectedTopic));
                    }
                }
            }
        
            return true;            
        }

        /**
         * distanceX and distanceY are how far to move the scroll origin; both are cut so the
         * scroll stays between 0 and the limits. Example: at scrollX 10 a drag giving distanceX
         * -30 would reach -20, so it becomes -10 and the view lands at 0.
         */
        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {
            final int dx = (int) distanceX;
            final int dy = (int) distanceY;

            final int moveByX = getScrollX();
            final int moveByY = getScrollY();

            if (moveByX + dx < 0)
                distanceX = 0 - moveByX;
            if (moveByY + dy < 0)
                distanceY = 0 - moveByY;

            if (moveByX + dx > mMaxHorizontalScroll) {
                distanceX = mMaxHorizontalScroll - moveByX;
            }
            if (moveByY + dy > mMaxVerticalScroll) {
                distanceY = mMaxVerticalScroll - moveByY;
            }

            scrollBy((int) distanceX, (int) distanceY);
            return true;
        }

        /**
         * Velocities are negated because the scroll offset moves opposite to the finger; the
         * scroller is bounded by the same limits as onScroll, and the redraw starts the onDraw
         * loop that steps it.
         */
        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            mScroller.fling(getScrollX(), getScrollY(), -(int) velocityX, -(int) velocityY, 
                    0, mMaxHorizontalScroll, 
                    0, mMaxVerticalScroll);
            
            redraw();
            return true;
        }
    }
    
    /**
     * ============================================================================================
     * LISTENERS
     * ============================================================================================
     */
    
    public interface EPGClickListener {
        /**
         * Called for a tap or long press inside the reset area at the bottom-right.
         */
        public void onResetButtonClicked();
        /**
         * Called on a tap on the already selected channel with its index and item.
         */
        public void onChannelClicked(final int position, final ChannelItem ch);
        /**
         * Called after a tap selects a topic; the first argument is the channel index and the
         * second the topic index within that channel.
         */
        public void onEventClicked(final int timePosition, final int toppicPosition, final ItemTopic topicItem);
        /**
         * Called on a long press of the selected topic with the channel index and that topic.
         */
        public void onLongClicked(final int toppicPosition, final ItemTopic topicItem);
    }
}
