/*
 * Calls BaseSpider's static fetchText, fetchTextFollow, postText and isUrlReachable against a JDK
 * HttpServer on a free loopback port, with one context per case: a gzipped body, a 302 to https, a
 * 302 that sets a cookie, a 404 and a plain 200. Every handler answers through reply, which stores
 * the last exchange and its request body in volatile fields so the test methods can check what was
 * sent from their own thread. One test also starts EpgServices so that the https hop has a server
 * to reach.
 */
package com.ralredor.epg.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralredor.epg.stub.EpgServices;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

/**
 * BaseSpider's public HTTP calls against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseSpiderHttpTest {
    private HttpServer server;
    private String base;
    private volatile HttpExchange received;
    private volatile String receivedBody;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; base is built from the real port only after
        // start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/gzip", exchange -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(zipped)) {
                zip.write("epg day".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            reply(exchange, 200, zipped.toByteArray());
        });
        server.createContext("/moved", exchange -> {
            // to https, so that no call follows it
            exchange.getResponseHeaders().set("Location", base.replace("http:", "https:") + "/gzip");
            reply(exchange, 302, new byte[0]);
        });
        server.createContext("/to-https", exchange -> {
            exchange.getResponseHeaders().set("Set-Cookie", "session=epg");
            // The host here is one EpgServices answers for, and the test expects the Set-Cookie of
            // this hop to arrive on that https request.
            exchange.getResponseHeaders().set("Location", "https://apiv1.starschina.com/cms/v1.0/epg/list?stream_id=cctv1&date=2026-12-12");
            reply(exchange, 302, new byte[0]);
        });
        server.createContext("/missing", exchange -> reply(exchange, 404, "gone".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/post", exchange -> reply(exchange, 200, "posted".getBytes(StandardCharsets.UTF_8)));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        received = exchange;
        // Read before answering so that receivedBody holds the form of a POST; for a GET it is "".
        receivedBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // With the JDK server a length of -1 means no body, while 0 would mean a chunked body of
        // unknown length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void fetchTextSendsHeadersAndUnzipsOrGivesNothingForAnError() {
        assertEquals("epg day", BaseSpider.fetchText(base + "/gzip", Collections.singletonMap("X-Channel", "cctv1")));
        assertEquals("GET", received.getRequestMethod());
        assertEquals("cctv1", received.getRequestHeaders().getFirst("X-Channel"));
        // A 404 must give "", not the "gone" body and not an exception.
        assertEquals("", BaseSpider.fetchText(base + "/missing", null));
    }

    @Test
    public void fetchTextFollowsARedirectToHttpsWithItsCookie() throws Exception {
        try (EpgServices stub = EpgServices.start()) {
            String day = BaseSpider.fetchText(base + "/to-https", null);
            assertTrue(day, day.contains("Morning News"));
            // cookie() holds the Cookie header of the last API request the stub answered.
            assertEquals("session=epg", stub.cookie());
        }
    }

    @Test
    public void fetchTextFollowGivesTheLocationWithoutFollowingIt() {
        assertEquals(base.replace("http:", "https:") + "/gzip", BaseSpider.fetchTextFollow(base + "/moved", false));
        // The last request this server saw is /moved, so the call stopped at the 302 and returned
        // its Location.
        assertEquals("/moved", received.getRequestURI().getPath());
    }

    @Test
    public void postTextSendsTheBodyOrGivesNullForANonNetworkUrl() {
        assertEquals("posted", BaseSpider.postText(base + "/post", "date=20261212&channelid=cctv1",
                Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded")));
        assertEquals("POST", received.getRequestMethod());
        assertEquals("application/x-www-form-urlencoded", received.getRequestHeaders().getFirst("Content-Type"));
        assertEquals("date=20261212&channelid=cctv1", receivedBody);
        // A file URL is expected to give null instead of a response.
        assertNull(BaseSpider.postText("file:///tmp/epg", "", null));
    }

    @Test
    public void isUrlReachableFor200And3xxOnly() throws IOException {
        assertTrue(BaseSpider.isUrlReachable(base + "/gzip", 2000));
        // A 302 counts as reachable, a 404 does not.
        assertTrue(BaseSpider.isUrlReachable(base + "/moved", 2000));
        assertFalse(BaseSpider.isUrlReachable(base + "/missing", 2000));
        int closedPort;
        // The port comes from a socket that is closed again before the call, so nothing listens
        // there and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertFalse(BaseSpider.isUrlReachable("http://127.0.0.1:" + closedPort + "/", 2000));
    }
}
