/*
 * Reuses the parent's web view screen by putting its own "link" into the launching intent before
 * super.onCreate, which reads that extra, so the extra must be set first.
 */
package sikh.studio.punjabiradio;

import android.os.Bundle;

/**
 * The store's page of the developer's other apps, in FacebookPageActivity's web view.
 */
public class OtherAppsActivity extends FacebookPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("link", "https://play.google.com/store/apps/developer?id=Sikh+Studio");
        super.onCreate(savedInstanceState);
    }
}
