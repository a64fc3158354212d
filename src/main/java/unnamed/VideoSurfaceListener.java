/*
 * When the video view's surface texture becomes available, this builds a MediaPlayer and a
 * Surface, stores both on the activity, and prepares the packaged startup video asynchronously.
 * Playback starts once the player is prepared. The first rendered frame swaps the poster for the
 * video, and completion, a player error or a setup exception each end the splash through
 * hideSplash(true).
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.widget.ImageView;

import com.dradatix.app.MainActivity;
import com.dradatix.web.ar.R;

/** Plays the startup video on the splash's video view, and ends the splash when it ends or fails. */
public final class VideoSurfaceListener implements TextureView.SurfaceTextureListener {
    private final MainActivity activity;
    private final VideoTextureView videoView;
    private final ImageView poster;

    public VideoSurfaceListener(MainActivity activity, VideoTextureView videoView, ImageView poster) {
        this.activity = activity;
        this.videoView = videoView;
        this.poster = poster;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The splash may already be gone, for instance ended by its timer; no player is created
        // then.
        if (activity.splashDismissed) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        activity.mediaPlayer = player;
        activity.videoSurface = new Surface(texture);
        player.setSurface(activity.videoSurface);
        // Each reported video size re-crops the view, so the frame fills it without distortion.
        player.setOnVideoSizeChangedListener((mp, videoWidth, videoHeight) -> videoView.setVideoSize(videoWidth, videoHeight));
        player.setOnInfoListener((mp, what, extra) -> {
            // The poster stays up until a frame is actually drawn.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                videoView.setAlpha(1.0F);
                poster.setVisibility(ImageView.INVISIBLE);
            }
            return false;
        });
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener(mp -> activity.hideSplash(true));
        player.setOnErrorListener((mp, what, extra) -> {
            activity.hideSplash(true);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            player.setDataSource(activity, Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.startup_video));
            player.prepareAsync();
        } catch (Exception e) {
            Logs.warn("Startup video failed: " + e);
            activity.hideSplash(true);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
