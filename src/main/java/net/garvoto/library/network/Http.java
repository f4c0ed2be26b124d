/*
 * Runs one HTTP GET or POST, either on its own thread or through a static queue, and reports the
 * body text or the exception to an HttpListener together with the caller's tag. All instances
 * share one static DefaultHttpClient, which the first constructor builds with plain http on port
 * 80 and https on 443 through GarvoToSSLSocketFactory and a keystore holding the embedded
 * certificate. Callers set parameters, method and JSON mode before start or startOnQueue.
 * startOnQueue feeds a single worker thread that calls run for each queued request, one at a time
 * and in order.
 */
package net.garvoto.library.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class Http extends Thread {
	/**
	 * In run, any value other than HTTP_METHOD_POST is sent as a GET.
	 */
	public static final int HTTP_METHOD_GET = 0, HTTP_METHOD_POST = 1;
	private int iMethod;
	
	private String mUrl;
	private Object mTag;
	private HttpListener mListener;
	private HttpGet httpGet;
	private HttpPost httpPost;
	/**
	 * For GET these become the URL query string; for POST they become a form body or a JSON
	 * object.
	 */
	List<NameValuePair> mParam;
	
	/**
	 * Shared by every instance and the queue worker, so cookies carry across requests until
	 * clearCookies.
	 */
	private static DefaultHttpClient mHttpClient;
	private boolean mIsCanceled, mUseJSON;
	
	// ========= Fitur antrean URL yang akan di-download ==========
	private static Vector<Http> mQueue = new Vector<Http>();
	/**
	 * True while a worker drains mQueue; startOnQueue checks it so a new worker starts only when
	 * none is running.
	 */
	private static boolean mIsQueueRunning = false;
	
	static{
		mHttpClient = null;
	}
	
	public Http(String url, Object tag, HttpListener httpListener){
		// Built on the first construction and reused by all later instances.
		if (mHttpClient==null) {
			try {
				// The PEM text in CERT is parsed into the only entry of a fresh keystore, so HTTPS
				// server chains are checked against that certificate rather than the platform's
				// default store.
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				InputStream ks = new ByteArrayInputStream(CERT.getBytes());
				Certificate ca = cf.generateCertificate(ks);
				ks.close();

				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// load(null, null) initializes an empty keystore; setCertificateEntry throws on
				// one that was never loaded.
				keyStore.load(null, null);
				keyStore.setCertificateEntry("ca", ca);

				GarvoToSSLSocketFactory sf = new GarvoToSSLSocketFactory(keyStore);
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				
				HttpParams params = new BasicHttpParams();
			    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			    HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
				final SchemeRegistry unsafeRegistry = new SchemeRegistry();
				unsafeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				unsafeRegistry.register(new Scheme("https", sf, 443));
				final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, unsafeRegistry);
				mHttpClient = new DefaultHttpClient(cm, params);
			}catch(Exception ex){
				// If any step above fails (certificate parsing, keystore or TLS setup), a client
				// with default settings and no embedded certificate is used.
				mHttpClient = new DefaultHttpClient();
			}
		}
		
		this.mUrl = url;
		this.mTag = tag;
		this.mListener = httpListener;
		mParam = new ArrayList<NameValuePair>();
		mIsCanceled = false;
		// New requests default to GET with form encoding, because mUseJSON starts false.
		iMethod = HTTP_METHOD_GET;
	}
	
	public void addParameter(String name, String value){
		// Null or empty names and null values are dropped silently, while empty values are kept; a
		// repeated name is added again as a separate pair.
		if(name==null || name.length()<=0 || value==null) return;
		mParam.add(new BasicNameValuePair(name, value));
	}
	
	public void setMethod(int method){
		this.iMethod = method;
	}
	
	public void setListener(HttpListener listener){
		this.mListener = listener;
	}

	public void setUseJSON(boolean useJSON){
		this.mUseJSON = useJSON;
	}

	@Override
	public void run() {
		InputStream stream;
		boolean isSuccess=false;
		Object response="";
		
		try{
			HttpResponse httpResponse;
			
			if(iMethod==HTTP_METHOD_POST){
				httpPost = new HttpPost(mUrl);
				// The "" + concatenation sends the text "null" when the http.agent property is
				// missing.
				httpPost.setHeader("User-Agent", "" + System.getProperties().getProperty("http.agent"));
				httpPost.addHeader("Accept-Encoding", "gzip");
				// In JSON mode each pair becomes a string member, and for a repeated name the last
				// value wins: ("a","1"),("a","2") gives {"a":"2"}.
				if(mUseJSON){
					httpPost.setHeader("Content-type", "application/json");
					JSONObject parameter = getJsonObjectFromMap(mParam);
					StringEntity se = new StringEntity(parameter.toString()); 
					httpPost.setEntity(se);
				}else httpPost.setEntity(new UrlEncodedFormEntity(mParam, "UTF-8"));
					
				httpResponse = mHttpClient.execute(httpPost);
			}else{
				// Example: q="a b" and n=1 become url?q=a+b&n=1.
				if(mParam.size() > 0){
					// http parameter belum di-encode ke UTF-8
					String paramString = URLEncodedUtils.format(mParam, "utf-8");
					httpGet = new HttpGet(mUrl + "?" + paramString);
				}else httpGet = new HttpGet(mUrl);
				httpGet.setHeader("User-Agent", "" + System.getProperties().getProperty("http.agent"));
				httpGet.addHeader("Accept-Encoding", "gzip");
				httpResponse = mHttpClient.execute(httpGet);
			}
			
			// The body is read whatever the status code, so a 404 or 500 page still arrives with
			// isSuccess true.
			stream = httpResponse.getEntity().getContent();
			
			Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding"); 
		    // The Accept-Encoding header only asks for gzip; the stream is unzipped only when the
		    // server declares it.
		    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) { 
			    stream = new GZIPInputStream(stream);
			}

			ByteArrayOutputStream fOut = new ByteArrayOutputStream();
			byte[] reader = new byte[65536];
			int byteRead = 0;
			// The whole body is copied in 64 KiB reads until read returns -1, so it is held
			// entirely in memory.
			while(byteRead!=-1){
				byteRead = stream.read(reader);
				if(byteRead!=-1) fOut.write(reader, 0, byteRead);
			}
			stream.close();
			
			// The bytes are decoded with the platform default charset, not the charset declared in
			// the response.
			response = new String(fOut.toByteArray());
			isSuccess=true;
		}catch(Exception ex){
			// On failure the listener gets the Exception object itself, with isSuccess false.
			response = ex;
		}
		// The listener runs on the request's thread (its own or the queue worker), and a canceled
		// request reports nothing.
		if(mListener!=null && !mIsCanceled)
		 mListener.onHttpFinish(isSuccess, response, mTag);
	}
	
	/**
	 * Each entry is cast to BasicNameValuePair, the only type addParameter adds.
	 */
	private static JSONObject getJsonObjectFromMap(List<NameValuePair> list) throws JSONException {
		Iterator iterator = list.iterator();
        JSONObject parameter = new JSONObject();
        while(iterator.hasNext()){
            BasicNameValuePair pair = (BasicNameValuePair)iterator.next();
            parameter.put(pair.getName(), pair.getValue());
        }
        return parameter;
	}

	@Override
	public void start() {
		// panggilan langsung proses
		super.start();
	}
	
	/**
	 * Memulai program dengan sistem antrean
	 */
	public void startOnQueue(){
		// The request is added even while a worker runs; that worker loops until the queue is
		// empty, so it picks this one up.
		mQueue.add(this);
		if(!mIsQueueRunning){
			mIsQueueRunning=true;
			new Thread(){
				@Override
				public void run() {
					// Requests run one after another on this thread, and an exception escaping
					// one, for example from its listener, is discarded so the next request still
					// runs.
					while(mQueue.size()>0){
						try{
							Http http = mQueue.remove(0);
							http.run();
						}catch(Exception ex){}
					}
					mIsQueueRunning=false;
				}
				
			}.start();
		}
	}
	
	/**
	 * Does nothing before the first Http is constructed, because the shared client does not exist
	 * yet.
	 */
	public static void clearCookies(){
		if(mHttpClient!=null) mHttpClient.getCookieStore().clear();
	}
	
	public static void clearQueue(){
		// Removes only waiting requests; one already executing carries on.
		mQueue.clear();
	}
	
	/**
	 * The flag suppresses the callback, and then whichever request object exists is aborted; the
	 * one never created is null, and the resulting exception is ignored.
	 */
	public void cancel(){
		mIsCanceled = true;
		try{
		 httpPost.abort();
		}catch(Exception ex){}
		try{
		 httpGet.abort();
		}catch(Exception ex){}
	}
	
	/**
	 * PEM text of the single certificate loaded into the keystore when the shared client is first
	 * built.
	 */
	private static String CERT = "-----BEGIN CERTIFICATE-----\n" +
			"MIIEJTCCAw2gAwIBAgIJAOQrA6jwYjhqMA0GCSqGSIb3DQEBCwUAMIGoMQswCQYD\n" +
			"VQQGEwJJRDESMBAGA1UECAwJRWFzdCBKYXZhMRIwEAYDVQQHDAlTaXR1Ym9uZG8x\n" +
			"HzAdBgNVBAoMFlNvbHVzaSBEaWdpdGFsIFByYXRhbWExFDASBgNVBAsMC0RldmVs\n" +
			"b3BtZW50MRYwFAYDVQQDDA1zZHBtb2JpbGUubmV0MSIwIAYJKoZIhvcNAQkBFhNh\n" +
			"ZG1pbkBzZHBtb2JpbGUubmV0MB4XDTE3MDMwNTAxMjUyNFoXDTE4MDMwNTAxMjUy\n" +
			"NFowgagxCzAJBgNVBAYTAklEMRIwEAYDVQQIDAlFYXN0IEphdmExEjAQBgNVBAcM\n" +
			"CVNpdHVib25kbzEfMB0GA1UECgwWU29sdXNpIERpZ2l0YWwgUHJhdGFtYTEUMBIG\n" +
			"A1UECwwLRGV2ZWxvcG1lbnQxFjAUBgNVBAMMDXNkcG1vYmlsZS5uZXQxIjAgBgkq\n" +
			"hkiG9w0BCQEWE2FkbWluQHNkcG1vYmlsZS5uZXQwggEiMA0GCSqGSIb3DQEBAQUA\n" +
			"A4IBDwAwggEKAoIBAQDWu++g1z1M3EUXReYNVP702jEB4pxUozsb8bCa8f3K5j+8\n" +
			"DhCVL6HAWA5U1NvdpZcugI5hr80wC+8esB3iRW1Za27K/vsI8Rio61rrBpe1J8qe\n" +
			"wzU2bPokoBHbCN1wKPQXVbeXOmb3hqoLpDkU5mFraiM1AhIADP7470XLHixOcGfr\n" +
			"CGqqM1VvNbbVXGDpp4nJb0lAbqryRykah708IQelzzoaBPUmF1k+Et6S/m5yRyAT\n" +
			"pTwEJytEoDts5oPw3CEkveWTIBwDr2q7SEbThi5x7OONHuHIRQrPKGyDuMATWHbo\n" +
			"vjhOsXYY440/qH+fxVPFeZypIgGK2Glmd1YtpaNhAgMBAAGjUDBOMB0GA1UdDgQW\n" +
			"BBSb78sKp8JhzNNwAMdDtSkG0l0xRTAfBgNVHSMEGDAWgBSb78sKp8JhzNNwAMdD\n" +
			"tSkG0l0xRTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBCwUAA4IBAQBO1ly1WGS+\n" +
			"r5dTUDTrwBGGjx4mDb7qoLOBeC8lfBdFl3Xetp1oRLhTXJArPdzyJOsuMW6Tdc/J\n" +
			"Ga3qCJShXj3zoHk8UVEYB8AcDdO1B7LAZSeFeBSIfaUaIov7UZJtLzJqK1SVyVPn\n" +
			"MgyLsa0dUUclWqZ8BSJW7Tq8Fe8hXvfaKZMJ5QUBQTc3+ihITMQLkn/sx4XefCi5\n" +
			"8Ofc5Mmazk0sKbvh3+AjhaZ6MzIGbhkDqvv7z1ZqmUSqR6JXzVoqvWjd29MWJfDf\n" +
			"uCAtaJF4ow4Jk8ypWuQylgHlJ75k6AqdxKDl0TlLFmhrm/gWMvgNXkke4mwoHwRq\n" +
			"mxE+5QvyqXJE\n" +
			"-----END CERTIFICATE-----";
}
