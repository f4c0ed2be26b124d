/*
 * Loads bitmaps from URLs into ImageViews using one background worker that drains a static queue,
 * an optional static cache keyed by URL, and a Handler that sets images on the thread that started
 * the worker. download builds an instance whose constructor either serves a cached bitmap at once
 * or queues a request, reusing a queued entry for the same view so only its latest URL is fetched.
 * The worker fetches each body with HttpGet, decodes it in onHttpFinish, and passes it to
 * setImage, which caches it and posts it to handleMessage. Listener callbacks for fetched images
 * run on the worker thread.
 */
package net.garvoto.library.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ImageDownloader implements Runnable, Handler.Callback {
	private ImageView mImageView;
	private ImageDownloaderListener mListener;
	private String mUrl;
	private Context mContext;
	
	private Handler mHandler;
	
	// ========= Fitur antrean URL yang akan di-download ==========
	private static Vector<ImageDownloader> iQueue = new Vector<ImageDownloader>();
	/**
	 * Filled only while MAX_IMAGE_CACHE is above zero; the default of 0 caches nothing.
	 */
	private static Hashtable<String, Bitmap> iImageCache = new Hashtable<String, Bitmap>();
	/**
	 * Read and changed under the class lock in download and at the end of run, so an entry added
	 * as the loop exits still gets a worker.
	 */
	private static boolean iIsRunning = false;
	/**
	 * Entry being processed; a cache hit for the same view sets its view to null so the in-flight
	 * result is neither shown nor reported.
	 */
	private static ImageDownloader iCurrentImageDownloader;
	private static int MAX_IMAGE_CACHE = 0;
	
	private ImageDownloader(Context context, String url, ImageView imageView, ImageDownloaderListener listener){
		mContext = context;
		mUrl = url;
		mImageView = imageView;
		mListener = listener;
		
		Bitmap image = null;
		if(iImageCache.containsKey(mUrl))
			image = iImageCache.get(mUrl);
		// On a cache miss, a queued entry for the same view is retargeted to the new URL and
		// listener and this instance is dropped: if view V is queued for A, then download(B, V)
		// leaves one entry fetching B.
		if(image==null){
			for(int i=0; i<iQueue.size(); i++){
				ImageDownloader downloader = iQueue.get(i);
				if(downloader.mImageView==imageView){
					downloader.mUrl=url;
					downloader.mListener=listener;
					return;
				}
			}
			iQueue.add(this);
			if(!iIsRunning){
				iIsRunning = true;
				// Handler(this) binds to the calling thread's Looper, so download must run on a
				// thread that has one; the worker runs this instance, and all later posts go
				// through this handler.
				mHandler = new Handler(this);
				new Thread(this).start();
			}
		}else{
			// On a cache hit, the view is detached from the in-flight download and older queued
			// entries for it are removed; i-- offsets the shift after each removal.
			if(mImageView==iCurrentImageDownloader.mImageView) 
				iCurrentImageDownloader.mImageView=null;
			for(int i=0; i<iQueue.size(); i++){
				ImageDownloader downloader = iQueue.get(i);
				if(downloader.mImageView==imageView){
					iQueue.remove(downloader);
					i--;
				}
			}
			mHandler = new Handler(this);
			setImage(this, image);
			if(mListener!=null) mListener.onDownloadSuccess(mUrl, mImageView, image);
		}
	}
	
	public void run(){
		Bitmap image;
		iIsRunning = true;
		
		while(iQueue.size()>0){
			iCurrentImageDownloader = iQueue.remove(0);
			
			image=null;
			if(iImageCache.containsKey(iCurrentImageDownloader.mUrl))
				image = iImageCache.get(iCurrentImageDownloader.mUrl);
			
			if(image==null){
				try{
					if(iCurrentImageDownloader.mContext instanceof Activity){
						// An entry whose Activity is finishing is skipped with no callback.
						if(((Activity)iCurrentImageDownloader.mContext).isFinishing()) continue;
					}
					// Any failure, including a status outside 2xx, is reported through
					// onHttpFinish with success false.
					onHttpFinish(true, HttpGet(iCurrentImageDownloader.mUrl), iCurrentImageDownloader);
				}catch(Exception ex){
					onHttpFinish(false, ex, iCurrentImageDownloader);
				}
			}else{
				// An earlier entry for the same URL already filled the cache, so no request is
				// made.
				setImage(iCurrentImageDownloader, image);
				if(iCurrentImageDownloader.mListener!=null && iCurrentImageDownloader.mImageView!=null) 
					iCurrentImageDownloader.mListener.onDownloadSuccess(
						iCurrentImageDownloader.mUrl, iCurrentImageDownloader.mImageView, image);
			}
		}
		
		// Same lock as the static synchronized download.
		synchronized(ImageDownloader.class){
			iIsRunning = false;
			// one queued by download() after the loop ended gets a worker
			if(iQueue.size()>0){
				iIsRunning = true;
				new Thread(this).start();
			}
		}
	}
	
	private String HttpGet(String url) throws Exception {
		HttpURLConnection c = null;
		try {
			URL u = new URL(url);
			String result = null;
			
			c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setRequestProperty("User-Agent", System.getProperties().getProperty("http.agent"));
			c.setConnectTimeout(60000);
			c.setReadTimeout(60000);
			c.connect();
			final int status_code = c.getResponseCode();
			// A 2xx body is kept as an ISO-8859-1 string because that charset maps each byte to
			// one char and back, so onHttpFinish recovers the exact bytes.
			if (status_code >= HttpURLConnection.HTTP_OK && status_code < HttpURLConnection.HTTP_MULT_CHOICE) {
				ByteArrayOutputStream fOut = new ByteArrayOutputStream();
				byte[] reader = new byte[10240];
				InputStream stream = c.getInputStream();
				int byteRead;
				do{
					byteRead = stream.read(reader);
					if(byteRead!=-1) fOut.write(reader, 0, byteRead);
				}while(byteRead!=-1);
				
				result = new String(fOut.toByteArray(), 0, fOut.size(), "ISO-8859-1");
				fOut.reset();
				fOut.close();
				stream.close();
			}else if(status_code >= HttpURLConnection.HTTP_MULT_CHOICE  && status_code < HttpURLConnection.HTTP_BAD_REQUEST){
				String location = c.getHeaderField("location");
				result = HttpGet(location);
			}else{
				// Any other status throws, for example "Response code 404 Not Found".
				StringBuilder sb = new StringBuilder();
				sb.append("Response code ").append(status_code);
				sb.append(" ").append(c.getResponseMessage());
				throw new Exception(sb.toString());
			}
			return result;
	
		}finally {
			try {
				c.disconnect();
			}catch (Exception e) {
			}
		}
	}
	
	private void setImage(ImageDownloader downloader, Bitmap bitmap){
		// Entries are evicted in the table's enumeration order, not by age, until size is below
		// the limit; with a limit of 2 and 2 entries, one is removed before the put.
		if(bitmap!=null && MAX_IMAGE_CACHE>0){
			Enumeration<String> e = iImageCache.keys();
			while(iImageCache.size()>=MAX_IMAGE_CACHE)
				iImageCache.remove(e.nextElement());
			iImageCache.put(downloader.mUrl, bitmap);
		}
		// A null view marks a superseded request, so nothing is posted; a null bitmap from a
		// failed decode is still posted and reported as success.
		if(downloader.mImageView!=null){
			Message m = new Message();
			Object[] obj = new Object[2];
			obj[0]=downloader;
			obj[1]=bitmap;
			m.obj = obj;
			mHandler.sendMessage(m);
		}
	}
	
	public void onHttpFinish(boolean success, Object response, Object object){
		ImageDownloader downloader = (ImageDownloader)object;
		if(success){
			try{
				// Turns the ISO-8859-1 string back into the original response bytes.
				ByteArrayInputStream stream = new ByteArrayInputStream(((String)response).getBytes("ISO-8859-1"));
				Bitmap bm = BitmapFactory.decodeStream(stream);
				
				stream.close();
				setImage(downloader, bm);
				if(downloader.mListener!=null&&downloader.mImageView!=null) 
					downloader.mListener.onDownloadSuccess(downloader.mUrl, downloader.mImageView, bm);
			}catch(Exception ex){
				ex.printStackTrace();
				if(downloader.mListener!=null&&downloader.mImageView!=null) 
					downloader.mListener.onDownloadFailed(downloader.mUrl, downloader.mImageView, "" + ex.getMessage());
			}catch(Error ex){
				ex.printStackTrace();
				if(downloader.mListener!=null&&downloader.mImageView!=null) 
					downloader.mListener.onDownloadFailed(downloader.mUrl, downloader.mImageView, "" + ex.getMessage());
			}
		}else{
			if(downloader.mListener!=null&&downloader.mImageView!=null) 
				downloader.mListener.onDownloadFailed(downloader.mUrl, downloader.mImageView, "" + ((Exception)response).getMessage());
		}
	}
	
	/**
	 * Locks the class, so it does not overlap the worker's end-of-run check.
	 */
	public synchronized static void download(Context context, String url, ImageView imageView, ImageDownloaderListener listener){
		new ImageDownloader(context, url, imageView, listener);
	}
	
	public static void setMaxCacheItem(int maxItem){
		MAX_IMAGE_CACHE = maxItem;
		// Zero empties the cache; a negative value stops new caching, but existing entries are
		// kept and still served.
		if(MAX_IMAGE_CACHE==0) iImageCache.clear();
	} 
	
	public static void clearQueue(){
		iQueue.clear();
	}
	
	public boolean handleMessage(Message m){
		try{
			Object[] obj = (Object[])m.obj;
			ImageDownloader downloader = (ImageDownloader)obj[0];
			Bitmap image = (Bitmap)obj[1];
			boolean isFound = false;
			for(int i=0; i<iQueue.size(); i++){
				ImageDownloader dw = iQueue.get(i);
				// The bitmap is not set if the queue holds a request for the same view with a
				// different URL, so a stale image is not shown; the same URL does not block it.
				if(dw.mImageView==downloader.mImageView && !dw.mUrl.equals(downloader.mUrl)){
			 		isFound = true;
			 		break;
			 	}
			}
			if(!isFound) downloader.mImageView.setImageBitmap(image);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
}
