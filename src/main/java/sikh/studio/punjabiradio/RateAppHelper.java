/*
 * Counts app launches in a private preferences file and, from the fifth counted call on, asks the
 * user to rate the app until they choose to rate or decline. rateAppIfNeeded updates the count and
 * the first-launch time through one editor. It passes that editor to showRateDialog and commits
 * after the dialog is shown. The dialog's buttons later commit the opt-out flag through the same
 * editor.
 */
package sikh.studio.punjabiradio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class RateAppHelper {
    public static void rateAppIfNeeded(final Context context){
        SharedPreferences.Editor editor;
        SharedPreferences prefs = context.getSharedPreferences("rate_app", Context.MODE_PRIVATE);
        // Once this flag is set, nothing is counted any more and the dialog never comes back.
        boolean dontshowagain = prefs.getBoolean("dontshowagain", false);
        if (dontshowagain)
            return;
        editor = prefs.edit();

        // Example: calls one to four store counts 1 to 4 and show nothing; the fifth stores 5 and
        // shows the dialog, as does each later call until the user opts out.
        long launch_count = prefs.getLong("launch_count", 0) + 1 ;
        editor.putLong("launch_count", launch_count);
        long date_firstLaunch = prefs.getLong("date_first_launch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_first_launch", date_firstLaunch);
        }

        if (launch_count >= 5) {
            // With a zero offset this passes whenever the current time is not earlier than the
            // stored first launch.
            if (System.currentTimeMillis() >= date_firstLaunch + 0) {
                showRateDialog(context, editor);
            }
        }
        // show does not block, so this commit runs straight after the dialog appears and saves the
        // new count whatever the user later picks.
        editor.commit();
    }

    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage("If you enjoy using Punjabi Radio, Please take a moment to rate this app.")
                .setTitle("Rate : Punjabi Radio App")
                .setIcon(context.getApplicationInfo().icon)
                .setCancelable(false)
                .setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rating opts out before leaving the app, so the dialog is not offered
                        // again.
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();

                        // Tries the store app's market URI first; if starting it throws, for
                        // example because no app handles that URI, the web store page is opened
                        // instead.
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=sikh.studio.punjabiradio")));
                        } catch (Exception e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=sikh.studio.punjabiradio")));
                        }
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Later" , new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Later leaves the flag unset, so the next qualifying call shows the
                        // dialog again.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });
        dialog.create().show();

    }
}
