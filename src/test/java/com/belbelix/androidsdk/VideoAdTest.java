/*
 * Checks video ads: full-screen playback after a list click, fallback to a normal click,
 * VideoCache downloading and expiry, VideoView tracking with an image fallback, and the player's
 * state reporting. Setup registers media info with Robolectric's ShadowMediaPlayer for the cache
 * file of the server's video URL, so the player can prepare and play it. Tracking is confirmed
 * through the paths the test server records.
 */
package com.belbelix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VideoAdTest extends SdkTestBase {

    final List<String> got = new ArrayList<>();
    ListView list;
    DataSource media;

    @Before
    public void describeDownloadedMedia() {
        // The device's part: Robolectric's player plays a file once told its length.
        media = DataSource.toDataSource(new File(new File(activity.getCacheDir(), "video"),
                AdUtils.sha1(server.getBaseUrl() + "/files/video.mp4")).getPath());
        // MediaInfo takes a duration and a preparation delay in milliseconds; a 200 ms clip lets
        // every quartile pass within a short looper advance. The path is the cache's "video"
        // folder plus the SHA-1 of the media URL.
        ShadowMediaPlayer.addMediaInfo(media, new ShadowMediaPlayer.MediaInfo(200, 50));
    }

    /**
     * Records each callback as name plus "ok" or "error", so ordering and which listeners fired
     * can be checked.
     */
    VideoDownloadTask.Listener note(final String name) {
        return new VideoDownloadTask.Listener() {
            public void onSuccess(BaseModel model) { got.add(name + " ok"); }
            public void onError(VideoDownloadTask.DownloadException e) { got.add(name + " error"); }
        };
    }

    /**
     * Posts a bid request for one video slot and builds a model from the first ad. A non-null path
     * replaces its media URL with one on the server.
     */
    BaseModel videoAd(String media) throws Exception {
        BaseModel ad = BaseModel.fromJson(BaseController.post(server.getAdUrl(),
                new JSONObject("{placement:{name:video,slots:1}}")).getJSONArray("ads").getJSONObject(0));
        if (media != null) {
            ad.getVideo().mediaUrl = server.getBaseUrl() + media;
        }
        return ad;
    }

    void awaitHits(String... events) throws Exception {
        List<String> paths = new ArrayList<>();
        for (String event : events) {
            // Events that carry their own query, such as "error?code=405", are used as given; the
            // others get ?id=video-1.
            paths.add("/track/video_" + event + (event.contains("?") ? "" : "?id=video-1"));
        }
        await(() -> server.getHits().containsAll(paths));
    }

    InstreamAdapter videoList() throws Exception {
        final InstreamAdapter adapter = new InstreamAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, Collections.nCopies(20, "row")), activity, "pub", "video");
        list = new ListView(activity);
        activity.setContentView(list);
        list.setAdapter(adapter);
        // 21 items means the 20 rows plus one ad.
        await(() -> adapter.getCount() == 21);
        return adapter;
    }

    @Test
    public void listVideoAdPlaysFullScreenOnClickUntilComplete() throws Exception {
        InstreamAdapter adapter = videoList();
        // Enabling list video support after the list is built, but before the click, is enough for
        // the click to take the video path.
        configure(new JSONObject().put("videoSupportOnList", true));
        BaseModel ad = adapter.innerController.adsByPosition.get(1);
        adapter.getView(1, null, list).performClick();
        final FragmentManager fm = activity.getFragmentManager();
        await(() -> !fm.getFragments().isEmpty());
        assertTrue(fm.getFragments().get(0) instanceof InterstitialFragment);
        File file = new File(ad.getVideo().getVideoPath());
        assertEquals(new File(activity.getCacheDir(), "video"), file.getParentFile());
        assertEquals(1024, file.length());
        awaitHits("mute", "start");
        // No quartile is reported until the looper advances.
        assertFalse(server.getHits().contains("/track/video_firstQuartile?id=video-1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitHits("firstQuartile", "midpoint", "thirdQuartile", "complete");
        await(() -> fm.getFragments().isEmpty());
    }

    @Test
    public void listClickWithoutVideoSupportOrVideoIsANormalClick() throws Exception {
        InstreamAdapter adapter = videoList();
        BaseModel ad = adapter.innerController.adsByPosition.get(1);
        View row = adapter.getView(1, null, list);
        row.performClick();
        // Without list video support, a click marks the video skipped and opens the redirect page.
        assertTrue(ad.getVideo().isSkipped());
        await(() -> activity.getFragmentManager().getFragments().get(0) instanceof RedirectFragment);

        configure(new JSONObject().put("videoSupportOnList", true));
        ad.getVideo().mediaUrl = server.getBaseUrl() + "/status/404";
        row.performClick();
        await(() -> activity.getFragmentManager().getFragments().size() == 2);
        // With support on but a 404 media URL, the video is dropped and the click falls back to a
        // second RedirectFragment.
        assertNull(ad.getVideo());
        assertTrue(activity.getFragmentManager().getFragments().get(1) instanceof RedirectFragment);
    }

    @Test
    public void videoCacheDownloadsOnceAndDropsOldFiles() throws Exception {
        File dir = new File(activity.getCacheDir(), "video");
        dir.mkdirs();
        File old = new File(dir, "old"), fresh = new File(dir, "fresh");
        old.createNewFile();
        fresh.createNewFile();
        // The cache is expected to delete the file aged two days on construction and keep the new
        // one.
        old.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        VideoCache cache = new VideoCache(activity);
        assertFalse(old.exists());
        assertTrue(fresh.exists());

        BaseModel ad = videoAd("/track/media.mp4");
        cache.loadModel(ad, note("first"), null);
        // Two loads started before the download completes: only the later listener is expected to
        // hear back, and the server sees one hit.
        cache.loadModel(ad, note("second"), null);
        await(() -> !got.isEmpty());
        assertEquals(dir, new File(ad.getVideo().getVideoPath()).getParentFile());
        cache.loadModel(ad, note("cached"), null);
        // The cached load answers at once, without an await.
        assertEquals("[second ok, cached ok]", got.toString());

        ad.getVideo().setVideoPath(null);
        ad.getVideo().mediaUrl = server.getBaseUrl() + "/status/500";
        cache.loadModel(ad, note("failed"), null);
        await(() -> got.size() == 3);
        assertEquals("failed error", got.get(2));
        assertFalse(ad.hasVideo());
        // The failed 500 download clears the model's video. /status/500 is not a tracked path, so
        // the only recorded hit stays the single media download.
        assertEquals(Collections.singletonList("/track/media.mp4"), server.getHits());
    }

    @Test
    public void boundVideoViewSendsTrackingUrlsOrFallsBackToImage() throws Exception {
        BaseController<?> controller = new InstreamAdapter(new ArrayAdapter<String>(activity, 0),
                activity, "pub", "video").innerController;
        BaseModel ad = videoAd(null);
        VideoModel m = ad.getVideo();
        ImageView image = new ImageView(activity);
        // A 5000 ms clip keeps the video playing across the idle steps below.
        ShadowMediaPlayer.addMediaInfo(media, new ShadowMediaPlayer.MediaInfo(5000, 50));
        VideoView video = new VideoView(activity);
        activity.setContentView(video);
        controller.bindMedia(ad, image, video, null);
        int[] pauses = {0};
        video.setTracker(new VideoEventTracker(activity, controller) {
            @Override
            public void onPause(VideoModel model) {
                pauses[0]++;
                super.onPause(model);
            }
        });
        // Binding a playable video hides the fallback image.
        assertEquals(View.GONE, image.getVisibility());
        awaitHits("mute");
        // Never fully visible here, the playing video pauses itself; once skipped, it stays quiet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        m.markSkipped();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, pauses[0]);

        video.onImpression(m);
        video.onProgress(m, 50);
        video.onPause(m, false, false, false);
        video.onResume(m, false);
        video.onUnmute(m, false);
        // A fresh tracker's onError reports code 405, and clicking the video opens the redirect
        // page like an ad click.
        new VideoEventTracker(activity, controller).onError(m, new Exception());
        video.performClick();
        awaitHits("impression", "midpoint", "pause", "resume", "unmute", "error?code=405", "click");
        await(() -> activity.getFragmentManager().getFragments().get(0) instanceof RedirectFragment);

        BaseModel bad = videoAd("/status/404");
        controller.bindMedia(bad, image, video, null);
        // A 404 media URL makes the view fall back: the image is shown and the video hidden.
        await(() -> image.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, video.getVisibility());
    }

    @Test
    public void playerReportsOnlyStateChanges() {
        BaseVideoPlayer player = new BaseVideoPlayer(activity);
        List<VideoPlayerState> states = new ArrayList<>();
        player.setStateListener(states::add);
        // Seven (playWhenReady, state) calls include two exact repeats; the listener is expected
        // to report only the five changes.
        int[][] calls = {{1, 1}, {1, 1}, {1, 2}, {1, 3}, {1, 3}, {0, 3}, {0, 4}};
        for (int[] call : calls) {
            player.onPlayerStateChanged(call[0] == 1, call[1]);
        }
        assertEquals(Arrays.asList(VideoPlayerState.IDLE, VideoPlayerState.LOADING, VideoPlayerState.PLAYING,
                VideoPlayerState.PAUSED, VideoPlayerState.ENDED), states);
    }
}
