package com.ralredor.epg;

import com.ralredor.epg.provider.BaseSpider;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * A GET request built step by step, sent through BaseSpider's connection code.
 */
public class HttpClient {
    private final String url;
    /**
     * Names are case-sensitive keys here. Setting a header again replaces its value, but "accept"
     * and "Accept" both stay.
     */
    private final Map<String, String> headers = new HashMap<>();
    private boolean ignoreContentType;
    private boolean ignoreHttpErrors;

    private HttpClient(String url) {
        this.url = url;
    }

    public static HttpClient connect(String url) {
        return new HttpClient(url);
    }

    public HttpClient header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public HttpClient accept(String value) {
        return header("Accept", value);
    }

    public HttpClient userAgent(String value) {
        return header("User-Agent", value);
    }

    public HttpClient acceptEncoding(String value) {
        return header("Accept-Encoding", value);
    }

    /**
     * Takes a body of any content type, not only text, JSON or XML.
     */
    public HttpClient ignoreContentType() {
        ignoreContentType = true;
        return this;
    }

    /**
     * Takes the body of a non-2xx answer instead of throwing.
     */
    public HttpClient ignoreHttpErrors() {
        ignoreHttpErrors = true;
        return this;
    }

    /**
     * Sends the request and returns the body as text, gunzipped when the server gzips it.
     */
    public String execute() throws IOException {
        // A null connection means the URL is not one BaseSpider opens, such as a file URL.
        HttpURLConnection connection = BaseSpider.openConnection(url, "GET", headers, true);
        if (connection == null) {
            throw new IOException("not a network URL: " + url);
        }
        try {
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            if (!ok && !ignoreHttpErrors) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            String type = connection.getContentType();
            // A missing content type passes. "application/json; charset=utf-8" and "text/html"
            // pass; "image/png" does not.
            if (!ignoreContentType && type != null && !type.matches("(?i)(text/.*|.*(json|xml).*)")) {
                throw new IOException("not text: " + type + " from " + url);
            }
            InputStream body = ok ? connection.getInputStream() : connection.getErrorStream();
            // A non-2xx answer may have no error stream, which gives "" here.
            return body == null ? "" : BaseSpider.readText(connection, body);
        } finally {
            // Also runs when a check above throws, so every path releases the connection.
            connection.disconnect();
        }
    }
}
