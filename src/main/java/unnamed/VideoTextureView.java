/*
 * Builds a matrix that undoes the texture's stretch to the view, restoring the video's aspect
 * ratio, enlarged until it covers the whole view and centred.
 */
package unnamed;

import android.content.Context;
import android.graphics.Matrix;
import android.view.TextureView;

/** Shows the startup video centre-cropped, as the poster under it is. */
public final class VideoTextureView extends TextureView {
    public VideoTextureView(Context context) {
        super(context);
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        float width = getWidth();
        float height = getHeight();
        // Before layout the view measures 0x0, and the call then changes nothing.
        if (videoWidth == 0 || videoHeight == 0 || width == 0 || height == 0) {
            return;
        }
        // Example: a 1080x1920 view with 1920x1080 video gives scale max(0.5625, 1.778) = 1.778,
        // so x scales by 3.16 and y by 1.0 around the centre, cropping the sides.
        float scale = Math.max(width / videoWidth, height / videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale * videoWidth / width, scale * videoHeight / height, width / 2, height / 2);
        setTransform(matrix);
    }
}
