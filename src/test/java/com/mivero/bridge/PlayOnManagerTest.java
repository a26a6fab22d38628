/*
 * Checks PlayOnManager's setup against AdServer. It covers the initialize request's query
 * parameters and when location is added, the parsing of remote config fields into RemoteConfig
 * getters, and the normalizing of setHost input. Each test reads the shared singleton's state
 * after its own initialize calls.
 */
package com.mivero.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import mockwebserver3.RecordedRequest;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayOnManagerTest {
    /**
     * The %s slot is the firstQuartile stage's second field, so a test chooses whether that stage
     * has an absolute value.
     */
    private static final String CONFIG = "{\"protection_capping\": 5, \"protection_wait_time\": 12,"
            + " \"popup_image\": \"" + AdServer.BASE + "/popup.png\", \"fast_pixel\": {\"enabled\": true,"
            + " \"start\": {\"relative\": 0, \"absolute\": 1}, \"firstQuartile\": {\"relative\": 50, %s},"
            + " \"midpoint\": {\"relative\": 40, \"absolute\": 3}, \"complete\": {\"relative\": 90, \"absolute\": 0}}}";

    @Test
    public void initializeSendsIdentificationWithLocationOnlyWhenAllowed() throws Exception {
        Activity activity = AdServer.initialize("{}");
        HttpUrl url = AdServer.awaitRequest("/initialize").getUrl();
        assertEquals("test-server.example", url.host());
        assertEquals("secret key", url.queryParameter("api_key"));
        assertEquals("com.mivero.bridge", url.queryParameter("package_id"));
        assertNotNull(url.queryParameter("user_id"));
        // The user_id sent must equal the advertising ID the manager stored.
        assertEquals(PlayOnManager.getInstance().mAdvertisingID, url.queryParameter("user_id"));
        assertFalse(url.queryParameter("request_id").isEmpty());
        assertEquals("android", url.queryParameter("platform"));
        // Without location permission or a last known fix, no lat parameter is sent.
        assertNull(url.queryParameter("lat"));

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS, gives it a last known fix of 48.5 / 2.25 and grants both location
        // permissions, which together let the second initialize add the location.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.5);
        location.setLongitude(2.25);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Clearing requests lets awaitRequest find the second initialize instead of the first.
        AdServer.requests.clear();
        PlayOnManager.getInstance().setTestEnabled(false);
        PlayOnManager.getInstance().initialize(activity, "secret key");
        url = AdServer.awaitRequest("/initialize").getUrl();
        // With test mode off, the request goes to the live host, which the hosts file also maps to
        // the local server.
        assertEquals("live-server.example", url.host());
        assertEquals("48.5", url.queryParameter("lat"));
        assertEquals("2.25", url.queryParameter("long"));
    }

    @Test
    public void remoteConfigIsParsedAndAStageWithoutAbsoluteStopsTheLaterOnes() throws Exception {
        AdServer.bodies.put("/popup.png", AdServer.png(40, 30));
        AdServer.initialize(String.format(CONFIG, "\"absolute\": 2"));
        RemoteConfig settings = PlayOnManager.getInstance().getSettings();
        assertEquals(5, settings.getProtTimes());
        // protection_wait_time 12 is read back as 12000, so the getter reports milliseconds.
        assertEquals(12000, settings.getProtS());
        assertEquals(40, settings.getPopUpImage().getIntrinsicWidth());
        assertEquals(30, settings.getPopUpImage().getIntrinsicHeight());
        assertTrue(settings.isFastPixelEnabled());
        assertEquals(0, settings.getStartRelative());
        assertEquals(1, settings.getStartAbsolute());
        assertEquals(50, settings.getFirstQuartileRelative());
        assertEquals(2, settings.getFirstQuartileAbsolute());
        assertEquals(40, settings.getMidpointRelative());
        // thirdQuartile is missing from the config, and its relative value reads as 100.
        assertEquals(100, settings.getThirdQuartileRelative());
        assertEquals(90, settings.getCompleteRelative());

        // With absolute renamed, firstQuartile keeps relative 50 but gets absolute 0. The later
        // midpoint and complete stages then read relative 100 and absolute 0 despite their
        // configured values, while start keeps relative 0.
        AdServer.initialize(String.format(CONFIG, "\"absolute_missing\": 2"));
        settings = PlayOnManager.getInstance().getSettings();
        assertEquals(0, settings.getStartRelative());
        assertEquals(50, settings.getFirstQuartileRelative());
        assertEquals(0, settings.getFirstQuartileAbsolute());
        assertEquals(100, settings.getMidpointRelative());
        assertEquals(0, settings.getMidpointAbsolute());
        assertEquals(100, settings.getCompleteRelative());
    }

    @Test
    public void setHostAddsHttpsAndDropsATrailingSlash() {
        PlayOnManager manager = PlayOnManager.getInstance();
        // Surrounding spaces are trimmed, the https scheme is added and the trailing slash is
        // dropped.
        manager.setHost(" ads.example/ ");
        assertEquals("https://ads.example", manager.getHost().toString());
        // Input that already has the scheme and no slash comes back unchanged.
        manager.setHost("https://ads.example");
        assertEquals("https://ads.example", manager.getHost().toString());
    }
}
