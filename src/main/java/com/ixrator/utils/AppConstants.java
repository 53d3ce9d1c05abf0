/*
 * Holds app-wide state in static fields: preference key names, image cache limits, and the lists
 * and maps of program-guide channels, categories, favorites, reminders, on-demand and episode
 * items, plus the current catch-up selection. Every collection is created once at class load and
 * never reassigned, so other code shares it by filling and clearing its contents. APP_NAME,
 * UPDATE_TIME_DELAY and the two catch-up fields stay assignable. Utils reads APP_NAME as the
 * preferences file name, and reads the two cache sizes when it builds its own Picasso instance.
 */
package com.ixrator.utils;

import android.graphics.Bitmap;

import com.google.common.collect.Maps;
import com.ixrator.model.ArrayChannelItem;
import com.ixrator.model.ArrayItemTopic;
import com.ixrator.model.ChannelItem;
import com.ixrator.model.DemandItem;
import com.ixrator.model.EpisodeItem;
import com.ixrator.model.ItemTopic;
import com.ixrator.model.LiveCategoryInfo;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Map;

public class AppConstants {
    /**
     * This is not final, and Utils uses it as the SharedPreferences file name, so reassigning it
     * makes later reads and writes go to a different file.
     */
    public static String APP_NAME = "Signature Series Limited Edition";
    public static final String FAVORITE_ARRAY = "FavoriteArray";
    public static final String REMINDER_ARRAY = "ReminderArray";

    public static final int REQUEST_LIVE_CODE = 1;
    public static final String CLOSED_CAPTION = "ClosedCaption";
    public static final String ENLARGE = "Enlarge";
    public static final String HARD_ACCELARATION = "HWAccelaration";
    public static final String PARENTAL_LOCK = "ParentalLock";
    public static final String TAG_CHANNEL_STREAM_URL = "RecordedMap";
    public static final String TAG_CHANNEL_INDEX = "ChannelIndex";

    // default is 500 ms
    public static int UPDATE_TIME_DELAY = 500;
    // this is max heap size allowed by the system
    // based on this heap size, we will allocate our cache size
    private static final int MAX_HEAP_SIZE = (int) Math.min(Runtime.getRuntime().maxMemory(), Integer.MAX_VALUE);
    // 1/4 of the max heap size will be Picasso's memory cache
    public static final int MAX_MEMORY_CACHE_SIZE = MAX_HEAP_SIZE / 4;
    /**
     * This byte count goes to OkHttp3Downloader in Utils.initPicasso: 40 * 1024 * 1024 =
     * 41,943,040.
     */
    public static final int MAX_DISK_CACHE_SIZE = 40 * 1024 * 1024; // 40 MB

    // The Events Data
    public static final Map<String, ChannelItem> EPG_MAP = Maps.newHashMap();
    /**
     * Only the contents of these lists change; the references stay fixed for the whole process.
     */
    public static final ArrayChannelItem EPGDATA = new ArrayChannelItem();
    public static final ArrayChannelItem EPG_FILTERED_DATA = new ArrayChannelItem();
    public static final ArrayChannelItem EPG_CATCH_UP_DATA = new ArrayChannelItem();

    // The Channel Images Cache
    public static final Map<String, Bitmap> CHANNEL_IMAGE_CACHE = Maps.newHashMap();
    /**
     * Keeps Target objects reachable by key, because Picasso holds a Target only weakly and an
     * unreferenced one can be collected before its load finishes.
     */
    public static final Map<String, Target> CHANNEL_IMAGE_TARGET_CACHE = Maps.newHashMap();

    public static final ArrayList<LiveCategoryInfo> CHANNEL_CATEGORY_LIST = new ArrayList<>();
    public static final ArrayList<String> FAVORITE_CHANNEL_ARRAY = new ArrayList<>();
    public static final ArrayList<ItemTopic> REMINDER_TOPIC_ARRAY = new ArrayList<>();

    /**
     * These per-league channel lists are, like EPGDATA, filled and cleared in place.
     */
    public static final ArrayChannelItem MLBCHANNEL = new ArrayChannelItem();
    public static final ArrayChannelItem EPLCHANNEL = new ArrayChannelItem();
    public static final ArrayChannelItem NBACHANNEL = new ArrayChannelItem();
    public static final ArrayChannelItem NFLCHANNEL = new ArrayChannelItem();
    public static final ArrayChannelItem NHLCHANNEL = new ArrayChannelItem();
    public static final ArrayChannelItem PPVCHANNEL = new ArrayChannelItem();

    // this is for vod category items
    public static final ArrayList<DemandItem> DEMAND_ITEM_ARRAY_LIST = new ArrayList<>();

    // this is for series episodes items
    public static final ArrayList<EpisodeItem> EPISODE_ITEM_ARRAY_LIST = new ArrayList<>();

    /**
     * This is the same key string as TAG_CHANNEL_STREAM_URL, so both constants address one entry.
     */
    public static final String TAG_RECORDED_MAP = "RecordedMap";
    public static final String TAG_WATCH_FROM_BEGINNING = "WatchFromBeginning";

    public static final int RECONNECT_NEXT_TIME_OUT = 5000;

    /**
     * It is null until a catch-up item is chosen, so readers must handle null.
     */
    public static ChannelItem currentCatchUpItem = null;
    // the list of catch up channels
    public static ArrayItemTopic currentCatchUpList = null;

    public static final int SEEK_OFFSET = 10000;

}
