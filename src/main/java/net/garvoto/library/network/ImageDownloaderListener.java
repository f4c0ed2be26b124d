/*
 * ImageDownloader callbacks carrying the URL, the target view, and either the decoded bitmap or a
 * failure message.
 */
package net.garvoto.library.network;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageDownloaderListener {
	void onDownloadSuccess(String url, ImageView imageView, Bitmap image);
	void onDownloadFailed(String url, ImageView imageView, String message);
}
