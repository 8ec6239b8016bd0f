/*
 * Stand-in for the part of Android that hosts the app, under Robolectric, which runs no started
 * service by itself: it launches MainActivity, hands each intent that the app starts for
 * MediaPlayerService to one instance of the service and ends it on stopService, gives
 * ShadowMediaPlayer media info for the two stream addresses, and reports music active while the
 * service's player plays. It points the stream setting at this machine. None of the app's own logic is here.
 */
package br.com.velreto.radiolayback;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

public class Host {
    /** A live stream has no end: a day stands for it. */
    private static final int LIVE_DURATION_MS = 24 * 60 * 60 * 1000;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final AudioManager audioManager;
    public ServiceController<MediaPlayerService> service;
    private int startId;

    public Host() {
        System.setProperty("radiolayback.station", "127.0.0.1"); // the station's stand-in, stubs/Station
        MediaPlayerService streams = new MediaPlayerService();
        for (String url : new String[] {streams.url_lo, streams.url_hi})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                    new ShadowMediaPlayer.MediaInfo(LIVE_DURATION_MS, 0));
        audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        step();
    }

    /** Runs what is due on the main thread, and does the host's part for the service. */
    public void step() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (service == null)
                service = Robolectric.buildService(MediaPlayerService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (app.getNextStoppedService() != null) {
            if (service != null)
                service.destroy();
            service = null;
        }
        shadowOf(audioManager).setIsMusicActive(player() != null && player().isPlaying());
    }

    /** The service's player, or null. */
    public MediaPlayer player() {
        return service == null ? null : service.get().mMediaPlayer;
    }

    /** Takes the networks away, or gives a mobile one back. */
    public void setOnline(boolean online) {
        ShadowConnectivityManager networks = shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        networks.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        networks.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true) : null);
    }

    /** Lets the given seconds pass on the main thread's clock, a step each second. */
    public void waitSeconds(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            step();
        }
    }
}
