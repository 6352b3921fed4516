/*
 * Shows the playback screen for a live stream or a recorded file and controls a PlayerService only
 * through intents that carry action strings; the service answers with broadcasts. onNewIntent
 * reads the title, url, description and live flag, and starts the service with "start" only when
 * the title differs from the one held. onResume registers playerReceiver and asks the service for
 * metadata and state; onPause unregisters it. The receiver updates the text, artwork, buttons and
 * seek bar. For non-live playback it posts timeUpdater, whose "player_time" reply posts it again,
 * giving a 100 ms polling loop for as long as the receiver stays registered. The fields title,
 * desc, meta and isLive are written both by onNewIntent and by the receiver, and Utils.connected
 * is the recording flag shared with the service requests.
 */
package sikh.studio.punjabiradio;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

import jp.wasabeef.blurry.Blurry;

public class PlayerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    TextView titleView, metaView, descView;
    ImageView backgroundView;
    CircleImageView artworkView;
    ImageButton playPauseButton, stopButton, recordButton;
    FrameLayout frameLayout;
    RelativeLayout timeLayout;
    ProgressDialog progressDialog;
    Toolbar toolbar;
    /**
     * Set whenever the record button is tapped while live; it only chooses which toast text
     * onRequestPermissionsResult shows.
     */
    boolean recordingRequested;
    /**
     * The strings start empty rather than null, so the first intent that carries a real title
     * differs from the held title and starts playback.
     */
    String title = "", desc = "", meta = "", url = "", pendingTitle = "";
    /**
     * isLive decides whether the seekable time row or the metadata line is shown, whether time
     * polling runs, and whether recording is allowed.
     */
    boolean isLive = false, fromAutoPlay;
    /**
     * Created with the activity, so it posts to the main thread; timeUpdater is the only runnable
     * posted here.
     */
    private Handler mHandler = new Handler();
    private WebView webView;
    private SeekBar songProgressBar;
    private TextView songCurrentDurationLabel;
    private TextView songTotalDurationLabel;
    /**
     * Each run asks the service for the current position; the "player_time" reply reaches
     * playerReceiver, which schedules this runnable again.
     */
    Runnable timeUpdater = new Runnable() {

        @Override
        public void run() {
            Intent intent = new Intent(getBaseContext(), PlayerService.class);
            intent.setAction("player_time");
            startService(intent);
        }
    };
    /**
     * Loaded once in onCreate and shown only after the user confirms the playback error dialog.
     */
    InterstitialAd interstitialAd;
    private Tracker tracker;

    /**
     * Does nothing while the ad is still loading or failed to load, so it can be called at any
     * time.
     */
    private void showInterstitial() {
        // Show the ad if it's ready
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Function to get progress percentage
     */
    public int progressPercent(long currentDuration, long totalDuration) {
        Double percentage = 0.0;

        // Both values are truncated to whole seconds before dividing, e.g. 65,400 ms of 130,900 ms
        // gives 65 / 130 * 100 = 50. The division is done in double, so a zero current and zero
        // total yields NaN, which intValue turns into 0 without throwing.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage = (((double) currentSeconds) / totalSeconds) * 100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * Builds "h:m:ss", with the hour part only when it is non-zero and only the seconds
     * zero-padded. For example 3,725,000 ms gives hours 1, a remainder of 125,000 ms, minutes 2
     * and seconds 5, which is "1:2:05"; 65,000 ms gives "1:05".
     */
    public String formatTime(long duration) {
        String finaltimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int) (duration / (1000 * 60 * 60));
        int minutes = (int) (duration % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((duration % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        // Add hours if there
        if (hours > 0) {
            finaltimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        finaltimerString = finaltimerString + minutes + ":" + secondsString;

        // return timer string
        return finaltimerString;
    }

    /**
     * Hands every station detail to the service as extras on the "start" action. The buffering
     * dialog is skipped for autoplay, so the "player_started" branch of the receiver then returns
     * early because progressDialog is null.
     */
    public void playStation(String title, String url, String desc, boolean isLive, boolean fromAutoPlay) {
        Intent intent = new Intent(getBaseContext(), PlayerService.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("desc", desc);
        intent.putExtra("is_live", isLive);
        intent.setAction("start");
        // ContextCompat uses startForegroundService on Android O and later and startService before
        // that, so on newer versions the service has to promote itself to the foreground shortly
        // after starting.
        ContextCompat.startForegroundService(this, intent);
        if (!fromAutoPlay)
            showBufferingDialog();
    }

    /**
     * Replaces any previous ad object and starts loading at once, so the ad is usually ready by
     * the time the error dialog can show it.
     */
    public void loadInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.live_kirtan_interstitial));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Returns true only when writing is already allowed or the device predates runtime
     * permissions. Otherwise it opens the system request with code 1 and returns false, and the
     * caller drops the tap; onRequestPermissionsResult only toasts, so the user must tap again.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writeStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writeStoragePermission == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * The reply comes back as a "player_state" broadcast whose boolean "state" extra decides
     * whether time polling starts.
     */
    void requestPlayerState() {
        Intent intent = new Intent(getBaseContext(), PlayerService.class);
        intent.setAction("player_state");
        startService(intent);
    }

    /**
     * Any branch that returns leaves polling alone. Only three cases fall through to
     * scheduleTimeUpdate at the end: "player_started" for non-live playback with a dialog showing,
     * "player_state" with state true for non-live playback, and every "player_time".
     */
    BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("meta")) {
                meta = intent.getStringExtra("meta_data");
                if (meta.trim().isEmpty() || !isLive)
                    metaView.setVisibility(View.GONE);
                else
                    metaView.setVisibility(View.VISIBLE);
                title = intent.getStringExtra("title");
                desc = intent.getStringExtra("desc");
                isLive = intent.getBooleanExtra("is_live", false);
                // The artwork source depends on the stream. Live streams load the channel server
                // URL plus the selected raagi. Titles starting "Recording - " use the bundled sgpc
                // drawable. Non-live titles starting "Bhai" load a jpg from raagi_pics with a
                // default picture on error. Anything else shows the launcher icon.
                if (isLive) {
                    Picasso.with(getBaseContext()).load(GlobalApp.channelServerUrl + GlobalApp.selectedRaagi).error(R.mipmap.ic_launcher).into(artworkView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The circle view's drawing cache holds the loaded picture, which
                            // Blurry blurs into the background before the background starts
                            // rotating endlessly.
                            artworkView.buildDrawingCache();
                            Bitmap bitmap = artworkView.getDrawingCache();
                            Blurry.with(PlayerActivity.this).from(bitmap).into(backgroundView);
                            Animation myRotation = AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.rotate);
                            myRotation.setRepeatCount(Animation.INFINITE);

                            //Start Rotating image
                            backgroundView.startAnimation(myRotation);
                        }

                        @Override
                        public void onError() {

                        }
                    });
                } else if (title != null && title.startsWith("Recording - ")) {
                    Picasso.with(getBaseContext()).load(R.drawable.sgpc).error(R.mipmap.ic_launcher).into(artworkView, new Callback() {
                        @Override
                        public void onSuccess() {
                            artworkView.buildDrawingCache();
                            Bitmap bitmap = artworkView.getDrawingCache();
                            Blurry.with(PlayerActivity.this).from(bitmap).into(backgroundView);
                            Animation myRotation = AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.rotate);
                            myRotation.setRepeatCount(Animation.INFINITE);

                            //Start Rotating image
                            backgroundView.startAnimation(myRotation);
                        }

                        @Override
                        public void onError() {

                        }
                    });
                } else if (title != null && title.startsWith("Bhai") && !isLive) {
                    Picasso.with(getBaseContext()).load(GlobalApp.channelServerUrl + "/raagi_pics/" + GlobalApp.selectedRaagi + ".jpg").error(R.drawable.raagi_default).into(artworkView, new Callback() {
                        @Override
                        public void onSuccess() {
                            artworkView.buildDrawingCache();
                            Bitmap bitmap = artworkView.getDrawingCache();
                            Blurry.with(PlayerActivity.this).from(bitmap).into(backgroundView);
                            Animation myRotation = AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.rotate);
                            myRotation.setRepeatCount(Animation.INFINITE);

                            //Start Rotating image
                            backgroundView.startAnimation(myRotation);
                        }

                        // The error path repeats the success path, so the raagi_default picture
                        // set by error() is still blurred into a rotating background.
                        @Override
                        public void onError() {
                            artworkView.buildDrawingCache();
                            Bitmap bitmap = artworkView.getDrawingCache();
                            Blurry.with(PlayerActivity.this).from(bitmap).into(backgroundView);
                            Animation myRotation = AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.rotate);
                            myRotation.setRepeatCount(Animation.INFINITE);

                            //Start Rotating image
                            backgroundView.startAnimation(myRotation);
                        }
                    });
                } else {
                    // No callback is passed here, so the background is neither blurred nor rotated
                    // for this case.
                    Picasso.with(getBaseContext()).load(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(artworkView);
                }

                updateViews();
                return;
            } else if (intent.getAction().equals("player_started")) {
                // The live kirtan page loads only for live titles containing HARMANDIR in any
                // case; the WebView client swaps the artwork out once the page finishes.
                if (isLive && title != null && title.toUpperCase().contains("HARMANDIR"))
                    webView.loadUrl(GlobalApp.liveKirtanPageUrl);
                // With no dialog, as after autoplay, the branch stops before refreshing the fields
                // and before polling starts.
                if (progressDialog == null)
                    return;
                progressDialog.dismiss();
                GlobalApp.splashShown = 2;
                title = intent.getStringExtra("title");
                desc = intent.getStringExtra("desc");
                isLive = intent.getBooleanExtra("is_live", false);
                updateViews();
                // Live streams have no position to show, so polling is not started; recorded files
                // fall through to scheduleTimeUpdate.
                if (isLive)
                    return;
            } else if (intent.getAction().equals("player_play")) {
                // The play/pause icon changes only in these two branches, so it tracks the
                // service's state rather than the user's taps.
                playPauseButton.setImageResource(R.drawable.btn_pause);
                return;
            } else if (intent.getAction().equals("player_pause")) {
                playPauseButton.setImageResource(R.drawable.btn_play);
                return;
            } else if (intent.getAction().equals("player_stop")) {
                finish();
                return;
            } else if (intent.getAction().equals("player_error")) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                // The message depends on isLive and the "Recording - " prefix; pressing OK closes
                // the screen and then tries to show the interstitial.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PlayerActivity.this);
                alertDialog.setIcon(R.drawable.ic_error_black_24dp);
                alertDialog.setTitle("Information");
                alertDialog.setMessage(isLive ? "This channel is offline now. Please try later." :
                        (title != null && title.startsWith("Recording - ") ? "This recorded file is having some problem. Please try with different one." :
                                "File is corrupted. Please try with different file."));
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        showInterstitial();
                    }
                });
                alertDialog.create().show();
                return;
            } else if (intent.getAction().equals("player_not_working")) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                finish();
                return;
            } else if (intent.getAction().equals("player_state")) {
                // A false or missing state ends the branch, so nothing is polled.
                if (!intent.getBooleanExtra("state", false)) {
                    return;
                }

                if (isLive)
                    return;

            } else if (intent.getAction().equals("player_time")) {
                // Missing extras default to 0, which formatTime shows as "0:00".
                long totalDuration = intent.getLongExtra("duration", 0);
                long currentDuration = intent.getLongExtra("current_duration", 0);

                // Displaying Total Duration time
                songTotalDurationLabel.setText("" + formatTime(totalDuration));
                // Displaying time completed playing
                songCurrentDurationLabel.setText("" + formatTime(currentDuration));

                // Updating progress bar
                int progress = progressPercent(currentDuration, totalDuration);
                songProgressBar.setProgress(progress);
            } else if (intent.getAction().equals("rec_is_on_now")) {
                // Recording icons follow the service's broadcasts; onResume sets the same icons
                // from Utils.connected.
                recordButton.setImageResource(R.drawable.btn_recording_red);
                return;
            } else if (intent.getAction().equals("rec_is_off_now")) {
                recordButton.setImageResource(R.drawable.btn_recording_white);
                return;
            } else
                return;

            scheduleTimeUpdate();
        }
    };

    /**
     * Reads only the fields, so callers must store title, desc and meta before calling it; the
     * toolbar title is set through Utils.setupActionBar.
     */
    void updateViews() {
        Utils.setupActionBar(this, title, false, false);
        metaView.setText(meta);
        titleView.setText(title);
        descView.setText(desc);
    }

    public void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The shared text is fixed and does not depend on the station being played.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "*Punjabi Radio Android App (3Mb)*\n\nCollaboration of Punjabi Radio Stations (Gurbani Katha/Kirtan/Simaran, Talk Shows, News, Songs).\n\nClick on this link to install Punjabi Radio App https://play.google.com/store/apps/details?id=sikh.studio.punjabiradio");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Punjabi Radio App");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        backgroundView = (ImageView) findViewById(R.id.ivBackground);
        frameLayout = (FrameLayout) findViewById(R.id.fl);
        playPauseButton = (ImageButton) findViewById(R.id.btn_play_pause);
        recordButton = (ImageButton) findViewById(R.id.btn_rec);
        stopButton = (ImageButton) findViewById(R.id.btn_stop);
        metaView = (TextView) findViewById(R.id.tv2);
        titleView = (TextView) findViewById(R.id.tv3);
        descView = (TextView) findViewById(R.id.tv4);
        // Selected TextViews are the ones that run marquee scrolling when their layout asks for
        // it.
        titleView.setSelected(true);
        metaView.setSelected(true);
        timeLayout = (RelativeLayout) findViewById(R.id.rlTime);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Reads the launch extras and may start playback before the remaining views are found. The
        // second call below finds the same title already held, so playback is not started twice.
        onNewIntent(getIntent());

        artworkView = (CircleImageView) findViewById(R.id.imageView);
        webView = (WebView) findViewById(R.id.wv);

        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        // Renders the live page's text at 70 percent of its normal size.
        webView.getSettings().setTextZoom(70);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().getAllowContentAccess();
        webView.getSettings().setBuiltInZoomControls(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                artworkView.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);
            }

            // Returning true after loading the URL in the view keeps every link inside this
            // WebView instead of opening a browser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;

            }

            // This overload with WebResourceRequest is only called on API 23 and later; it
            // restores the artwork when a resource fails.
            @Override
            public void onReceivedError(WebView view,
                                        android.webkit.WebResourceRequest request,
                                        android.webkit.WebResourceError error) {
                artworkView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);
            }
        });

        // The screen closes only when the service answers with "player_stop"; this only sends the
        // request.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), PlayerService.class);
                intent.setAction("stop");
                startService(intent);
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), PlayerService.class);
                intent.setAction("playpause");
                startService(intent);
            }
        });
        // Recording is offered only for live streams; any other case gets a toast.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLive) {
                    recordingRequested = true;
                    if (checkStoragePermission()) {
                        // Recordings go into a "Punjabi Radio" folder on external storage, which
                        // is created if it does not exist.
                        String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "Punjabi Radio";
                        File file = new File(path);
                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        // The shared flag is flipped before the request is sent, and its new value
                        // picks "start_rec" or "stop_rec".
                        Utils.connected = !Utils.connected;
                        Intent intent;
                        if (Utils.connected) {
                            intent = new Intent(getBaseContext(), PlayerService.class);
                            intent.setAction("start_rec");
                        } else {
                            intent = new Intent(getBaseContext(), PlayerService.class);
                            intent.setAction("stop_rec");
                        }
                        startService(intent);
                    }
                } else {
                    Toast.makeText(PlayerActivity.this, "Recording feature works with radio streams only, not with recorded files or recordings", Toast.LENGTH_LONG).show();
                }
            }
        });

        songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
        songProgressBar.setProgress(0);
        songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
        songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
        songProgressBar.setOnSeekBarChangeListener(this);


        onNewIntent(getIntent());
        // Live streams show the metadata line; recorded files show the time row with the seek bar.
        if (!isLive)
            timeLayout.setVisibility(View.VISIBLE);
        else
            metaView.setVisibility(View.VISIBLE);

        //Ads
        AdView mAdView = (AdView) findViewById(R.id.admob);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The tracker is stored here because onResume, which always follows onCreate, sends the
        // screen view with it.
        tracker = ((AnalyticsApplication) getApplication()).getTracker();
        loadInterstitial();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * desc, isLive, url and fromAutoPlay are overwritten on every call. Playback restarts only
     * when the title differs from the held one and a url is present, so reopening the same station
     * keeps the current stream running.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String newTitle = intent.getStringExtra("title");
        desc = intent.getStringExtra("desc");
        isLive = intent.getBooleanExtra("is_live", false);
        url = intent.getStringExtra("url");
        fromAutoPlay = intent.getBooleanExtra("fromautoplay", false);
        if (!newTitle.equals(title) && url != null) {
            title = newTitle;
            playStation(title, url, desc, isLive, fromAutoPlay);
        }
        meta = intent.getStringExtra("meta_data");
        // A missing metadata extra becomes an empty string, which hides the metadata line.
        if (meta == null)
            meta = "";
        if (meta.trim().isEmpty())
            metaView.setVisibility(View.GONE);
        else
            metaView.setVisibility(View.VISIBLE);
        updateViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes this screen without stopping the service.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_share) {
            shareApp();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registration in onResume. Broadcasts sent while paused are lost, which also
        // stops the polling loop after its next request.
        unregisterReceiver(playerReceiver);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result arrays are empty when the request was interrupted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The permission is only granted here; the action that asked for it is not repeated,
            // so the user is told to tap again.
            Toast.makeText(this, recordingRequested ? "Click again to start recording" : "Click again to open recordings", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The filter lists every action the receiver handles; an action missing from it would
        // never reach the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("meta");
        filter.addAction("player_started");
        filter.addAction("player_play");
        filter.addAction("player_pause");
        filter.addAction("player_stop");
        filter.addAction("player_error");
        filter.addAction("player_not_working");
        filter.addAction("player_state");
        filter.addAction("player_time");
        filter.addAction("rec_is_on_now");
        filter.addAction("rec_is_off_now");
        registerReceiver(playerReceiver, filter);
        // Sent after the receiver is registered so any broadcast the service sends in reply is
        // caught.
        Intent intent = new Intent(getBaseContext(), PlayerService.class);
        intent.setAction("send_meta");
        startService(intent);
        requestPlayerState();
        // Restores the record icon from the shared flag, because rec broadcasts sent while the
        // screen was paused were not received.
        if (Utils.connected)
            recordButton.setImageResource(R.drawable.btn_recording_red);
        else
            recordButton.setImageResource(R.drawable.btn_recording_white);
        tracker.setScreenName("PlayerActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Stops the pending update so an incoming position does not move the thumb during the drag.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        mHandler.removeCallbacks(timeUpdater);

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removed again before rescheduling so a post that landed after the drag began cannot form
        // a second polling chain.
        mHandler.removeCallbacks(timeUpdater);

        Intent intent = new Intent(getBaseContext(), PlayerService.class);
        intent.setAction("player_seek");
        intent.putExtra("seek", seekBar.getProgress());
        startService(intent);

        scheduleTimeUpdate();
    }

    /**
     * A new dialog is made for each start and cannot be dismissed by back. It closes on
     * "player_started", "player_error" or "player_not_working", and its Cancel button also stops
     * the service.
     */
    public void showBufferingDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Buffering Stream");
        progressDialog.setMessage("It will take few seconds");
        progressDialog.setCancelable(false);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);


        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.dismiss();
                Intent intent = new Intent(getBaseContext(), PlayerService.class);
                intent.setAction("stop");
                startService(intent);
            }
        });

        progressDialog.show();
    }

    /**
     * Only posts; each run of timeUpdater sends one request, and only the reply posts the next
     * run.
     */
    public void scheduleTimeUpdate() {
        // Run the time update after 100 milliseconds
        mHandler.postDelayed(timeUpdater, 100);
    }
}
