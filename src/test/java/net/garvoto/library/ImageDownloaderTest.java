/*
 * Checks ImageDownloader.download against the stub server. An existing image ends up as the view's
 * BitmapDrawable and reaches onDownloadSuccess at its size. A missing one reports a message
 * starting with its 404 response code and leaves the view empty.
 */
package net.garvoto.library;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import net.garvoto.library.network.ImageDownloader;
import net.garvoto.library.network.ImageDownloaderListener;
import net.garvoto.tagus.AppTestBase;

import org.junit.Test;

public class ImageDownloaderTest extends AppTestBase {
    /**
     * Written by the listener; reset to null before the second download, so waitFor can see the
     * failure arrive.
     */
    private String mResult;

    @Test
    public void imageReachesTheViewAndAMissingOneFails() throws Exception {
        ImageDownloaderListener listener = new ImageDownloaderListener() {
            public void onDownloadSuccess(String url, ImageView view, Bitmap image) {
                mResult = "ok " + image.getWidth() + "x" + image.getHeight();
            }

            public void onDownloadFailed(String url, ImageView view, String message) {
                mResult = message;
            }
        };
        ImageView view = new ImageView(app);
        ImageDownloader.download(app, "http://localhost/foto/C002.jpg", view, listener);
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        assertEquals("ok 64x48", mResult);

        mResult = null;
        ImageView other = new ImageView(app);
        ImageDownloader.download(app, "http://localhost/foto/none.jpg", other, listener);
        waitFor(() -> mResult != null);
        // The message doubles as the assertion text, so a failed check shows what was reported.
        assertTrue(mResult, mResult.startsWith("Response code 404"));
        assertNull(other.getDrawable());
    }
}
