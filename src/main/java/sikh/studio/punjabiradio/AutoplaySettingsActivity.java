/*
 * Screen for scheduling a daily or one-time autoplay alarm. onCreate binds the views, restores the
 * saved time, switch, repeat flag and channel through loadSettings, then attaches listeners.
 * Changing the time, picking a channel or toggling the repeat box reschedules only while the
 * switch is on, and turning the switch off cancels the alarm. scheduleAutoplay books an
 * AlarmManager broadcast to AutoplayReceiver and writes every value to the "autoplay" preferences
 * that the receiver reads. Banner and interstitial ads load on creation, and the interstitial
 * shows when leaving by back or the up button.
 */
package sikh.studio.punjabiradio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

public class AutoplaySettingsActivity extends AppCompatActivity {

    TextView amPmText,timeText,selectedChannelText;
    Switch autoplaySwitch;
    CheckBox repeatCheckBox;
    /**
     * Holds the next trigger time. loadSettings builds it for today, and the time picker
     * overwrites it.
     */
    Calendar alarmTime;
    AlarmManager alarmManager;
    ListView channelList;
    InterstitialAd interstitialAd;
    private Toolbar toolbar;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        showInterstitialAd();
    }

    /**
     * Shows the ad only once loading has finished; leaving before then shows no ad.
     */
    private void showInterstitialAd(){
        if(interstitialAd != null && interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }

    public void saveSettings(int hour,int min,boolean daily,boolean sw,String currentSelectedStation){
        SharedPreferences sp=getSharedPreferences("autoplay",MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();

        editor.putInt("hour",hour);
        editor.putInt("min",min);
        editor.putBoolean("daily",daily);
        editor.putBoolean("sw",sw);
        editor.putString("channel",currentSelectedStation);
        // The channel and title keys both end up holding the displayed channel name, because the
        // caller passes that same text as currentSelectedStation.
        editor.putString("title",selectedChannelText.getText().toString());

        // commit writes synchronously, so the values are stored before the method returns.
        editor.commit();
    }

    public void loadInterstitialAd(){
        interstitialAd=new InterstitialAd(AutoplaySettingsActivity.this);
        interstitialAd.setAdUnitId(getString(R.string.live_kirtan_interstitial));
        AdRequest adRequest=new AdRequest.Builder().addTestDevice("056F63EAD8EA5376DAD3918D327D825C").build();
        interstitialAd.loadAd(adRequest);
    }

    public void scheduleAutoplay(){
        // A time that has already passed today moves one day ahead. For example, picking 07:30 at
        // 09:00 gives today 07:30, which is negative against now, so 24 hours are added and the
        // alarm falls at 07:30 tomorrow.
        if(alarmTime.getTimeInMillis()-Calendar.getInstance().getTimeInMillis()<0){
            alarmTime.add(Calendar.HOUR,24);
        }
        Intent intent=new Intent(AutoplaySettingsActivity.this,AutoplayReceiver.class);
        // cancelAutoplay rebuilds the same Intent with request code 0, so it matches this alarm.
        // Scheduling again with an equal PendingIntent replaces the earlier alarm rather than
        // adding a second one.
        PendingIntent pendingIntent=PendingIntent.getBroadcast(AutoplaySettingsActivity.this,0,intent,0);

        if (repeatCheckBox.isChecked()){
            // set repeat daily
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,alarmTime.getTimeInMillis(),AlarmManager.INTERVAL_DAY,pendingIntent);
        }
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP,alarmTime.getTimeInMillis(),pendingIntent);
        }
        // Saves HOUR_OF_DAY, from 0 to 23, so loadSettings can rebuild the 12-hour display from
        // it.
        saveSettings(alarmTime.get(Calendar.HOUR_OF_DAY),alarmTime.get(Calendar.MINUTE),repeatCheckBox.isChecked(),autoplaySwitch.isChecked(),selectedChannelText.getText().toString());
        Toast.makeText(AutoplaySettingsActivity.this,"Autoplay Activated",Toast.LENGTH_SHORT).show();
    }

    /**
     * Only clears the alarm; the switch listener stores the switch as off.
     */
    public void cancelAutoplay(){
        Intent i=new Intent(this,AutoplayReceiver.class);
        PendingIntent pi=PendingIntent.getBroadcast(this,0,i,0);
        AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(pi);
        Toast.makeText(AutoplaySettingsActivity.this,"Autoplay Cancelled",Toast.LENGTH_SHORT).show();
    }

    public void loadSettings(){
        SharedPreferences sp=getSharedPreferences("autoplay",MODE_PRIVATE);
        int hour= sp.getInt("hour",0);
        int min=sp.getInt("min",0);

        boolean daily=sp.getBoolean("daily",false);
        boolean sw=sp.getBoolean("sw",false);
        // The default is the first channel's name, or null when no channels are loaded.
        String channel=sp.getString("channel",GlobalApp.allChannels.isEmpty()?null:GlobalApp.allChannels.get(0).name);

        // This field is first assigned here, so loadSettings must run before saveSettings or any
        // listener reads the selected channel.
        selectedChannelText=(TextView) findViewById(R.id.tvSelectedChannel);

        String AMPM="AM";

        alarmTime=Calendar.getInstance();
        // Only hour and minute come from storage; seconds and milliseconds keep the current clock
        // values.
        alarmTime.set(Calendar.HOUR_OF_DAY,hour);
        alarmTime.set(Calendar.MINUTE,min);

        // Converts 24-hour to 12-hour text: 0 shows as 00 AM, 12 as 12 PM, and 15 as 03 PM.
        if(hour>=12)
            AMPM="PM";
        if(hour>12)
            hour=hour-12;

        String strHour=(hour<10)?"0"+hour:""+hour;
        String strMin=(min<10)?"0"+min:""+min;

        timeText.setText(strHour+":"+strMin);
        amPmText.setText(AMPM);

        // With no channels, the label keeps its layout text, since channel would be null.
        if(!GlobalApp.allChannels.isEmpty()){
            selectedChannelText.setText(channel);
        }
        // Listeners are attached only after loadSettings returns, so restoring these states
        // neither schedules nor cancels anything.
        autoplaySwitch.setChecked(sw);
        repeatCheckBox.setChecked(daily);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autoplay_settings);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        Utils.setupActionBar(this,"Autoplay Settings",false,false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        amPmText = (TextView) findViewById(R.id.tvAMPM);
        timeText = (TextView) findViewById(R.id.tvTime);
        autoplaySwitch = (Switch) findViewById(R.id.sw);
        repeatCheckBox = (CheckBox) findViewById(R.id.cb1);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        channelList=(ListView)findViewById(R.id.lv1);
        channelList.setAdapter(new ChannelAdapter());

        loadSettings();

        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Seeds the picker with the current time, leaving alarmTime as shown until a time
                // is set. The false argument gives a 12-hour picker.
                Calendar now = Calendar.getInstance();
                int currentHour = now.get(Calendar.HOUR_OF_DAY);
                int currentMinute = now.get(Calendar.MINUTE);
                new TimePickerDialog(AutoplaySettingsActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Starts from now so the date is today. scheduleAutoplay then moves the
                        // time a day ahead if it has already passed.
                        alarmTime.setTimeInMillis(System.currentTimeMillis());
                        // i/p -> Unix timestamp in MilliSeconds
                        alarmTime.set(Calendar.HOUR_OF_DAY,selectedHour);
                        alarmTime.set(Calendar.MINUTE,selectedMinute);

                        String AMPM="AM";
                        if(selectedHour>=12)
                            AMPM="PM";
                        if(selectedHour>12)
                            selectedHour=selectedHour-12;

                        String strHour=(selectedHour<10)?"0"+selectedHour:""+selectedHour;
                        String strMin=(selectedMinute<10)?"0"+selectedMinute:""+selectedMinute;

                        amPmText.setText(AMPM);
                        timeText.setText(strHour+":"+strMin);

                        // With the switch off, only the display and alarmTime change. That time is
                        // used once the switch is turned on.
                        if(autoplaySwitch.isChecked()){
                            scheduleAutoplay();
                        }
                    }
                }, currentHour, currentMinute, false).show();
            }
        });

        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position indexes GlobalApp.allChannels directly, matching ChannelAdapter's
                // order.
                selectedChannelText.setText(GlobalApp.allChannels.get(i).name);
                if(autoplaySwitch.isChecked()){
                    scheduleAutoplay();
                }
            }
        });

        autoplaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning on schedules with the current alarmTime, repeat flag and channel.
                // Turning off cancels the alarm and stores the switch as off here, since
                // cancelAutoplay writes nothing.
                if(autoplaySwitch.isChecked())
                    scheduleAutoplay();
                else{
                    cancelAutoplay();
                    SharedPreferences sp=getSharedPreferences("autoplay",MODE_PRIVATE);
                    SharedPreferences.Editor editor=sp.edit();
                    editor.putBoolean("sw",false);
                    editor.commit();
                }
            }
        });

        repeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Rescheduling switches between setRepeating and set, and the new alarm replaces
                // the old one through the shared PendingIntent.
                if(autoplaySwitch.isChecked())
                    scheduleAutoplay();
            }
        });

        AdView mAdView=(AdView)findViewById(R.id.admob);

        AdRequest adRequest=new AdRequest.Builder()
                .addTestDevice("056F63EAD8EA5376DAD3918D327D825C")
                .build();

        mAdView.loadAd(adRequest);

        loadInterstitialAd();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The up arrow shows a ready interstitial, then closes the screen.
            case android.R.id.home:
                showInterstitialAd();
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists GlobalApp.allChannels in order. Each call inflates a fresh row.
     */
    class ChannelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return GlobalApp.allChannels.size();
        }

        @Override
        public Object getItem(int i) {
            return GlobalApp.allChannels.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            view=LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_autoplay_settings,parent,false);
            TextView channelName = (TextView) view.findViewById(R.id.tvChannelName);
            TextView channelNo = (TextView) view.findViewById(R.id.tvChannelNo);

            channelName.setText(GlobalApp.allChannels.get(i).name);
            // Rows are numbered from 1, so position 0 shows as Channel No. 1.
            channelNo.setText("Channel No. "+(i+1));
            return view;
        }
    }
}
