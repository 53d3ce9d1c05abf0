/*
 * Movie grid screen. loadMovies hides the layout behind the progress bar and asks the server for
 * every movie. The answer comes back on the main thread to onSuccess or onError, and both restore
 * the layout. onSuccess parses the JSON array into list and only then builds the adapter and
 * listeners through initView. Selection moves the overlay that DemandAdapter stored in each item.
 * A click, or Enter or D-pad centre on release, calls playMovie. playMovie copies the list into
 * the shared DEMAND_ITEM_ARRAY_LIST and starts the player at that index.
 */
package com.ixrator.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixrator.R;
import com.ixrator.adapter.DemandAdapter;
import com.ixrator.http.StreamZTVAPI;
import com.ixrator.http.VolleyCallback;
import com.ixrator.model.DemandItem;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid of movies. A click or Enter plays the movie in VlcPlayerActivity, whose next/previous walk
 * through DEMAND_ITEM_ARRAY_LIST.
 */
public class DemandActivity extends BaseActivity implements VolleyCallback {

    /**
     * Replaced by each loadMovies and filled by onSuccess; the adapter's items are this same list,
     * so adapter positions index it.
     */
    public ArrayList<DemandItem> list;
    public DemandAdapter adapter;

    GridView gv;
    ProgressBar progressBar;
    RelativeLayout backLayout;
    /**
     * The overlay now shown, or null when no tile has been selected since the last load.
     */
    ImageView lastView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ondemand);
        gv = findViewById(R.id.grid_demandthumb);
        backLayout = findViewById(R.id.activity_ondemand);
        progressBar = findViewById(R.id.progress_bar);
        // No search for movies; keys go to the grid.
        findViewById(R.id.searchView).setVisibility(View.GONE);
        findViewById(R.id.menu_hold).setFocusable(false);
        // The key listener is set before any movie arrives; until then list is empty, and the
        // listener's bounds check ignores Enter.
        SetKeyListener();
        loadMovies();
    }

    public void loadMovies() {
        // A new load drops the old items, and lastView with them, since that overlay belongs to
        // the old tiles.
        list = new ArrayList<>();
        lastView = null;
        // Credentials come from shared preferences, and "" is used when none were saved.
        String username = Utils.getSharePreferenceValue(DemandActivity.this, "username", "");
        String pass = Utils.getSharePreferenceValue(DemandActivity.this, "pass", "");

        // The grid is hidden behind the progress bar until a callback restores it.
        backLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Passing this as the callback makes this screen receive the answer through onSuccess or
        // onError.
        StreamZTVAPI.getAllMovies(username, pass, this);
    }

    public void initView() {
        // A new adapter is built after each successful load, over the list the load filled.
        adapter = new DemandAdapter(this, list);
        gv.setAdapter(adapter);
        gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the selected tile shows its overlay, which the adapter left in the item.
                if (lastView != null) {
                    lastView.setVisibility(View.GONE);
                }
                // itrans is the overlay DemandAdapter.holdViews stored when this tile was last
                // bound.
                lastView = list.get(position).itrans;
                lastView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A touch or click plays the movie at the clicked position.
        gv.setOnItemClickListener((parent, view, position, id) -> playMovie(position));
        // Starts on the first tile.
        gv.setSelection(0);
    }

    /**
     * Hands the whole list to the player, so its next/previous move through the movies.
     */
    private void playMovie(int position) {
        String username = Utils.getSharePreferenceValue(DemandActivity.this, "username", "");
        String pass = Utils.getSharePreferenceValue(DemandActivity.this, "pass", "");
        DemandItem item = list.get(position);
        String url = "http://" + Utils.serverAddress("203.0.113.10:8989") + "/movie/" + username
                + "/" + pass + "/" + item.stream_id + "." + item.container_extension;

        // Emptying the episode list leaves only the movies in the shared lists. The same items are
        // copied in grid order, so videoIndex names this movie in DEMAND_ITEM_ARRAY_LIST.
        AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
        AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
        AppConstants.DEMAND_ITEM_ARRAY_LIST.addAll(list);

        Intent intent = new Intent(DemandActivity.this, VlcPlayerActivity.class);
        intent.putExtra("streamUrl", url);
        intent.putExtra("videoName", item.name);
        intent.putExtra("videoIndex", position);
        startActivity(intent);
    }

    @Override
    public void onError(Object error) {
        // The layout returns with no adapter set, so the grid stays empty.
        backLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(String response) {
        // The progress state ends before parsing, so the layout shows even if the body turns out
        // not to be JSON.
        backLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        try {
            // The body must be a JSON array. If parsing fails part way, the items read so far stay
            // in list but initView is not called.
            JSONArray jArray = new JSONArray(response);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObject = jArray.getJSONObject(i);
                DemandItem item = new DemandItem();
                // A missing "num" gives 0, and every missing string key gives "".
                item.num = jObject.optInt("num");
                item.name = jObject.optString("name", "");
                item.stream_type = jObject.optString("stream_type", "");
                item.stream_id = jObject.optString("stream_id", "");
                item.stream_icon = jObject.optString("stream_icon", "");
                item.added = jObject.optString("added", "");
                item.category_id = jObject.optString("category_id", "");
                item.container_extension = jObject.optString("container_extension", "");
                item.custom_sid = jObject.optString("custom_sid", "");
                item.direct_source = jObject.optString("direct_source", "");
                item.rating = jObject.optString("rating", "");
                item.rating_5based = jObject.optString("rating_5based", "");
                list.add(item);
            }
            // Runs only after the whole array has been read, so the adapter starts with the full
            // list.
            initView();
        } catch (JSONException ex) {
            Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }

    public void SetKeyListener() {
        gv.setOnKeyListener((v, keyCode, event) -> {
            // Other keys return false, so the grid still handles D-pad moves itself.
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER)
                return false;
            // The press is consumed so the movie starts once, on release.
            if (event.getAction() != KeyEvent.ACTION_UP)
                return true;
            // The position is -1 when nothing is selected, and the range check below skips that
            // case.
            int selected = gv.getSelectedItemPosition();
            if (selected >= 0 && selected < list.size())
                playMovie(selected);
            return true;
        });
    }
}
