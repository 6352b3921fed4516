// Stand-in for ExoPlayer r2's source.ExtractorMediaSource (not served in a version that fits this
// code): holds the media Uri that SimpleExoPlayer gives to android.media.MediaPlayer.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class ExtractorMediaSource {

    /** Load events; this stand-in delivers none (the app passes null). */
    public interface EventListener {
    }

    private final Uri uri;

    public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
    }

    /** Not a library member: how the stand-in SimpleExoPlayer reads the source's Uri. */
    public Uri getUri() {
        return uri;
    }
}
