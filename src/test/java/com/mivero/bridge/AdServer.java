/*
 * Test helper whose state is static and shared by all tests. start creates one HTTPS MockWebServer
 * lazily and keeps it for the process. Each start call clears the recorded requests, while the
 * served bodies persist. initialize serves a config, builds an activity, runs the manager's setup
 * in test mode and waits until the config is parsed and applied. awaitRequest polls the recorded
 * requests, and png makes image bodies.
 */
package com.mivero.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.robolectric.Robolectric;

/**
 * The SDK's server for tests: HTTPS on 127.0.0.1:443, where the test hosts file maps
 * test-server.example and live-server.example. Serves the bodies put in {@link #bodies} by path
 * (others empty) and records every request.
 */
final class AdServer {
    static final String BASE = "https://test-server.example";
    static final String CONFIG_PATH = "/config/package/com.mivero.bridge";
    static final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    static final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private static MockWebServer server;

    /** Serves the config, then does the host's part: an activity, setTestEnabled and initialize. */
    static Activity initialize(String config) throws Exception {
        // Clearing the requests first means awaitRequest sees only requests made after this setup.
        start();
        bodies.put(CONFIG_PATH, config.getBytes());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayOnManager.getInstance().setTestEnabled(true);
        PlayOnManager.getInstance().initialize(activity, "secret key");
        ((AsyncTask<?, ?, ?>) PlayOnManager.getInstance().getSettings().mParsingTask).get(10, TimeUnit.SECONDS);
        // AsyncTask's onPostExecute is posted to the main looper, which Robolectric runs only when
        // idled. Idling here lets the parsed settings take effect before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void start() throws IOException {
        requests.clear();
        // Later calls reuse the running server, because the fixed port could not be bound a second
        // time.
        if (server != null) return;
        // One certificate names both hosts, so requests to either base host pass the hostname
        // check.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("test-server.example")
                .addSubjectAlternativeName("live-server.example")
                .build();
        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // Paths without a body get an empty response with the default 200 status, so
                // tracking and initialize calls succeed.
                byte[] body = bodies.getOrDefault(request.getUrl().encodedPath(), new byte[0]);
                return new MockResponse.Builder().body(new Buffer().write(body)).build();
            }
        });
        // Listening on 443 lets https URLs without a port reach this server.
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        // Replacing the default socket factory makes HTTPS connections opened through java.net.URL
        // trust the server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    }

    /** Waits up to 5 s for a request to the path. */
    static RecordedRequest awaitRequest(String path) throws InterruptedException {
        // 50 polls of 100 ms give the 5 s limit. Iterating the copy-on-write list is allowed while
        // the dispatcher thread adds to it.
        for (int i = 0; i < 50; i++) {
            for (RecordedRequest request : requests) {
                if (request.getUrl().encodedPath().equals(path)) return request;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no request to " + path + " in " + requests);
    }

    /**
     * Encodes an all-black image of the given size as PNG, so a decoded drawable can be checked by
     * its intrinsic size.
     */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
