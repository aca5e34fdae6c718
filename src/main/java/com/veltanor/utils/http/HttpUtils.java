/*
 * Static helpers send HTTP GET and POST requests through Apache HttpClient and either return the
 * response body as bytes or write a byte range into a local file. The download, get and post
 * overloads fill a Request subclass and pass it to the single worker method for that kind of call.
 * Each worker builds a fresh client with createHttpClient, sends through executeWithRetry, reads
 * the body up to 1024 bytes at a time and reports progress through the request's optional
 * listener. Another thread can stop a transfer by clearing the request's active flag, which every
 * read loop checks before each read. Errors during the exchange are caught and reported rather
 * than thrown.
 */
package com.veltanor.utils.http;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;

import com.veltanor.utils.Logger;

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
import java.util.Set;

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

public class HttpUtils {
	private static final String TAG = HttpUtils.class.getSimpleName();
	private static final String CHARSET = "UTF-8";
	/**
	 * One handler instance is shared by every client that createHttpClient builds; it governs
	 * retries inside a single execute call.
	 */
	private static HttpRequestRetryHandler retryHandler = new RetryHandler();
	/**
	 * Each read fills at most this many bytes, so every 4099 event reports a count between 1 and
	 * 1024.
	 */
	private static final int BUFFER_SIZE = 1024;

	/**
	 * Convenience overloads only copy their arguments into a RangeRequest; fields they do not take
	 * stay null, and active starts true.
	 */
	public static void download(Context context, String url, long start, long end, String localPath) {

		RangeRequest request = new RangeRequest();
		request.context = context;
		request.url = url;
		request.rangeStart = start;
		request.rangeEnd = end;
		request.filePath = localPath;
		download(request);
	}

	public static void download(Context context, String url, HttpEvents.EventDispatcher listener, long start, long end, String localPath) {

		RangeRequest request = new RangeRequest();
		request.context = context;
		request.url = url;
		request.rangeStart = start;
		request.rangeEnd = end;
		request.listener = listener;
		request.filePath = localPath;
		download(request);
	}

	public static void download(Context context, String url, HttpEvents.EventDispatcher listener, List<Header> headers, long start, long end, String localPath) {

		RangeRequest request = new RangeRequest();
		request.context = context;
		request.url = url;
		request.rangeStart = start;
		request.rangeEnd = end;
		request.listener = listener;
		request.headers = headers;
		request.filePath = localPath;
		download(request);
	}

