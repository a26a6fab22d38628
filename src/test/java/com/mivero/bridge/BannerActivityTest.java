/*
 * Drives BannerActivity under Robolectric and checks, in order, the callbacks it sends to a
 * recording listener. Playback uses ShadowMediaPlayer media of 2000 ms, and time passes only
 * through idle, which advances the paused main looper. Volume changes go through setVolume, so the
 * SDK's settings observer sees them. Popups are read from the application's latest PopupWindow,
 * and their children are picked by index. Tracking is checked by waiting for requests on AdServer.
 */
package com.mivero.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BannerActivityTest {
    private static final String AUDIO_URL = AdServer.BASE + "/ad.mp3";
    /**
     * Each key gets one URL whose path is the key itself, so awaitRequest("/" + event) proves that
     * this event's URLs were fired.
     */
    private static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "internal-start"};

    private final List<String> events = new ArrayList<>();
    /**
     * Records each callback as a string in call order. Error codes are included, so the tests can
     * compare whole sequences.
     */
    private final Banner.BannerListener listener = new Banner.BannerListener() {
        public void onShow() { events.add("show"); }
        public void onRewarded() { events.add("rewarded"); }
        public void onFinishSuccess() { events.add("success"); }
        public void onFinishError(int errorCode) { events.add("error " + errorCode); }
    };
    private Activity activity;
    private AudioManager audioManager;

    @Before
    public void setUp() throws Exception {
        // The two images differ in size, and only the banner matches the 320x50 size requested in
        // play.
        AdServer.bodies.put("/popup.png", AdServer.png(60, 40));
        AdServer.bodies.put("/banner.png", AdServer.png(320, 50));
        // The config gives a popup image and a fast_pixel block that only sets the complete stage.
        activity = AdServer.initialize("{\"popup_image\": \"" + AdServer.BASE + "/popup.png\","
                + " \"fast_pixel\": {\"enabled\": true, \"complete\": {\"relative\": 90, \"absolute\": 0}}}");
        // MediaInfo(2000, 0) gives the media a 2000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO_URL), new ShadowMediaPlayer.MediaInfo(2000, 0));
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting at volume 5 keeps the mute warning hidden unless a test sets the volume to 0.
        setVolume(5);
    }

    @Test
    public void adPlaysToTheEndWithCompanionTrackingAndReward() throws Exception {
        play(ad("audio/mpeg", AUDIO_URL), true);
        // After 100 ms only show has arrived; reward and success wait for playback to end.
        idle(100);
        assertEquals(List.of("show"), events);
        PopupWindow companion = latestPopupWindow();
        assertTrue(companion.isShowing());
        AdServer.awaitRequest("/banner.png");
        ImageView banner = (ImageView) ((ViewGroup) companion.getContentView()).getChildAt(0);
        // The banner decodes on a pool thread. This loop waits up to 50 × 50 ms, idling each time
        // so that onPostExecute can set the drawable.
        for (int i = 0; i < 50 && banner.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertNotNull(banner.getDrawable());

        // 3000 ms covers the 2000 ms track, so completion, reward and the closing of the companion
        // all happen here.
        idle(3000);
        assertEquals(List.of("show", "rewarded", "success"), events);
        assertFalse(companion.isShowing());
        AdServer.awaitRequest("/impression");
        for (String event : EVENTS) AdServer.awaitRequest("/" + event);
    }

    @Test
    public void muteWarningShowsWhileMutedAndMutedAdEarnsNoReward() {
        // Muting before play makes the warning appear as soon as the ad starts.
        setVolume(0);
        play(ad("audio/mpeg", AUDIO_URL), false);
        PopupWindow warning = latestPopupWindow();
        assertTrue(warning.isShowing());
        ViewGroup content = (ViewGroup) warning.getContentView();
        // The warning's second child shows the same Drawable instance that the settings loaded
        // from popup_image.
        assertSame(PlayOnManager.getInstance().getSettings().getPopUpImage(), ((ImageView) content.getChildAt(1)).getDrawable());
        // Unmuting alone hides the warning, and the ad then ends with a reward.
        setVolume(5);
        assertFalse(warning.isShowing());
        idle(3000);
        assertEquals(List.of("show", "rewarded", "success"), events);

        events.clear();
        setVolume(0);
        play(ad("audio/mpeg", AUDIO_URL), false);
        warning = latestPopupWindow();
        assertTrue(warning.isShowing());
        ((ViewGroup) warning.getContentView()).getChildAt(0).performClick();
        // Dismissing the warning through its first child while still muted leads to error 8011 and
        // no reward once playback ends.
        assertFalse(warning.isShowing());
        idle(3000);
        assertEquals(List.of("show", "error 8011"), events);
    }

    @Test
    public void closeButtonFinishesThroughTheRewardRule() throws Exception {
        // Reinitializing with an empty config leaves no popup image.
        activity = AdServer.initialize("{}"); // no popup image
        play(ad("audio/mpeg", AUDIO_URL), true);
        // At 1300 ms into the 2000 ms track, the close button, the companion's second child, is
        // clicked. The test expects reward and success at once and no further callbacks after
        // playback time has passed.
        idle(1300);
        PopupWindow companion = latestPopupWindow();
        ((ViewGroup) companion.getContentView()).getChildAt(1).performClick();
        assertEquals(List.of("show", "rewarded", "success"), events);
        assertFalse(companion.isShowing());
        idle(3000);
        assertEquals(3, events.size());
    }

    @Test
    public void pauseStopsPlaybackUntilResume() {
        BannerActivity ad = play(ad("audio/mpeg", AUDIO_URL), true);
        idle(500);
        ad.onPause();
        // The third child of the companion is the progress bar.
        ProgressBar progress = (ProgressBar) ((ViewGroup) latestPopupWindow().getContentView()).getChildAt(2);
        int pausedProgress = progress.getProgress();
        // Five seconds of idle time after onPause move neither the progress nor the callbacks.
        idle(5000);
        assertEquals(List.of("show"), events);
        assertEquals(pausedProgress, progress.getProgress());
        ad.onResume();
        // After resume, 2000 ms are enough to finish the rest of the track.
        idle(2000);
        assertEquals(List.of("show", "rewarded", "success"), events);
    }

    @Test
    public void unsupportedMimeTypeAndPlayerErrorReachTheListener() {
        // An unsupported MIME type gives error 8011 with no show and no popup window.
        play(ad("video/mp4", AUDIO_URL), true);
        idle(3000);
        assertEquals(List.of("error 8011"), events);
        assertNull(latestPopupWindow());

        events.clear();
        String brokenUrl = AdServer.BASE + "/broken.mp3";
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // The player reports an error with what=1 at 1500 ms. The expected sequence has rewarded
        // before error 8008, so the reward came before the error.
        broken.scheduleErrorAtOffset(1500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(brokenUrl), broken);
        play(ad("audio/mpeg", brokenUrl), true);
        idle(3000);
        assertEquals(List.of("show", "rewarded", "error 8008"), events);

        events.clear();
        setVolume(0);
        // A null media URL gives error 8011 at once, even while muted, and leaves no popup
        // showing.
        play(ad("audio/mpeg", null), true);
        assertEquals(List.of("error 8011"), events);
        assertFalse(latestPopupWindow().isShowing());
    }

    private BannerActivity play(Bundle ad, boolean companionEnabled) {
        // Requests one 320x50 size at the bottom center. companionEnabled decides whether the
        // companion banner popup is used.
        return new BannerActivity(ad, new PlayOnManager.maxAdSize[]{PlayOnManager.maxAdSize.Width320Height50},
                PlayOnManager.adPosition.BottomCenter, companionEnabled, true, listener);
    }

    /**
     * Builds an ad Bundle with the keys the SDK reads: media url and mime_type, one 320x50 banner,
     * per-event tracking URLs and an impression URL.
     */
    private static Bundle ad(String mimeType, String url) {
        Bundle banner = new Bundle();
        banner.putString("url", AdServer.BASE + "/banner.png");
        banner.putInt("width", 320);
        banner.putInt("height", 50);
        Bundle tracking = new Bundle();
        for (String event : EVENTS) {
            tracking.putStringArrayList(event, new ArrayList<>(Arrays.asList(AdServer.BASE + "/" + event)));
        }
        Bundle ad = new Bundle();
        ad.putString("url", url);
        ad.putString("mime_type", mimeType);
        ad.putParcelableArrayList("banners", new ArrayList<>(Arrays.asList(banner)));
        ad.putBundle("media_tracking_events", tracking);
        ad.putStringArrayList("impression_tracking_urls", new ArrayList<>(Arrays.asList(AdServer.BASE + "/impression")));
        return ad;
    }

    /** The volume keys' part: the new volume, then the system's settings change. */
    private void setVolume(int volume) {
        // Sets the music stream, then notifies the settings URI that the SDK's observer watches.
        // idle(0) runs the observer's main-looper callback.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle(0);
    }

    private PopupWindow latestPopupWindow() {
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    /**
     * idleFor runs main-looper tasks that fall due within the given time, while idle(0) runs only
     * the tasks due now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
