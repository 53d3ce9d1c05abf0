/*
 * Gathers static helpers for image loading, URL building, preferences, time formatting and device
 * checks. Preferences live in one private file named by AppConstants.APP_NAME. The stream and
 * catch-up URL builders read the saved "username" and "pass" entries from it, so credentials must
 * be stored through setSharePreferenceValue before a URL is built. setNetworkImage uses the global
 * Picasso instance, while loadImageInto uses a lazily built one with AppConstants cache limits, so
 * the two paths share no memory cache. serverAddress is the one place that picks the host for both
 * URL builders.
 */
package com.ixrator.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.widget.ImageView;

import com.ixrator.R;
import com.ixrator.image.CircleTransform;
import com.ixrator.image.RoundRectTransform;
import com.ixrator.image.SquareTransform;
import com.ixrator.model.ServerInfo;
import com.ixrator.model.UserInfo;
import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Utils {

    public static ServerInfo serverInfo;
    public static UserInfo userInfo;


    public static String UserName = "";
    public static String AdultLiveCategoryNumber = "";

    private final static int IMG_TRANSFORM_CIRCLE = 0;
    private final static int IMG_TRANSFORM_FIT = 1;
    public final static int IMG_TRANSFORM_ROUND = 2;
    public final static int IMG_TRANSFORM_FILL = 3;

    private static Picasso picasso;

    /**
     * Loads mStrUrl into target with a loading placeholder, shows errRes on failure, and sets tag
     * so requests can be paused or cancelled as a group. transIdx 0 crops to a circle and 2 to a
     * rounded rectangle. Index 3 fits and centers the image, then redraws it stretched. Index 1
     * and any unknown value take the last branch: fit and centerInside with no transformation.
     */
    public static void setNetworkImage(final ImageView target, String mStrUrl, final int errRes, final int transIdx, final String tag) {
        Transformation transformation = null;
        switch (transIdx) {
            case IMG_TRANSFORM_CIRCLE:
                transformation = new CircleTransform();
                break;
            case IMG_TRANSFORM_ROUND:
                transformation = new RoundRectTransform();
                break;
            case IMG_TRANSFORM_FILL:
            case IMG_TRANSFORM_FIT:
                transformation = new SquareTransform();
                break;
        }
        if (transformation != null && transIdx != IMG_TRANSFORM_FIT) {
            if (transIdx != IMG_TRANSFORM_FILL) {
                Picasso.get().load(mStrUrl).transform(transformation).placeholder(R.drawable.loading_progress).error(errRes).tag(tag).into(target);
            } else {
                Picasso.get().load(mStrUrl).placeholder(R.drawable.loading_progress).error(errRes).fit().tag(tag).centerInside().into(target, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The cast relies on Picasso placing a BitmapDrawable in the view.
                        // Re-setting the plain bitmap under FIT_XY stretches it to the view bounds
                        // instead of keeping the centered fit.
                        BitmapDrawable drawable = (BitmapDrawable) target.getDrawable();
                        target.setScaleType(ImageView.ScaleType.FIT_XY);
                        target.setImageBitmap(drawable.getBitmap());
                    }

                    @Override
                    public void onError(Exception e) {
                        // On failure the error drawable is stretched with FIT_XY too, matching the
                        // success case.
                        target.setScaleType(ImageView.ScaleType.FIT_XY);
                        target.setImageResource(errRes);
                    }
                });
            }
        } else {
            Picasso.get().load(mStrUrl).placeholder(R.drawable.loading_progress).error(errRes).fit().tag(tag).centerInside().into(target);
        }
    }

    public static String makeAvaiableUrl(String mStrUrl) {
        // encode spaces and restore a collapsed "//" after the scheme
        String strUrl = mStrUrl.replaceAll(" ", "%20");
        if (!strUrl.contains("https://")) {
            strUrl = strUrl.replaceAll("https:/", "https://");
        }
        if (!strUrl.contains("http://")) {
            strUrl = strUrl.replaceAll("http:/", "http://");
        }

        return strUrl;
    }

    public static void disableSSLCertificateChecking() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");

            // With null key and trust managers, init falls back to the platform defaults.
            sc.init(null, null, new SecureRandom());

            // This affects every HttpsURLConnection opened afterwards in the process.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            // On failure only the stack trace is printed, and the earlier default factory stays in
            // place.
            e.printStackTrace();
        }
    }

    public static void setSharePreferenceValue(Context mContext, String preKey, String value) {
        SharedPreferences.Editor editor = mContext.getApplicationContext().getSharedPreferences(AppConstants.APP_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(preKey, value);
        // apply writes to disk asynchronously, but a read right after it already sees the new
        // value in memory.
        editor.apply();
    }

    public static String getSharePreferenceValue(Context mContext, String preKey, String defValue) {
        SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(AppConstants.APP_NAME, Context.MODE_PRIVATE);
        // Returns defValue when the key has never been stored.
        return prefs.getString(preKey, defValue);
    }

    public static Date CurrentTime() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }

    public static String getShortTime(long timeStamp) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        // hh with a gives a 12-hour clock, so 13:05 formats as "01:05 PM" in an English locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
        return simpleDateFormat.format(calendar.getTime());
    }

    public static String getWeekdayName(long timeStamp) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        // EEEE gives the full weekday name, using the device locale and time zone.
        return (String) DateFormat.format("EEEE", calendar.getTime());
    }

    public static void loadImageInto(Context context, String imageUrl, int width, int height, Target target) {
        initPicasso(context);
        // The image is resized to width x height before its corners are rounded. The caller must
        // keep a reference to target until the load ends, since Picasso holds it weakly.
        picasso.load(imageUrl).resize(width, height).transform(new RoundRectTransform()).into(target);
    }

    private static void initPicasso(Context context) {
        // The instance is built once on the first call, and contexts passed on later calls are
        // ignored.
        if (picasso == null) {
            picasso = new Picasso.Builder(context)
                    .downloader(new OkHttp3Downloader(context, AppConstants.MAX_DISK_CACHE_SIZE))
                    .memoryCache(new LruCache(AppConstants.MAX_MEMORY_CACHE_SIZE))
                    .build();
        }
    }


    // The server's host[:port]. The system property "ixrator.server" points every server address of
    // the app at another server; without it the given default stays.
    public static String serverAddress(String defaultAddress) {
        return System.getProperty("ixrator.server", defaultAddress);
    }

    // builds the live stream url from the saved credentials
    public static String makeStreamURL(Context mContext, String streamId) {
        String strHost = "http://" + serverAddress("203.0.113.1:8989");
        String strUserName = Utils.getSharePreferenceValue(mContext, "username", "");
        String strPassword = Utils.getSharePreferenceValue(mContext, "pass", "");
        return strHost + "/live/" + strUserName + "/" + strPassword + "/" + streamId + ".m3u8";
    }

    // builds the url of catch up TV for a program
    public static String makeCatchUpTVURL(Context mContext, String streamId, Date programStart, Date programEnd) {
        String username = Utils.getSharePreferenceValue(mContext, "username", "");
        String password = Utils.getSharePreferenceValue(mContext, "pass", "");
        // HH is a 24-hour clock, so a program starting at 20:00 gives a start value ending in
        // ":20-00".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd:HH-mm");
        String startDate = simpleDateFormat.format(programStart);
        // The duration is in whole seconds: a program from 20:00 to 21:30 spans 5,400,000 ms and
        // is sent as "5400". An end before the start gives a negative value.
        long diff = programEnd.getTime() - programStart.getTime();
        String duration = String.valueOf(diff / 1000);
        // return the url of catch up api
        return "http://" + serverAddress("203.0.113.1:8989") + "/streaming/timeshift.php?username=" + username + "&password=" + password + "&stream=" + streamId + "&start=" + startDate + "&duration=" + duration;
    }

    /**
     * This is returned when there is no active network, and for any active type other than Wi-Fi
     * or Ethernet, such as mobile data.
     */
    public static int TYPE_NOT_CONNECTED = 0;
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when the device has no default network, which falls through to
        // TYPE_NOT_CONNECTED.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return (ConnectivityManager.TYPE_WIFI);

            if(activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)
                return (ConnectivityManager.TYPE_ETHERNET);
        }
        return TYPE_NOT_CONNECTED;
    }

    public static boolean checkIsTelevision(Context mContext) {
        // The leanback feature is reported by TV-style devices, so this separates them from phones
        // and tablets.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
