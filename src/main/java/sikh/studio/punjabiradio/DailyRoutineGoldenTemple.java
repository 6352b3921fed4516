/*
 * Shows a fixed timetable of twelve entries in a list, along with banner and interstitial ads.
 * Each entry pairs a title string with nine time strings. onCreate fills the routines list in a
 * fixed order and then attaches RoutineAdapter, which reads that same list by position to build
 * one row per entry; nothing changes the list afterwards. An interstitial is requested at the end
 * of onCreate and shown, if it has finished loading, when the user leaves through the back key or
 * the toolbar's up arrow.
 */
package sikh.studio.punjabiradio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class DailyRoutineGoldenTemple extends AppCompatActivity {

    /**
     * Null until loadInterstitial runs from onCreate. showInterstitial checks for both null and a
     * finished load, so leaving before the ad arrives just closes the screen with no ad.
     */
    private InterstitialAd interstitial;

    /**
     * Built in onCreate and read by RoutineAdapter by index, so the order of the add calls is the
     * row order on screen.
     */
    ArrayList<RoutineEntry> routines;

    /**
     * Does nothing when the ad is missing or still loading, so any exit path can call it without
     * checks of its own.
     */
    private void showInterstitial() {
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Each call replaces the field with a new ad object and starts a fresh load, which drops any
     * earlier ad; onCreate calls it once.
     */
    public void loadInterstitial() {
        // Prepare an interstitial ad
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.live_kirtan_interstitial));

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("0514F25920964ABC0B810E77EC5B53F2").build();
        // Begin loading your interstitial.
        interstitial.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        // The activity is asked to finish before the ad is shown; when no ad has loaded, the press
        // simply closes the screen.
        super.onBackPressed();
        showInterstitial();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_routine_golden_temple);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar ran on the line above;
        // the up arrow enabled here reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.setupActionBar(this, "Daily Routine of Religious Services (Maryada)" +
                " at Sachkhand Sri Harmandir Sahib", false, false);

        // Each RoutineEntry takes its ten strings in constructor order: the title, then nine
        // times. The seventh time (secondArdas) is a range such as "6:30 AM-6:45 AM", while the
        // others are single clock times. The values are display text only and are never parsed, so
        // whatever is typed here appears unchanged.
        routines = new ArrayList<>();
        routines.add(new RoutineEntry("ਚੇਤ", "2:30 AM", "3:30 AM", "4:30 AM", "5:00 AM", "5:30 AM",
                "6:30 AM", "6:30 AM-6:45 AM", "10:00 PM", "10:15 PM"));
        routines.add(new RoutineEntry("ਵੈਸਾਖ", "2:15 AM", "3:15 AM", "4:15 AM", "4:45 AM", "5:15 AM",
                "6:15 AM", "6:15 AM-6:30 AM", "10:15 PM", "10:30 PM"));
        routines.add(new RoutineEntry("ਜੇਠ", "2:00 AM", "3:00 AM", "4:00 AM", "4:30 AM", "5:00 AM",
                "6:00 AM", "6:00 AM-6:15 AM", "10:30 PM", "10:45 PM"));
        routines.add(new RoutineEntry("ਹਾੜ", "2:00 AM", "3:00 AM", "4:00 AM", "4:30 AM", "5:00 AM",
                "6:00 AM", "6:00 AM-6:15 AM", "10:30 PM", "10:45 PM"));
        routines.add(new RoutineEntry("ਸਾਵਣ", "2:15 AM", "3:15 AM", "4:15 AM", "4:45 AM", "5:15 AM",
                "6:15 AM", "6:15 AM-6:30 AM", "10:15 PM", "10:30 PM"));
        routines.add(new RoutineEntry("ਭਾਦੋਂ", "2:30 AM", "3:30 AM", "4:30 AM", "5:00 AM", "5:30 AM",
                "6:30 AM", "6:30 AM-6:45 AM", "10:00 PM", "10:15 PM"));
        routines.add(new RoutineEntry("ਅੱਸੂ", "2:45 AM", "3:45 AM", "4:45 AM", "5:15 AM", "5:45 AM",
                "6:45 AM", "6:45 AM-7:00 AM", "9:45 PM", "10:00 PM"));
        routines.add(new RoutineEntry("ਕੱਤਕ", "3:00 AM", "3:50 AM", "5:00 AM", "5:30 AM", "6:00 AM",
                "7:00 AM", "7:00 AM-7:15 AM", "9:30 PM", "9:45 PM"));
        routines.add(new RoutineEntry("ਮੱਘਰ", "3:00 AM", "3:50 AM", "5:00 AM", "5:30 AM", "6:00 AM",
                "7:00 AM", "7:00 AM-7:15 AM", "9:30 PM", "9:45 PM"));
        routines.add(new RoutineEntry("ਪੋਹ", "3:00 AM", "3:50 AM", "5:00 AM", "5:30 AM", "6:00 AM",
                "7:00 AM", "7:00 AM-7:15 AM", "9:30 PM", "9:45 PM"));
        routines.add(new RoutineEntry("ਮਾਘ", "3:00 AM", "3:50 AM", "5:00 AM", "5:30 AM", "6:00 AM",
                "7:00 AM", "7:00 AM-7:15 AM", "9:30 PM", "9:45 PM"));
        routines.add(new RoutineEntry("ਫੱਗਣ", "2:45 AM", "3:45 AM", "4:45 AM", "5:15 AM", "5:45 AM",
                "6:45 AM", "6:45 AM-7:00 AM", "9:45 PM", "10:00 PM"));

        ((ListView) findViewById(R.id.lv)).setAdapter(new RoutineAdapter());

        // The banner is requested after the list is attached, with the same test-device builder
        // call used for the interstitial request.
        AdView mAdView = (AdView) findViewById(R.id.admob);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("0514F25920964ABC0B810E77EC5B53F2").build();
        mAdView.loadAd(adRequest);
        loadInterstitial();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow shows the interstitial, if one has loaded, and then finishes; every item,
        // including home, still falls through to the superclass, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            showInterstitial();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds one row's data: the title and nine time strings, stored exactly as passed with no
     * checks. A null time would appear as "null" after the label concatenation in getView.
     */
    class RoutineEntry {

        String dayName;
        String doorsOpen;
        String asaVaar;
        String palkiDeparture;
        String firstHukamnama;
        String firstArdas;
        String asaVaarEnd;
        String secondArdas;
        String nightHukamnama;
        String palkiReturn;

        public RoutineEntry(String dayName, String doorsOpen, String asaVaar, String palkiDeparture, String firstHukamnama,
                            String firstArdas, String asaVaarEnd,
                            String secondArdas, String nightHukamnama, String palkiReturn) {

            this.dayName = dayName;
            this.doorsOpen = doorsOpen;
            this.asaVaar = asaVaar;
            this.palkiDeparture = palkiDeparture;
            this.firstHukamnama = firstHukamnama;
            this.firstArdas = firstArdas;
            this.asaVaarEnd = asaVaarEnd;
            this.secondArdas = secondArdas;
            this.nightHukamnama = nightHukamnama;
            this.palkiReturn = palkiReturn;
        }
    }

    /**
     * Works on the activity's routines list directly, so counts and rows always reflect that list;
     * the item id is simply the position.
     */
    class RoutineAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return routines.size();
        }

        @Override
        public Object getItem(int i) {
            return routines.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the passed-in view is not reused. Passing
            // the parent with attachToRoot false gives the row the list's layout params without
            // adding it to the list.
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout4, viewGroup, false);

            // tv1 through tv10 map in order to the ten RoutineEntry fields, with tv1 taking the
            // title.
            TextView tvTitle = (TextView) view.findViewById(R.id.tv1);
            TextView tvDoorsOpen = (TextView) view.findViewById(R.id.tv2);
            TextView tvAsaVaar = (TextView) view.findViewById(R.id.tv3);

            TextView tvPalkiDeparture = (TextView) view.findViewById(R.id.tv4);
            TextView tvFirstHukamnama = (TextView) view.findViewById(R.id.tv5);
            TextView tvFirstArdas = (TextView) view.findViewById(R.id.tv6);
            TextView tvAsaVaarEnd = (TextView) view.findViewById(R.id.tv7);
            TextView tvSecondArdas = (TextView) view.findViewById(R.id.tv8);
            TextView tvNightHukamnama = (TextView) view.findViewById(R.id.tv9);
            TextView tvPalkiReturn = (TextView) view.findViewById(R.id.tv10);

            // The title is the only value shown bare; every other line is a fixed label, then " :
            // ", then the stored value. For example, the first entry's doorsOpen shows its label
            // followed by " : 2:30 AM".
            tvTitle.setText(routines.get(i).dayName);
            tvDoorsOpen.setText("ਕਿਵਾੜ ਖੁੱਲਣ ਅਤੇ ਕੀਰਤਨ ਆਰੰਭ : " + routines.get(i).doorsOpen);
            tvAsaVaar.setText("ਆਸਾ ਜੀ ਦੀ ਵਾਰ ਦਾ ਕੀਰਤਨ ਆਰੰਭ : " + routines.get(i).asaVaar);
            tvPalkiDeparture.setText("\u0a2a\u0a3e\u0a32\u0a15\u0a40 \u0a38\u0a3e\u0a39\u0a3f\u0a2c \u0a38\u0a4d\u0a30\u0a40 \u0a05\u0a15\u0a3e\u0a32 \u0a24\u0a59\u0a24 \u0a38\u0a3e\u0a39\u0a3f\u0a2c \u0a24\u0a4b\u0a02 \u0a1a\u0a71\u0a32\u0a23 \u0a26\u0a3e \u0a38\u0a2e\u0a3e\u0a02 : " + routines.get(i).palkiDeparture);
            tvFirstHukamnama.setText("ਪਹਿਲਾ ਹੁਕਮਨਾਮਾ : " + routines.get(i).firstHukamnama);
            tvFirstArdas.setText("ਪਹਿਲੀ ਅਰਦਾਸ : " + routines.get(i).firstArdas);
            tvAsaVaarEnd.setText("ਆਸਾ ਜੀ ਦੀ ਵਾਰ ਦੀ ਸਮਾਪਤੀ : " + routines.get(i).asaVaarEnd);
            tvSecondArdas.setText("ਦੂਸਰੀ ਅਰਦਾਸ ਅਤੇ ਹੁਕਮਨਾਮਾ : " + routines.get(i).secondArdas);
            tvNightHukamnama.setText("ਹੁਕਮਨਾਮਾ ਰਾਤ ਨੂੰ ਸਮਾਪਤੀ ਸਮੇਂ : " + routines.get(i).nightHukamnama);
            tvPalkiReturn.setText("\u0a38\u0a4d\u0a30\u0a40 \u0a05\u0a15\u0a3e\u0a32 \u0a24\u0a59\u0a24 \u0a38\u0a3e\u0a39\u0a3f\u0a2c \u0a35\u0a71\u0a32 \u0a2a\u0a3e\u0a32\u0a15\u0a40 \u0a38\u0a3e\u0a39\u0a3f\u0a2c \u0a1a\u0a71\u0a32\u0a23 \u0a26\u0a3e \u0a38\u0a2e\u0a3e\u0a02 : " + routines.get(i).palkiReturn);

            return view;
        }
    }
}
