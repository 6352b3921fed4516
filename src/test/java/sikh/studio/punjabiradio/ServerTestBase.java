package sikh.studio.punjabiradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/**
 * Points the app at a stub server on loopback, clears the app's static state, and lets
 * MediaPlayer play any address.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    static StubServer server;
    Application app;

    @Before
    public void pointAppAtStubServer() {
        if (server == null) {
            server = StubServer.start(0);
        }
        app = RuntimeEnvironment.getApplication();
        GlobalApp.channelServerUrl = server.base();
        GlobalApp.serverUrl = server.base();
        GlobalApp.playlistItemsUrl = server.base() + "/playlistItems";
        GlobalApp.fallbackStreamUrl = server.base() + "/stream/1";
        GlobalApp.postsUrl = GlobalApp.postsKey = GlobalApp.apiKey = GlobalApp.playlistId = null;
        GlobalApp.favouriteChannels.clear();
        GlobalApp.allChannels.clear();
        GlobalApp.categoryChannels.clear();
        GlobalApp.selectedRaagi = "";
        Utils.connected = false;
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** A list that notes whether anything added to or cleared it off the main thread. */
    static class MainThreadList<T> extends ArrayList<T> {
        volatile boolean changedOffMain;

        @Override
        public boolean add(T t) {
            changedOffMain |= Looper.myLooper() != Looper.getMainLooper();
            return super.add(t);
        }

        @Override
        public boolean addAll(Collection<? extends T> c) {
            changedOffMain |= Looper.myLooper() != Looper.getMainLooper();
            return super.addAll(c);
        }

        @Override
        public void clear() {
            changedOffMain |= Looper.myLooper() != Looper.getMainLooper();
            super.clear();
        }
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
