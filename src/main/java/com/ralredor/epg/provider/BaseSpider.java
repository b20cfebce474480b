/*
 * Shared HTTP helpers and base class for the EPG providers, which subclass it and implement
 * getEpg. fetchText and fetchTextFollow both funnel into fetchTextWithRedirects, which opens a
 * connection through openConnection. It then reads the body with readText, returns the Location
 * header of a redirect, or returns "" on any other status or exception. postText applies the same
 * response handling to a POST. applyRequestSettings gives every connection opened by these helpers
 * the same method, timeouts and extra headers. stripScheme turns a channel URL into the key that
 * subclasses use for caching and for building request URLs.
 */
package com.ralredor.epg.provider;

import android.util.Log;
import android.webkit.URLUtil;

import com.ralredor.epg.EpgProvider;
import com.ralredor.epg.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

public abstract class BaseSpider implements EpgProvider {
    protected final static String USER_AGENT = "User-Agent";

    private final static String TAG = "BaseSpider";

    private final static String HTTP_GET = "GET";

    /**
     * Both values are in milliseconds: 5 seconds to connect and 10 seconds between reads.
     * applyRequestSettings applies them to each connection.
     */
    private final static int CONNECT_TIMEOUT_MS = 5 * 1000;
    private final static int READ_TIMEOUT_MS = 10 * 1000;

    /**
     * Each template holds exactly one %s, which randomUserAgent fills with a three-digit number.
     */
    private static String[] USER_AGENTS = {
            /** apple */
            "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A53%s Safari/8536.25",
            /** apple */
            "Mozilla/5.0 (iPhone; CPU iPhone OS 7_0_4 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) CriOS/31.0.1650.18 Mobile/11B5%s Safari/8536.25",
            /** apple */
            "Mozilla/5.0 (iPhone; CPU iPhone OS 8_2 like Mac OS X) AppleWebKit/600.1.4 (KHTML, like Gecko) Version/8.0 Mobile/12D%s Safari/600.1.4",
            /** apple */
            "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B51%s Safari/601.1",
            /** apple */
            "Mozilla/5.0 (iPhone; CPU iPhone OS 10_3 like Mac OS X) AppleWebKit/603.1.30 (KHTML, like Gecko) Version/10.0 Mobile/14E%s Safari/602.1",
            /** android */
            "Mozilla/5.0 (Linux; Android 4.4.4; HM NOTE 1LTE Build/KTU84P; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/53.0.2785.%s Mobile Safari/537.36",
            /** ffmpeg */
            "Lavf/56.40.%s"
    };

    /**
     * random user agent
     */
    protected static String randomUserAgent() {
        // Because the seed is the current millisecond, two calls within the same millisecond pick
        // the same template and the same number.
        Random rand = new Random(System.currentTimeMillis());
        String agent = USER_AGENTS[rand.nextInt(USER_AGENTS.length)];
        // 100 to 998;
        int random = 100 + rand.nextInt(900 - 1);
        return String.format(agent, random);
    }


