package com.veltanor.utils.http;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.veltanor.utils.event.EventDispatcher;
import com.veltanor.utils.event.Observer;
import com.veltanor.utils.http.HttpUtils.Request;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

/** HttpUtils and HttpHelper against a server on 127.0.0.1, and RetryHandler's rules. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * Application context from Robolectric, passed to every HttpUtils and HttpHelper call.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * The 3000-byte resource served by /data and /whole; its length is what the progress and
     * length checks compare against.
     */
    final byte[] data = new byte[3000];
    HttpServer server;
    String base;

    /** What a listener saw: event codes and their values, in order. */
    final List<Integer> codes = new ArrayList<Integer>();
    /**
     * Kept parallel to codes: index i of both comes from the same dispatch call.
     */
    final List<Object> values = new ArrayList<Object>();
    final HttpEvents.EventDispatcher listener = new HttpEvents.EventDispatcher() {
        @Override
        public void dispatch(Request request, int what, Object value) {
            codes.add(what);
            values.add(value);
        }
    };

    @Before
    public void serve() throws IOException {
        // Each byte depends on its position, so a range written at the wrong offset, or an
        // all-zero file, fails the comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data", exchange -> {
            byte[] body = data;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // A header such as bytes=1000-2999 splits into 1000 and 2999. The end is
                // inclusive, hence the +1: copyOfRange(data, 1000, 3000) gives 2000 bytes with
                // status 206. Only this simple form is parsed.
                String[] ends = range.substring("bytes=".length()).split("-");
                body = Arrays.copyOfRange(data, Integer.parseInt(ends[0]), Integer.parseInt(ends[1]) + 1);
                status = 206;
            }
            reply(exchange, status, body);
        });
        // Ignores any Range header and always answers 200 with all 3000 bytes, like a server
        // without range support.
        server.createContext("/whole", exchange -> reply(exchange, 200, data));
        // Returns the request body unchanged, so post tests can see exactly what was sent.
        server.createContext("/echo", exchange -> reply(exchange, 200, exchange.getRequestBody().readAllBytes()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Sends the length before writing, so the client receives a Content-Length. Closing the stream
     * ends the exchange.
     */
    static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void getReturnsBodyWithProgressEvents() {
        byte[] body = HttpUtils.get(context, base + "/data", listener);
        assertArrayEquals(data, body);
        // Expected sequence: a start code, then a code whose value is the total length (3000L as a
        // Long). Then come progress codes whose Integer values add up to 3000, and a final code
        // carrying the returned array itself.
        assertEquals(Arrays.asList(4097, 4098), codes.subList(0, 2));
        assertEquals(3000L, values.get(1));
        int read = 0;
        // Skips the first two events and the last, leaving only the progress events.
        for (int i = 2; i < codes.size() - 1; i++) {
            assertEquals(4099, (int) codes.get(i));
            read += (Integer) values.get(i);
        }
        assertEquals(3000, read);
        assertEquals(4100, (int) codes.get(codes.size() - 1));
        assertSame(body, values.get(values.size() - 1));
    }

    @Test
    public void getErrorsAndCancelGiveNull() throws IOException {
        // A 404 gives a start code then an error code whose value is the status, and get returns
        // null.
        assertNull(HttpUtils.get(context, base + "/missing", listener));
        assertEquals(Arrays.asList(4097, 4101), codes);
        assertEquals(404, values.get(1));

        int closedPort;
        // Binding and closing a socket gives a port that nothing is listening on, so the next
        // request is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        codes.clear();
        assertNull(HttpUtils.get(context, "http://127.0.0.1:" + closedPort + "/data", listener));
        assertEquals(Arrays.asList(4097, 4101), codes);

        codes.clear();
        // Clearing request.active on the first progress event stops the read. The expected list
        // then ends with a different code, and get returns null instead of a partial body.
        HttpEvents.EventDispatcher canceller = (request, what, value) -> {
            codes.add(what);
            if (what == 4099) request.active = false;
        };
        assertNull(HttpUtils.get(context, base + "/data", canceller));
        assertEquals(Arrays.asList(4097, 4098, 4099, 4102), codes);
    }

    @Test
    public void postSendsFormOrRawString() throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>();
        // LinkedHashMap keeps name before age in the encoded body; the space and non-ASCII name
        // come back intact only after URL-decoding.
        form.put("name", "李 雷");
        form.put("age", "12");
        String sent = new String(HttpUtils.post(context, base + "/echo", form), "UTF-8");
        assertEquals("name=李 雷&age=12", URLDecoder.decode(sent, "UTF-8"));
        // A String body is sent as-is, with no form encoding.
        assertEquals("{\"raw\":1}", new String(HttpUtils.post(context, base + "/echo", "{\"raw\":1}", listener)));
        assertEquals(4100, (int) codes.get(codes.size() - 1));
    }

    @Test
    public void downloadWritesRangesIntoOneFile() throws IOException {
        // The parent directory new does not exist beforehand, so the first download has to create
        // it.
        File file = new File(Files.createTempDirectory("dl").toFile(), "new/part.bin");
        HttpUtils.download(context, base + "/data", listener, 1000, 2999, file.getPath());
        // The second range is fetched after the first, yet the file still equals data. Each range
        // therefore lands at its own offset rather than being appended.
        HttpHelper.getInstance().download(context, base + "/data", 0, 999, file.getPath());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals(4100, (int) codes.get(codes.size() - 1));

        // a server that ignores Range answers 200 with the whole resource
        File whole = new File(file.getParentFile(), "whole.bin");
        // Asked for 1000-2999 but given a 200 with 3000 bytes, the file holds the whole resource,
        // not that body placed at offset 1000. HttpHelper gives the same result on the already
        // existing file.
        HttpUtils.download(context, base + "/whole", listener, 1000, 2999, whole.getPath());
        assertArrayEquals(data, Files.readAllBytes(whole.toPath()));
        HttpHelper.getInstance().download(context, base + "/whole", 1000, 2999, whole.getPath());
        assertArrayEquals(data, Files.readAllBytes(whole.toPath()));
    }

    @Test
    public void contentLengthOfReplyOrZero() {
        // The length comes from the reply; a 404 or a URL with a space gives 0 rather than an
        // exception.
        assertEquals(3000, HttpUtils.getUrlContentLength(context, base + "/data", null));
        assertEquals(0, HttpUtils.getUrlContentLength(context, base + "/missing", null));
        assertEquals(3000, HttpHelper.getInstance().getUrlContentLength(context, base + "/data", null));
        assertEquals(0, HttpHelper.getInstance().getUrlContentLength(context, base + "/missing", null));
        assertEquals(0, HttpHelper.getInstance().getUrlContentLength(context, base + "/a b", null));
    }

    @Test
    public void helperSendsItsEventsThroughEventDispatcher() throws IOException {
        final List<Integer> seen = new ArrayList<Integer>();
        // HttpHelper publishes HttpHelper.Event objects, whose what field carries the same codes
        // that HttpUtils gives its listener.
        Observer observer = event -> seen.add(((HttpHelper.Event) event).what);
        // The dispatcher is a process-wide singleton, so the finally block unregisters the
        // observer to keep other tests from feeding it.
        EventDispatcher.getInstance().register(observer);
        try {
            assertArrayEquals(data, HttpHelper.getInstance().get(context, base + "/data"));
            assertEquals(Arrays.asList(4097, 4098), seen.subList(0, 2));
            assertEquals(Arrays.asList(4099, 4100), seen.subList(seen.size() - 2, seen.size()));
            seen.clear();
            assertNull(HttpHelper.getInstance().post(context, base + "/missing", "x"));
            assertEquals(Arrays.asList(4097, 4101), seen);
            // a URL that is not a valid URI is an error event, not an exception
            seen.clear();
            assertNull(HttpHelper.getInstance().get(context, base + "/a b"));
            HttpHelper.getInstance().download(context, base + "/a b", 0, 9, Files.createTempFile("dl", ".bin").toString());
            // One error code per call, with no start code before it, for both get and download.
            assertEquals(Arrays.asList(4101, 4101), seen);
        } finally {
            EventDispatcher.getInstance().unregister(observer);
        }
    }

    @Test
    public void retryHandlerRules() {
        RetryHandler handler = new RetryHandler();
        BasicHttpContext get = new BasicHttpContext();
        get.setAttribute(ExecutionContext.HTTP_REQUEST, new HttpGet("http://h/"));
        BasicHttpContext post = new BasicHttpContext();
        post.setAttribute(ExecutionContext.HTTP_REQUEST, new HttpPost("http://h/"));
        NoHttpResponseException empty = new NoHttpResponseException("empty");
        // Through RetryHandler: NoHttpResponseException is retried even for POST on execution 2
        // but not on 3. An SSL handshake failure is not retried even on the first try. A plain
        // IOException is retried once for GET but not for POST, and not on execution 3.
        assertTrue(handler.retryRequest(empty, 2, post));
        assertFalse(handler.retryRequest(empty, 3, post));
        assertFalse(handler.retryRequest(new SSLHandshakeException("bad"), 1, get));
        assertTrue(handler.retryRequest(new IOException("reset"), 1, get));
        assertFalse(handler.retryRequest(new IOException("reset"), 1, post));
        assertFalse(handler.retryRequest(new IOException("reset"), 3, get));
    }
}