	/**
	 * Writes the requested range straight into the file at its own offset, so several calls with
	 * different ranges can fill one file. Listener events arrive in order: 4097 before sending,
	 * 4098 with the content length, 4099 per chunk, then 4100 on completion or 4102 if stopped;
	 * 4101 is sent instead for a status other than 200/206 or for any exception.
	 */
	public static void download(RangeRequest request) {
		InputStream is = null;
		RandomAccessFile os = null;

		Context context = request.context;
		String url = request.url;
		List<Header> headers = request.headers;
		HttpEvents.EventDispatcher listener = request.listener;
		long start = request.rangeStart;
		long end = request.rangeEnd;
		String localPath = request.filePath;
		// The directory part keeps the trailing slash, e.g. "/sdcard/a/b.bin" gives "/sdcard/a/",
		// which is created if missing.
		String dir = localPath.substring(0, localPath.lastIndexOf("/") + 1)
				.trim();
		File rootFile = new File(dir);
		if (!rootFile.exists()) {
			rootFile.mkdirs();
		}
		File file = new File(localPath);
		Logger.debug(TAG, "httpGetFTP url =" + url);

		HttpGet httpget = new HttpGet(url);
		// setHeader replaces any earlier header of the same name, so for duplicate names in the
		// list the last entry wins.
		if (headers != null && headers.size() > 0) {
			for (int i = 0; i < headers.size(); i++) {
				httpget.setHeader(headers.get(i).getName(), headers.get(i)
						.getValue());
			}
		}

		// Both ends are inclusive, so start 1000 and end 1999 asks for 1000 bytes. Set after the
		// caller's headers, it overrides any Range they supplied.
		httpget.setHeader("Range", "bytes=" + start + "-" + end);
		Logger.debug(TAG, "httpGetFTP Range start=" + start + "  end = " + end);
		if (listener != null) {
			listener.dispatch(request, 4097, null);
		}
		try {
			// Mode "rw" creates the file if needed and keeps existing bytes, so other ranges
			// already written survive; the seek places this range at its byte offset.
			os = new RandomAccessFile(file, "rw");
			os.seek(start);
			HttpResponse response = executeWithRetry(createHttpClient(context),httpget, context);
			// 判断是否成功?
			int httpCode = response.getStatusLine().getStatusCode();
			Logger.debug(TAG, "httpGetFTP httpCode =" + httpCode);
			// A 200 reply is accepted too; it carries the whole resource, so its body is written
			// from offset 0.
			if (httpCode == HttpStatus.SC_OK || httpCode == HttpStatus.SC_PARTIAL_CONTENT) {
				if (httpCode == HttpStatus.SC_OK) {
					os.seek(0);
				}
				is = response.getEntity().getContent();
				// HttpClient reports a negative length when the server sends none, and that value
				// is passed on to the listener unchanged.
				long totalSize = response.getEntity().getContentLength();
				if (listener != null) {
					listener.dispatch(request, 4098,
							totalSize);
				}

				if (is != null) {
					byte[] b = new byte[BUFFER_SIZE];
					int n = 0;
					// The flag is checked before every read, so clearing it stops the loop after
					// the chunk in progress; a read that is already blocked still runs until it
					// returns.
					while (request.active && (n = is.read(b)) != -1) {
						os.write(b, 0, n);
						if (listener != null) {
							listener.dispatch(request, 4099,
									n);
						}
					}

					// On a stop, the bytes already written stay in the file; nothing is rolled
					// back.
					if (request.active) {
						if (listener != null) {
							listener.dispatch(request, 4100,
									null);
						}
					} else {
						if (listener != null) {
							listener.dispatch(request, 4102,
									null);
						}
					}
				}
			} else {
				if (listener != null) {
					listener.dispatch(request, 4101,
							httpCode);
				}
			}

		} catch (final Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "httpGetFTP Exception =" + e);
			Logger.debug(TAG, "httpGetFTP Exception =" + e.getMessage());
			if (listener != null) {
				// The exception's stack trace array, not the exception itself, is the event data
				// here.
				listener.dispatch(request, 4101,
						e.getStackTrace());
			}
		} finally {

			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Aborting releases the connection without draining any unread body, so a stopped or
			// failed transfer does not leave it in use.
			if (httpget != null) {
				httpget.abort();
			}

		}
	}

	/**
	 * Every get overload wraps its arguments in a PostRequest with no body and delegates to
	 * get(PostRequest).
	 */
	public static byte[] get(Context context, String url) {

		PostRequest request = new PostRequest();
		request.context = context;
		request.url = url;

		return get(request);
	}

	public static byte[] get(Context context, String url, HttpEvents.EventDispatcher listener) {

		PostRequest request = new PostRequest();
		request.context = context;
		request.url = url;
		request.listener = listener;

		return get(request);
	}

	public static byte[] get(Context context, String url, HttpEvents.EventDispatcher listener, List<Header> headers) {

		PostRequest request = new PostRequest();
		request.context = context;
		request.url = url;
		request.listener = listener;
		request.headers = headers;
		return get(request);
	}

	/**
	 * Buffers the whole body in memory and returns it; the result is null unless the status is
	 * 200, the stream is present and the loop ran to the end while active stayed true.
	 */
	public static byte[] get(PostRequest postRequest) {


		Context context = postRequest.context;
		String url = postRequest.url;
		List<Header> headers = postRequest.headers;
		HttpEvents.EventDispatcher listener = postRequest.listener;
		Logger.debug(TAG, "httpGet url =" + url);

		HttpGet httpget = new HttpGet(url);

		if (headers != null && headers.size() > 0) {
			for (int i = 0; i < headers.size(); i++) {
				httpget.setHeader(headers.get(i).getName(), headers.get(i)
						.getValue());
			}
		}


		byte[] result = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		if (listener != null) {
			listener.dispatch(postRequest, 4097, null);
		}

		try {
			HttpResponse response = executeWithRetry(createHttpClient(context),httpget, context);
			// 判断是否成功?
			int httpCode = response.getStatusLine().getStatusCode();
			Logger.debug(TAG, "httpGet httpCode =" + httpCode);
			// Only 200 counts as success here; any other code, including 206, ends in a 4101 event
			// and a null result.
			if (httpCode == HttpStatus.SC_OK) {
				is = response.getEntity().getContent();
				long totalSize = response.getEntity().getContentLength();
				if (listener != null) {
					listener.dispatch(postRequest, 4098,
							totalSize);
				}
				if (is != null) {
					baos = new ByteArrayOutputStream();
					byte[] b = new byte[BUFFER_SIZE];
					int n = 0;
					while (postRequest.active && (n = is.read(b)) != -1) {
						baos.write(b, 0, n);
						if (listener != null) {
							listener.dispatch(postRequest, 4099, n);
						}
					}
					if (postRequest.active) {
						// The byte array is built only after a full read, so a stopped transfer
						// never returns partial data.
						result = baos.toByteArray();
						if (listener != null) {
							listener.dispatch(postRequest, 4100, result);
						}
					} else {
						if (listener != null) {
							listener.dispatch(postRequest, 4102, null);
						}
					}
				}
			} else {
				if (listener != null) {
					listener.dispatch(postRequest, 4101, httpCode);
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "httpGet Exception =" + e);
			Logger.debug(TAG, "httpGet Exception =" + e.getMessage());
			if (listener != null) {
				listener.dispatch(postRequest, 4101, e.getStackTrace());
			}
		} finally {

			try {
				if (is != null) {
					is.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpget != null) {
				httpget.abort();
			}
		}
		return result;
	}

	/**
	 * Sends a full GET rather than a HEAD and returns the Content-Length the response declares,
	 * without reading the body. A non-200 status or any exception yields 0, while a response with
	 * no length header yields the library's negative value.
	 */
	public static long getUrlContentLength(Context context, String url, List<Header> headers) {
		Logger.debug(TAG, "getUrlContentLength url =" + url);

		HttpGet httpget = new HttpGet(url);

		if (headers != null && headers.size() > 0) {
			for (int i = 0; i < headers.size(); i++) {
				httpget.setHeader(headers.get(i).getName(), headers.get(i)
						.getValue());
			}
		}

		try {
			HttpResponse response = executeWithRetry(
					createHttpClient(context), httpget, context);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return 0;
			}

			// Returning here still runs the finally block, which aborts the request so the unread
			// body is dropped.
			return response.getEntity().getContentLength();

		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (httpget != null) {
				httpget.abort();
			}
		}
		return 0;
	}

	/**
	 * Every post overload wraps its arguments in a PostRequest and delegates to post(PostRequest);
	 * the Object variants accept any body, though only Map and String are encoded.
	 */
	public static byte[] post(Context context, String url, String params) {

		PostRequest request = new PostRequest();
		request.context = context;
		request.url = url;
		request.body = params;

		return post(request);
	}

	public static byte[] post(Context context, String url, String params, HttpEvents.EventDispatcher listener) {

		PostRequest request = new PostRequest();
		request.context = context;
		request.url = url;
		request.body = params;
		request.listener = listener;
		return post(request);
	}

	public static byte[] post(Context context, String url, Map<String, String> params) {

		PostRequest request = new PostRequest();
		request.context = context;
		request.url = url;
		request.body = params;

		return post(request);
	}

	public static byte[] post(Context context, String url, Map<String, String> params, HttpEvents.EventDispatcher listener) {

		PostRequest request = new PostRequest();
		request.context = context;
		request.url = url;
		request.body = params;
		request.listener = listener;
		return post(request);
	}

	public static byte[] post(Context context, String url, Object params, HttpEvents.EventDispatcher listener) {

		PostRequest request = new PostRequest();
		request.context = context;
		request.url = url;
		request.body = params;
		request.listener = listener;
		return post(request);
	}

	public static byte[] post(Context context, String url, Object params, HttpEvents.EventDispatcher listener,
							  List<Header> headers) {

		PostRequest request = new PostRequest();
		request.context = context;
		request.url = url;
		request.body = params;
		request.listener = listener;
		request.headers = headers;
		return post(request);
	}

	/**
	 * Same reading and event scheme as get(PostRequest), with the body attached first. The result
	 * is null on any status but 200, on an exception, or when stopped.
	 */
	public static byte[] post(PostRequest request) {

		InputStream is = null;
		ByteArrayOutputStream baos = null;
		Context context = request.context;
		String url = request.url;
		Object params = request.body;
		HttpEvents.EventDispatcher listener = request.listener;
		List<Header> headers = request.headers;
		Logger.debug(TAG, "httpPost Map<String, String> url =" + url);

		HttpPost httpPost = null;

		byte[] result = null;

		try {
			httpPost = new HttpPost(url);
			if (headers != null && headers.size() > 0) {
				for (int i = 0; i < headers.size(); i++) {
					httpPost.setHeader(headers.get(i).getName(),
							headers.get(i).getValue());
				}
			}

			// A Map becomes a URL-encoded form in UTF-8 and a String is sent as raw bytes; any
			// other type is sent with no entity at all.
			if (params != null) {
				if (params instanceof Map) {
					Map<String, String> map = (Map<String, String>) params;
					// 向service请求数据
					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
					Set<String> keys = map.keySet();
					// Pairs follow the map's own key order, and the unchecked cast means a value
					// that is not a String fails here and lands in the catch.
					for (String k : keys) {
						Logger.verbose(TAG, "----->" + k + ": "
								+ map.get(k));
						pairs.add(new BasicNameValuePair(k, map
								.get(k)));
					}
					// 这里指定了 UrlEncodedFormEntity(pairs, CHARSET)
					// 编码方式
					httpPost.setEntity(new UrlEncodedFormEntity(pairs,
							CHARSET));
				} else {
					if (params instanceof String) {
						String p = (String) params;
						// getBytes() without arguments uses the platform default charset rather
						// than CHARSET, and this entity is given no content type.
						httpPost.setEntity(new ByteArrayEntity(p.getBytes()));
					}
				}
			}
			// The start event fires only after the entity is built, so an encoding failure goes
			// straight to 4101 with no 4097 before it.
			if (listener != null) {
				listener.dispatch(request, 4097, null);
			}
			HttpResponse response = executeWithRetry(createHttpClient(context),httpPost, context);
			// 判断是否成功?
			int httpCode = response.getStatusLine().getStatusCode();
			Logger.debug(TAG, "httpPost httpCode =" + httpCode);
			if (httpCode == HttpStatus.SC_OK) {

				is = response.getEntity().getContent();
				long totalSize = response.getEntity().getContentLength();
				if (listener != null) {
					listener.dispatch(request, 4098, totalSize);
				}
				if (is != null) {
					baos = new ByteArrayOutputStream();
					byte[] b = new byte[BUFFER_SIZE];
					int n = 0;
					while (request.active && (n = is.read(b)) != -1) {
						baos.write(b, 0, n);
						if (listener != null) {
							listener.dispatch(request, 4099, n);
						}
					}
					if (request.active) {
						result = baos.toByteArray();
						if (listener != null) {
							listener.dispatch(request, 4100, result);
						}
					} else {
						if (listener != null) {
							listener.dispatch(request, 4102, null);
						}
					}
				}
			} else {
				if (listener != null) {
					listener.dispatch(request, 4101, httpCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "httpPost Exception =" + e);
			Logger.debug(TAG, "httpPost Exception =" + e.getMessage());
			if (listener != null) {
				listener.dispatch(request, 4101, e.getStackTrace());
			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpPost != null) {
				httpPost.abort();
			}
		}

		return result;
	}

	/**
	 * Retries only on NoHttpResponseException, which reaches here after the client's own
	 * RetryHandler has given up; any other IOException propagates at once. Trace: failures one to
	 * three log and loop with the same client; the fourth builds a new client and makes one last
	 * attempt, whose exception propagates to the caller.
	 */
	private static HttpResponse executeWithRetry(HttpClient client, HttpGet httpget, Context context)
			throws ClientProtocolException, IOException {
		HttpResponse httpResponse = null;
		int retryNumber = 0;
		while (retryNumber < 4) {
			try {
				httpResponse = client.execute(httpget);
				// Forcing the counter to the limit is how success leaves the loop.
				retryNumber = 4;
			} catch (final NoHttpResponseException e) {
				retryNumber++;
				if (retryNumber < 4) {
					Logger.debug(TAG, "\ufffd\u0638\ufffd\ufffd\ufffd" + retryNumber + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				}
				if (retryNumber == 4) {
					client = createHttpClient(context);
					// 使用新的httpclient再尝试一次
					httpResponse = client.execute(httpget);
				}
			}
		}
		return httpResponse;
	}

	/**
	 * Identical retry scheme to the GET variant, applied to a POST request.
	 */
	private static HttpResponse executeWithRetry(HttpClient client, HttpPost httppost, Context context)
			throws ClientProtocolException, IOException {
		HttpResponse httpResponse = null;
		int retryNumber = 0;
		while (retryNumber < 4) {
			try {
				httpResponse = client.execute(httppost);
				retryNumber = 4;
			} catch (final NoHttpResponseException e) {
				retryNumber++;
				if (retryNumber < 4) {
					Logger.debug(TAG, "\ufffd\u0638\ufffd\ufffd\ufffd" + retryNumber + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				}
				if (retryNumber == 4) {
					client = createHttpClient(context);
					// 使用新的httpclient再尝试一次
					httpResponse = client.execute(httppost);
				}
			}
		}
		return httpResponse;
	}

	/**
	 * 创建一个http客户端
	 */
	private static synchronized HttpClient createHttpClient(Context context) {
		// A new client and connection manager are built on every call, so no connections are
		// pooled across requests.
		HttpParams params = new BasicHttpParams();
		// 处理代理
		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// The system default proxy is applied only while Wi-Fi is disabled, and only when a proxy
		// host is configured.
		if (!wifiMgr.isWifiEnabled()) {
			String proxyHost = Proxy.getDefaultHost();
			if (proxyHost != null) {
				int proxyPort = Proxy.getDefaultPort();
				HttpHost proxy = new HttpHost(proxyHost, proxyPort);
				params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}

		// Set the specified user agent and register standard protocols.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, CHARSET);
		HttpProtocolParams.setUseExpectContinue(params, true);

		HttpProtocolParams
				.setUserAgent(params, "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");

		// All three limits are 30 seconds: waiting for a pooled connection, connecting, and
		// waiting between bytes of a response.
		ConnManagerParams.setTimeout(params, 30000);
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);

		// Up to 30 connections per host and 200 in total, which matters only if a client is shared
		// between threads.
		ConnManagerParams.setMaxConnectionsPerRoute(params,
				new ConnPerRouteBean(30));
		ConnManagerParams.setMaxTotalConnections(params, 200);
		HttpProtocolParams.setUseExpectContinue(params, true);

		// Plain HTTP goes to port 80 and HTTPS to port 443 using the library's default SSL socket
		// factory.
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		schReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
		DefaultHttpClient httpClient = new DefaultHttpClient(conMgr, params);

		httpClient.setHttpRequestRetryHandler(retryHandler);

		return httpClient;
	}
	/**
	 * A name/value pair applied with setHeader, so a header with the same name as a default header
	 * replaces it.
	 */
	public static class Header {
		private String name;
		private String value;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

	}

	/**
	 * Shared fields of every request; active is volatile so a write on another thread is seen by
	 * the read loop that stops on it.
	 */
	public static abstract class Request {
        public Context context;
        public String url;
        public HttpEvents.EventDispatcher listener;
        public List<Header> headers;
        public Object tag;
        public volatile boolean active = true;
    }

	/**
	 * body may be a Map of strings, a String, or null; post(PostRequest) ignores other types.
	 */
	public static class PostRequest extends Request {
		public Object body;
	}

	/**
	 * rangeStart and rangeEnd are inclusive byte offsets, and filePath names the file the range is
	 * written into.
	 */
	public static class RangeRequest extends Request {
		public long rangeStart;
		public long rangeEnd;
		public String filePath;
	}

	/**
	 * event data
	 */
	public static class ResultEvent {

		public Request request;
		public Object data;

		public int code;

	}

	/**
	 * SSL socket factory that builds sockets from its own TLS context rather than the parent's,
	 * then checks the host name on each layered socket.
	 */
	static class TlsSocketFactory extends SSLSocketFactory {

		private SSLContext sslContext = null;

		public TlsSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			try {
				this.sslContext = SSLContext.getInstance("TLS");
				// Passing null key and trust managers makes the context use the platform defaults.
				sslContext.init(null, null, new SecureRandom());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
								   boolean autoClose) throws IOException {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
					.createSocket(socket, host, port, autoClose);
			// The inherited verifier throws if the server certificate does not match the host, so
			// a mismatched socket is never returned.
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket from the same TLS context; the connection manager
			// connects it later.
			return sslContext.getSocketFactory().createSocket();
		}

	}

}
