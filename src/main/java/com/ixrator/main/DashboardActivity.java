/*
 * Runs a home screen of seven image buttons that the user moves between with the D-pad or by
 * clicking; each button opens another activity, reloads the shared channel data, or logs out. A
 * handler reposts a reminder check every 30 seconds over AppConstants.REMINDER_TOPIC_ARRAY, and
 * onDestroy stops that check and saves the list to shared preferences. The reload runs in two
 * stages. First, getAllEpgData downloads the guide XML and parses it on a worker thread into
 * EPG_MAP. Then getChannelData, started on the UI thread, downloads the live stream JSON, merges
 * each stream with its guide entry, fills timeline gaps with No Program topics, and arranges
 * EPGDATA and six category lists. Both stages rebuild static AppConstants collections and share
 * one progress dialog that stays up until the second stage ends or either stage fails.
 */
package com.ixrator.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.ixrator.R;
import com.ixrator.http.StreamZTVAPI;
import com.ixrator.http.VolleyCallback;
import com.ixrator.model.ArrayItemTopic;
import com.ixrator.model.ChannelItem;
import com.ixrator.model.ItemTopic;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.DateUtil;
import com.ixrator.utils.Utils;
import com.ixrator.view.EPGView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DashboardActivity extends BaseActivity {

    /**
     * Index into img_Buttons of the highlighted button, 0 to 6, or -1 before any button has been
     * chosen; setFocus and setUnFocus do nothing while it is -1.
     */
    private int curFocusPos;
    /**
     * Shared by both reload stages: shown by getAllEpgData, relabelled by getChannelData, and
     * dismissed when the second stage finishes or either stage fails.
     */
    ProgressDialog progressDialog;
    /**
     * Holds the button views in the order of btn_ids in initView, so a list index is a focus
     * position; a view that is not found is still added as null, which keeps that order.
     */
    ArrayList<ImageView> img_Buttons;
    int blink;
    /**
     * Created together with the activity, so the runnables it posts run on the main thread's
     * looper.
     */
    Handler handler = new Handler();
    /**
     * Drops reminder topics that have ended and broadcasts ReminderAction when a remaining topic
     * starts in under 300 seconds or is already running.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            Date cur_time = Utils.CurrentTime();
            for (int i = 0; i < AppConstants.REMINDER_TOPIC_ARRAY.size(); i++) {
                ItemTopic itemTopic = AppConstants.REMINDER_TOPIC_ARRAY.get(i);
                if (itemTopic.m_dateTopicEnd.before(cur_time)) {
                    // Removing at i and stepping i back keeps the loop on the element that slid
                    // into slot i.
                    AppConstants.REMINDER_TOPIC_ARRAY.remove(i);
                    i--;
                } else {
                    // Example: a start 4 minutes ahead gives msDiff 240000 and sec 240, under 300,
                    // so the broadcast fires. A running topic gives a negative sec and fires too.
                    // Nothing here removes it before it ends, so the broadcast repeats on every
                    // 30-second run until then.
                    long msDiff = itemTopic.m_dateTopicStart.getTime() - cur_time.getTime();
                    long sec = msDiff / 1000;
                    if (sec < 300) {
                        Intent intent = new Intent();
                        intent.setAction("ReminderAction");
                        sendBroadcast(intent);
                        // At most one broadcast per run, however many topics qualify.
                        break;
                    }
                }
            }

            // Re-posting itself makes the check repeat every 30 000 ms until onDestroy removes it.
            handler.postDelayed(this, 1000 * 30);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before initView and SetKeyListener, which look up views in that
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        progressDialog = new ProgressDialog(this);
        // Not cancellable by the user, so it stays until a reload stage dismisses it.
        progressDialog.setCancelable(false);
        initView();
        SetKeyListener();
        // The first reminder check runs 30 seconds after creation, not at once.
        handler.postDelayed(runnable, 1000 * 30);
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reminder check ends with the dashboard.
        handler.removeCallbacks(runnable);
        // The remaining reminders are stored as JSON under ReminderArray, so they outlive this
        // activity.
        String jsonTopic = new Gson().toJson(AppConstants.REMINDER_TOPIC_ARRAY);
        Utils.setSharePreferenceValue(this, "ReminderArray", jsonTopic);
    }

    /**
     * Binds the seven buttons. The array position of each id becomes both its focus position and
     * the goChannel case it triggers.
     */
    public void initView() {
        blink = 0;
        curFocusPos = -1;
        img_Buttons = new ArrayList<>();
        // Order matters. The D-pad arithmetic treats indexes 0 to 3 as one row and 4 to 6 as the
        // row below it, and goChannel maps each index to its action.
        int[] btn_ids = { R.id.dplay_but1, R.id.dplay_but2,R.id.dplay_but4,R.id.dplay_but6,R.id.dsetting_butu,R.id.dmsg_butu,R.id.drecord_butu};

        ImageView tmpImg;
        for (int i = 0; i < btn_ids.length; i++) {
            tmpImg = findViewById(btn_ids[i]);
            img_Buttons.add(tmpImg);

            if (tmpImg != null) {
                final int buttonIndex = i;
                // A click moves the highlight to the clicked button and runs its action at once,
                // the same as focusing it and pressing Enter.
                tmpImg.setOnClickListener(v -> {
                    if(curFocusPos<8){
                        setUnFocus();
                        curFocusPos = buttonIndex;
                        setFocus();
                        goChannel();
                    }
                });
            }
        }
    }

    /**
     * One listener on the dashboard layout handles every key. Each press acts only on its key-up
     * half, and any key is consumed once a button is focused.
     */
    private void SetKeyListener() {
        View.OnKeyListener keyListener = (v, keyCode, event) -> {
            // The highlight is cleared on every event, including the key-down half that returns
            // early. setFocus restores it at the end, so it is absent while a key is held down.
            setUnFocus();
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // The key-down half is consumed without moving, so focus moves only on release.
                    if(event.getAction() != KeyEvent.ACTION_UP) return true;
                    // Down: 0, 1 and 2 move to 4, 5 and 6 by adding 4 mod 7, so 2 gives 6;
                    // positions 4 to 6 stay put.
                    if (curFocusPos == -1) {
                        curFocusPos = 0;
                    } else if (curFocusPos < 3) {
                        curFocusPos = (curFocusPos + 4) % 7;
                    }
                    // Position 3 has nothing directly below it and goes to the last button: (3 +
                    // 3) % 7 = 6.
                    if(curFocusPos == 3)
                        curFocusPos = (curFocusPos + 3) % 7;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if(event.getAction() != KeyEvent.ACTION_UP) return true;
                    // Up reverses down: 4, 5 and 6 give (pos − 4) % 6 = 0, 1 and 2, while 0 to 3
                    // stay put.
                    if (curFocusPos == -1){
                        curFocusPos =0;
                    } else if (curFocusPos > 3) {
                        curFocusPos = (curFocusPos - 4) % 6;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(event.getAction() != KeyEvent.ACTION_UP) return true;
                    if (curFocusPos == -1) {
                        curFocusPos = 0;
                    } else {
                        // Adding 6 mod 7 steps back one with wraparound: 0 becomes 6 and 4 becomes
                        // 3.
                        curFocusPos = (curFocusPos + 6) % 7;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(event.getAction() != KeyEvent.ACTION_UP) return true;
                    if (curFocusPos == -1) {
                        curFocusPos = 0;
                    } else {
                        // Steps forward one; 6 wraps to 0.
                        curFocusPos = (curFocusPos + 1) % 7;
                    }
                    break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // With nothing focused, goChannel matches no case and does nothing.
                    if(event.getAction() != KeyEvent.ACTION_UP) return true;
                    goChannel();
                    break;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_BUTTON_B:
                    if(event.getAction() != KeyEvent.ACTION_UP) return true;
                    finish();
                    break;
            }

            // Keys not listed above are also consumed once a button is focused; with no focus, the
            // key is left to default handling.
            if (curFocusPos >= 0) {
                setFocus();
                return true;
            }
            return false;
        };
        // The root drops any focus and the dashboard layout is made focusable; the key listener
        // only receives keys while that layout holds focus. The soft keyboard is kept hidden.
        findViewById(R.id.activity_dash).getRootView().clearFocus();
        findViewById(R.id.activity_dash).setFocusable(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        findViewById(R.id.activity_dash).setOnKeyListener(keyListener);
    }

    /**
     * Runs the action of the button at curFocusPos; -1 or any position outside 0 to 6 matches no
     * case.
     */
    private void goChannel() {
        switch (curFocusPos) {
            case 0:
                startActivity(new Intent(DashboardActivity.this, TvGuideActivity.class));
                break;

            case 1:
                startActivity(new Intent(DashboardActivity.this, CatchUpTVActivity.class));
                break;

            case 2:
                startActivity(new Intent(DashboardActivity.this, DemandActivity.class));
                break;
            case 3:
                startActivity(new Intent(DashboardActivity.this, SeriesActivity.class));
                break;

            case 4:
                startActivity(new Intent(DashboardActivity.this, SettingActivity.class));
                break;

            case 5:
                // Reload: the channel image cache is emptied and the two-stage data reload starts
                // with the guide download.
                AppConstants.CHANNEL_IMAGE_CACHE.clear();
                getAllEpgData();
                break;
            case 6:
                //Logout
                Intent loginActivity = new Intent(DashboardActivity.this, LoginActivity.class);
                loginActivity.putExtra("AutoLogin", false);
                startActivity(loginActivity);
                finish();

            default:
                break;
        }
    }

    /**
     * Puts the focused image on the button at curFocusPos, decoding the drawable again on each
     * call. The position must be 0 to 6 to match img_Buttons.
     */
    private void setFocus() {
        if (curFocusPos < 0) return;
        Bitmap buttonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dplay_butf);
        img_Buttons.get(curFocusPos).setImageBitmap(buttonBitmap);
    }

    /**
     * Puts the normal image back on the current button. Callers run it before changing curFocusPos
     * so the old button loses its highlight.
     */
    private void setUnFocus() {
        if (curFocusPos < 0) return;
        Bitmap buttonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dplay_butu);
        img_Buttons.get(curFocusPos).setImageBitmap(buttonBitmap);
    }

    /**
     * Stage one of the reload: downloads the guide XML with the stored credentials, rebuilds
     * EPG_MAP, then hands over to getChannelData on the UI thread.
     */
    private void getAllEpgData() {
        String user = Utils.getSharePreferenceValue(this, "username", "");
        String pass = Utils.getSharePreferenceValue(this, "pass", "");
        progressDialog.setMessage("Stream Data Reloading...");
        progressDialog.show();
        // EPG_MAP is emptied before the request, so it stays empty if the download fails.
        AppConstants.EPG_MAP.clear();
        StreamZTVAPI.getAllEpgData(user, pass, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Parsing runs on a new thread so a large guide does not block the UI; only the
                // hand-off and the error dismissal go back to the UI thread.
                new Thread(() -> {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    // Keep external entities out of the downloaded guide; ignored where the parser lacks these features
                    try {
                        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException ignored) {
                    }
                    try {
                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        InputStream is = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
                        Document doc = dBuilder.parse(is);
                        // normalize merges adjacent text nodes, so getTextContent returns whole
                        // names and titles.
                        doc.getDocumentElement().normalize();

                        // Channels are read before programmes because a programme is kept only
                        // when its channel is already in EPG_MAP.
                        NodeList nList = doc.getElementsByTagName("channel");

                        for (int i = 0; i < nList.getLength(); i++) {
                            Node nNode = nList.item(i);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) nNode;
                                ChannelItem channel = new ChannelItem();
                                channel.m_sEPGChannelID = eElement.getAttribute("id");
                                // A channel element with no child nodes is never put in EPG_MAP,
                                // so its programmes are dropped later.
                                if (eElement.hasChildNodes()) {
                                    NodeList list = eElement.getElementsByTagName("display-name");
                                    if (list != null && list.getLength() > 0) {
                                        // Only the first display-name is used.
                                        channel.m_sTvName = list.item(0).getTextContent();
                                    }
                                    list = eElement.getElementsByTagName("icon");
                                    if (list != null && list.getLength() > 0) {
                                        // The src attribute of the first icon becomes the stream
                                        // icon.
                                        Element icon = (Element) eElement.getElementsByTagName("icon").item(0);
                                        channel.m_sStreamIcon = icon.getAttribute("src");
                                    }

                                    AppConstants.EPG_MAP.put(channel.m_sEPGChannelID, channel);
                                }

                            }
                        }

                        nList = doc.getElementsByTagName("programme");
                        for (int i = 0; i < nList.getLength(); i++) {
                            Node node = nList.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) node;
                                ItemTopic topic = new ItemTopic();
                                topic.m_sChannelID = eElement.getAttribute("channel");
                                // A programme without a title or desc element keeps the empty default.
                                if (eElement.getElementsByTagName("title").getLength() > 0)
                                    topic.m_sTitle = eElement.getElementsByTagName("title").item(0).getTextContent();
                                if (eElement.getElementsByTagName("desc").getLength() > 0)
                                    topic.m_sDescription = eElement.getElementsByTagName("desc").item(0).getTextContent();

                                // The pattern expects fourteen digits from year to seconds, a
                                // space, then a numeric zone offset. The strings returned by
                                // DateUtil.UTCStringToLocalString must match it, or parse throws.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                try {
                                    String start = eElement.getAttribute("start");
                                    String end = eElement.getAttribute("stop");

                                    start = DateUtil.UTCStringToLocalString(start);
                                    end = DateUtil.UTCStringToLocalString(end);
                                    topic.m_dateTopicStart = dateFormat.parse(start);
                                    topic.m_dateTopicEnd = dateFormat.parse(end);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                ChannelItem channelItem = AppConstants.EPG_MAP.get(topic.m_sChannelID);
                                // A topic is kept only if its channel was read above, it does not
                                // share a time range with a topic already on that channel (as
                                // hasSameTimeRange judges), and it ends strictly after it starts.
                                // Zero-length and reversed programmes are dropped.
                                if (channelItem != null
                                        && (!channelItem.m_arrItemTopic.hasSameTimeRange(topic))
                                        && (!topic.m_dateTopicEnd.equals(topic.m_dateTopicStart))
                                        && (topic.m_dateTopicEnd.after(topic.m_dateTopicStart)))
                                    channelItem.m_arrItemTopic.add(topic);
                            }
                        }
                        // Stage two starts on the UI thread, and the progress dialog stays up
                        // across the hand-off.
                        runOnUiThread(DashboardActivity.this::getChannelData);
                    } catch (Exception e) {
                        // Any failure while parsing closes the dialog and skips stage two, leaving
                        // EPG_MAP with whatever was added so far.
                        runOnUiThread(() -> progressDialog.dismiss());
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onError(Object result) {
                // A failed download only closes the dialog; EPG_MAP stays empty.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Stage two merges each live stream with its guide entry into EPGDATA, pads each timeline,
     * moves six category groups into their own lists, and puts one member of each group back at
     * the end of the sorted EPGDATA.
     */
    private void getChannelData() {
        String user = Utils.getSharePreferenceValue(this, "username", "");
        String pass = Utils.getSharePreferenceValue(this, "pass", "");
        progressDialog.setMessage("EPG Data Reloading...");

        // Every list is emptied before the request, so a failure leaves it empty or partly
        // rebuilt.
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();
        AppConstants.MLBCHANNEL.clear();
        AppConstants.NBACHANNEL.clear();
        AppConstants.NHLCHANNEL.clear();
        AppConstants.NFLCHANNEL.clear();
        AppConstants.PPVCHANNEL.clear();
        AppConstants.EPLCHANNEL.clear();

        StreamZTVAPI.getLiveStreams(user, pass, "", new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // The JSON is processed on a new thread, which fills the shared AppConstants lists
                // directly.
                new Thread(() -> {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ChannelItem channelItem;

                            // A missing key, an empty value or the text null all become the empty
                            // id used for the map lookup.
                            String epg_channel_id = jsonObject.has("epg_channel_id") ? jsonObject.getString("epg_channel_id") : "";
                            if (epg_channel_id == null || epg_channel_id.isEmpty() || epg_channel_id.equalsIgnoreCase("null")) {
                                epg_channel_id = "";
                            }

                            // A stream with no guide entry gets a fresh ChannelItem. If the
                            // entry's m_sTvNum is already set, as it is once an earlier stream has
                            // filled it in below, the stream gets a new ChannelItem built from
                            // that entry. Otherwise the guide entry itself is used, so streams
                            // sharing an EPG id end up as separate objects.
                            if (AppConstants.EPG_MAP.get(epg_channel_id) == null) {
                                channelItem = new ChannelItem();

                            } else if (AppConstants.EPG_MAP.get(epg_channel_id) != null && Objects.requireNonNull(AppConstants.EPG_MAP.get(epg_channel_id)).m_sTvNum != null) {
                                channelItem = new ChannelItem(Objects.requireNonNull(AppConstants.EPG_MAP.get(epg_channel_id)));
                            } else {
                                channelItem = AppConstants.EPG_MAP.get(epg_channel_id);
                            }

                            AppConstants.EPGDATA.add(channelItem);

                            // Every field below is overwritten from the JSON, with empty strings
                            // for missing keys; m_sEPGChannelID takes the raw value, not the
                            // cleaned id above.
                            channelItem.m_sTvName = jsonObject.has("name") ? jsonObject.getString("name") : "";
                            channelItem.m_sEPGChannelID = jsonObject.has("epg_channel_id") ? jsonObject.getString("epg_channel_id") : "";
                            channelItem.m_sTvNum = jsonObject.has("num") ? jsonObject.getString("num") : "";
                            channelItem.m_sStreamType = jsonObject.has("stream_type") ? jsonObject.getString("stream_type") : "";
                            channelItem.m_sStreamID = jsonObject.has("stream_id") ? jsonObject.getString("stream_id") : "";
                            channelItem.m_sStreamIcon = jsonObject.has("stream_icon") ? jsonObject.getString("stream_icon") : "";
                            channelItem.m_sAdded = jsonObject.has("added") ? jsonObject.getString("added") : "";
                            channelItem.m_sCategory_ID = jsonObject.has("category_id") ? jsonObject.getString("category_id") : "";
                            channelItem.m_sCustomSID = jsonObject.has("custom_sid") ? jsonObject.getString("custom_sid") : "";
                            channelItem.m_sTVArchive = jsonObject.has("tv_archive") ? jsonObject.getString("tv_archive") : "";
                            channelItem.m_sDirectSource = jsonObject.has("direct_source") ? jsonObject.getString("direct_source") : "";
                            channelItem.m_sTVArchiveDuration = jsonObject.has("tv_archive_duration") ? jsonObject.getString("tv_archive_duration") : "";

                            // Only an archive flag of exactly 1 also puts the channel in the
                            // catch-up list.
                            if (channelItem.m_sTVArchive.equals("1")) {
                                AppConstants.EPG_CATCH_UP_DATA.add(channelItem);
                            }
                        }

                        // Category ids 9, 8, 10, 7, 6 and 16 send a channel to its group list and
                        // remove it from EPGDATA. Every channel that has topics gets them sorted
                        // and padded either way.
                        for (int i = 0; i < AppConstants.EPGDATA.size(); i++) {
                            boolean isRemove = false;
                            switch (AppConstants.EPGDATA.get(i).m_sCategory_ID) {
                                case "9":
                                    AppConstants.NBACHANNEL.add(AppConstants.EPGDATA.get(i));
                                    isRemove = true;
                                    break;
                                case "8":
                                    AppConstants.NHLCHANNEL.add(AppConstants.EPGDATA.get(i));
                                    isRemove = true;
                                    break;
                                case "10":
                                    AppConstants.EPLCHANNEL.add(AppConstants.EPGDATA.get(i));
                                    isRemove = true;
                                    break;
                                case "7":
                                    AppConstants.MLBCHANNEL.add(AppConstants.EPGDATA.get(i));
                                    isRemove = true;
                                    break;
                                case "6":
                                    AppConstants.NFLCHANNEL.add(AppConstants.EPGDATA.get(i));
                                    isRemove = true;
                                    break;
                                case "16":
                                    AppConstants.PPVCHANNEL.add(AppConstants.EPGDATA.get(i));
                                    isRemove = true;
                                    break;
                                default:
                                    break;
                            }

                            if (isRemove) {

                                // A category channel with no topics is moved as it is, without a
                                // placeholder.
                                if (AppConstants.EPGDATA.get(i).m_arrItemTopic.size() != 0) {
                                    Collections.sort(AppConstants.EPGDATA.get(i).m_arrItemTopic, new TopicComparator());
                                    ArrayItemTopic epgTopicArray = AppConstants.EPGDATA.get(i).m_arrItemTopic;

                                    // When one topic ends before the next starts, a No Program
                                    // topic covering the gap is inserted between them. Example:
                                    // 10:00–11:00 then 11:30–12:00 gives a filler 11:00–11:30 at
                                    // index 1. Overlapping topics get no filler.
                                    int j = 1;
                                    while (j < epgTopicArray.size()){
                                        if (!epgTopicArray.get(j - 1).m_dateTopicEnd.equals(epgTopicArray.get(j).m_dateTopicStart) && epgTopicArray.get(j - 1).m_dateTopicEnd.before(epgTopicArray.get(j).m_dateTopicStart)) {
                                            ItemTopic noProgramItem = new ItemTopic();
                                            noProgramItem.m_sTitle = "No Program";
                                            noProgramItem.m_dateTopicStart = new Date(epgTopicArray.get(j - 1).m_dateTopicEnd.getTime());
                                            noProgramItem.m_dateTopicEnd = new Date(epgTopicArray.get(j).m_dateTopicStart.getTime());
                                            noProgramItem.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;

                                            epgTopicArray.add(j, noProgramItem);
                                            // Skips past the inserted filler, so the next
                                            // comparison pairs the later real topic with the one
                                            // after it.
                                            j = j+1;
                                        }
                                        j++;
                                    }

                                    // The list is padded back to three days before now when its
                                    // first topic starts later than that.
                                    Date datePastStartTime = new Date(Utils.CurrentTime().getTime() - EPGView.DAYS_BACK_MILLIS);
                                    if (epgTopicArray.get(0).m_dateTopicStart.after(datePastStartTime)) {
                                        ItemTopic noProgramItem = new ItemTopic();
                                        noProgramItem.m_sTitle = "No Program";
                                        noProgramItem.m_dateTopicStart = new Date(datePastStartTime.getTime());
                                        noProgramItem.m_dateTopicEnd = new Date(epgTopicArray.get(0).m_dateTopicStart.getTime());
                                        noProgramItem.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                        epgTopicArray.add(0, noProgramItem);
                                    }

                                    // Likewise, the list is padded forward to DAYS_FORWARD_MILLIS
                                    // after now when its last topic ends earlier.
                                    Date dateFutureEndTime = new Date(Utils.CurrentTime().getTime() + EPGView.DAYS_FORWARD_MILLIS);
                                    if (epgTopicArray.get((epgTopicArray.size() - 1)).m_dateTopicEnd.before(dateFutureEndTime)) {
                                        ItemTopic noProgramItem = new ItemTopic();
                                        noProgramItem.m_sTitle = "No Program";
                                        noProgramItem.m_dateTopicStart = new Date(epgTopicArray.get((epgTopicArray.size() - 1)).m_dateTopicEnd.getTime());
                                        noProgramItem.m_dateTopicEnd = new Date(dateFutureEndTime.getTime());
                                        noProgramItem.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;

                                        epgTopicArray.add(noProgramItem);
                                    }
                                }

                                // Stepping i back after the removal keeps the loop on the channel
                                // that moved into slot i.
                                AppConstants.EPGDATA.remove(i);
                                i--;

                            } else {
                                // A channel with no guide data gets one No Program topic with null
                                // dates, and the padding below does not apply to it.
                                if (AppConstants.EPGDATA.get(i).m_arrItemTopic.size() == 0) {
                                    ItemTopic itemTopic = new ItemTopic();
                                    itemTopic.m_sTitle = "No Program";
                                    itemTopic.m_dateTopicStart = null;
                                    itemTopic.m_dateTopicEnd = null;
                                    itemTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                    AppConstants.EPGDATA.get(i).m_arrItemTopic.add(itemTopic);
                                } else {
                                    Collections.sort(AppConstants.EPGDATA.get(i).m_arrItemTopic, new TopicComparator());
                                    ArrayItemTopic epgTopicArray = AppConstants.EPGDATA.get(i).m_arrItemTopic;

                                    int j = 1;
                                    while (j < epgTopicArray.size()){
                                        if (!epgTopicArray.get(j - 1).m_dateTopicEnd.equals(epgTopicArray.get(j).m_dateTopicStart) && epgTopicArray.get(j - 1).m_dateTopicEnd.before(epgTopicArray.get(j).m_dateTopicStart)) {
                                            ItemTopic noProgramItem = new ItemTopic();
                                            noProgramItem.m_sTitle = "No Program";
                                            noProgramItem.m_dateTopicStart = new Date(epgTopicArray.get(j - 1).m_dateTopicEnd.getTime());
                                            noProgramItem.m_dateTopicEnd = new Date(epgTopicArray.get(j).m_dateTopicStart.getTime());
                                            noProgramItem.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;

                                            epgTopicArray.add(j, noProgramItem);
                                            j = j+1;
                                        }
                                        j++;
                                    }

                                    // Same back padding as for the category channels, skipped when
                                    // the first topic has no start date.
                                    Date datePastStartTime = new Date(Utils.CurrentTime().getTime() - EPGView.DAYS_BACK_MILLIS);
                                    if((epgTopicArray.get(0).m_dateTopicStart != null) && epgTopicArray.get(0).m_dateTopicStart.after(datePastStartTime)){
                                        ItemTopic noProgramItem = new ItemTopic();
                                        noProgramItem.m_sTitle = "No Program";
                                        noProgramItem.m_dateTopicStart = new Date(datePastStartTime.getTime());
                                        noProgramItem.m_dateTopicEnd = new Date(epgTopicArray.get(0).m_dateTopicStart.getTime());
                                        noProgramItem.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;

                                        epgTopicArray.add(0,noProgramItem);
                                    }

                                    Date dateFutureEndTime = new Date(Utils.CurrentTime().getTime() + EPGView.DAYS_FORWARD_MILLIS);
                                    // Forward padding runs only when the first topic has an end
                                    // date and the last topic ends before now plus
                                    // DAYS_FORWARD_MILLIS.
                                    if((epgTopicArray.get(0).m_dateTopicEnd != null) && (epgTopicArray.get((epgTopicArray.size()-1)).m_dateTopicEnd.before(dateFutureEndTime))){
                                        ItemTopic noProgramItem = new ItemTopic();
                                        noProgramItem.m_sTitle = "No Program";
                                        noProgramItem.m_dateTopicStart = new Date(epgTopicArray.get((epgTopicArray.size() - 1)).m_dateTopicEnd.getTime());
                                        noProgramItem.m_dateTopicEnd = new Date(dateFutureEndTime.getTime());
                                        noProgramItem.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                        epgTopicArray.add(noProgramItem);
                                    }
                                }
                            }
                        }

                        // Each group is handled the same way. The first member found in EPGDATA
                        // stays there and every later member is removed from it. A group with no
                        // member in EPGDATA, whose first member has no topics, gets one null-dated
                        // topic carrying the group title.
                        boolean isContain = false;
                        for (ChannelItem channelItem : AppConstants.MLBCHANNEL) {
                            if (!isContain && AppConstants.EPGDATA.contains(channelItem)) {
                                isContain = true;
                            } else {
                                if (isContain)
                                    AppConstants.EPGDATA.remove(channelItem);
                            }
                        }
                        if (!isContain && AppConstants.MLBCHANNEL.size() > 0 && AppConstants.MLBCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                            ItemTopic itemTopic = new ItemTopic();
                            itemTopic.m_sTitle = "MLB CHANNELS";
                            itemTopic.m_dateTopicStart = null;
                            itemTopic.m_dateTopicEnd = null;
                            itemTopic.m_sChannelNumber = AppConstants.MLBCHANNEL.get(0).m_sTvNum;
                            AppConstants.MLBCHANNEL.get(0).m_arrItemTopic.add(itemTopic);
                        }

                        isContain = false;
                        for (ChannelItem channelItem : AppConstants.NBACHANNEL) {
                            if (!isContain && AppConstants.EPGDATA.contains(channelItem)) {
                                isContain = true;
                            } else {
                                if (isContain)
                                    AppConstants.EPGDATA.remove(channelItem);
                            }
                        }
                        if (!isContain && AppConstants.NBACHANNEL.size() > 0 && AppConstants.NBACHANNEL.get(0).m_arrItemTopic.size() == 0) {
                            ItemTopic itemTopic = new ItemTopic();
                            itemTopic.m_sTitle = "NBA CHANNELS";
                            itemTopic.m_dateTopicStart = null;
                            itemTopic.m_dateTopicEnd = null;
                            itemTopic.m_sChannelNumber = AppConstants.NBACHANNEL.get(0).m_sTvNum;
                            AppConstants.NBACHANNEL.get(0).m_arrItemTopic.add(itemTopic);
                        }

                        isContain = false;
                        for (ChannelItem channelItem : AppConstants.NFLCHANNEL) {
                            if (!isContain && AppConstants.EPGDATA.contains(channelItem)) {
                                isContain = true;
                            } else {
                                if (isContain)
                                    AppConstants.EPGDATA.remove(channelItem);
                            }
                        }
                        if (!isContain && AppConstants.NFLCHANNEL.size() > 0 && AppConstants.NFLCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                            ItemTopic itemTopic = new ItemTopic();
                            itemTopic.m_sTitle = "NFL CHANNELS";
                            itemTopic.m_dateTopicStart = null;
                            itemTopic.m_dateTopicEnd = null;
                            itemTopic.m_sChannelNumber = AppConstants.NFLCHANNEL.get(0).m_sTvNum;
                            AppConstants.NFLCHANNEL.get(0).m_arrItemTopic.add(itemTopic);
                        }

                        isContain = false;
                        for (ChannelItem channelItem : AppConstants.NHLCHANNEL) {
                            if (!isContain && AppConstants.EPGDATA.contains(channelItem)) {
                                isContain = true;
                            } else {
                                if (isContain)
                                    AppConstants.EPGDATA.remove(channelItem);
                            }
                        }
                        if (!isContain && AppConstants.NHLCHANNEL.size() > 0 && AppConstants.NHLCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                            ItemTopic itemTopic = new ItemTopic();
                            itemTopic.m_sTitle = "NHL CHANNELS";
                            itemTopic.m_dateTopicStart = null;
                            itemTopic.m_dateTopicEnd = null;
                            itemTopic.m_sChannelNumber = AppConstants.NHLCHANNEL.get(0).m_sTvNum;
                            AppConstants.NHLCHANNEL.get(0).m_arrItemTopic.add(itemTopic);
                        }

                        isContain = false;
                        for (ChannelItem channelItem : AppConstants.EPLCHANNEL) {
                            if (!isContain && AppConstants.EPGDATA.contains(channelItem)) {
                                isContain = true;
                            } else {
                                if (isContain)
                                    AppConstants.EPGDATA.remove(channelItem);
                            }
                        }
                        if (!isContain && AppConstants.EPLCHANNEL.size() > 0 && AppConstants.EPLCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                            ItemTopic itemTopic = new ItemTopic();
                            itemTopic.m_sTitle = "EPL CHANNELS";
                            itemTopic.m_dateTopicStart = null;
                            itemTopic.m_dateTopicEnd = null;
                            itemTopic.m_sChannelNumber = AppConstants.EPLCHANNEL.get(0).m_sTvNum;
                            AppConstants.EPLCHANNEL.get(0).m_arrItemTopic.add(itemTopic);
                        }

                        isContain = false;
                        for (ChannelItem channelItem : AppConstants.PPVCHANNEL) {
                            if (!isContain && AppConstants.EPGDATA.contains(channelItem)) {
                                isContain = true;
                            } else {
                                if (isContain)
                                    AppConstants.EPGDATA.remove(channelItem);
                            }
                        }
                        if (!isContain && AppConstants.PPVCHANNEL.size() > 0 && AppConstants.PPVCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                            ItemTopic itemTopic = new ItemTopic();
                            itemTopic.m_sTitle = "PPV CHANNELS";
                            itemTopic.m_dateTopicStart = null;
                            itemTopic.m_dateTopicEnd = null;
                            itemTopic.m_sChannelNumber = AppConstants.PPVCHANNEL.get(0).m_sTvNum;
                            AppConstants.PPVCHANNEL.get(0).m_arrItemTopic.add(itemTopic);
                        }

                        // Only the remaining channels are sorted. Group members are appended after
                        // the sort, so they end the list in the order MLB, NBA, NFL, NHL, EPL,
                        // PPV.
                        Collections.sort(AppConstants.EPGDATA, new ChannelComparator());

                        // Only the first member of each group is added; the rest stay only in the
                        // group list.
                        if (AppConstants.MLBCHANNEL.size() > 0) {
                            AppConstants.EPGDATA.add(AppConstants.MLBCHANNEL.get(0));
                        }

                        if (AppConstants.NBACHANNEL.size() > 0) {
                            AppConstants.EPGDATA.add(AppConstants.NBACHANNEL.get(0));
                        }

                        if (AppConstants.NFLCHANNEL.size() > 0) {
                            AppConstants.EPGDATA.add(AppConstants.NFLCHANNEL.get(0));
                        }

                        if (AppConstants.NHLCHANNEL.size() > 0) {
                            AppConstants.EPGDATA.add(AppConstants.NHLCHANNEL.get(0));
                        }

                        if (AppConstants.EPLCHANNEL.size() > 0) {
                            AppConstants.EPGDATA.add(AppConstants.EPLCHANNEL.get(0));
                        }

                        if (AppConstants.PPVCHANNEL.size() > 0) {
                            AppConstants.EPGDATA.add(AppConstants.PPVCHANNEL.get(0));
                        }
                        // The reload ends here, with EPGDATA, the catch-up list and the group
                        // lists rebuilt.
                        progressDialog.dismiss();

                    } catch (JSONException e) {
                        // Malformed JSON closes the dialog and leaves EPGDATA as far as it was
                        // built.
                        runOnUiThread(() -> progressDialog.dismiss());
                        e.printStackTrace();
                    }

                }).start();
            }

            @Override
            public void onError(Object result) {
                // A failed request closes the dialog and leaves every cleared list empty.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Orders topics by ascending start date; both topics need a non-null start.
     */
    public class TopicComparator implements Comparator<ItemTopic> {
        /**
         * @param topic1 the first object to be compared.
         * @param topic2 the second object to be compared.
         * @return cmp
         * Compare by start time
         */
        @Override
        public int compare(ItemTopic topic1, ItemTopic topic2) {
            return topic1.m_dateTopicStart.compareTo(topic2.m_dateTopicStart);
        }
    }

    /**
     * Orders channels by m_sTvNum read as a number, so 9 comes before 10, where text order would
     * put 10 first.
     */
    public class ChannelComparator implements Comparator<ChannelItem> {

        /**
         * @param channel1 the first object to be compared.
         * @param channel2 the second object to be compared.
         * @return cmp
         * Compare by channel number
         */
        @Override
        public int compare(ChannelItem channel1, ChannelItem channel2) {
            // A number that is empty or not all digits sorts before every numbered channel; two such
            // numbers compare as text.
            if (!channel1.m_sTvNum.matches("\\d+")) {
                return channel2.m_sTvNum.matches("\\d+") ? -1 : channel1.m_sTvNum.compareTo(channel2.m_sTvNum);
            }
            // The first number is all digits here, so it sorts after any non-digit one: 5 against
            // an empty number returns 1.
            if (!channel2.m_sTvNum.matches("\\d+")) {
                return 1;
            }

            int value1 = Integer.parseInt(channel1.m_sTvNum);
            int value2 = Integer.parseInt(channel2.m_sTvNum);

            return Integer.compare(value1, value2);
        }
    }
}
