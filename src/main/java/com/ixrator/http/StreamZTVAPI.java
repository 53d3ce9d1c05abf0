/*
 * Builds panel URLs and sends each one as a Volley GET through a single queue shared by the whole
 * process. Every public call goes through sendRequest. sendRequest creates and starts the queue on
 * first use and tags the request with its callback. Because of the tag, cancelRequests can drop
 * all of one callback's pending requests. Credentials and ids are placed into the query string
 * exactly as given.
 */
package com.ixrator.http;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.ixrator.utils.Utils;

/**
 * Requests to the panel server. Each call sends one GET and hands the body to onSuccess, or the
 * Volley error to onError, on the main thread, unless cancelRequests dropped it first.
 */
public class StreamZTVAPI {

    /**
     * Stays null until the first request; after that every call shares it.
     */
    private static RequestQueue requestQueue;

    private static String serverUrl() {
        // Plain http to the host and port given by Utils.serverAddress, which is passed a fallback
        // address.
        return "http://" + Utils.serverAddress("203.0.113.1:8989");
    }

    private static String playerApiUrl(String username, String password, String action) {
        // action is appended as is, so it must be empty or start with "&". For example,
        // playerApiUrl("u", "p", "&action=get_series") gives base +
        // "/player_api.php?username=u&password=p&action=get_series".
        return serverUrl() + "/player_api.php?username=" + username + "&password=" + password + action;
    }

    private static void sendRequest(String url, VolleyCallback callback) {
        if (requestQueue == null) {
            // The callers give no Context, so the queue has no disk cache and its own network.
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            // start runs Volley's dispatcher threads, and Volley posts the results back on the
            // main looper.
            requestQueue.start();
        }
        // Tagging with the callback groups every request it made; on success Volley passes the
        // body string, and on failure the VolleyError.
        requestQueue.add(new StringRequest(Request.Method.GET, url, callback::onSuccess, callback::onError).setTag(callback));
    }

    // The requests sent for this callback that have not answered yet answer nothing.
    public static void cancelRequests(VolleyCallback callback) {
        // Before any request there is no queue and nothing to cancel.
        if (requestQueue != null) {
            requestQueue.cancelAll(callback);
        }
    }

    public static void loginUser(String username, String password, VolleyCallback callback) {
        // With an empty action the answer is the account and server info.
        sendRequest(playerApiUrl(username, password, ""), callback);
    }

    public static void getLiveCategory(String username, String password, VolleyCallback callback) {
        sendRequest(playerApiUrl(username, password, "&action=get_live_categories"), callback);
    }

    public static void getAllEpgData(String username, String password, VolleyCallback callback) {
        // The guide comes from xmltv.php rather than player_api.php, with the same credentials.
        sendRequest(serverUrl() + "/xmltv.php?username=" + username + "&password=" + password, callback);
    }

    // An empty categoryId asks for the streams of every category.
    public static void getLiveStreams(String username, String password, String categoryId, VolleyCallback callback) {
        // For example, "5" gives "&action=get_live_streams&category_id=5", and "" gives only
        // "&action=get_live_streams"; a null categoryId throws.
        String category = categoryId.isEmpty() ? "" : "&category_id=" + categoryId;
        sendRequest(playerApiUrl(username, password, "&action=get_live_streams" + category), callback);
    }

    public static void getAllSeriresCategories(String username, String password, VolleyCallback callback) {
        sendRequest(playerApiUrl(username, password, "&action=get_series_categories"), callback);
    }

    public static void getAllSeries(String username, String password, VolleyCallback callback) {
        sendRequest(playerApiUrl(username, password, "&action=get_series"), callback);
    }

    public static void getSeriesByCategory(String username, String password, String categoryId, VolleyCallback callback) {
        // There is no empty check here, so "" sends "category_id=" with no value.
        sendRequest(playerApiUrl(username, password, "&action=get_series&category_id=" + categoryId), callback);
    }

    public static void getSeriesById(String username, String password, String seriesId, VolleyCallback callback) {
        sendRequest(playerApiUrl(username, password, "&action=get_series_info&series_id=" + seriesId), callback);
    }

    public static void getAllMovies(String username, String password, VolleyCallback callback) {
        sendRequest(playerApiUrl(username, password, "&action=get_vod_streams"), callback);
    }
}
