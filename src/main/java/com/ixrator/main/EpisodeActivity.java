/*
 * Lists the episodes of one season of a series in a grid and starts playback of the chosen one.
 * onCreate takes series_id and season_num from the intent and asks StreamZTVAPI for the series.
 * The activity is its own VolleyCallback, so onSuccess fills list from the "episodes" entry under
 * season_num and then calls initView to bind the adapter. A grid click, Enter or D-pad center all
 * build the same stream URL from the saved username and password and the episode's id and
 * extension, copy list into AppConstants.EPISODE_ITEM_ARRAY_LIST and open VlcPlayerActivity.
 * SetKeyListener runs once before the data arrives and again after it, which moves the key handler
 * from menu_hold to the grid.
 */
package com.ixrator.main;

import android.content.Intent;
import android.graphics.Color;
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
import com.ixrator.adapter.EpisodeAdapter;
import com.ixrator.http.StreamZTVAPI;
import com.ixrator.http.VolleyCallback;
import com.ixrator.model.EpisodeItem;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeActivity extends BaseActivity implements VolleyCallback {

    /**
     * series_id falls back to an empty string when the intent lacks it. season_num stays null in
     * that case; it is the key of one season inside the response's "episodes" object.
     */
    public String series_id, season_num;
    GridView gv;
    public EpisodeAdapter adapter;
    public ArrayList<EpisodeItem> list;
    /**
     * lastText and lastView hold the title and overlay of the previously selected cell, so the
     * next selection can undo their highlight.
     */
    TextView lastText;
    ImageView lastView;
    LinearLayout searchLinear;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        series_id = "";

        if (getIntent().hasExtra("series_id")) {
            series_id = getIntent().getStringExtra("series_id");
        }

        if (getIntent().hasExtra("season_num")) {
            season_num = getIntent().getStringExtra("season_num");
        }

        setContentView(R.layout.activity_ondemand);

        gv = findViewById(R.id.grid_demandthumb);
        searchLinear = findViewById(R.id.searchView);
        // The on-demand layout is reused here, so its search bar is hidden.
        searchLinear.setVisibility(View.GONE);

        // The request answers later through onSuccess or onError, so SetKeyListener below still
        // sees an empty list and attaches to menu_hold.
        loadEpisodes();
        SetKeyListener();
    }

    public void loadEpisodes() {
        // A new list is made before every request, so onSuccess appends to an empty one. lastView
        // is dropped because its cell belongs to the old data.
        list = new ArrayList<>();
        lastView = null;

        String Username = Utils.getSharePreferenceValue(EpisodeActivity.this, "username", "");
        String Password = Utils.getSharePreferenceValue(EpisodeActivity.this, "pass", "");

        StreamZTVAPI.getSeriesById(Username, Password, series_id, this);
    }

    public void initView() {

        final String Username = Utils.getSharePreferenceValue(EpisodeActivity.this, "username", "");
        final String Password = Utils.getSharePreferenceValue(EpisodeActivity.this, "pass", "");

        // Only the first call builds the adapter and listeners; later calls just refresh the grid
        // from list.
        if (gv.getAdapter() == null) {
            adapter = new EpisodeAdapter(EpisodeActivity.this, list);
            gv.setAdapter(adapter);
            gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    if (lastView != null) {
                        lastView.setVisibility(View.GONE);
                    }
                    if (lastText != null) {
                        lastText.setTextColor(Color.parseColor("#AAAAAA"));
                    }
                    ImageView img = v.findViewById(R.id.img_sviewtrans);
                    lastView = img;
                    lastView.setVisibility(View.VISIBLE);
                    TextView tex = v.findViewById(R.id.text_title);
                    tex.setTextColor(Color.parseColor("#69FF08"));
                    lastText = tex;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            gv.setOnItemClickListener((parent, v, position, id) -> {
                Log.i("ddd", "aaaa");
                String url = "http://" + Utils.serverAddress("203.0.113.10:8989") + "/series/"
                        + Username + "/" + Password + "/" + list.get(position).id + "."
                        + list.get(position).container_extension;

                // The whole season is handed over through the shared lists, with the on-demand
                // list emptied; videoIndex points into the episode list.
                AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
                AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                AppConstants.EPISODE_ITEM_ARRAY_LIST.addAll(list);

                Intent intent = new Intent(EpisodeActivity.this, VlcPlayerActivity.class);
                intent.putExtra("streamUrl", url);
                intent.putExtra("videoName", list.get(position).title);
                intent.putExtra("videoIndex", position);
                startActivity(intent);
            });
        } else {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                gv.invalidateViews();
            }
        }
        // Runs on both paths, so every load ends with the first episode selected.
        gv.setSelection(0);
    }

    @Override
    public void onError(Object error) {
        // Only a toast is shown; list keeps whatever it held and the grid is not rebuilt.
        Log.e("Login Error", error.toString());

        Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(String result) {

        try {
            // The expected shape is {"episodes": {"<season_num>": [{"id", "title",
            // "container_extension", "info": {"movie_image"}}]}}. A missing "episodes", season key
            // or "info" object throws JSONException. Control then lands in the catch with any
            // earlier items still in list, and initView is skipped.
            JSONObject object = new JSONObject(result);
            JSONObject episodesObject = object.getJSONObject("episodes");

            JSONArray itemsArray = episodesObject.getJSONArray(season_num);

            for (int j = 0; j < itemsArray.length(); j++) {
                JSONObject episodeObject = itemsArray.getJSONObject(j);

                EpisodeItem item = new EpisodeItem();

                // optString turns absent fields into empty strings, so a missing id or extension
                // still yields a URL with empty parts.
                item.id = episodeObject.optString("id", "");
                item.title = episodeObject.optString("title", "");
                item.container_extension = episodeObject.optString("container_extension", "");

                JSONObject infoObject = episodeObject.getJSONObject("info");
                item.movie_image = infoObject.optString("movie_image", "");

                // Image links that contain this fixed host name have that part replaced by the
                // result of Utils.serverAddress.
                if (item.movie_image.contains("images.example")) {
                    item.movie_image = item.movie_image.replace("images.example", Utils.serverAddress("203.0.113.20"));
                }

                list.add(item);
            }
            initView();
        } catch (JSONException e) {
            Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // Runs even after a parse failure, so the key handler is placed according to however many
        // items list holds.
        SetKeyListener();
    }

    public void SetKeyListener() {

        final String Username = Utils.getSharePreferenceValue(EpisodeActivity.this, "username", "");
        final String Password = Utils.getSharePreferenceValue(EpisodeActivity.this, "pass", "");

        View.OnKeyListener mKeyListener = (v, keyCode, event) -> {
            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:

                    // The press is swallowed and only the release starts playback, once per key
                    // stroke.
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    // nothing to play when no episode is selected
                    if (gv.getSelectedItemPosition() < 0 || gv.getSelectedItemPosition() >= list.size())
                        return false;
                    // Same URL and hand-over as the grid click, using the selected position
                    // instead of the clicked one.
                    String url = "http://" + Utils.serverAddress("203.0.113.10:8989") + "/series/"
                            + Username + "/" + Password + "/" + list.get(gv.getSelectedItemPosition()).id + "."
                            + list.get(gv.getSelectedItemPosition()).container_extension;

                    Intent intent = new Intent(EpisodeActivity.this, VlcPlayerActivity.class);
                    AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.addAll(list);

                    intent.putExtra("streamUrl", url);
                    intent.putExtra("videoName", list.get(gv.getSelectedItemPosition()).title);
                    intent.putExtra("videoIndex", gv.getSelectedItemPosition());
                    startActivity(intent);
                    break;
                case KeyEvent.KEYCODE_BACK:
                    // As with Enter, the press is consumed and the release closes the activity.
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    Log.i("finish", "finish");
                    finish();

                    break;
                case KeyEvent.KEYCODE_MENU:
                    // Menu releases are consumed; a press falls through to the final return false
                    // and is left unhandled.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    break;

                default:
                    return false;
            }
            // Handled Enter and Back releases also reach this line, so they return false and leave
            // the event unconsumed.
            return false;

        };

        // Keeps the soft keyboard hidden on this screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // With episodes loaded, the grid carries the handler and menu_hold stops taking focus.
        // With none, menu_hold is made focusable and holds the handler, so a view can still
        // receive keys.
        if (gv != null && list.size() > 0) {
            findViewById(R.id.menu_hold).setFocusable(false);
            findViewById(R.id.grid_demandthumb).setOnKeyListener(mKeyListener);
        } else {
            findViewById(R.id.menu_hold).setFocusable(true);
            findViewById(R.id.menu_hold).setOnKeyListener(mKeyListener);
        }
    }

}
