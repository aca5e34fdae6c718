/*
 * Fetches HTTP resources into memory or into a byte range of a local file, and reports each
 * transfer's progress as events. The get, post and download methods each build an Apache
 * HttpClient request from a request object, create a client with createClient, and send it through
 * executeGet or executePost, which retry when the server gives no response. While the body is read
 * in fixed-size chunks, dispatchEvent wraps each stage in an Event and hands it to the shared
 * EventDispatcher, tagged with the originating request. A transfer can be cancelled by clearing
 * the request's active flag, which is checked before every read.
 */
package com.veltanor.utils.http;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;

import com.veltanor.utils.Logger;
import com.veltanor.utils.event.EventDispatcher;
import com.veltanor.utils.http.HttpUtils.Header;
import com.veltanor.utils.http.HttpUtils.PostRequest;
import com.veltanor.utils.http.HttpUtils.RangeRequest;
import com.veltanor.utils.http.HttpUtils.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpHelper {
	private final String charset = "UTF-8";
	/**
	 * Size of each read from the response stream; each successful read fires one 4099 progress
	 * event, so a 3000-byte body yields at least three progress events (for example 1024, 1024 and
	 * 952 bytes).
	 */
	private final int bufferSize = 1024;
	private final String TAG = HttpHelper.class.getSimpleName();

	/**
	 * Lazily created shared instance; the constructor is also public, so other instances can exist
	 * beside it, each with its own retry handler.
	 */
	private static HttpHelper instance = null;

	private HttpRequestRetryHandler retryHandler;
	private EventDispatcher dispatcher;

	public HttpHelper() {
		retryHandler = new RetryHandler();
		dispatcher = EventDispatcher.getInstance();
	}

	/**
	 * Creates the instance on first call and returns the same object afterwards; there is no
	 * locking around the null check.
	 */
	public static HttpHelper getInstance() {
		if (instance == null) {
			instance = new HttpHelper();
		}
		return instance;
	}

	/**
	 * Performs a GET and collects the whole body in memory, returning it only when the status is
	 * 200, the stream is read to its end and the request stayed active; every other outcome
	 * returns null and is reported through a 4101 or 4102 event.
	 */
	public byte[] get(PostRequest request) {
		byte[] retValue = null;
		Context context = request.context;
		String url = request.url;
		List<Header> headerList = request.headers;
		Logger.info(TAG, "httpGet url =" + url);
		HttpGet httpGet = null;
		InputStream in = null;
		ByteArrayOutputStream outputStream = null;
		try {
			httpGet = new HttpGet(url);
			// Later headers with the same name replace earlier ones, because setHeader overwrites
			// rather than adds.
			if (headerList != null && headerList.size() > 0) {
				for (int i = 0; i < headerList.size(); i++) {
					httpGet.setHeader(headerList.get(i).getName(), headerList.get(i).getValue());
				}
			}
			dispatchEvent(4097, null, request);
			HttpClient httpClient = createClient(context);
			HttpResponse httpResponse = executeGet(httpClient, httpGet, context);
			int httpCode = httpResponse.getStatusLine().getStatusCode();
			Logger.info(TAG, "httpGet httpCode =" + httpCode);
			// A non-200 status is reported with the numeric code as the event value, and nothing
			// is read from the body.
			if (httpCode != HttpStatus.SC_OK) {
				dispatchEvent(4101, httpCode, request);
			} else {
				in = httpResponse.getEntity().getContent();
				// Content length may be negative when the server does not state it, so listeners
				// cannot rely on it as a total.
				dispatchEvent(4098, httpResponse.getEntity().getContentLength(), request);
				if (in != null) {
					outputStream = new ByteArrayOutputStream();
					byte[] b = new byte[bufferSize];
					int j;
					// The active flag is tested before each read, so cancellation takes effect
					// after the chunk in progress at most, and the partly filled buffer is
					// discarded.
					while (request.active && (j = in.read(b)) != -1) {
						outputStream.write(b, 0, j);
						dispatchEvent(4099, j, request);
					}
					if (request.active) {
						retValue = outputStream.toByteArray();
						dispatchEvent(4100, retValue, request);
					} else {
						dispatchEvent(4102, null, request);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.info(TAG, "httpGet Exception =" + e);
			Logger.info(TAG, "httpGet Exception =" + e.getMessage());
			dispatchEvent(4101, e.getMessage(), request);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpGet != null) {
				httpGet.abort();
			}
		}
		return retValue;
	}

	/**
	 * Convenience form without headers; it wraps the arguments in a fresh PostRequest and
	 * delegates to get(PostRequest).
	 */
	public byte[] get(Context context, String url) {
		PostRequest request = new PostRequest();
		request.context = context;
		request.url = url;

		return get(request);
	}

	public byte[] get(Context context, String url, List<Header> headerList) {
		PostRequest request = new PostRequest();
		request.context = context;
		request.url = url;
		request.headers = headerList;

		return get(request);
	}

	/**
	 * Writes the response body into filePath starting at rangeStart, creating parent directories
	 * first, so several calls with adjacent ranges can fill one file piece by piece. Results are
	 * only signalled through events; no value is returned.
	 */
	public void download(RangeRequest request) {
		Context context = request.context;
		String url = request.url;
		List<Header> headerList = request.headers;
		long start = request.rangeStart;
		long end = request.rangeEnd;
		String ftpPath = request.filePath;
		// Keeps everything up to and including the last slash as the directory, e.g.
		// "/sdcard/a/b.bin" gives "/sdcard/a/".
		String filePath = ftpPath.substring(0, ftpPath.lastIndexOf("/") + 1).trim();
		File fileDir = new File(filePath);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		File file = new File(ftpPath);

		Logger.info(TAG, "httpGetFTP url =" + url);
		HttpGet httpGet = null;
		InputStream in = null;
		RandomAccessFile outFile = null;
		try {
			httpGet = new HttpGet(url);
			if (headerList != null && headerList.size() > 0) {
				for (int i = 0; i < headerList.size(); i++) {
					httpGet.setHeader(headerList.get(i).getName(), headerList.get(i).getValue());
				}
			}
			// Inclusive byte range as HTTP defines it, e.g. start 1000 and end 1999 sends
			// "bytes=1000-1999", asking for 1000 bytes.
			httpGet.setHeader("Range", "bytes=" + start + "-" + end);
			Logger.info(TAG, "httpGetFTP Range start=" + start + "  end = " + end);
			dispatchEvent(4097, null, request);
			// The file is opened in read-write mode, so existing content outside the written
			// region is kept, and the file grows if start lies past its end.
			outFile = new RandomAccessFile(file, "rw");
			outFile.seek(start);
			HttpClient httpclient = createClient(context);
			HttpResponse httpResponse = executeGet(httpclient, httpGet, context);
			int httpCode = httpResponse.getStatusLine().getStatusCode();
			Logger.info(TAG, "httpGetFTP httpCode =" + httpCode);
			// Both 206 and a plain 200 are accepted. A 200 body is the whole resource, so it is
			// written from offset 0; a 206 body from offset start onward.
			if (httpCode != HttpStatus.SC_OK && httpCode != HttpStatus.SC_PARTIAL_CONTENT) {
				dispatchEvent(4101, httpCode, request);
			} else {
				if (httpCode == HttpStatus.SC_OK) {
					outFile.seek(0);
				}
				in = httpResponse.getEntity().getContent();
				dispatchEvent(4098, httpResponse.getEntity().getContentLength(), request);
				if (in != null) {
					byte b[] = new byte[bufferSize];
					int j;
					while (request.active && (j = in.read(b)) != -1) {
						outFile.write(b, 0, j);
						dispatchEvent(4099, j, request);
					}
					if (request.active) {
						// Unlike get and post, completion carries no data, since the bytes are
						// already on disk.
						dispatchEvent(4100, null, request);
					} else {
						dispatchEvent(4102, null, request);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.info(TAG, "httpGetFTP Exception =" + e);
			Logger.info(TAG, "httpGetFTP Exception =" + e.getMessage());
			dispatchEvent(4101, e.getMessage(), request);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (outFile != null) {
					outFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpGet != null) {
				httpGet.abort();
			}
		}
	}

	/**
	 * Builds a RangeRequest without headers and delegates to download(RangeRequest).
	 */
	public void download(Context context, String url, long start, long end, String ftpPath) {
		RangeRequest request = new RangeRequest();
		request.context = context;
		request.url = url;
		request.rangeStart = start;
		request.rangeEnd = end;
		request.filePath = ftpPath;
		download(request);
	}

	public void download(Context context, String url, List<Header> headerList, long start, long end, String ftpPath) {
		RangeRequest request = new RangeRequest();
		request.context = context;
		request.url = url;
		request.rangeStart = start;
		request.rangeEnd = end;
		request.headers = headerList;
		request.filePath = ftpPath;

		download(request);
	}

	/** Requests the URL and returns the response's content length, or 0 on failure. */
	public long getUrlContentLength(Context context, String url, List<Header> headerList) {
		// Sends a full GET rather than a HEAD and aborts it after the headers, so no body is
		// downloaded; no events are dispatched.
		Logger.info(TAG, "getUrlContentLength url =" + url);
		long contentLength = 0l;
		HttpGet httpGet = null;
		try {
			httpGet = new HttpGet(url);
			if (headerList != null && headerList.size() > 0) {
				for (int i = 0; i < headerList.size(); i++) {
					httpGet.setHeader(headerList.get(i).getName(), headerList.get(i).getValue());
				}
			}
			HttpClient httpClient = createClient(context);
			HttpResponse httpResponse = executeGet(httpClient, httpGet, context);
			int httpCode = httpResponse.getStatusLine().getStatusCode();
			// Only a 200 status is used; the entity's length is passed through as is, so an
			// unstated length comes back negative rather than 0.
			if (httpCode == HttpStatus.SC_OK) {
				contentLength = httpResponse.getEntity().getContentLength();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpGet != null) {
				httpGet.abort();
			}
		}
		return contentLength;
	}

	/**
	 * Same flow and events as get(PostRequest), but it sends a POST whose entity depends on the
	 * type of request.body.
	 */
	public byte[] post(PostRequest request) {
		byte[] retValue = null;
		InputStream in = null;
		ByteArrayOutputStream outputStream = null;
		Context context = request.context;
		String url = request.url;
		Object nvps = request.body;
		List<Header> headerList = request.headers;
		Logger.info(TAG, "httpPost Map<String, String> url =" + url);
		HttpPost httpPost = null;
		try {
			httpPost = new HttpPost(url);
			if (headerList != null && headerList.size() > 0) {
				for (int i = 0; i < headerList.size(); i++) {
					httpPost.setHeader(headerList.get(i).getName(), headerList.get(i).getValue());
				}
			}
			// A Map body becomes a URL-encoded form in UTF-8, a String body is sent as raw bytes
			// in the platform default charset, and any other type or null sends no entity.
			if (nvps != null) {
				// Map keys and values are cast to String without checking, so non-String entries
				// fail with a ClassCastException that the catch below reports as a 4101 event.
				if (nvps instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, String> map = (Map<String, String>) nvps;
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					for (String key : map.keySet()) {
						Logger.debug(TAG, "----->" + key + ": " + map.get(key));
						params.add(new BasicNameValuePair(key, map.get(key)));
					}
					httpPost.setEntity(new UrlEncodedFormEntity(params, charset));
				} else if (nvps instanceof String) {
					String inputStr = (String) nvps;
					httpPost.setEntity(new ByteArrayEntity(inputStr.getBytes()));
				}
			}
			dispatchEvent(4097, null, request);
			HttpClient httpclient = createClient(context);
			HttpResponse httpResponse = executePost(httpclient, httpPost, context);
			int httpCode = httpResponse.getStatusLine().getStatusCode();
			Logger.info(TAG, "httpPost httpCode =" + httpCode);
			// Here the error event carries null instead of the status code that get reports.
			if (httpCode != HttpStatus.SC_OK) {
				dispatchEvent(4101, null, request);
			} else {
				in = httpResponse.getEntity().getContent();
				dispatchEvent(4098, httpResponse.getEntity().getContentLength(), request);
				if (in != null) {
					outputStream = new ByteArrayOutputStream();
					byte[] b = new byte[bufferSize];
					int j;
					while (request.active && (j = in.read(b)) != -1) {
						outputStream.write(b, 0, j);
						dispatchEvent(4099, j, request);
					}
					if (request.active) {
						retValue = outputStream.toByteArray();
						dispatchEvent(4100, retValue, request);
					} else {
						dispatchEvent(4102, null, request);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.info(TAG, "httpPost Exception =" + e);
			Logger.info(TAG, "httpPost Exception =" + e.getMessage());
			dispatchEvent(4101, e.getMessage(), request);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpPost != null) {
				httpPost.abort();
			}
		}
		return retValue;
	}

	/**
	 * The overloads below differ only in which fields of a new PostRequest they fill before
	 * calling post(PostRequest); the Map and String forms resolve to the same body handling as the
	 * Object form.
	 */
	public byte[] post(Context context, String url, Object nvps, List<Header> headerList) {
		PostRequest request = new PostRequest();
		request.context = context;
		request.url = url;
		request.body = nvps;
		request.headers = headerList;

		return post(request);
	}

	public byte[] post(Context context, String url, Object nvps) {
		PostRequest request = new PostRequest();
		request.context = context;
		request.url = url;
		request.body = nvps;

		return post(request);
	}

	public byte[] post(Context context, String url, Map<String, String> nvps) {
		PostRequest request = new PostRequest();
		request.context = context;
		request.url = url;
		request.body = nvps;

		return post(request);
	}

	public byte[] post(Context context, String url, String inputStr) {
		PostRequest request = new PostRequest();
		request.context = context;
		request.url = url;
		request.body = inputStr;

		return post(request);
	}

	/**
	 * Retries only on NoHttpResponseException: trace retryCount 0→1→2→3→4 across four failed
	 * attempts on the given client, then a fifth attempt on a newly created client whose
	 * exception, if any, propagates. Other I/O errors propagate at once.
	 */
	private HttpResponse executeGet(HttpClient httpClient, HttpGet httpGet, Context context)
			throws ClientProtocolException, IOException {
		HttpResponse httpResponse = null;
		for (int retryCount = 0; retryCount < 4;) {
			try {
				httpResponse = httpClient.execute(httpGet);
				// Setting the counter to the limit ends the loop after a successful execute.
				retryCount = 4;
			} catch (NoHttpResponseException e) {
				// The log line below records the attempt number for the first three failures only.
				retryCount++;
				if (retryCount < 4) {
					Logger.info(TAG, "\ufffd\u0638\ufffd\ufffd\ufffd" + retryCount + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				}
				// last attempt goes through a fresh client
				if (retryCount == 4) {
					httpClient = createClient(context);
					httpResponse = httpClient.execute(httpGet);
				}
			}
		}
		return httpResponse;
	}

	/**
	 * Same retry sequence as executeGet, applied to a POST; the same entity is sent again on each
	 * attempt.
	 */
	private HttpResponse executePost(HttpClient httpClient, HttpPost httpPost, Context context)
			throws ClientProtocolException, IOException {
		HttpResponse httpResponse = null;
		for (int retryCount = 0; retryCount < 4;) {
			try {
				httpResponse = httpClient.execute(httpPost);
				retryCount = 4;
			} catch (NoHttpResponseException e) {
				retryCount++;
				if (retryCount < 4) {
					Logger.info(TAG, "\ufffd\u0638\ufffd\ufffd\ufffd" + retryCount + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				}
				// last attempt goes through a fresh client
				if (retryCount == 4) {
					httpClient = createClient(context);
					httpResponse = httpClient.execute(httpPost);
				}
			}
		}
		return httpResponse;
	}

	/**
	 * Each call builds a new connection manager and client, so connections are never shared
	 * between requests. The method is synchronized on the helper instance, so concurrent callers
	 * build clients one at a time.
	 */
	private synchronized HttpClient createClient(Context context) {
		HttpParams params = new BasicHttpParams();
		// without Wi-Fi, route through the system proxy if one is set
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The system proxy is applied only when Wi-Fi is switched off and a default proxy host
		// exists; with Wi-Fi on, connections are always direct.
		if (!wm.isWifiEnabled()) {
			final String proxyHost = Proxy.getDefaultHost();
			if (null != proxyHost) {
				HttpHost host = new HttpHost(proxyHost, Proxy.getDefaultPort());
				params.setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
			}
		}
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, charset);
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpProtocolParams.setUserAgent(params,
				"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");

		// timeouts
		ConnManagerParams.setTimeout(params, 30 * 1000);
		// 30 seconds each for waiting on a pooled connection, for connecting, and for each socket
		// read.
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);

		// connection pool limits
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(30));
		ConnManagerParams.setMaxTotalConnections(params, 200);
		HttpProtocolParams.setUseExpectContinue(params, true);

		// http uses port 80 by default and https uses 443; if the SSL factory cannot be obtained,
		// only http is registered and https URLs fail at execute time.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
			SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
			schemeRegistry.register(new Scheme("https", sslFactory, 443));
		} catch (Exception e) {
			e.printStackTrace();
		}

		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

		DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);
		httpClient.setHttpRequestRetryHandler(retryHandler);
		return httpClient;
	}

	/**
	 * SSL socket factory whose sockets come from its own TLS context, initialised with no key
	 * managers and the platform's default trust managers; the truststore argument goes only to the
	 * superclass.
	 */
	class TlsSocketFactory extends SSLSocketFactory {
		private SSLContext sslContext;

		public TlsSocketFactory(KeyStore truststore) throws KeyManagementException, UnrecoverableKeyException,
				NoSuchAlgorithmException, KeyStoreException {
			super(truststore);
			try {
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, (TrustManager[]) null, new SecureRandom());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			// Layers TLS over an existing socket, then checks the host name with the inherited
			// verifier, which throws if the certificate does not match.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

	// dispatch event; types: 4097 prepare, 4098 start (content length), 4099 progress (bytes read),
	// 4100 complete, 4101 error, 4102 cancelled
	public void dispatchEvent(int eventType, Object value, Request request) {
		// The originating request rides along as the listener so that receivers can tell which
		// transfer an event belongs to.
		Event event = new Event();
		event.listener = request;
		event.what = eventType;
		event.extra = value;
		dispatcher.dispatch(event);
	}

	/**
	 * Payload handed to the dispatcher: what holds the event type code and extra holds its
	 * type-dependent value (a content length for 4098, a byte count for 4099, the body or null for
	 * 4100, a status code, message or null for 4101).
	 */
	public static class Event {
		public int what;
		public Object extra;
		public Request listener;
	}

}
