/*
 * Drives the podcast list screen against a local HTTP server that serves a fixed feed file, and
 * checks the feed and date parsing behind it. Each test starts the server, creates the cache and
 * audio services through ServiceHost before any screen binds them, and gives Robolectric's media
 * player info for the two episode files. Screens are built with Robolectric, and after each action
 * host.run delivers the started service intents and runs the loopers so results reach the views.
 * Static helpers lay out the list, read row text and pick context menu entries the way a long
 * press would.
 */
package com.vellerio.saydmutawliyousefmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/** The podcast list screen against the stand-in podcast server, and the feed and date rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * Answered on /feed.xml; the bytes are read again on every request.
     */
    private static final String FEED = "stubs/podcast/feed.xml";
    private LocalServer server;
    private ServiceHost host;
    /**
     * Counts feed requests, which tells a fresh fetch apart from a list read back from the saved
     * file.
     */
    private volatile int feedFetches;

    @Before
    public void setUp() throws Exception {
        // The port is fixed because the episodes are registered below at localhost:8765 addresses.
        server = new LocalServer(8765, new File("stubs/podcast"));
        server.handle("/feed.xml", exchange -> {
            feedFetches++;
            LocalServer.answer(exchange, 200, "application/rss+xml", Files.readAllBytes(new File(FEED).toPath()));
        });
        host = new ServiceHost().bindable(AudioCacheService.class, AudioService.class);
        for (int i = 1; i <= 2; i++) {
            // Robolectric's media player shadow needs media info for each data source it is given;
            // here each episode lasts 2000 ms and prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/episode" + i + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The refresh item's action view, a ProgressBar, is shown while the spinner turns. */
    static boolean spinning(View view) {
        // A ProgressBar counts only if isShown, meaning it and all its ancestors are visible; any
        // other view group is searched depth first through its children.
        if (view instanceof ProgressBar && view.isShown()) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinning(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    static View row(Podcast32546 list, int position) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Measures and lays out the list at a fixed 480 by 800 so the RecyclerView binds its rows,
        // since no view holder exists for a position before a layout pass; a position with no
        // bound row gives null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    static String text(View row, int id) {
        // The id must name a TextView in that row, or the cast or the null view makes the call
        // throw.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the context menu entry with that title; false when it is not offered. */
    static boolean choose(Podcast32546 list, int position, String title) {
        // The long press must open the screen's menu as an AlertDialog with a list; a row that is
        // not bound is null here and fails with a NullPointerException.
        row(list, position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                shadowOf(items).performItemClick(i);
                return true;
            }
        }
        // Closes the menu that offered no match, so the screen is left as it was before the long
        // press.
        ShadowDialog.getLatestDialog().dismiss();
        return false;
    }

    private Podcast32546 openList() {
        // setup takes the screen through create, start and resume; host.run then serves what the
        // screen started, such as the feed load.
        Podcast32546 list = Robolectric.buildActivity(Podcast32546.class).setup().get();
        host.run();
        return list;
    }

    @Test
    public void listExpandsFeedKeepsItForADayRefreshesAndSurvivesServerDown() {
        // Set from inside the receiver, so that afterwards the test can tell whether the spinner
        // showed at the expansion broadcast.
        final boolean[] spunWhileExpanding = {false};
        IntentFilter expanded = new IntentFilter(Podcast32546_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        expanded.addCategory(Intent.CATEGORY_DEFAULT);
        ActivityController<Podcast32546> first = Robolectric.buildActivity(Podcast32546.class);
        // Registered before the screen's receiver, so it sees the screen just before the spinner stops.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                spunWhileExpanding[0] |= spinning(first.get().getWindow().getDecorView());
            }
        }, expanded);
        // Only now is the screen created, once the extra receiver is in place.
        first.setup();
        host.run();
        assertTrue(spunWhileExpanding[0]);
        assertFalse(spinning(first.get().getWindow().getDecorView()));
        assertEquals("Episode 1", text(row(first.get(), 0), R.id.title_text));
        assertEquals("Dec 2, 2024", text(row(first.get(), 0), R.id.date_text));
        assertEquals("Episode 2", text(row(first.get(), 1), R.id.title_text));
        assertEquals("Dec 3, 2024", text(row(first.get(), 1), R.id.date_text));
        // The expanded list is saved under this name in the app's files, which is what the second
        // screen reads.
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Podcast32546_playlist.json").exists());
        // Destroying the first screen and then running the host lets any work started on the way
        // down finish before the next screen opens.
        first.pause().stop().destroy();
        host.run();

        Podcast32546 again = openList();
        // Still one fetch: a saved list less than a day old is shown without asking the server.
        assertEquals(1, feedFetches);
        assertEquals("Episode 2", text(row(again, 1), R.id.title_text));

        // A refresh shows the spinner at once, before host.run lets the fetch finish, and it
        // fetches again even though the saved list is fresh.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(spinning(again.getWindow().getDecorView()));
        host.run();
        assertEquals(2, feedFetches);
        assertFalse(spinning(again.getWindow().getDecorView()));

        // With the server closed the refresh fails, yet the spinner must stop and the rows already
        // shown must stay.
        server.close();
        again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.run();
        assertFalse(spinning(again.getWindow().getDecorView()));
        assertEquals("Episode 1", text(row(again, 0), R.id.title_text));
        assertEquals("Episode 2", text(row(again, 1), R.id.title_text));
    }

    @Test
    public void savedListOlderThanADayIsFetchedAgain() throws Exception {
        Playlist old = new Playlist.PlaylistExpander("Podcast32546/podcast_playlist_2", "Old").build();
        // 25 hours in milliseconds, just past the one day a saved list is kept.
        old.timestamp = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        new Playlist.PlaylistLoader(old).save(RuntimeEnvironment.getApplication(), "Podcast32546_playlist.json");
        Podcast32546 list = openList();
        // The stale list is replaced after one fetch, and the rows come from the feed.
        assertEquals(1, feedFetches);
        assertEquals("Episode 1", text(row(list, 0), R.id.title_text));
    }

    @Test
    public void contextMenuStreamsPausesStopsAndShowsTrackInfo() {
        Podcast32546 list = openList();
        AudioService audio = host.service(AudioService.class);
        // Pause is not offered for a row that is not playing, so choose answers false and closes
        // the menu.
        assertFalse(choose(list, 1, "Pause"));
        assertTrue(choose(list, 1, "Stream"));
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals("Episode 2", audio.getCurrentItem().title);
        assertTrue(choose(list, 1, "Pause"));
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        // Only the row of the current episode is marked activated, and its status text follows the
        // player state.
        assertTrue(row(list, 1).isActivated());
        assertFalse(row(list, 0).isActivated());
        assertEquals("Paused", text(row(list, 1), R.id.status_text));
        assertTrue(choose(list, 1, "Stop"));
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

        // The tag is keyed by the episode URL together with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8765/episode2.wav",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged album");
        assertTrue(choose(list, 1, "Track info"));
        // The info dialog fills in after background work, so up to 100 idle passes run until its
        // description view exists.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().findViewById(R.id.description_text) == null; i++) {
            ServiceHost.idleAll();
        }
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Episode 2", text(info, R.id.title_text));
        assertEquals("Second test episode.", text(info, R.id.description_text));
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisodeOrSaysThereIsNone() {
        Podcast32546 list = openList();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // With nothing played yet, the item only shows a toast and starts no activity.
        assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        choose(list, 1, "Stream");
        host.run();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // The intent the screen started is handed to a new episode screen, which must show the
        // episode being played.
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast32546_Episode episode = Robolectric.buildActivity(Podcast32546_Episode.class, intent).setup().get();
        host.run();
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void feedGivesOneItemPerAudioEnclosureInOrderWithItsFields() {
        // The RSS items cover the cases: the first has HTML in its description, an unreadable
        // date, an h:m:s duration and its own creator; the second is a video; the third has an
        // enclosure with no type and a duration in plain seconds.
        server.handle("/rss", exchange -> LocalServer.answer(exchange, 200, "application/rss+xml", (
                "<rss xmlns:itunes='http://www.itunes.com/dtds/podcast-1.0.dtd' xmlns:dc='http://purl.org/dc/elements/1.1/'>"
                + "<channel><title>Show</title><itunes:author>Host</itunes:author><description>About</description>"
                + "<item><title>B</title><enclosure url='http://h/b.mp3' type='audio/mpeg'/><description>&lt;p&gt;Bold &lt;b&gt;text&lt;/b&gt;&lt;/p&gt;</description>"
                + "<pubDate>not a date</pubDate><itunes:duration>1:02:03</itunes:duration><dc:creator>Guest</dc:creator></item>"
                + "<item><title>Video</title><enclosure url='http://h/v.mp4' type='video/mp4'/></item>"
                + "<item><title>A</title><enclosure url='http://h/a.mp3'/><itunes:duration>95</itunes:duration></item>"
                + "</channel></rss>").getBytes()));
        server.handle("/atom", exchange -> LocalServer.answer(exchange, 200, "application/atom+xml", (
                "<feed xmlns='http://www.w3.org/2005/Atom'><title>Atom show</title><entry><title>E</title>"
                + "<link rel='enclosure' href='http://h/e.mp3' type='audio/mpeg'/><summary>Sum</summary>"
                + "<updated>2024-12-02T10:00:00Z</updated></entry></feed>").getBytes()));

        Playlist rss = expand(server.url() + "/rss");
        assertEquals("Show", rss.name);
        assertEquals("Host", rss.artist);
        assertEquals("About", rss.description);
        // Two items: the video enclosure is dropped, and the enclosure with no type is kept.
        assertEquals(2, rss.size());
        AudioItem b = rss.getItem(0);
        assertEquals("http://h/b.mp3", b.url);
        assertEquals(AudioItem.TrackType.URL, b.trackType);
        // The escaped HTML description is reduced to its text.
        assertEquals("Bold text", b.description);
        // An unreadable pubDate becomes an empty string rather than the raw text.
        assertEquals("", b.pubDate);
        // 1:02:03 is read as hours, minutes and seconds: 3600 + 120 + 3 = 3723.
        assertEquals(3723, b.duration);
        assertEquals("Guest", b.artist);
        assertEquals("A", rss.getItem(1).title);
        // An item with no creator of its own takes the channel's itunes:author.
        assertEquals("Host", rss.getItem(1).artist);
        assertEquals(95, rss.getItem(1).duration);

        // Atom is read too: the enclosure comes from link rel='enclosure', the description from
        // summary, and the updated date is kept as written.
        Playlist atom = expand(server.url() + "/atom");
        assertEquals("Atom show", atom.name);
        assertEquals("http://h/e.mp3", atom.getItem(0).url);
        assertEquals("Sum", atom.getItem(0).description);
        assertEquals("2024-12-02T10:00:00Z", atom.getItem(0).pubDate);
    }

    @Test
    public void feedNetworkHttpOrParseFailureBuildsNothing() throws Exception {
        // The answer is a 200 with XML that stops in the middle of an element, so it is the parse
        // that fails.
        server.handle("/broken", exchange -> LocalServer.answer(exchange, 200, "application/rss+xml",
                "<rss><channel><item><title>cut".getBytes()));
        // Port 0 takes a free port; the address is kept and the server closed, which leaves a URL
        // where no connection can be made.
        LocalServer down = new LocalServer(0, new File("stubs/podcast"));
        String downUrl = down.url() + "/feed.xml";
        down.close();
        // A path with no handler, cut-off XML and an unreachable server each end with build
        // returning null.
        assertNull(expand(server.url() + "/missing.xml"));
        assertNull(expand(server.url() + "/broken"));
        assertNull(expand(downUrl));
    }

    private static Playlist expand(String feedUrl) {
        // Expands a single feed with title T, description D and type podcast, and returns what
        // build gives, which is null in the failure tests.
        return new Playlist.PlaylistExpander("Podcast32546/test", null)
                .expand(new String[]{feedUrl}, new String[]{"T"}, new String[]{"D"}, new String[]{"podcast"}).build();
    }

    @Test
    public void dateParserReadsTheFeedDateForms() {
        // Date.UTC counts years from 1900 and months from 0, so this is 2 December 2024, 10:00
        // UTC.
        long utc = Date.UTC(124, 11, 2, 10, 0, 0);
        assertEquals(utc, DateParser.parse("Mon, 02 Dec 2024 10:00:00 +0000").getTime());
        // Surrounding spaces, a one-digit day and a missing weekday are all accepted.
        assertEquals(utc, DateParser.parse(" 2 Dec 2024 10:00:00 GMT ").getTime());
        // A two-digit year and a time without seconds: 02:00 PST is UTC minus 8 hours, so 10:00
        // UTC.
        assertEquals(utc, DateParser.parse("Mon, 2 Dec 24 02:00 PST").getTime());
        assertEquals(utc, DateParser.parse("2024-12-02T10:00:00Z").getTime());
        // 12:00 at +02:00 is 10:00 UTC; of the fraction .123456 only 123 milliseconds are kept.
        assertEquals(utc + 123, DateParser.parse("2024-12-02T12:00:00.123456+02:00").getTime());
        Calendar day = Calendar.getInstance(TimeZone.getDefault());
        day.clear();
        day.set(2024, Calendar.DECEMBER, 2);
        // A bare date is read as midnight in the default time zone, not in UTC.
        assertEquals(day.getTimeInMillis(), DateParser.parse("2024-12-02").getTime());
        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse("yesterday"));
        // Text trailing a valid date makes the whole string unreadable.
        assertNull(DateParser.parse("2024-12-02 and more"));
    }
}
