/*
 * Signs a user in through StreamZTVAPI and, on success, loads categories, programme-guide XML and
 * live streams into the shared AppConstants and Utils state, then opens DashboardActivity. The
 * steps run strictly in order: checkPass sends the sign-in request, onSuccess parses the account
 * and calls getLiveCategory, its callback calls getAllEpgData, that callback calls getChannelData,
 * and getChannelData starts the dashboard and finishes this activity. getAllEpgData must finish
 * first because streams are matched to guide channels through AppConstants.EPG_MAP. XML and stream
 * parsing run on plain background threads and return to the UI thread to dismiss m_pDialog and
 * continue. Any failure after sign-in calls showLoginForm so the user can try again.
 */
package com.ixrator.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.ixrator.R;
import com.ixrator.http.StreamZTVAPI;
import com.ixrator.http.VolleyCallback;
import com.ixrator.model.ArrayItemTopic;
import com.ixrator.model.ChannelItem;
import com.ixrator.model.ItemTopic;
import com.ixrator.model.LiveCategoryInfo;
import com.ixrator.model.ServerInfo;
import com.ixrator.model.UserInfo;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.DateUtil;
import com.ixrator.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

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

public class LoginActivity extends Activity implements VolleyCallback
{
    /**
     * Form widgets bound in initView. chk_remember holds the remember state and btn_check is the
     * image that shows it, so the two must change together, as they do in checkRemember and
     * onCreate.
     */
    EditText txtUsername, txtPass;
    CheckBox chk_remember;
    ImageView btn_login, btn_check;
    /**
     * Inline spinner shown only while the sign-in request is pending. Every sign-in outcome hides
     * it again.
     */
    ProgressBar  m_pbProgress;
    /**
     * Non-cancelable dialog built in initView from the progress_dialog layout. m_progressLoading
     * and m_tvProgressLoading are its inner views.
     */
    Dialog        m_progressDlg;
    ProgressBar   m_progressLoading;
    TextView      m_tvProgressLoading;
    /**
     * One ProgressDialog shared by the three loading steps. getLiveCategory or getAllEpgData
     * creates it on first use, and each step reuses it with a new message, so getChannelData
     * relies on it already existing.
     */
    ProgressDialog m_pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Views must be bound before the saved-login check below reads and writes them.
        initView();


        // A remembered login is recognised by the stored "rchecked" text containing "true", which
        // onSuccess writes. The saved name and password are then refilled and focus moves to the
        // login image.
        if(Utils.getSharePreferenceValue(this,"rchecked","").contains("true")){
            chk_remember.setChecked(true);
            btn_check.setImageResource(R.drawable.retro_start_f);
            txtUsername.setText(Utils.getSharePreferenceValue(this,"username",""));
            txtPass.setText(Utils.getSharePreferenceValue(this,"pass",""));
            btn_login.requestFocus();
        }else
        {
            chk_remember.setChecked(false);
            btn_check.setImageResource(R.drawable.retro_start);
        }

