/*
 * Robolectric tests that drive MainActivity the way a user would and check the result on the
 * shadows of MediaPlayer, NotificationManager, AudioManager and Toast. A click only queues work,
 * so most tests then call host.step(): it runs the main looper, hands each queued intent to the
 * one MediaPlayerService instance and ends that service on stopService. Only after that step does
 * a player exist to check. waitSeconds advances the main looper's clock one second at a time,
 * which is how the network tests let time-based work in the activity run.
 */
package br.com.velreto.radiolayback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The toast text the tests expect after a stream error or a lost network.
     */
    private static final String NO_CONNECTION = "Desculpe, estamos sem conex\u00e3o.";

    /**
     * JUnit creates a new instance for each test, so every test gets a freshly launched activity
     * and no service.
     */
    private final Host host = new Host();
    private final MainActivity activity = host.activity;

    private View view(int id) {
        return activity.findViewById(id);
    }

    private TextView text(int id) {
        return (TextView) view(id);
    }

    private int notifications() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().size();
    }

    /**
     * The click only queues a start intent for the service, so the step is needed before the
     * service and its player exist.
     */
    private MediaPlayer play() {
        view(R.id.btn_play).performClick();
        host.step();
        return host.player();
    }

    private void assertStream(String url) {
        // Host registered media info under DataSource.toDataSource of each stream URL, so the same
        // conversion is used for the comparison.
        assertEquals(DataSource.toDataSource(url), shadowOf(host.player()).getDataSource());
        assertTrue(host.player().isPlaying());
    }

    private void assertPlaceholders() {
        assertEquals(activity.getString(R.string.no_value_artist), text(R.id.artist_name).getText().toString());
        assertEquals(activity.getString(R.string.no_value_song), text(R.id.song_name).getText().toString());
    }

    /**
     * ShadowMediaPlayer reaches END only after release(). host.player() is null when Host has
     * dropped the stopped service or when the service's player field is null.
     */
    private void assertStopped(MediaPlayer player) {
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(host.player());
        assertEquals(View.VISIBLE, view(R.id.btn_play).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btn_pause).getVisibility());
        assertPlaceholders();
    }

    @Test
    public void screenOpens() {
        assertPlaceholders();
        assertEquals("fonts/OpenSans-CondBold.ttf",
                shadowOf(text(R.id.artist_name).getTypeface()).getFontDescription().getFamilyName());
        assertEquals("fonts/BenchNine-Bold.ttf",
                shadowOf(text(R.id.song_name).getTypeface()).getFontDescription().getFamilyName());
        assertEquals(View.VISIBLE, view(R.id.btn_play).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btn_pause).getVisibility());
        assertFalse(view(R.id.btn_lo).isEnabled());
        assertTrue(view(R.id.btn_hi).isEnabled());
        assertEquals(View.INVISIBLE, view(R.id.bgLoading).getVisibility());
        // Both the bar and the stream start at half the maximum, using integer division: a maximum
        // of 15 gives 7.
        int max = host.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max / 2, ((SeekBar) view(R.id.seekBar)).getProgress());
        assertEquals(max / 2, host.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playStartsTheLowStreamAndHidesTheOverlayOncePrepared() {
        view(R.id.btn_play).performClick();
        // The overlay is checked before the step, while the service has not yet started the
        // player.
        assertEquals(View.VISIBLE, view(R.id.bgLoading).getVisibility());
        host.step();
        assertStream(host.service.get().url_lo);
        // Exactly two notifications are expected while the stream plays.
        assertEquals(2, notifications());
        assertEquals(View.INVISIBLE, view(R.id.bgLoading).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_pause).getVisibility());
    }

    @Test
    public void pauseStopsThePlayerAndResetsTheScreen() {
        MediaPlayer player = play();
        // Setting the text first shows that the pause resets the artist, which would otherwise
        // already show its placeholder.
        text(R.id.artist_name).setText("ARTIST");
        view(R.id.btn_pause).performClick();
        host.step();
        assertStopped(player);
        assertEquals(0, notifications());
    }

    @Test
    public void qualityButtonsSwitchStreamsAndTakeTurns() {
        play();
        view(R.id.btn_hi).performClick();
        host.step();
        assertStream(host.service.get().url_hi);
        assertTrue(view(R.id.btn_lo).isEnabled());
        assertFalse(view(R.id.btn_hi).isEnabled());
        view(R.id.btn_lo).performClick();
        host.step();
        assertStream(host.service.get().url_lo);
        assertFalse(view(R.id.btn_lo).isEnabled());
        assertTrue(view(R.id.btn_hi).isEnabled());
    }

    @Test
    public void streamErrorStopsAndResetsTheScreen() {
        MediaPlayer player = play();
        // Simulates the server dropping the stream. The step then delivers any stopService the app
        // issues.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        host.step();
        assertStopped(player);
        assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, view(R.id.bgLoading).getVisibility());
    }

    @Test
    public void losingTheConnectionWhilePlayingStops() {
        MediaPlayer player = play();
        // setOnline(false) clears both the Wi-Fi and the mobile network info. One second of looper
        // time lets the activity's timed work see that change.
        host.setOnline(false);
        host.waitSeconds(1);
        assertStopped(player);
        assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineWhileIdleClearsTheScreenAndNotifications() {
        // The stream ends normally, so nothing is playing when the network goes away.
        shadowOf(play()).invokeCompletionListener();
        host.step();
        text(R.id.artist_name).setText("ARTIST");
        host.setOnline(false);
        host.waitSeconds(1);
        assertPlaceholders();
        assertEquals(0, notifications());
    }

    @Test
    public void volumeBarAndKeysSetTheMusicVolume() {
        SeekBar seek = (SeekBar) view(R.id.seekBar);
        int max = host.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting one below the maximum, two presses must stop at the maximum. This shows the
        // volume is clamped at the top, and the same is checked at zero below.
        seek.setProgress(max - 1);
        assertEquals(max - 1, host.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        for (int i = 0; i < 2; i++)
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(max, host.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        seek.setProgress(1);
        for (int i = 0; i < 2; i++)
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(0, host.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // onKeyDown returns true for the volume keys, and it must return false for a key it does
        // not handle.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(0, seek.getProgress());
    }

    @Test
    public void linksOpenTheSiteAndTheCommentPage() {
        view(R.id.site).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.radio-home.example", site.getDataString());
        view(R.id.comentar).performClick();
        assertEquals("http://www.radio-fm.example/comentar.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void optionsMenuInflates() {
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }

    @Test
    public void leavingStopsTheServiceThePollAndTheReceiver() {
        MediaPlayer player = play();
        // Runs the activity through pause, stop and destroy. The step then handles the stopService
        // this causes, which sets host.service to null.
        host.controller.pause().stop().destroy();
        host.step();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(host.service);
        assertEquals(0, notifications());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        // After the activity is destroyed, eight offline seconds must leave the text alone, which
        // shows no timed work still touches the views.
        text(R.id.artist_name).setText("ARTIST");
        host.setOnline(false);
        host.waitSeconds(8);
        assertEquals("ARTIST", text(R.id.artist_name).getText().toString());
    }

    @Test
    public void serviceIgnoresARestartWithoutActionAndReplacesThePlayerOnPlay() {
        MediaPlayer first = play();
        // A null intent and an intent with no action must both leave the current player playing.
        // The start ids are arbitrary.
        host.service.get().onStartCommand(null, 0, 8);
        host.service.get().onStartCommand(new Intent(), 0, 9);
        assertTrue(first.isPlaying());
        activity.startService(new Intent(activity, MediaPlayerService.class).setAction(MediaPlayerService.ACTION_PLAY));
        host.step();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(host.player().isPlaying());
        assertEquals(2, notifications());
    }

    @Test
    public void serviceOnDestroyReleasesThePlayerAndCancelsNotifications() {
        MediaPlayer player = play();
        // Destroys the service directly rather than through stopService, so host.service stays
        // set.
        host.service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(0, notifications());
    }
}
