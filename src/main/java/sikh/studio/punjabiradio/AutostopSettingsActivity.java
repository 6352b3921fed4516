/*
 * Screen for a one-time timer that stops playback at a chosen time. onCreate binds the views,
 * restores hour, minute and switch from the "autostop" preferences, then attaches listeners.
 * Picking a time reschedules while the switch is on, and toggling the switch schedules or cancels.
 * scheduleAutostop books a single AlarmManager broadcast to AutostopReceiver, which clears the
 * stored switch and stops PlayerService. Ads load on creation, and the interstitial shows when
 * leaving.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

public class AutostopSettingsActivity extends AppCompatActivity {

    TextView amPmText,timeText;
    Switch autostopSwitch;
    /**
     * The next stop time. loadSettings builds it for today, and the picker overwrites it.
     */
    Calendar stopTime;
    AlarmManager alarmManager;
    InterstitialAd interstitialAd;
    private Toolbar toolbar;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        showInterstitialAd();
    }

    /**
     * Shows nothing if the ad has not finished loading.
     */
    private void showInterstitialAd(){
        if(interstitialAd != null && interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }

    /**
     * Stores HOUR_OF_DAY, minute and the switch state; loadSettings reads them back on the next
     * visit.
     */
    public void saveSettings(int hour,int min,boolean sw){
        SharedPreferences sp=getSharedPreferences("autostop",MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();

        editor.putInt("hour",hour);
        editor.putInt("min",min);
        editor.putBoolean("sw",sw);

        editor.commit();
    }

    public void loadInterstitialAd(){
        interstitialAd=new InterstitialAd(AutostopSettingsActivity.this);
        interstitialAd.setAdUnitId(getString(R.string.live_kirtan_interstitial));
        AdRequest adRequest=new AdRequest.Builder().addTestDevice("056F63EAD8EA5376DAD3918D327D825C").build();
        interstitialAd.loadAd(adRequest);
    }

    public void scheduleAutostop(){
        // A past time moves a day ahead. For example, a stop at 23:00 chosen at 23:30 becomes
        // 23:00 tomorrow.
        if(stopTime.getTimeInMillis()-Calendar.getInstance().getTimeInMillis()<0){
            stopTime.add(Calendar.HOUR,24);
        }
        Intent intent=new Intent(AutostopSettingsActivity.this,AutostopReceiver.class);
        // Uses the same Intent and request code 0 as cancelAutostop, so cancel finds this alarm
        // and a new schedule replaces any earlier one.
        PendingIntent pendingIntent=PendingIntent.getBroadcast(AutostopSettingsActivity.this,0,intent,0);
        // Always one-shot. After it fires, the receiver turns the switch off, so another stop
        // needs the switch turned on again.
        alarmManager.set(AlarmManager.RTC_WAKEUP,stopTime.getTimeInMillis(),pendingIntent);
        saveSettings(stopTime.get(Calendar.HOUR_OF_DAY),stopTime.get(Calendar.MINUTE),autostopSwitch.isChecked());
        Toast.makeText(AutostopSettingsActivity.this,"Autostop Timer Activated",Toast.LENGTH_SHORT).show();
    }

    public void cancelAutostop(){
        Intent i=new Intent(this,AutostopReceiver.class);
        // Rebuilt to match the PendingIntent from scheduleAutostop. Cancelling here does not touch
        // preferences.
        PendingIntent pi=PendingIntent.getBroadcast(this,0,i,0);
        AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(pi);
        Toast.makeText(AutostopSettingsActivity.this,"Autostop Timer Cancelled",Toast.LENGTH_SHORT).show();
    }

    public void loadSettings(){
        SharedPreferences sp=getSharedPreferences("autostop",MODE_PRIVATE);
        int hour= sp.getInt("hour",0);
        int min=sp.getInt("min",0);
        boolean sw=sp.getBoolean("sw",false);
        String AMPM="AM";
        stopTime=Calendar.getInstance();
        // Seconds and milliseconds stay at the current clock values.
        stopTime.set(Calendar.HOUR_OF_DAY,hour);
        stopTime.set(Calendar.MINUTE,min);

        // Converts 24-hour to 12-hour text: 0 shows as 00 AM, 12 as 12 PM, and 21 as 09 PM.
        if(hour>=12)
            AMPM="PM";
        if(hour>12)
            hour=hour-12;

        String strHour=(hour<10)?"0"+hour:""+hour;
        String strMin=(min<10)?"0"+min:""+min;

        timeText.setText(strHour+":"+strMin);
        amPmText.setText(AMPM);
        // Runs before onCreate attaches the switch listener, so restoring the state neither
        // schedules nor cancels anything.
        autostopSwitch.setChecked(sw);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autostop_settings);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        Utils.setupActionBar(this,"Autostop Settings",false,false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        amPmText = (TextView) findViewById(R.id.tvAMPM);
        timeText = (TextView) findViewById(R.id.tvTime);
        autostopSwitch = (Switch) findViewById(R.id.sw);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        loadSettings();

        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Seeds the picker with the current time, leaving stopTime as shown until a time is
                // set.
                Calendar now = Calendar.getInstance();
                int currentHour = now.get(Calendar.HOUR_OF_DAY);
                int currentMinute = now.get(Calendar.MINUTE);
                new TimePickerDialog(AutostopSettingsActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Resets the date to today before applying the picked hour and minute.
                        // scheduleAutostop later pushes a past time to tomorrow.
                        stopTime.setTimeInMillis(System.currentTimeMillis());
                        // i/p -> Unix timestamp in MilliSeconds
                        stopTime.set(Calendar.HOUR_OF_DAY,selectedHour);
                        stopTime.set(Calendar.MINUTE,selectedMinute);

                        String AMPM="AM";
                        if(selectedHour>=12)
                            AMPM="PM";
                        if(selectedHour>12)
                            selectedHour=selectedHour-12;

                        String strHour=(selectedHour<10)?"0"+selectedHour:""+selectedHour;
                        String strMin=(selectedMinute<10)?"0"+selectedMinute:""+selectedMinute;

                        amPmText.setText(AMPM);
                        timeText.setText(strHour+":"+strMin);

                        // With the switch off, only the display and stopTime change. Turning the
                        // switch on schedules this time.
                        if(autostopSwitch.isChecked()){
                            scheduleAutostop();
                        }
                    }
                }, currentHour, currentMinute, false).show();
            }
        });

        autostopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning off cancels the alarm and stores the switch as off here, because
                // cancelAutostop writes nothing to preferences.
                if(autostopSwitch.isChecked())
                    scheduleAutostop();
                else{
                    cancelAutostop();
                    SharedPreferences sp=getSharedPreferences("autostop",MODE_PRIVATE);
                    SharedPreferences.Editor editor=sp.edit();
                    editor.putBoolean("sw",false);
                    editor.commit();
                }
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
            // Shows a ready interstitial, then closes the screen.
            case android.R.id.home:
                showInterstitialAd();
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