        // Auto sign-in only happens for a remembered login. The AutoLogin extra defaults to true,
        // so a plain launch signs in at once unless the starting Intent sets it to false.
        if (chk_remember.isChecked()) {
            boolean autoLogin = getIntent().getBooleanExtra("AutoLogin", true);
            if (autoLogin) {
                checkPass();
            }
        }
    }

    /**
     * Binds the widgets, wires the two image buttons and prepares the progress dialog. onCreate
     * calls it before anything reads a view.
     */
    public void initView(){

        txtPass=findViewById(R.id.txt_pass);
        txtUsername=findViewById(R.id.txt_username);
        chk_remember=findViewById(R.id.chk_remember);
        btn_check=findViewById(R.id.check_remember);
        btn_check.setFocusable(true);
        btn_login=findViewById(R.id.img_login);
        btn_login.setFocusable(true);
        m_pbProgress = findViewById(R.id.pbProgress);
        // Stays hidden until checkPass starts a request.
        m_pbProgress.setVisibility(View.GONE);


        // The image buttons drive the logic; the CheckBox itself only stores the state.
        btn_check.setOnClickListener(view -> checkRemember());
        btn_login.setOnClickListener(view -> checkPass());

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the layout becomes the content of a Dialog, not part
        // of this activity's view tree.
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.progress_dialog, null, false);
        m_progressLoading = layout.findViewById(R.id.ID_LOADING_PROGRESS);
        m_tvProgressLoading = layout.findViewById(R.id.ID_LOADING_TEXT_VIEW);

        m_progressDlg = new Dialog(this, R.style.Theme_CustomDialog);
        m_progressDlg.setContentView(layout);
        // Neither the back key nor a touch outside can dismiss it.
        m_progressDlg.setCancelable(false);
        m_progressDlg.setCanceledOnTouchOutside(false);
    }

    /**
     * Toggles the remember state and swaps the image to match: retro_start_f when checked,
     * retro_start when not. The choice only takes effect when onSuccess saves preferences.
     */
    public void checkRemember() {
        if (chk_remember.isChecked())
        {
            chk_remember.setChecked(false);
            btn_check.setImageResource(R.drawable.retro_start);

        }
        else
        {
            chk_remember.setChecked(true);
            btn_check.setImageResource(R.drawable.retro_start_f);

        }
    }

    /**
     * Checks that both fields have text, then sends the sign-in request with this activity as the
     * VolleyCallback, so the reply arrives in onSuccess or onError. An empty username is reported
     * before an empty password, and neither case sends anything.
     */
    public void checkPass() {

        if(txtUsername.length()==0){
            Toast.makeText(getBaseContext(),"Please input Username",Toast.LENGTH_SHORT).show();
        }else if(txtPass.length() == 0){
            Toast.makeText(getBaseContext(),"Please input Password",Toast.LENGTH_SHORT).show();
        }
        else {
            // Blocks repeated taps while a request is in flight. Both callbacks make the button
            // clickable again.
            btn_login.setClickable(false);
            m_pbProgress.setVisibility(View.VISIBLE);

            StreamZTVAPI.loginUser(txtUsername.getText().toString(), txtPass.getText().toString(), this);


        }
    }

    @Override
    public void onError(Object result) {
        Toast.makeText(getBaseContext(),"Can not connect to Server",Toast.LENGTH_SHORT).show();
        m_pbProgress.setVisibility(View.GONE);
        btn_login.setClickable(true);

    }

    @Override
    public void onSuccess(String result) {
        // Re-enabled first so every exit below, including the rejection paths, leaves the button
        // usable.
        btn_login.setClickable(true);

        try{
            JSONObject userinfo= new JSONObject(result);

            // Both objects are replaced before any field is read, so an early exit leaves new
            // objects in Utils that hold only what was read up to that point.
            Utils.userInfo = new UserInfo();
            Utils.serverInfo = new ServerInfo();
            Utils.userInfo.auth = userinfo.getJSONObject("user_info").getString("auth");


            // An auth value of "0" means the credentials were refused; the form stays visible for
            // another try.
            if(Utils.userInfo.auth.equals("0")){
                Toast.makeText(getBaseContext(),"Invalid Username or password. Try again.",Toast.LENGTH_SHORT).show();
                m_pbProgress.setVisibility(View.GONE);
            }else {
                Utils.userInfo.username = userinfo.getJSONObject("user_info").getString("username");
                Utils.userInfo.password = userinfo.getJSONObject("user_info").getString("password");
                Utils.userInfo.message = userinfo.getJSONObject("user_info").getString("message");
                Utils.userInfo.status = userinfo.getJSONObject("user_info").getString("status");
                // A status containing "Expired" stops here, after username, password, message and
                // status have already been stored.
                if(Utils.userInfo.status.contains("Expired")){
                    Toast.makeText(getBaseContext(),"Expired",Toast.LENGTH_SHORT).show();
                    m_pbProgress.setVisibility(View.GONE);
                    return;
                }
                Utils.userInfo.exp_date = userinfo.getJSONObject("user_info").getString("exp_date");
                // Values longer than five characters are read as Unix seconds and turned into
                // dd/MM/yyyy text by convertTime. Shorter values are stored as sent.
                if(Utils.userInfo.exp_date.length() > 5){
                    Utils.userInfo.exp_date = convertTime(Long.valueOf(Utils.userInfo.exp_date));
                }
                Utils.userInfo.is_trial = userinfo.getJSONObject("user_info").getString("is_trial");
                Utils.userInfo.active_cons = userinfo.getJSONObject("user_info").getString("active_cons");
                Utils.userInfo.created_at = userinfo.getJSONObject("user_info").getString("created_at");
                Utils.userInfo.max_connections = userinfo.getJSONObject("user_info").getString("max_connections");


                Utils.serverInfo.url = userinfo.getJSONObject("server_info").getString("url");
                Utils.serverInfo.port = userinfo.getJSONObject("server_info").getString("port");
                Utils.serverInfo.https_port = userinfo.getJSONObject("server_info").getString("https_port");
                Utils.serverInfo.server_protocol = userinfo.getJSONObject("server_info").getString("server_protocol");
                Utils.serverInfo.rtmp_port = userinfo.getJSONObject("server_info").getString("rtmp_port");
                Utils.serverInfo.timezone = userinfo.getJSONObject("server_info").getString("timezone");
                Utils.serverInfo.timestamp_now = userinfo.getJSONObject("server_info").getString("timestamp_now");
                Utils.serverInfo.time_now = userinfo.getJSONObject("server_info").getString("time_now");

                // The typed name is kept for the rest of the app before the preference writes
                // below.
                Utils.UserName = txtUsername.getText().toString();
                // Both branches store the name and password; only the "rchecked" flag differs.
                // onCreate reads that flag to decide whether to refill the fields and sign in
                // automatically.
                if (chk_remember.isChecked()) {
                    Utils.setSharePreferenceValue(this, "username", txtUsername.getText().toString());
                    Utils.setSharePreferenceValue(this, "pass", txtPass.getText().toString());
                    Utils.setSharePreferenceValue(this, "rchecked", "true");
                } else {
                    Utils.setSharePreferenceValue(this, "username", txtUsername.getText().toString());
                    Utils.setSharePreferenceValue(this, "pass", txtPass.getText().toString());
                    Utils.setSharePreferenceValue(this, "rchecked", "false");
                }

                // Favourites are stored as comma-separated ids and empty pieces are skipped, so
                // "12,,5," yields 12 and 5.
                String savedChannels = Utils.getSharePreferenceValue(this, "FavoriteArray", "");
                String[] channelIds = savedChannels.split(",");
                for (String channelId : channelIds) {
                    if (!channelId.isEmpty()) {
                        AppConstants.FAVORITE_CHANNEL_ARRAY.add(channelId);
                    }
                }
                // Reminders are stored as a JSON array of ItemTopic. The TypeToken gives Gson the
                // generic List type so each element is rebuilt as an ItemTopic.
                String remiderStreamJSON = Utils.getSharePreferenceValue(this, "ReminderArray", "");
                Type listType = new TypeToken<List<ItemTopic>>() {}.getType();
                List<ItemTopic> reminderList = new Gson().fromJson(remiderStreamJSON, listType);

                // When Gson returns null, nothing is added.
                if (reminderList != null) {
                    AppConstants.REMINDER_TOPIC_ARRAY.addAll(reminderList);
                }


                // The form is hidden while data loads; showLoginForm brings it back if a loading
                // step fails.
                txtUsername.setVisibility(View.GONE);
                txtPass.setVisibility(View.GONE);
                chk_remember.setVisibility(View.GONE);
                btn_login.setVisibility(View.GONE);
                btn_check.setVisibility(View.GONE);

                View mainView = findViewById(R.id.activity_login);
                mainView.setBackgroundResource(R.drawable.land);
                m_pbProgress.setVisibility(View.GONE);
                // This is the first step of the loading chain. The inline spinner is hidden
                // because m_pDialog takes over from here.
                getLiveCategory();




            }




        } catch (JSONException e) {

            Toast.makeText(getBaseContext(),"Can not connect to Server",Toast.LENGTH_SHORT).show();
            m_pbProgress.setVisibility(View.GONE);
            e.printStackTrace();
        }

    }

    /**
     * Fetches live categories with the typed credentials and rebuilds
     * AppConstants.CHANNEL_CATEGORY_LIST, then moves on to getAllEpgData. A parse error or request
     * error dismisses the dialog and calls showLoginForm.
     */
    private void getLiveCategory() {
        String sUserName = txtUsername.getText().toString();
        String sPassword = txtPass.getText().toString();
        if (m_pDialog == null) {
            m_pDialog = new ProgressDialog(LoginActivity.this);
        }
        m_pDialog.setMessage("Loading Category Data");
        m_pDialog.setCancelable(false);
        m_pDialog.show();
        // Cleared before the request so a repeated load does not append to an earlier list.
        AppConstants.CHANNEL_CATEGORY_LIST.clear();

        StreamZTVAPI.getLiveCategory(sUserName, sPassword, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray categories = new JSONArray(result);
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject categoryObj = categories.getJSONObject(i);
                        LiveCategoryInfo categoryInfo = new LiveCategoryInfo();

                        // Missing keys become empty strings instead of throwing, so a category
                        // with partial data is still kept.
                        categoryInfo.m_sCategroyID = categoryObj.has("category_id") ? categoryObj.getString("category_id") : "";
                        categoryInfo.m_sCategroyName = categoryObj.has("category_name") ? categoryObj.getString("category_name") : "";
                        categoryInfo.m_sParentCategroyID = categoryObj.has("parent_id") ? categoryObj.getString("parent_id") : "";
                        // Category id "3" is inserted at index 0 and every other category is
                        // appended. The list therefore keeps the server order, with that one moved
                        // to the front.
                        if (categoryInfo.m_sCategroyID.equals("3")) {
                            AppConstants.CHANNEL_CATEGORY_LIST.add(0, categoryInfo);
                        } else {
                            AppConstants.CHANNEL_CATEGORY_LIST.add(categoryInfo);
                        }

                        // The category named "adult xxx", in any letter case, has its id kept in
                        // Utils.AdultLiveCategoryNumber. If several match the last one wins; if
                        // none match the field is left unchanged.
                        if(categoryInfo.m_sCategroyName.toLowerCase().equals("adult xxx")){
                            Utils.AdultLiveCategoryNumber = categoryInfo.m_sCategroyID;
                        }
                    }
                    // Dismissed before the next step shows the same dialog with a new message.
                    m_pDialog.dismiss();
                    getAllEpgData();
                } catch (JSONException e) {
                    m_pDialog.dismiss();
                    showLoginForm();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object error) {
                m_pDialog.dismiss();
                showLoginForm();
            }
        });
    }
    /**
     * Downloads the programme guide as XML and parses it on a background thread into
     * AppConstants.EPG_MAP, keyed by guide channel id. Each programme is attached to its channel,
     * then getChannelData continues on the UI thread.
     */
    private void getAllEpgData() {
        String sUserName = txtUsername.getText().toString();
        String sPassword = txtPass.getText().toString();
        if (m_pDialog == null) {
            m_pDialog = new ProgressDialog(LoginActivity.this);
        }
        m_pDialog.setMessage("Loading Programming Data");
        m_pDialog.show();
        // Cleared on the UI thread before the request, so the map holds only the channels of this
        // download.
        AppConstants.EPG_MAP.clear();

        StreamZTVAPI.getAllEpgData(sUserName, sPassword, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // A whole guide is parsed off the UI thread. Shared maps are filled here, and only
                // the dialog and the next step go through runOnUiThread.
                new Thread(() -> {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try {
                        // These switches stop the parser from fetching external entities or DTDs
                        // named inside the downloaded document.
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    } catch (ParserConfigurationException ignored) {
                        // not every parser supports these features
                    }
                    try {
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        // The response text is turned into UTF-8 bytes for the parser.
                        InputStream inputStream = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
                        Document xmlDocument = db.parse(inputStream);

                        // normalize merges adjacent text nodes so getTextContent returns whole
                        // names and titles.
                        xmlDocument.getDocumentElement().normalize();
                        // All channel elements are read before any programme, so every programme
                        // can find its channel in EPG_MAP wherever it appears in the file.
                        NodeList channels = xmlDocument.getElementsByTagName("channel");
                        for (int i = 0; i < channels.getLength(); i++) {
                            Node channel = channels.item(i);

                            if (channel.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) channel;
                                ChannelItem channelItem = new ChannelItem();
                                // getAttribute returns an empty string when id is absent, so such
                                // channels share the "" key.
                                channelItem.m_sEPGChannelID = eElement.getAttribute("id");
                                // A channel element without child nodes is never put in the map,
                                // so its programmes are dropped below.
                                if( eElement.hasChildNodes()){
                                    NodeList nl = eElement.getElementsByTagName("display-name");
                                    if(nl != null && nl.getLength() > 0) {
                                        // Only the first display-name and the first icon are used.
                                        channelItem.m_sTvName = nl.item(0).getTextContent();
                                    }
                                    nl = eElement.getElementsByTagName("icon");
                                    if(nl != null && nl.getLength() > 0)
                                        channelItem.m_sStreamIcon = ((Element)eElement.getElementsByTagName("icon").item(0)).getAttribute("src");
                                    // A later channel with the same id replaces the earlier entry.
                                    AppConstants.EPG_MAP.put(channelItem.m_sEPGChannelID, channelItem);
                                }

                            }
                        }
                        NodeList ulProgramming = xmlDocument.getElementsByTagName("programme");
                        for (int i = 0; i < ulProgramming.getLength(); i++) {
                            Node programme = ulProgramming.item(i);
                            if (programme.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) programme;
                                ItemTopic topic = new ItemTopic();
                                // The channel attribute links the programme to an EPG_MAP key.
                                topic.m_sChannelID = eElement.getAttribute("channel");
                                if (eElement.getElementsByTagName("title").getLength() > 0)
                                    topic.m_sTitle = eElement.getElementsByTagName("title").item(0).getTextContent();
                                if (eElement.getElementsByTagName("desc").getLength() > 0)
                                    topic.m_sDescription = eElement.getElementsByTagName("desc").item(0).getTextContent();
                                // The start and stop text is first passed through
                                // DateUtil.UTCStringToLocalString, and the result is parsed as
                                // digits followed by a numeric zone offset. On a ParseException
                                // the topic keeps whatever dates were set before the failure.
                                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                try { topic.m_dateTopicStart = fmt.parse(DateUtil.UTCStringToLocalString(eElement.getAttribute("start")));
                                    topic.m_dateTopicEnd = fmt.parse(DateUtil.UTCStringToLocalString(eElement.getAttribute("stop")));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // A programme is attached only when its channel exists,
                                // hasSameTimeRange finds no matching range in that channel's list,
                                // and it ends strictly after it starts. A programme whose start
                                // and stop are both 20:00 is skipped.
                                ChannelItem channel = AppConstants.EPG_MAP.get(topic.m_sChannelID);
                                if (channel != null && !channel.m_arrItemTopic.hasSameTimeRange(topic) && !topic.m_dateTopicEnd.equals(topic.m_dateTopicStart) && topic.m_dateTopicEnd.after(topic.m_dateTopicStart))
                                    channel.m_arrItemTopic.add(topic);
                            }
                        }
                        // Both the dialog and the next step touch views, so they run back on the
                        // UI thread.
                        runOnUiThread(() -> {
                            m_pDialog.dismiss();
                            getChannelData();
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            m_pDialog.dismiss();
                            showLoginForm();
                        });
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onError(Object error) {
                m_pDialog.dismiss();
                showLoginForm();
            }
        });
    }
    /**
     * Fetches all live streams and builds one ChannelItem per stream in AppConstants.EPGDATA,
     * using the guide data from EPG_MAP. Programme gaps are filled with "No Program" entries, six
     * category groups are split off and each collapses to one header row, and the rest are sorted
     * by number before DashboardActivity opens. It must run after getAllEpgData and needs
     * m_pDialog already created.
     */
    private void getChannelData() {
        String sUserName = txtUsername.getText().toString();
        String sPassword = txtPass.getText().toString();
        m_pDialog.setMessage("Loading Channel Data");
        m_pDialog.show();
        // Every derived list is emptied so the build starts from nothing. EPG_MAP is kept because
        // it is the input.
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();
        AppConstants.MLBCHANNEL.clear();
        AppConstants.NBACHANNEL.clear();
        AppConstants.NHLCHANNEL.clear();
        AppConstants.NFLCHANNEL.clear();
        AppConstants.PPVCHANNEL.clear();
        AppConstants.EPLCHANNEL.clear();


        StreamZTVAPI.getLiveStreams(sUserName, sPassword, "", new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                new Thread(() -> {
                    try {
                        JSONArray dataArray = new JSONArray(result);

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject channel = dataArray.getJSONObject(i);
                            String epgChannelId = channel.has("epg_channel_id") ? channel.getString("epg_channel_id") : "";
                            // Missing ids, empty ids and the text "null" all map to the empty key.
                            if (epgChannelId == null || epgChannelId.isEmpty() || epgChannelId.equalsIgnoreCase("null"))
                                epgChannelId = "";
                            // With no guide entry, a blank ChannelItem is made. If the entry's
                            // number is still null, the stream takes the map entry itself, with
                            // its programmes. Once the assignment below has set that number, later
                            // streams with the same id get a new ChannelItem built from the entry
                            // instead of sharing the object.
                            ChannelItem item = AppConstants.EPG_MAP.get(epgChannelId) == null ?
                                    new ChannelItem() : (AppConstants.EPG_MAP.get(epgChannelId) != null && AppConstants.EPG_MAP.get(epgChannelId).m_sTvNum != null ?
                                     new ChannelItem(AppConstants.EPG_MAP.get(epgChannelId)) :
                                     AppConstants.EPG_MAP.get(epgChannelId));
                            // Added before its fields are filled. It is the same object, so the
                            // assignments below still show in the list.
                            AppConstants.EPGDATA.add(item);

                            item.m_sTvName = channel.has("name") ? channel.getString("name") : "";
                            // This stores the raw value again, so the cleaning above only affects
                            // the map lookup.
                            item.m_sEPGChannelID = channel.has("epg_channel_id") ? channel.getString("epg_channel_id") : "";
                            item.m_sTvNum = channel.has("num") ? channel.getString("num") : "";
                            item.m_sStreamType = channel.has("stream_type") ? channel.getString("stream_type") : "";
                            item.m_sStreamID = channel.has("stream_id") ? channel.getString("stream_id") : "";
                            item.m_sStreamIcon = channel.has("stream_icon") ? channel.getString("stream_icon") : "";
                            item.m_sAdded = channel.has("added") ? channel.getString("added") : "";
                            item.m_sCategory_ID = channel.has("category_id") ? channel.getString("category_id") : "";
                            item.m_sCustomSID = channel.has("custom_sid") ? channel.getString("custom_sid") : "";
                            item.m_sTVArchive = channel.has("tv_archive") ? channel.getString("tv_archive") : "";
                            item.m_sDirectSource = channel.has("direct_source") ? channel.getString("direct_source") : "";
                            item.m_sTVArchiveDuration = channel.has("tv_archive_duration") ? channel.getString("tv_archive_duration") : "";
                            // Streams with tv_archive "1" are also listed in EPG_CATCH_UP_DATA, as
                            // the same object.
                            if (item.m_sTVArchive.equals("1")) {
                                AppConstants.EPG_CATCH_UP_DATA.add(item);
                            }
                        }
                        // In this second pass each channel either goes to a category group and
                        // leaves EPGDATA, or stays with its programme list normalised.
                        for (int i = 0; i < AppConstants.EPGDATA.size(); i++) {
                            boolean isAdded = false;

                            // Sports and PPV categories are collected into their own groups
                            switch (AppConstants.EPGDATA.get(i).m_sCategory_ID) {
                                case "7":
                                    AppConstants.MLBCHANNEL.add(AppConstants.EPGDATA.get(i));
                                    isAdded = true;
                                    break;
                                case "9":
                                    AppConstants.NBACHANNEL.add(AppConstants.EPGDATA.get(i));
                                    isAdded = true;
                                    break;
                                case "6":
                                    AppConstants.NFLCHANNEL.add(AppConstants.EPGDATA.get(i));
                                    isAdded = true;
                                    break;
                                case "8":
                                    AppConstants.NHLCHANNEL.add(AppConstants.EPGDATA.get(i));
                                    isAdded = true;
                                    break;
                                case "10":
                                    AppConstants.EPLCHANNEL.add(AppConstants.EPGDATA.get(i));
                                    isAdded = true;
                                    break;
                                case "16":
                                    AppConstants.PPVCHANNEL.add(AppConstants.EPGDATA.get(i));
                                    isAdded = true;
                                    break;
                            }

                            // Grouped channels with programmes get the same gap filling as
                            // ungrouped ones below. A grouped channel with no programmes is left
                            // empty.
                            if (isAdded) {
                                if (AppConstants.EPGDATA.get(i).m_arrItemTopic.size() != 0) {
                                    // Sorted by start time so the gap scan only has to compare
                                    // neighbours.
                                    Collections.sort(AppConstants.EPGDATA.get(i).m_arrItemTopic, new TopicComparator());
                                    ArrayItemTopic sortedTopics = AppConstants.EPGDATA.get(i).m_arrItemTopic;

                                    // A gap between one programme's end and the next one's start
                                    // gets a "No Program" filler. With topics 10:00-11:00 and
                                    // 11:30-12:00, a filler for 11:00-11:30 goes in at j, and the
                                    // extra j++ steps past it so the next comparison starts from
                                    // 11:30-12:00. Overlaps and touching ends add nothing.
                                    for (int j = 1; j < sortedTopics.size(); j++) {
                                        if (!sortedTopics.get(j - 1).m_dateTopicEnd.equals(sortedTopics.get(j).m_dateTopicStart) &&
                                                sortedTopics.get(j - 1).m_dateTopicEnd.before(sortedTopics.get(j).m_dateTopicStart)) {
                                            ItemTopic lostTopic = new ItemTopic();
                                            lostTopic.m_sTitle = "No Program";
                                            lostTopic.m_dateTopicStart = new Date(sortedTopics.get(j - 1).m_dateTopicEnd.getTime());
                                            lostTopic.m_dateTopicEnd = new Date(sortedTopics.get(j).m_dateTopicStart.getTime());
                                            lostTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                            sortedTopics.add(j, lostTopic);
                                            j++;
                                        }
                                    }

                                    // 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, which is three
                                    // days and fits in an int before being subtracted from the
                                    // long time. If the first programme starts after that point, a
                                    // filler covers from three days back up to it.
                                    Date startDate = new Date(Utils.CurrentTime().getTime() - 3 * 24 * 60 * 60 * 1000);
                                    if (sortedTopics.get(0).m_dateTopicStart.after(startDate)) {
                                        ItemTopic emptyTopic = new ItemTopic();
                                        emptyTopic.m_sTitle = "No Program";
                                        emptyTopic.m_dateTopicStart = new Date(startDate.getTime());
                                        emptyTopic.m_dateTopicEnd = new Date(sortedTopics.get(0).m_dateTopicStart.getTime());
                                        emptyTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                        sortedTopics.add(0, emptyTopic);
                                    }

                                    // Likewise, a filler runs from the last programme's end to
                                    // three days ahead, so the schedule spans at least from now
                                    // minus three days to now plus three days.
                                    Date endDate = new Date(Utils.CurrentTime().getTime() + 3 * 24 * 60 * 60 * 1000);
                                    if (sortedTopics.get(sortedTopics.size() - 1).m_dateTopicEnd.before(endDate)) {
                                        ItemTopic emptyTopic = new ItemTopic();
                                        emptyTopic.m_sTitle = "No Program";
                                        emptyTopic.m_dateTopicStart = new Date(sortedTopics.get(sortedTopics.size() - 1).m_dateTopicEnd.getTime());
                                        emptyTopic.m_dateTopicEnd = new Date(endDate.getTime());
                                        emptyTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                        sortedTopics.add(emptyTopic);
                                    }
                                }
                                // The channel stays in its group list but leaves EPGDATA. i--
                                // makes the loop's i++ land on the element that shifted into this
                                // slot, so no channel is skipped.
                                AppConstants.EPGDATA.remove(i);
                                i--;
                            } else {
                                // A channel with no guide data gets one "No Program" entry with
                                // null dates, used as a placeholder row.
                                if (AppConstants.EPGDATA.get(i).m_arrItemTopic.size() == 0) {
                                    ItemTopic noProgram = new ItemTopic();
                                    noProgram.m_sTitle = "No Program";
                                    noProgram.m_dateTopicStart = null;
                                    noProgram.m_dateTopicEnd = null;
                                    noProgram.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                    AppConstants.EPGDATA.get(i).m_arrItemTopic.add(noProgram);
                                } else {
                                    Collections.sort(AppConstants.EPGDATA.get(i).m_arrItemTopic, new TopicComparator());
                                    ArrayItemTopic sortedTopics = AppConstants.EPGDATA.get(i).m_arrItemTopic;

                                    for (int j = 1; j < sortedTopics.size(); j++) {
                                        if (!sortedTopics.get(j - 1).m_dateTopicEnd.equals(sortedTopics.get(j).m_dateTopicStart) &&
                                                sortedTopics.get(j - 1).m_dateTopicEnd.before(sortedTopics.get(j).m_dateTopicStart)) {
                                            ItemTopic lostTopic = new ItemTopic();
                                            lostTopic.m_sTitle = "No Program";
                                            lostTopic.m_dateTopicStart = new Date(sortedTopics.get(j - 1).m_dateTopicEnd.getTime());
                                            lostTopic.m_dateTopicEnd = new Date(sortedTopics.get(j).m_dateTopicStart.getTime());
                                            lostTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                            sortedTopics.add(j, lostTopic);
                                            j++;
                                        }
                                    }

                                    Date startDate = new Date(Utils.CurrentTime().getTime() - 3 * 24 * 60 * 60 * 1000);
                                    // This is the same padding as for grouped channels, with a
                                    // null check before the start date is compared.
                                    if (sortedTopics.get(0).m_dateTopicStart != null && sortedTopics.get(0).m_dateTopicStart.after(startDate)) {
                                        ItemTopic emptyTopic = new ItemTopic();
                                        emptyTopic.m_sTitle = "No Program";
                                        emptyTopic.m_dateTopicStart = new Date(startDate.getTime());
                                        emptyTopic.m_dateTopicEnd = new Date(sortedTopics.get(0).m_dateTopicStart.getTime());
                                        emptyTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                        sortedTopics.add(0, emptyTopic);
                                    }

                                    Date endDate = new Date(Utils.CurrentTime().getTime() + 3 * 24 * 60 * 60 * 1000);
                                    if (AppConstants.EPGDATA.get(i).m_arrItemTopic.get(0).m_dateTopicEnd != null && sortedTopics.get(sortedTopics.size() - 1).m_dateTopicEnd.before(endDate)) {
                                        ItemTopic emptyTopic = new ItemTopic();
                                        emptyTopic.m_sTitle = "No Program";
                                        emptyTopic.m_dateTopicStart = new Date(sortedTopics.get(sortedTopics.size() - 1).m_dateTopicEnd.getTime());
                                        emptyTopic.m_dateTopicEnd = new Date(endDate.getTime());
                                        emptyTopic.m_sChannelNumber = AppConstants.EPGDATA.get(i).m_sTvNum;
                                        sortedTopics.add(emptyTopic);
                                    }
                                }
                            }
                        }

                        // For each group in turn, once a member is found still in EPGDATA, every
                        // later member is removed from it. If no member is found, the group's
                        // first channel has its programmes replaced by a single header topic with
                        // null dates, such as "MLB CHANNELS", and that channel alone stands for
                        // the group.
                        boolean bInEpgData = false;
                        for (ChannelItem channelItem : AppConstants.MLBCHANNEL) {
                            if (!bInEpgData && AppConstants.EPGDATA.contains(channelItem))
                                bInEpgData = true;
                            else if (bInEpgData) {
                                AppConstants.EPGDATA.remove(channelItem);
                            }
                        }
                        if (!bInEpgData && AppConstants.MLBCHANNEL.size() > 0) {
                            // This clears the programme list of the real channel object, the same
                            // one held in MLBCHANNEL.
                            AppConstants.MLBCHANNEL.get(0).m_arrItemTopic.clear();
                            if (AppConstants.MLBCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                                ItemTopic topic = new ItemTopic();
                                topic.m_sTitle = "MLB CHANNELS";
                                topic.m_dateTopicStart = null;
                                topic.m_dateTopicEnd = null;
                                topic.m_sChannelNumber = AppConstants.MLBCHANNEL.get(0).m_sTvNum;
                                AppConstants.MLBCHANNEL.get(0).m_arrItemTopic.add(topic);
                            }
                        }
                        // The flag is reset so each group is judged on its own.
                        bInEpgData = false;
                        for (ChannelItem channelItem : AppConstants.NBACHANNEL) {
                            if (!bInEpgData && AppConstants.EPGDATA.contains(channelItem))
                                bInEpgData = true;
                            else if (bInEpgData) {
                                AppConstants.EPGDATA.remove(channelItem);
                            }
                        }
                        if (!bInEpgData && AppConstants.NBACHANNEL.size() > 0) {
                            AppConstants.NBACHANNEL.get(0).m_arrItemTopic.clear();
                            if (AppConstants.NBACHANNEL.get(0).m_arrItemTopic.size() == 0) {
                                ItemTopic topic = new ItemTopic();
                                topic.m_sTitle = "NBA CHANNELS";
                                topic.m_dateTopicStart = null;
                                topic.m_dateTopicEnd = null;
                                topic.m_sChannelNumber = AppConstants.NBACHANNEL.get(0).m_sTvNum;
                                AppConstants.NBACHANNEL.get(0).m_arrItemTopic.add(topic);
                            }
                        }
                        bInEpgData = false;
                        for (ChannelItem channelItem : AppConstants.NFLCHANNEL) {
                            if (!bInEpgData && AppConstants.EPGDATA.contains(channelItem))
                                bInEpgData = true;
                            else if (bInEpgData) {
                                AppConstants.EPGDATA.remove(channelItem);
                            }
                        }
                        if (!bInEpgData && AppConstants.NFLCHANNEL.size() > 0) {
                            AppConstants.NFLCHANNEL.get(0).m_arrItemTopic.clear();
                            if (AppConstants.NFLCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                                ItemTopic topic = new ItemTopic();
                                topic.m_sTitle = "NFL CHANNELS";
                                topic.m_dateTopicStart = null;
                                topic.m_dateTopicEnd = null;
                                topic.m_sChannelNumber = AppConstants.NFLCHANNEL.get(0).m_sTvNum;
                                AppConstants.NFLCHANNEL.get(0).m_arrItemTopic.add(topic);
                            }
                        }
                        bInEpgData = false;
                        for (ChannelItem channelItem : AppConstants.NHLCHANNEL) {
                            if (!bInEpgData && AppConstants.EPGDATA.contains(channelItem))
                                bInEpgData = true;
                            else if (bInEpgData) {
                                AppConstants.EPGDATA.remove(channelItem);
                            }
                        }
                        if (!bInEpgData && AppConstants.NHLCHANNEL.size() > 0) {
                            AppConstants.NHLCHANNEL.get(0).m_arrItemTopic.clear();
                            if (AppConstants.NHLCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                                ItemTopic topic = new ItemTopic();
                                topic.m_sTitle = "NHL CHANNELS";
                                topic.m_dateTopicStart = null;
                                topic.m_dateTopicEnd = null;
                                topic.m_sChannelNumber = AppConstants.NHLCHANNEL.get(0).m_sTvNum;
                                AppConstants.NHLCHANNEL.get(0).m_arrItemTopic.add(topic);
                            }
                        }
                        bInEpgData = false;
                        for (ChannelItem channelItem : AppConstants.EPLCHANNEL) {
                            if (!bInEpgData && AppConstants.EPGDATA.contains(channelItem))
                                bInEpgData = true;
                            else if (bInEpgData) {
                                AppConstants.EPGDATA.remove(channelItem);
                            }
                        }
                        if (!bInEpgData && AppConstants.EPLCHANNEL.size() > 0) {
                            AppConstants.EPLCHANNEL.get(0).m_arrItemTopic.clear();
                            if (AppConstants.EPLCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                                ItemTopic topic = new ItemTopic();
                                topic.m_sTitle = "EPL CHANNELS";
                                topic.m_dateTopicStart = null;
                                topic.m_dateTopicEnd = null;
                                topic.m_sChannelNumber = AppConstants.EPLCHANNEL.get(0).m_sTvNum;
                                AppConstants.EPLCHANNEL.get(0).m_arrItemTopic.add(topic);
                            }
                        }
                        bInEpgData = false;
                        for (ChannelItem channelItem : AppConstants.PPVCHANNEL) {
                            if (!bInEpgData && AppConstants.EPGDATA.contains(channelItem))
                                bInEpgData = true;
                            else if (bInEpgData) {
                                AppConstants.EPGDATA.remove(channelItem);
                            }
                        }
                        if (!bInEpgData && AppConstants.PPVCHANNEL.size() > 0) {
                            AppConstants.PPVCHANNEL.get(0).m_arrItemTopic.clear();
                            if (AppConstants.PPVCHANNEL.get(0).m_arrItemTopic.size() == 0) {
                                ItemTopic topic = new ItemTopic();
                                topic.m_sTitle = "PPV CHANNELS";
                                topic.m_dateTopicStart = null;
                                topic.m_dateTopicEnd = null;
                                topic.m_sChannelNumber = AppConstants.PPVCHANNEL.get(0).m_sTvNum;
                                AppConstants.PPVCHANNEL.get(0).m_arrItemTopic.add(topic);
                            }
                        }
                        // The remaining channels are ordered by number, then each group's first
                        // channel is inserted at index 0. Because every insert goes to the front,
                        // the final order is PPVCHANNEL, EPLCHANNEL, NHLCHANNEL, NFLCHANNEL,
                        // NBACHANNEL, MLBCHANNEL, then the sorted channels.
                        Collections.sort(AppConstants.EPGDATA, new ChannelComparator());
                        if (AppConstants.MLBCHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(0, AppConstants.MLBCHANNEL.get(0));
                        if (AppConstants.NBACHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(0, AppConstants.NBACHANNEL.get(0));
                        if (AppConstants.NFLCHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(0, AppConstants.NFLCHANNEL.get(0));
                        if (AppConstants.NHLCHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(0, AppConstants.NHLCHANNEL.get(0));
                        if (AppConstants.EPLCHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(0, AppConstants.EPLCHANNEL.get(0));
                        if (AppConstants.PPVCHANNEL.size() > 0)
                            AppConstants.EPGDATA.add(0, AppConstants.PPVCHANNEL.get(0));

                        // finish removes this activity, so going back from the dashboard does not
                        // return to the login screen.
                        runOnUiThread(() -> {
                            m_pDialog.dismiss();
                            Intent intent = new Intent(LoginActivity.this, DashboardActivity.class);
                            startActivity(intent);
                            finish();
                        });
                    } catch (JSONException e) {
                        runOnUiThread(() -> {
                            m_pDialog.dismiss();
                            showLoginForm();
                        });
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onError(Object error) {
                m_pDialog.dismiss();
                showLoginForm();
            }
        });
    }

    // A load after the sign-in failed: the form hidden by onSuccess comes back, so the user can
    // try again.
    private void showLoginForm() {
        // The toast shows the same connection-failure text whichever loading step failed.
        Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
        txtUsername.setVisibility(View.VISIBLE);
        txtPass.setVisibility(View.VISIBLE);
        btn_login.setVisibility(View.VISIBLE);
        btn_check.setVisibility(View.VISIBLE);
    }

    /**
     * Orders channels by their m_sTvNum text.
     */
    public class ChannelComparator implements Comparator<ChannelItem>
    {
        @Override
        public int compare(ChannelItem lhs, ChannelItem rhs) {
            // a number that is empty or not all digits comes first; two such compare as text
            if(!lhs.m_sTvNum.matches("\\d+"))
                return rhs.m_sTvNum.matches("\\d+") ? -1 : lhs.m_sTvNum.compareTo(rhs.m_sTvNum);
            else if(!rhs.m_sTvNum.matches("\\d+"))
                return 1;
            // Two all-digit numbers compare by value, so "9" comes before "10", where text order
            // would put "10" first. A digit string too long for an int makes parseInt throw
            // NumberFormatException.
            return Integer.compare(Integer.parseInt(lhs.m_sTvNum), Integer.parseInt(rhs.m_sTvNum));

        }
    }

    /**
     * Turns Unix seconds into dd/MM/yyyy text. The value is multiplied by 1000 because Date takes
     * milliseconds, so 90 becomes 90000, and formatting uses the device's default time zone and
     * locale.
     */
    public String convertTime(long time){
        Date date = new Date(time * 1000);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(date);
    }
    /**
     * Orders programmes by start time, earliest first. Both start dates must be set, because a
     * null start throws NullPointerException.
     */
    public class TopicComparator implements Comparator<ItemTopic>
    {
        @Override
        public int compare(ItemTopic lhs, ItemTopic rhs) {
            return Long.compare(lhs.m_dateTopicStart.getTime(), rhs.m_dateTopicStart.getTime());
        }
    }
}
