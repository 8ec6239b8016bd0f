/*
 * The start command: Robolectric, the app's host here, has no launcher, so this runs the app as
 * its users do. It starts the station stand-in with the title in -Dtitle, launches MainActivity
 * through Host, and plays the user's taps from -Dtaps, comma separated, in order: play, pause,
 * hi, lo, site, comment, up, down (the volume keys), wait N (seconds), off and on (the network).
 * After each tap it prints what the screen shows. Robolectric runs it: mvn -q test -Dtest=Start
 */
package br.com.velreto.radiolayback;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.Station;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private Host host;
    private Intent lastIntent;

    @Test
    public void run() throws Exception {
        try (Station station = new Station(System.getProperty("title", ""))) {
            host = new Host();
            show("start");
            for (String tap : System.getProperty("taps", "").split(",")) {
                String[] words = tap.trim().split("\\s+");
                switch (words[0]) {
                    case "play": tap(R.id.btn_play); break;
                    case "pause": tap(R.id.btn_pause); break;
                    case "hi": tap(R.id.btn_hi); break;
                    case "lo": tap(R.id.btn_lo); break;
                    case "site": tap(R.id.site); break;
                    case "comment": tap(R.id.comentar); break;
                    case "up": key(KeyEvent.KEYCODE_VOLUME_UP); break;
                    case "down": key(KeyEvent.KEYCODE_VOLUME_DOWN); break;
                    case "wait": host.waitSeconds(Integer.parseInt(words[1])); break;
                    case "off": host.setOnline(false); break;
                    case "on": host.setOnline(true); break;
                    default: System.out.println("unknown tap: " + tap); continue;
                }
                host.step();
                show(tap.trim());
            }
        }
    }

    /** A tap reaches a view only where the user can see it and it is enabled. */
    private void tap(int id) {
        View view = host.activity.findViewById(id);
        if (view.isShown() && view.isEnabled())
            view.performClick();
    }

    private void key(int keyCode) {
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return host.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void show(String tap) {
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        lastIntent = started != null ? started : lastIntent;
        NotificationManager notifications =
                (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("[" + tap + "]\n  artist: " + text(R.id.artist_name) + " | song: " + text(R.id.song_name)
                + "\n  shows: " + (shows(R.id.btn_play) ? "play" : "") + (shows(R.id.btn_pause) ? "pause" : "")
                + " | quality enabled: " + (host.activity.findViewById(R.id.btn_hi).isEnabled() ? "hi" : "lo")
                + " | loading overlay: " + (shows(R.id.bgLoading) ? "shows" : "hidden")
                + "\n  volume bar: " + ((SeekBar) host.activity.findViewById(R.id.seekBar)).getProgress()
                + " | music volume: " + host.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                + " of " + host.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                + "\n  notifications: " + shadowOf(notifications).size()
                + " | last intent: " + (lastIntent == null ? "none" : lastIntent.getAction() + " " + lastIntent.getDataString())
                + " | last toast: " + ShadowToast.getTextOfLatestToast());
    }
}