    /**
     * Same as fetchTextWithRedirects with redirect following turned on.
     */
    public static String fetchText(String url, Map<String, String> reqProps) {
        return fetchTextWithRedirects(url, reqProps,true);
    }
    /**
     * No extra request headers are sent on this path.
     */
    public static String fetchTextFollow(String url, boolean followRedirect) {
        return fetchTextWithRedirects(url,null, followRedirect);
    }
    /**
     * fetch internet data
     */
    public static String fetchTextWithRedirects(String url, Map<String, String> reqProps, boolean followRedirect) {
        // Returns the body on 200 and the Location header on 301, 302 or 303. It returns "" for a
        // non-network URL, any other status or any exception, and the connection is disconnected
        // in every case.
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url, HTTP_GET, reqProps, followRedirect);
            if (connection == null)
                return "";
            // This overrides the value set by applyRequestSettings. With followRedirect false, the
            // client itself does not follow, so a redirect status reaches the checks below.
            connection.setInstanceFollowRedirects(followRedirect);
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return readText(connection, connection.getInputStream());
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                // The redirect target is returned as the result text, so the caller receives a URL
                // instead of a body.
                return connection.getHeaderField("Location");
            } else {
                Log.e(TAG, "http fail response code:" + responseCode);
            }
        } catch (IOException e) {
            Log.e(TAG, url, e);
        } catch (Exception e) {
            Log.e(TAG, url, e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return "";
    }

    /**
     * Reads a body of the connection's answer as text, gunzipped when the server gzips it.
     */
    public static String readText(HttpURLConnection connection, InputStream body) throws IOException {
        InputStream in = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Only a Content-Encoding that contains "gzip", in any case, triggers decompression;
            // any other encoding is read as raw bytes.
            String encoding = connection.getHeaderField("Content-Encoding");
            if (encoding != null && encoding.toLowerCase().contains("gzip")) {
                in = new GZIPInputStream(body);
            } else {
                in = body;
            }
            byte[] buffer = new byte[4096];
            int read;
            // Copies the stream in 4 KB chunks until read returns -1 at end of stream.
            while (-1 != (read = in.read(buffer))) {
                out.write(buffer, 0, read);
            }
            // ByteArrayOutputStream.toString decodes with the platform default charset, not with a
            // charset taken from the response headers.
            return out.toString();
        } finally {
            // When a GZIPInputStream was created, closing it also closes the wrapped body. The
            // ByteArrayOutputStream needs no close.
            closeQuietly(in);
        }
    }

    /**
     *  POST text content
     */
    public static String postText(String url, String postBody, Map<String, String> reqProps) {
        // Unlike the GET path, a non-network URL yields null here, while later failures yield "".
        if (!URLUtil.isNetworkUrl(url)) {
            return null;
        }
        HttpURLConnection urlConnection = null;
        try {
            URL requestUrl = new URL(url);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            // applyRequestSettings turns instance redirect following on, and postText leaves it
            // on.
            applyRequestSettings(urlConnection, "POST", reqProps);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            OutputStream os  = urlConnection.getOutputStream();
            // getBytes encodes the body with the platform default charset.
            os.write(postBody.getBytes());
            os.flush();
            os.close();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return readText(urlConnection, urlConnection.getInputStream());
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                return urlConnection.getHeaderField("Location");
            }else{
                Log.e(TAG, "http fail response code:" + responseCode);
            }
        }catch (IOException e) {
            Log.e(TAG, url, e);
        } catch (Exception e) {
            Log.e(TAG, url, e);
        } finally {
                if (urlConnection != null)
                urlConnection.disconnect();
        }

        return "";
    }

    /**
     * open HttpUrlConnection  with follow redirect
     */
    public static HttpURLConnection openConnection(String url, String httpMethod, Map<String, String> reqProps, boolean followRedirect)
            throws IOException {
        // Returns null for a non-network URL and otherwise a configured connection. An empty
        // method falls back to GET.
        HttpURLConnection urlConnection = null;
        if (!URLUtil.isNetworkUrl(url)) {
            return null;
        } else {
            if (StringUtil.isEmpty(httpMethod)) {
                httpMethod = HTTP_GET;
            }
            URL requestUrl = new URL(url);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            applyRequestSettings(urlConnection, httpMethod, reqProps);
            // With followRedirect, reading the status here sends the request. A 301, 302 or 303
            // whose Location is an http or https URL is replaced by one fresh connection to that
            // location, so this method takes at most one hop.
            if(followRedirect) {
                int responseCode = urlConnection.getResponseCode();
                Log.i(TAG, "HTTP status code: "+responseCode);
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                        responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    String location = urlConnection.getHeaderField("Location");
                    if (URLUtil.isNetworkUrl(location)) {
                        // The Set-Cookie value from the redirect response is forwarded as Cookie
                        // on the new request.
                        String cookie = urlConnection.getHeaderField("Set-Cookie");
                        requestUrl = new URL(location);
                        urlConnection = (HttpURLConnection) requestUrl.openConnection();
                        applyRequestSettings(urlConnection, httpMethod, reqProps);
                        if (cookie != null && cookie != "") {
                            urlConnection.setRequestProperty("Cookie", cookie);
                        }

                    }
                }
            }
        }
        return urlConnection;
    }



    /**
     * set http connection request property;
     */
    private static void applyRequestSettings(HttpURLConnection conn, String httpMethod, Map<String, String> reqProps) throws ProtocolException {
        // Redirect following is switched on here for every connection; fetchTextWithRedirects
        // afterwards overrides it with its own flag.
        conn.setRequestMethod(httpMethod);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        if (reqProps != null) {
            for (Map.Entry<String, String> entry : reqProps.entrySet()) {
                // addRequestProperty appends instead of replacing, so a header that was already
                // set keeps its earlier value as well.
                conn.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * quiet closeable;
     */
    private static void closeQuietly(Closeable closeable) {
        // Exceptions from close are logged rather than thrown, so they cannot replace an exception
        // already leaving the try block in readText.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "closeSafely", e);
        }
    }



    /**
     * Treats 200, 301, 302 and 303 as reachable. Any other status, or any Throwable including a
     * malformed URL, gives false. timeout, in milliseconds, applies to both connecting and
     * reading.
     */
    public static boolean isUrlReachable(String url, int timeout) {
        try {
            URL checkUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)checkUrl.openConnection();
            connection.setRequestMethod(HTTP_GET);
            connection.setReadTimeout(timeout);
            connection.setConnectTimeout(timeout);
            connection.setRequestProperty("Connection", "close");
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    return true;
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
        return false;
    }

    protected String stripScheme(String url) {
        String content = "";
        if (url.contains("://")) {
            int queryStart = url.indexOf("?");
            String withoutQuery = "";
            if (queryStart > 0) {
                withoutQuery = url.substring(0, queryStart);
                content = withoutQuery.split("://", 2)[1];
            } else {
                content = url.split("://", 2)[1];
            }
        }
        return content;
    }

}
