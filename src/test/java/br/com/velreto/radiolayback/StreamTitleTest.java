/*
 * Checks that after play, one second of polling shows the title served by stubs.Station split into
 * artist and song. The station's metadata is read through the FFmpegMediaMetadataRetriever shadow.
 */
package br.com.velreto.radiolayback;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Station;

@RunWith(RobolectricTestRunner.class)
public class StreamTitleTest {
    private final Host host = new Host();

    private void playAndPoll(String title) throws Exception {
        // Closing the Station frees its two local ports for the next test.
        try (Station station = new Station(title)) {
            host.activity.findViewById(R.id.btn_play).performClick();
            host.step();
            host.waitSeconds(1);
        }
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pollShowsTheStationsArtistAndSong() throws Exception {
        playAndPoll("Artist - Song");
        // The artist and song are expected in upper case.
        assertEquals("ARTIST", text(R.id.artist_name));
        assertEquals("SONG", text(R.id.song_name));
    }

    @Test
    public void titleWithoutTheSeparatorLeavesTheTexts() throws Exception {
        // A title without the separator leaves both placeholders in place.
        playAndPoll("Only a title");
        assertEquals(host.activity.getString(R.string.no_value_artist), text(R.id.artist_name));
        assertEquals(host.activity.getString(R.string.no_value_song), text(R.id.song_name));
    }

    @Test
    public void unreachableStationGivesAnEmptyTitle() {
        // With no Station running, the connection fails and the method returns an empty string.
        assertEquals("", MediaPlayerService.getStreamTitle());
    }
}
