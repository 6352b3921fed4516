/*
 * Shows the page named by the "link" intent extra in a fullscreen WebView, with a progress bar and
 * a loading dialog both driven by the WebChromeClient progress callback. onCreate configures the
 * WebView, starts loading the link, preloads an interstitial ad and only then opens the dialog.
 * The back key steps back through the WebView history first. Leaving through the back key or the
 * close button shows the interstitial if it has loaded.
 */
package sikh.studio.punjabiradio;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class FacebookPageActivity extends AppCompatActivity {

    WebView webView;
    InterstitialAd interstitial;
    ProgressBar progressBar;
    private ProgressDialog loadingDialog;

    private void showInterstitial() {

        // Does nothing when the ad has not finished loading, so both exit paths can call it
        // unconditionally.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    int loadCount=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content view is set, which is why the
        // no-title feature and fullscreen flags are applied ahead of super.onCreate and
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_facebook_page);

        // Held final so that both the reload button and the initial load use this same address; it
        // is null if the starting intent lacks the extra.
        final String link = getIntent().getStringExtra("link");

        FloatingActionButton reloadButton = (FloatingActionButton) findViewById(R.id.fab);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads the starting link, not whatever page the user has since navigated to.
                webView.loadUrl(link);
            }
        });

        FloatingActionButton exit = (FloatingActionButton) findViewById(R.id.fabClose);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                showInterstitial();
            }
        });

        Toast.makeText(FacebookPageActivity.this, "Punjabi Radio Android App", Toast.LENGTH_SHORT).show();
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.setMax(100);

        webView = (WebView) findViewById(R.id.wvnewsdetails);
        // Clearing the cache and history, together with LOAD_NO_CACHE below, sends every load to
        // the network and starts each screen with no back history.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Uses hardware layers from KitKat upward and software layers on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // This fixed mobile browser string is sent with every request in place of the WebView's
        // default user agent.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4.4; One Build/KTU84L.H4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/36.0.1985.135 Mobile Safari/537.36");


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link itself, so navigation stays in
                // this screen and builds the history that the back key walks.
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);

                // Reaching 100 hides the bar. The dialog closes at the first progress report of
                // 70 or more, even one that jumps straight to 100. It is created at the end of
                // onCreate, before any progress callback runs.
                if (progress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                    loadingDialog.dismiss();
                } else if (progress >= 70 && progress <= 90) {
                    loadingDialog.dismiss();
                }
                super.onProgressChanged(view, progress);
            }
        });

        webView.loadUrl(link);

        // Prepare an interstitial ad
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.live_kirtan_interstitial));
        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("0514F25920964ABC0B810E77EC5B53F2").build();
        // Begin loading your interstitial.
        interstitial.loadAd(adRequest);

        // Show ProgressDialog
        loadingDialog = ProgressDialog.show(this, "", "Please wait...");
        // Cancelable, so the back key can close the dialog before a progress callback does.
        loadingDialog.setCancelable(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key-down events are handled. Back returns true in both branches so that default
        // handling does not also finish the activity.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:

                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                        showInterstitial();
                    }
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);

    }
}
