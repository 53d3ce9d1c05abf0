/*
 * Lists the series of one category in a grid, with a live name filter and a side menu for choosing
 * the category. Start-up first fetches the category list into cat_list. If no category name is
 * saved under "favorite_name", the menu opens at once; otherwise all series are requested, with
 * this activity as the callback. onSuccess appends each series both to originList, which keeps the
 * full result, and to list, which backs the adapter and is refiltered by the search box. Picking a
 * menu entry saves its name, clears both lists and requests that category, whose series come back
 * through onSuccess again.
 */
package com.ixrator.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrator.R;
import com.ixrator.adapter.CatMenuAdapter;
import com.ixrator.adapter.SeriesAdapter;
import com.ixrator.http.StreamZTVAPI;
import com.ixrator.http.VolleyCallback;
import com.ixrator.model.CategoryItem;
import com.ixrator.model.SeriesItem;
import com.ixrator.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesActivity extends BaseActivity implements VolleyCallback {

    public ArrayList<SeriesItem> list;
    /**
     * Unfiltered copy of the current series result. ShowSearchList rebuilds list from it, so it
     * must be filled together with list.
     */
    public ArrayList<SeriesItem> originList;
    public SeriesAdapter adapter;
    public ArrayList<CategoryItem> cat_list;

    GridView gv;

    /**
     * Static, so every instance of this activity shares it. It is set while the category menu is
     * open and cleared when an entry is picked or the dialog is cancelled.
     */
    public static boolean show_dialog;
    ProgressBar progressBar;

    RelativeLayout backLayout;
    ImageView searchViewIcon;
    EditText searchViewText;
    TextView lastText;
    ImageView lastView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ondemand);
        gv = findViewById(R.id.grid_demandthumb);
        backLayout = findViewById(R.id.activity_ondemand);
        progressBar = findViewById(R.id.progress_bar);
        searchViewIcon = findViewById(R.id.search_icon);
        searchViewText = findViewById(R.id.txt_username);
        searchViewIcon.setFocusable(true);
        searchViewIcon.setClickable(true);
        // The search field starts hidden behind the icon, and initSearch swaps the two.
        searchViewText.setVisibility(View.GONE);
        initSearch();
        loadCategories();
    }

    public void initSearch() {
        // Clicking the icon replaces it with the text field; the focus listener below swaps them
        // back when the field loses focus.
        searchViewIcon.setOnClickListener(view -> {
            searchViewText.setVisibility(View.VISIBLE);
            searchViewIcon.setVisibility(View.GONE);
        });
        searchViewText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.equals("")){

                    // Each change refilters the grid. An empty query keeps every series, because
                    // every name contains the empty string.
                    ShowSearchList(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchViewText.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus){
                searchViewText.setVisibility(View.GONE);
                searchViewIcon.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Filters in place. list is cleared rather than replaced because the adapter holds this same
     * list object. Matching is a case-insensitive substring test, so "man" matches "Batman".
     * initView then refreshes the grid.
     */
    public void ShowSearchList(String name) {
        list.clear();
        for (int i = 0; i < originList.size(); i++) {
            if (originList.get(i).name.toLowerCase().contains(name.toLowerCase())) {
                list.add(originList.get(i));
            }
        }
        initView();
    }

    public void loadCategories() {
        cat_list = new ArrayList<CategoryItem>();
        // "All Videos" with id "0" is added first, before the server categories, so cat_list has
        // at least this entry from here on.
        cat_list.add(new CategoryItem("0", "All Videos", 0));
        String username = Utils.getSharePreferenceValue(SeriesActivity.this, "username", "");
        String pass = Utils.getSharePreferenceValue(SeriesActivity.this, "pass", "");
        // Name of the category last picked in the menu. It decides whether the menu opens at
        // start.
        String category = Utils.getSharePreferenceValue(SeriesActivity.this, "favorite_name", "");

        // Hides the content and shows the spinner until a response or an error switches them back.
        backLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        list = new ArrayList<>();
        originList = new ArrayList<>();
        lastView = null;

        // Categories are loaded first because ShowDialog and getCategoryId both read cat_list.
        StreamZTVAPI.getAllSeriresCategories(username, pass, new VolleyCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jArray = new JSONArray(response);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObject = jArray.getJSONObject(i);
                        CategoryItem item = new CategoryItem();
                        // getString and getInt throw when a key is missing, so one incomplete
                        // category sends the whole response to the catch. Categories parsed before
                        // it stay in cat_list.
                        item.category_id = jObject.getString("category_id");
                        item.category_name = jObject.getString("category_name");
                        item.parent_id = jObject.getInt("parent_id");
                        cat_list.add(item);
                    }
                    // With no saved category, the user picks one from the menu, and that pick
                    // starts the series request.
                    if(category.length() == 0){
                        backLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        ShowDialog();
                    } else {
                        // Even with a saved category, the first load requests all series, not that
                        // category.
                        runOnUiThread(() -> StreamZTVAPI.getAllSeries(username, pass, SeriesActivity.this));
                    }
                }catch (JSONException ex){
                    backLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }

            }

            @Override
            public void onError(Object error) {
                backLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void initView() {
        // The first call creates the adapter over list, and later calls only notify it. The click
        // and long-click listeners below are set again on every call, replacing the earlier ones.
        if (gv.getAdapter() == null) {
            adapter = new SeriesAdapter(this, list);
            gv.setAdapter(adapter);
            gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Restores the previous tile by hiding its overlay and turning its title back
                    // to grey. The new tile then gets the overlay and a green title.
                    if (lastView != null) {
                        lastView.setVisibility(View.GONE);
                    }
                    if(lastText != null) {
                        lastText.setTextColor(Color.parseColor("#AAAAAA"));
                    }
                    ImageView imgView = view.findViewById(R.id.img_sviewtrans);
                    lastView = imgView;
                    imgView.setVisibility(View.VISIBLE);
                    TextView textView = view.findViewById(R.id.text_title);
                    textView.setTextColor(Color.parseColor("#69FF08"));
                    lastText = textView;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            if(adapter != null) {
                adapter.notifyDataSetChanged();
                gv.invalidateViews();
            }
        }

        gv.setOnItemClickListener((parent, view, position, id) -> {
            Intent go = new Intent(this, SeasonActivity.class);
            // position indexes list, which after a search holds only the matching series, so the
            // id belongs to the tile the user sees.
            go.putExtra("series_id", list.get(position).series_id);
            startActivity(go);
        });

        // A long press opens the category menu, as the menu key does in onKeyUp. Returning true
        // keeps a click from also firing.
        gv.setOnItemLongClickListener((parent, view, position, id) -> {
            ShowDialog();
            return true;
        });
        gv.setSelection(0);
    }

    @Override
    public void onError(Object error) {
        backLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(String response) {
        // The spinner is hidden before parsing, so it goes away even when the response fails to
        // parse.
        backLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        try {
            JSONArray jArray = new JSONArray(response);
            for(int i = 0;i < jArray.length();i++){
                JSONObject jObject = jArray.getJSONObject(i);
                SeriesItem item = new SeriesItem();
                // These getters are strict: a series missing any key throws and ends the loop.
                // Series already added stay in both lists, but initView is skipped.
                item.num = jObject.getInt("num");
                item.name = jObject.getString("name");
                item.cover = jObject.getString("cover");
                if(item.cover.contains("media.example"))
                    item.cover = item.cover.replace("media.example", Utils.serverAddress("203.0.113.10"));
                item.rating = jObject.getString("rating");
                item.rating_5based = jObject.getString("rating_5based");
                item.series_id = jObject.getString("series_id");
                list.add(item);
                originList.add(item);
            }
            this.initView();
        }catch (JSONException ex){
            Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key is handled on release; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            ShowDialog();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private void ShowDialog()  {
        if(cat_list.size() == 0) return;
        show_dialog = true;
        LayoutInflater thisInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View thisView = thisInflater.inflate(R.layout.retro_menu_dialog, null, false);

        ListView menu_list = thisView.findViewById(R.id.ID_MENU);

        // Builds the Favorites entry from the saved category's id, found by exact name. A leading
        // "Favorites" entry from an earlier opening is removed first so they do not pile up, and a
        // new one is inserted unless the saved name is "All Videos". Example: a saved "Drama" with
        // id "12" gives [Favorites→12, All Videos, …, Drama].
        String categoryName = Utils.getSharePreferenceValue(this, "favorite_name", "");
        String categoryId = getCategoryId(categoryName);
        if(categoryId.length() > 0) {
            CategoryItem item = new CategoryItem();
            item.category_id = categoryId;
            item.category_name = "Favorites";
            item.parent_id = 0;
            if(cat_list.get(0).category_name.contains("Favorites")) {
                cat_list.remove(0);
            }
            if(!categoryName.contains("All Videos"))
                cat_list.add(0, item);
        }

        CatMenuAdapter menu_adapter = new CatMenuAdapter(this, cat_list);
        String username = Utils.getSharePreferenceValue(SeriesActivity.this, "username", "");
        String pass = Utils.getSharePreferenceValue(SeriesActivity.this, "pass", "");
        menu_list.setAdapter(menu_adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_CustomDialog);
        builder.setView(thisView);
        AlertDialog dialog = builder.create();

        // Places the dialog window at the right edge, vertically centred, at full width, without
        // dimming the grid behind it.
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        menu_list.setOnItemClickListener((parent, view, position, id) -> {
            // The lists are cleared before the request so the response replaces the old series
            // instead of adding to them, and a series request still unanswered is dropped; the
            // remembered tiles belong to views the grid will rebind.
            StreamZTVAPI.cancelRequests(this);
            list.clear();
            originList.clear();
            lastView = null;
            lastText = null;
            // The stored name is what the next menu opening and the next start-up look up. Picking
            // "Favorites" stores that name, which getCategoryId resolves through the inserted
            // entry at index 0.
            Utils.setSharePreferenceValue(this, "favorite_name", cat_list.get(position).category_name);
            // Uses contains, so any entry whose name includes "All Videos" loads every series.
            if(cat_list.get(position).category_name.contains("All Videos")) {
                StreamZTVAPI.getAllSeries(username, pass, this);// init view with the series
            } else
                StreamZTVAPI.getSeriesByCategory(username, pass, cat_list.get(position).category_id, this);

            show_dialog = false;
            // Shows the spinner; onSuccess or onError switches the content back.
            backLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            dialog.dismiss();
        });

        // Backing out of the dialog only clears the flag and leaves the category unchanged.
        dialog.setOnCancelListener(dialogInterface -> show_dialog = false);
        dialog.show();
    }

    /**
     * Exact, case-sensitive match through compareTo, and the first match wins. It returns an empty
     * string when the name is absent, which ShowDialog treats as having no favorite.
     */
    public String getCategoryId(String name) {
        for (int i = 0; i < cat_list.size(); i++) {
            if (cat_list.get(i).category_name.compareTo(name) == 0)
                return cat_list.get(i).category_id;
        }
        return "";
    }
}
