/*
 * Shows the seasons of one series as a grid and opens the episode screen for the chosen season.
 * onCreate reads the series id from the launching intent and starts one request through
 * StreamZTVAPI, with this activity as the callback. onSuccess turns the "seasons" array into
 * SeasonItem entries in list, and initView then binds or refreshes the grid. SetKeyListener runs
 * once at start and again after a successful response, because the view that receives
 * remote-control keys depends on whether list has entries yet.
 */
package com.ixrator.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrator.R;
import com.ixrator.adapter.SeasonAdapter;
import com.ixrator.http.StreamZTVAPI;
import com.ixrator.http.VolleyCallback;
import com.ixrator.model.SeasonItem;
import com.ixrator.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeasonActivity extends BaseActivity implements VolleyCallback {

    public ArrayList<SeasonItem> list;
    public SeasonAdapter adapter;
    /**
     * Stays an empty string when the intent has no "series_id" extra. It is sent as it is both to
     * the seasons request and to every EpisodeActivity launch.
     */
    public String series_id;

    GridView gv;

    LinearLayout searchLinear;
    TextView lastText;
    ImageView lastView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        series_id = "";
        if(getIntent().hasExtra("series_id")) {
            series_id = getIntent().getStringExtra("series_id");
        }
        setContentView(R.layout.activity_ondemand);
        gv = findViewById(R.id.grid_demandthumb);
        // A transparent selector means the overlay image toggled in onItemSelected, not the grid's
        // default highlight, marks the focused tile.
        gv.setSelector(android.R.color.transparent);

        searchLinear = findViewById(R.id.searchView);
        // The shared ondemand layout has a search row that this screen does not use, so it is
        // hidden.
        searchLinear.setVisibility(View.GONE);
        loadSeasons();

        // This runs before any data arrives, so list is still empty and keys go to menu_hold until
        // onSuccess calls this again.
        SetKeyListener();
    }

    public void loadSeasons() {
        // Starts with a fresh list and no remembered overlay, because the grid has no adapter yet
        // when onCreate calls this.
        list = new ArrayList<>();
        lastView = null;
        lastText = null;
        String username = Utils.getSharePreferenceValue(SeasonActivity.this, "username", "");
        String pass = Utils.getSharePreferenceValue(SeasonActivity.this, "pass", "");
        Log.i("seriesid=", String.valueOf(series_id));
        // The call is asynchronous; its reply arrives in this activity's onSuccess or onError.
        StreamZTVAPI.getSeriesById(username, pass, series_id, this);
    }

    public void initView() {
        // The first call creates the adapter over list and installs the listeners. Later calls
        // only tell the existing adapter that list changed.
        if (gv.getAdapter() == null) {
            adapter = new SeasonAdapter(this, list);
            gv.setAdapter(adapter);
            gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Hides the overlay on the previously selected tile so that only one tile
                    // shows it at a time.
                    if (lastView != null) {
                        lastView.setVisibility(View.GONE);
                    }
                    ImageView imgView = view.findViewById(R.id.img_sviewtrans);
                    imgView.setVisibility(View.VISIBLE);
                    lastView = imgView;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // position indexes list directly because the adapter was built on this same list.
            gv.setOnItemClickListener((parent, view, position, id) -> {
                Intent go = new Intent(this, EpisodeActivity.class);
                go.putExtra("series_id", series_id);
                go.putExtra("season_num", list.get(position).season_number);
                startActivity(go);
            });
        } else {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                gv.invalidateViews();
            }
        }
        // Moves the selection to the first season; an empty grid has nothing to select.
        gv.setSelection(0);
    }

    @Override
    public void onError(Object error) {
        // Only reports the failure. SetKeyListener is not run again, so keys stay on menu_hold.
        Log.e("Login Error", error.toString());
        Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONObject baseJSONObj = new JSONObject(response);
            // A missing "seasons" key throws JSONException and goes to the catch below. Inside
            // each entry, optString turns a missing field into an empty string, so one incomplete
            // season does not stop the loop.
            JSONArray dataJSONArray = baseJSONObj.getJSONArray("seasons");
            for(int i = 0;i < dataJSONArray.length();i++){
                JSONObject dataJSON = dataJSONArray.getJSONObject(i);
                SeasonItem item = new SeasonItem();
                item.air_date = dataJSON.optString("air_date", "");
                item.episode_count = dataJSON.optString("episode_count", "");
                item.id = dataJSON.optString("id", "");
                item.name = dataJSON.optString("name", "");
                item.overview = dataJSON.optString("overview", "");
                item.season_number = dataJSON.optString("season_number", "");
                item.cover = dataJSON.optString("cover", "");
                // Cover URLs naming this host are rewritten to the server address; cover_big is
                // kept as it is.
                if(item.cover.contains("media.example"))
                    item.cover = item.cover.replace("media.example", Utils.serverAddress("203.0.113.10"));
                item.cover_big = dataJSON.optString("cover_big", "");

                list.add(item);
            }
            // Reached only when every entry parsed. On a JSONException, seasons already appended
            // stay in list but the grid is not bound.
            this.initView();
        }catch (JSONException ex){
            Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
        // Runs after both success and parse failure, and moves key handling to the grid once list
        // holds at least one season.
        SetKeyListener();
    }

    public void SetKeyListener() {

        // Each case acts on one phase of a key press and returns true for the other phase, which
        // consumes it. A press that is acted on falls through to return false, so normal
        // processing still sees it. For example, BACK down is consumed and BACK up calls finish.
        View.OnKeyListener mOnKeyListener = (v, keyCode, event) -> {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    Log.i("finish", "finish");
                    finish();
                    break;
                case KeyEvent.KEYCODE_MENU:
                    // On MENU, the down event returns false without any action; the other actions
                    // are consumed.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }

                    int selected = gv.getSelectedItemPosition();
                    // getSelectedItemPosition returns -1 when nothing is selected. That index, and
                    // any other index outside list, leads to no action.
                    if (selected < 0 || selected >= list.size()) {
                        break;
                    }
                    Intent go = new Intent(this, EpisodeActivity.class);
                    go.putExtra("series_id", series_id);
                    go.putExtra("season_num", list.get(selected).season_number);
                    startActivity(go);
                    break;
            }
            return false;
        };

        // Keeps the on-screen keyboard hidden while this window is shown.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // With no seasons, the focusable menu_hold view receives keys. Once seasons exist,
        // menu_hold stops taking focus and the grid gets the same listener.
        if (gv == null || list.size() <= 0) {
            findViewById(R.id.menu_hold).setFocusable(true);
            findViewById(R.id.menu_hold).setOnKeyListener(mOnKeyListener);
        } else {
            findViewById(R.id.menu_hold).setFocusable(false);
            findViewById(R.id.grid_demandthumb).setOnKeyListener(mOnKeyListener);
        }
    }
}
