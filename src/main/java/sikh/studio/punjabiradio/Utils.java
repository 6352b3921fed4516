/*
 * Static helpers shared by activities. One swaps the support action bar's title for a custom view
 * that uses either a Punjabi asset font or the default font. Three others inspect the active
 * network through ConnectivityManager. getConnectionCode builds on getConnectionType, which
 * returns one of the three TYPE constants.
 */
package sikh.studio.punjabiradio;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class Utils {
    /**
     * These constants are not final. getConnectionType returns whatever they currently hold, while
     * getConnectionCode compares against them but returns the literals 0, 1 and 2.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NONE = 0;
    static boolean connected = false;
    static String channelsUrl = "http://media.example/channels";

    /**
     * The activity must already have a support action bar, since getSupportActionBar is used
     * without a null check. Both custom layouts must contain a TextView with id tv1.
     */
    static void setupActionBar(AppCompatActivity activity , String title ,final boolean isPunjabi , boolean isBold) {
        activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v;
        if(isPunjabi) {
            v = inflater.inflate(R.layout.custom_action_bar_punjabi, null);
            TextView tv = (TextView) v.findViewById(R.id.tv1);
            tv.setText(title);
            // Punjabi bold uses the thick font file; otherwise the slim font is drawn with a bold
            // style.
            if(isBold) {
                tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "WebAkharThick.ttf"));
            } else {
                Typeface tf = Typeface.createFromAsset(activity.getAssets(), "WebAkharSlim.ttf");
                tv.setTypeface(tf,Typeface.BOLD);
            }
            // Selecting the TextView is what lets a marquee-ellipsized title scroll.
            tv.setSelected(true);
            activity.getSupportActionBar().setCustomView(v);
        } else {
            v = inflater.inflate(R.layout.custom_action_bar_english, null);
            TextView tv = (TextView) v.findViewById(R.id.tv1);
            tv.setText(title);
            if(isBold) {
                tv.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
            } else {
                tv.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
            }
            tv.setSelected(true);
            activity.getSupportActionBar().setCustomView(v);
        }
    }

    static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the result is null, which is reported as offline.
        return (networkInfo != null && networkInfo.isConnected());
    }

/**
 * Get the type of the active network
 * */

    public static int getConnectionType(Context context){
        int result = TYPE_NONE; // Returns connection type. TYPE_NONE, TYPE_WIFI or TYPE_MOBILE
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            // A network that is neither Wi-Fi nor mobile, such as Ethernet, leaves the result at
            // TYPE_NONE.
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                result = TYPE_WIFI;
            }

            else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                result = TYPE_MOBILE;
            }
        } else {
            result = TYPE_NONE;
        }
        return result;
    }

    public static int getConnectionCode(Context context){
        int result = 0; // Returns connection code. 0: none; 1: wifi; 2: mobile data
        int connectionType = getConnectionType(context);
        // Example: on Wi-Fi getConnectionType returns TYPE_WIFI, so this returns 1.
        if(connectionType == TYPE_WIFI) {
            result = 1;
        } else if (connectionType == TYPE_MOBILE) {
            result = 2;
        }
        return result;
    }
}
