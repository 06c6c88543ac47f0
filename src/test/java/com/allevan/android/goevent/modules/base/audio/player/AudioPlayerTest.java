/*
 * Drives the app's audio player end to end under Robolectric: links to the Spotify and Deezer stub
 * catalogues open the modal player. The test checks the shared GOAudioManager status, the current
 * track, the ShadowMediaPlayer's source and state, and the main screen's player button. Both
 * catalogue rules serve stub APIs during each test, and runServices stands in for Android by
 * delivering every started service intent and draining all loopers. setUp resets the database and
 * audio manager and hooks media player creation before any test starts playback, so the player
 * field always names the most recently created player.
 */
package com.allevan.android.goevent.modules.base.audio.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.goframework.util.GOLinkRecognizer;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.streamingservice.CatalogueApiServer;
import com.allevan.android.goevent.modules.base.audio.streamingservice.spotify.SpotifyServer;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubs.deezer.DeezerApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * Album a1 of SpotifyServer's catalogue, whose playable tracks are One and Two.
     */
    private static final String ALBUM = "https://open.spotify.com/album/a1";

    @Rule
    public SpotifyServer spotify = new SpotifyServer();

    /**
     * Deezer stub catalogue: radio 30771 lists tracks 1, 2 and 3, and track 2 has no preview, so
     * playback should skip from Harbour Lights straight to Blue Tide.
     */
    @Rule
    public CatalogueApiServer deezer = new CatalogueApiServer(DeezerApi::new, "{"
            + "\"tracks\": [{\"id\": 1, \"title\": \"Harbour Lights\", \"artist\": \"Moonlight Band\", \"preview\": \"" + CatalogueApiServer.PREVIEW + "d1.mp3\"},"
            + "{\"id\": 2, \"title\": \"Unheard\", \"artist\": \"Sun Trio\"},"
            + "{\"id\": 3, \"title\": \"Blue Tide\", \"artist\": \"Sun Trio\", \"preview\": \"" + CatalogueApiServer.PREVIEW + "d3.mp3\"}],"
            + "\"radios\": [{\"id\": 30771, \"title\": \"Jazz\", \"tracks\": [1, 2, 3]}]}");

    /**
     * One controller per service class name, so a repeated start reaches the same instance instead
     * of creating another.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ShadowMediaPlayer player;
    private GOAudioManager audio;

    @Before
    public void setUp() throws Exception {
        GOSQLiteProviderReset.reset();
        GOAudioManager.clear();
        // Every data source reports a 30000 ms duration and no preparation delay, so playback can
        // start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Each newly created player replaces the captured shadow, so after a track change the
        // assertions see the newest player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        audio = GOAudioManager.from(RuntimeEnvironment.getApplication());
    }

    /**
     * Plays the host's part: runs each service the app starts, one instance a service as Android
     * keeps it, until nothing is left to do.
     */
    private void runServices() throws Exception {
        Intent intent;
        do {
            // Idling every looper first lets queued work run and start further services before the
            // next intent is taken; the loop ends only after a pass finds no started service left.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    // The class comes from the intent's component name, so any service the app
                    // starts is handled without naming it here.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            }
        } while (intent != null);
    }

    private GOBlurModalOneFragmentActivity openLink(GOLinkRecognizer.LinkType type, String url) throws Exception {
        // The intent is the one the link recognizer builds for a detail's link, so the player
        // opens as the app would open it; services are then run so loading and playback finish
        // before returning.
        Intent link = GOLinkRecognizer.getIntentHolder(RuntimeEnvironment.getApplication(), type, url, "Listen").intent;
        GOBlurModalOneFragmentActivity player = Robolectric.buildActivity(GOBlurModalOneFragmentActivity.class, link).setup().get();
        runServices();
        return player;
    }

    private void click(View popup, int id) throws Exception {
        popup.findViewById(id).performClick();
        runServices();
    }

    @Test
    public void spotifyLinkPlaysItsTracksAndThePopupControlsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The onboarding-finished flag is stored before the main activity is built, so its setup
        // already sees it.
        context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(GOUtils.getOnBoardingIsFinishedKey(), true).commit();
        MainMobileActivity main = Robolectric.buildActivity(MainMobileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Two seconds of main-looper time let delayed posts from startup run before services are
        // drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        runServices();

        // the link of a detail opens the full player, which loads the album and plays its first track
        openLink(GOLinkRecognizer.LinkType.SPOTIFY, ALBUM);

        assertEquals(GOAudioConstants.STATUS_PLAYING, audio.getPlayerStatus());
        assertEquals("One", audio.getCurrentTrack().getTitle());
        assertEquals(DataSource.toDataSource(SpotifyServer.PREVIEW + "t1.mp3"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The button and icons are private fields of the main activity, read by reflection; the
        // button showing the playing icon proves the main screen followed the status change.
        ImageView button = ReflectionHelpers.getField(main, "audioPlayerButton");
        assertSame(ReflectionHelpers.getField(main, "audioPlayingIcon"), button.getDrawable());

        View popup = main.findViewById(R.id.popup_audio_player_content);
        click(popup, R.id.audio_player_play_pause);
        assertEquals(GOAudioConstants.STATUS_PAUSED, audio.getPlayerStatus());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // Pausing swaps the button back to the idle icon.
        assertSame(ReflectionHelpers.getField(main, "audioIdleIcon"), button.getDrawable());

        click(popup, R.id.audio_player_next);
        assertEquals(GOAudioConstants.STATUS_PLAYING, audio.getPlayerStatus());
        assertEquals("Two", audio.getCurrentTrack().getTitle());
        assertEquals(DataSource.toDataSource(SpotifyServer.PREVIEW + "t2.mp3"), player.getDataSource());

        // Stopping ends in the media player's END state, meaning it was released, not just
        // stopped.
        audio.stop();
        runServices();
        assertEquals(GOAudioConstants.STATUS_STOPPED, audio.getPlayerStatus());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void linkWithNoTracksShowsWhyInThePlayerInItsLanguage() throws Exception {
        // Language 1 must give German texts, as the Weiter label of the next button shows.
        GOLocaleManager.from(RuntimeEnvironment.getApplication()).setPreferedLanguage(1);
        GOBlurModalOneFragmentActivity activity = openLink(GOLinkRecognizer.LinkType.SPOTIFY, "spotify:playlist:p0");

        assertEquals(GOAudioConstants.STATUS_STOPPED, audio.getPlayerStatus());
        GOTextManager texts = GOTextManager.from(activity);
        // The message is title string 112, a line break, then text string 101108, the same pair
        // SpotifyServiceTest expects on the no-tracks exception, since playlist p0 has no track
        // with a preview.
        assertEquals(texts.getString(112) + "\n" + texts.getString(101108),
                ((TextView) activity.findViewById(R.id.audio_player_message)).getText().toString());
        assertEquals("Weiter", ((TextView) activity.findViewById(R.id.audio_player_next)).getText().toString());
    }

    @Test
    public void deezerRadioPlaysItsTracksWithAPreviewInOrderAndStopsInsteadOfPausing() throws Exception {
        // Views are looked up from this activity's own window, since here the player is an
        // activity, not the main screen's popup.
        GOBlurModalOneFragmentActivity activity = openLink(GOLinkRecognizer.LinkType.DEEZER, "https://www.deezer.com/fr/radio/30771");
        assertEquals(GOAudioConstants.STATUS_PLAYING, audio.getPlayerStatus());
        assertEquals("Harbour Lights", ((TextView) activity.findViewById(R.id.audio_player_title)).getText().toString());
        assertEquals("Moonlight Band", ((TextView) activity.findViewById(R.id.audio_player_artist)).getText().toString());
        assertEquals(DataSource.toDataSource(CatalogueApiServer.PREVIEW + "d1.mp3"), player.getDataSource());

        // the track without a preview is left out
        click(activity.getWindow().getDecorView(), R.id.audio_player_next);
        assertEquals("Blue Tide", audio.getCurrentTrack().getTitle());
        assertEquals(DataSource.toDataSource(CatalogueApiServer.PREVIEW + "d3.mp3"), player.getDataSource());

        // For this radio a pause ends as stopped rather than paused.
        audio.pause();
        runServices();
        assertEquals(GOAudioConstants.STATUS_STOPPED, audio.getPlayerStatus());
    }
}
