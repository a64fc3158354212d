/*
 * Robolectric tests that drive MainActivity as its UI layer would. Each test gets a freshly set-up
 * activity, sends calls through onMethodCall with an Answer that keeps the reply, and advances the
 * main looper by hand so that timers, player callbacks and broadcasts run. They cover the splash
 * and its endings, download enqueueing, file name rules and completion events, saving base64 data,
 * permission answers and which URL schemes open outside. JUnit creates a new instance per test, so
 * the controller and activity fields are never shared.
 */
package com.dradatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dradatix.web.ar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.MethodResult;
import unnamed.VideoTextureView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Plays the UI layer's part: keeps what MainActivity answered. */
    static final class Answer implements MethodResult {
        /**
         * Keeps only the latest reply; an error keeps just its code and notImplemented stores a
         * marker string, so one assertEquals can check any outcome.
         */
        Object value;

        public void success(Object result) { value = result; }

        public void error(String code, String message) { value = code; }

        public void notImplemented() { value = "notImplemented"; }
    }

    /**
     * setup takes the activity through create, start and resume and makes it visible, as a launch
     * would.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    /**
     * Pairs the varargs as key, value, key, value into the argument map, so an odd count throws
     * ArrayIndexOutOfBoundsException. Returns what the Answer last stored, or null if nothing
     * answered before onMethodCall returned; call("openExternal", "url", "tel:123") sends
     * {url=tel:123}.
     */
    private Object call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Answer answer = new Answer();
        activity.onMethodCall(method, arguments, answer);
        return answer.value;
    }

    private ShadowDownloadManager downloads() {
        // "download" is Context.DOWNLOAD_SERVICE; the shadow keeps each enqueued request so a test
        // can read it back by id.
        return shadowOf((DownloadManager) activity.getSystemService("download"));
    }

    /**
     * Moves the main looper's clock forward by millis and runs each task that falls due in that
     * time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static VideoTextureView playSplashVideo(MainActivity activity) {
        // Registers a 1000 ms clip with no preparation delay under the same resource URI that
        // VideoSurfaceListener builds, so the shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(
                "android.resource://com.dradatix.web.ar/" + R.raw.startup_video)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Child 0 of the splash layout is the poster and child 1 is the video view, as the
        // launcher test asserts.
        VideoTextureView video = (VideoTextureView) activity.splashLayout.getChildAt(1);
        // Hands the listener a 64x64 texture directly, starting the player as a real surface
        // would.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 64);
        // Lets the asynchronous prepare finish, so the prepared listener starts playback.
        idle(10);
        return video;
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void launcherOpensSplashThatEndsWithTheVideo() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ImageView poster = (ImageView) activity.splashLayout.getChildAt(0);
        assertEquals(R.drawable.startup_poster, shadowOf(poster.getDrawable()).getCreatedFromResId());
        // The splash sits first in the activity's content frame.
        assertEquals(activity.splashLayout, content().getChildAt(0));

        VideoTextureView video = playSplashVideo(activity);
        assertTrue(activity.mediaPlayer.isPlaying());
        // Fires the info listener with code 3 and expects the video view to be fully opaque
        // afterwards.
        shadowOf(activity.mediaPlayer).invokeInfoListener(3, 0);
        assertEquals(1.0F, video.getAlpha(), 0F);
        // 1500 ms runs past the 1000 ms clip, so completion calls hideSplash(true); the player,
        // the surface and the splash are then expected to be gone.
        idle(1500);
        assertNull(activity.mediaPlayer);
        assertNull(activity.videoSurface);
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void noSplashWhenAnimationsAreOff() {
        // With animator_duration_scale at 0, a newly set-up activity is expected to build no
        // splash at all.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(), "animator_duration_scale", 0F);
        assertNull(Robolectric.setupActivity(MainActivity.class).splashLayout);
    }

    @Test
    public void timerOrPlayerErrorEndsTheSplash() {
        // No video is started here; after 6700 ms the splash is expected to have ended by itself.
        idle(6500 + 200);
        assertTrue(activity.splashDismissed);
        assertEquals(0, content().getChildCount());

        // A second activity checks the other exit: a player error, which VideoSurfaceListener
        // answers with hideSplash(true).
        MainActivity failing = Robolectric.setupActivity(MainActivity.class);
        playSplashVideo(failing);
        shadowOf(failing.mediaPlayer).invokeErrorListener(1, 0);
        assertTrue(failing.splashDismissed);
        assertNull(failing.mediaPlayer);
    }

    @Test
    public void downloadIsEnqueuedWithSanitizedNameAndHeaders() {
        // " a/b:c.pdf " becomes "a_b_c.pdf" as the outer spaces go and the slash and colon each
        // turn into an underscore; the user agent and cookies become request headers.
        long id = (Long) call("enqueueDownload", "url", "https://example.org/f", "suggestedFilename", " a/b:c.pdf ",
                "userAgent", "Agent/1", "cookies", "k=v", "mimeType", "application/pdf");
        DownloadManager.Request request = downloads().getRequest(id);
        assertEquals("a_b_c.pdf", shadowOf(request).getTitle().toString());
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("User-Agent", "Agent/1")));
        assertTrue(headers.contains(Pair.create("Cookie", "k=v")));
        // The id is remembered so that DownloadReceiver later accepts its completion broadcast.
        assertTrue(activity.downloadIds.contains(id));
    }

    @Test
    public void refusedDownloadsAnswerZero() {
        // With no url, and with a plain http url, the call answers 0L and nothing reaches the
        // download manager.
        assertEquals(0L, call("enqueueDownload"));
        assertEquals(0L, call("enqueueDownload", "url", "http://example.org/f"));
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void sanitizeFileNameRules() {
        // Each of the nine characters \ / : * ? " < > | becomes one underscore, even at the end.
        assertEquals("a_b_c_d_e_f_g_h_i_", MainActivity.sanitizeFileName("a\\b/c:d*e?f\"g<h>i|"));
        // Spaces, a no-break space and dots are stripped from both ends, leaving "name".
        assertEquals("name", MainActivity.sanitizeFileName(" \u00A0..name.. "));
        // When stripping leaves nothing, the fallback name "download" is used.
        assertEquals("download", MainActivity.sanitizeFileName(" .. "));
        // A 300-character name is cut to 180 characters.
        assertEquals(180, MainActivity.sanitizeFileName("x".repeat(300)).length());
    }

    @Test
    public void finishedDownloadOfTheAppIsReported() {
        List<Object> events = new ArrayList<>();
        // The method reference adds each event to a list, so the test sees exactly what
        // DownloadReceiver sends.
        activity.eventSink = events::add;
        long id = (Long) call("enqueueDownload", "url", "https://example.org/f");
        shadowOf(downloads().getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // id + 100 is not in downloadIds, so DownloadReceiver drops it and only the real id yields
        // an event.
        for (long sent : new long[]{id + 100, id}) {
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, sent));
        }
        // Delivers the queued broadcasts on the main looper.
        idle(0);
        assertEquals(1, events.size());
        Map<?, ?> event = (Map<?, ?>) events.get(0);
        assertEquals(id, event.get("id"));
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, event.get("status"));
        // DownloadReceiver removes the id as it reports it, so a repeated broadcast would be
        // ignored.
        assertFalse(activity.downloadIds.contains(id));
    }

    @Test
    public void receiverIsUnregisteredOnStop() {
        controller.stop();
        // After stop, no broadcast receiver is left registered with the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void base64IsSavedToDownloads() throws Exception {
        // Expects true and the decoded bytes in row 1 of the Downloads table, the first row
        // inserted in this fresh environment.
        assertEquals(true, call("saveBase64File", "base64", "aGVsbG8=", "suggestedFilename", "hi.txt"));
        Uri uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals("hello".getBytes(), in.readAllBytes());
        }
        // Without base64 data the call answers false.
        assertEquals(false, call("saveBase64File", "mimeType", "text/plain"));
    }

    @Test
    public void permissionRequestIsAnswered() {
        Answer answer = new Answer();
        activity.onMethodCall("requestPermission", Map.of("permission", "android.permission.CAMERA"), answer);
        // The reply is held back until the permission result arrives for the request code the
        // activity used.
        assertEquals(0x3B9, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(0x3B9, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(true, answer.value);

        // The same Answer is reused, so the denied round overwrites the earlier true.
        activity.onMethodCall("requestPermission", Map.of("permission", "android.permission.CAMERA"), answer);
        activity.onRequestPermissionsResult(0x3B9, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(false, answer.value);
    }

    @Test
    public void onlyAllowedSchemesOpenOutside() {
        // tel: is opened with an ACTION_VIEW intent for the same URI and answers true; javascript:
        // is refused with false and starts nothing.
        assertEquals(true, call("openExternal", "url", "tel:123"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("tel:123", opened.getDataString());

        assertEquals(false, call("openExternal", "url", "javascript:alert(1)"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
