/*
 * STAND-IN for the three EPG services that TvsouEpgProvider, StarSchinaEpgProvider and MgtvSpider
 * call at fixed https hosts, which no machine here reaches. It is an HTTPS proxy on 127.0.0.1: it
 * answers CONNECT, ends TLS with the self-signed certificate in stubs/stub.p12 (for the three
 * hosts), and computes each API's list for the channel and day asked from a schedule file
 * (stubs/schedule.txt, or the file that the system property epg.schedule names), in the default
 * time zone. start() points this JVM at it through https.proxyHost and https.proxyPort; the JVM
 * trusts the certificate through javax.net.ssl.trustStore (surefire's argLine).
 *
 * stubs/stub.p12 was made with:
 *   keytool -genkeypair -alias epg-stub -keyalg RSA -keysize 2048 -validity 36500 -dname CN=epg-stub
 *     -ext SAN=dns:m.tvsou.com,dns:apiv1.starschina.com,dns:ottlive.api.mgtv.com
 *     -keystore stubs/stub.p12 -storetype PKCS12 -storepass changeit
 */
package com.ralredor.epg.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class EpgServices implements Closeable {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final List<String[]> schedule = new ArrayList<>();
    private final SSLSocketFactory tls;
    private final ServerSocket server;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String cookie;

    /**
     * Starts the stand-in on a free port of 127.0.0.1 and sends this JVM's https requests to it.
     */
    public static EpgServices start() throws Exception {
        EpgServices stub = new EpgServices(System.getProperty("epg.schedule", "stubs/schedule.txt"));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(stub.server.getLocalPort()));
        return stub;
    }

    private EpgServices(String schedulePath) throws Exception {
        for (String line : Files.readAllLines(Paths.get(schedulePath), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                schedule.add(line.trim().split("\\s*,\\s*", 4));
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stub.p12")) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptAll);
    }

    /**
     * The API requests answered so far.
     */
    public int requests() {
        return requests.get();
    }

    /**
     * The Cookie header of the last API request that sent one.
     */
    public String cookie() {
        return cookie;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "epg-stub");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptAll() {
        try {
            while (true) {
                Socket socket = server.accept();
                daemon(() -> serve(socket));
            }
        } catch (IOException closed) {
        }
    }

    /**
     * One tunnel, one request: CONNECT host:443, TLS, then the API request.
     */
    private void serve(Socket socket) {
        try (Socket plain = socket) {
            String host = readHead(plain.getInputStream()).get(0).split(" ")[1].split(":")[0];
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            SSLSocket tunnel = (SSLSocket) tls.createSocket(plain, host, 443, true);
            tunnel.setUseClientMode(false);
            List<String> head = readHead(tunnel.getInputStream());
            String[] requestLine = head.get(0).split(" ");
            int length = 0;
            boolean gzip = false;
            for (String header : head) {
                String[] nameValue = header.split(":\\s*", 2);
                if (nameValue[0].equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(nameValue[1].trim());
                } else if (nameValue[0].equalsIgnoreCase("Accept-Encoding")) {
                    gzip = nameValue[1].contains("gzip");
                } else if (nameValue[0].equalsIgnoreCase("Cookie")) {
                    cookie = nameValue[1];
                }
            }
            String[] pathQuery = requestLine[1].split("\\?", 2);
            Map<String, String> params = new HashMap<>();
            addParams(params, pathQuery.length > 1 ? pathQuery[1] : "");
            addParams(params, new String(tunnel.getInputStream().readNBytes(length), StandardCharsets.UTF_8));
            requests.incrementAndGet();
            String api = requestLine[0] + " " + host + pathQuery[0];
            respond(tunnel.getOutputStream(), answer(api, params), gzip);
            tunnel.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String answer(String api, Map<String, String> params) throws Exception {
        switch (api) {
            case "POST m.tvsou.com/api/ajaxGetPlay":
                return tvsou(params.get("channelid"), params.get("date"));
            case "GET apiv1.starschina.com/cms/v1.0/epg/list":
                return starSchina(params.get("stream_id"), params.get("date"));
            case "GET ottlive.api.mgtv.com/v1/epg/turnplay/getLivePlayBill":
                return mgtv(params.get("channel_id"), params.get("current_day"));
            default:
                return null;
        }
    }

    /**
     * Form POST (date, channelid): "list" of title, playtime, playtimes and endtimes in seconds; an
     * error page for a date that is not yyyyMMdd.
     */
    private String tvsou(String channel, String day) throws Exception {
        if (day == null || !day.matches("\\d{8}")) {
            return "<html><body>Bad date</body></html>";
        }
        JSONArray list = new JSONArray();
        for (Programme p : programmes(channel, day)) {
            list.put(new JSONObject().put("title", p.title).put("playtime", format("HH:mm", p.start))
                    .put("playtimes", p.start / 1000).put("endtimes", p.end / 1000));
        }
        return new JSONObject().put("list", list).toString();
    }

    /**
     * GET (stream_id, yyyy-MM-dd date): data[0].epg of title, start and end as local times; a known
     * channel on a day that does not read comes without epg, an unknown one without data.
     */
    private String starSchina(String channel, String dashedDay) throws Exception {
        JSONArray epg = new JSONArray();
        for (Programme p : programmes(channel, dashedDay.replace("-", ""))) {
            epg.put(new JSONObject().put("title", p.title)
                    .put("start", format("yyyy-MM-dd'T'HH:mm:ss", p.start)).put("end", format("yyyy-MM-dd'T'HH:mm:ss", p.end)));
        }
        JSONArray data = new JSONArray();
        if (epg.length() > 0) {
            data.put(new JSONObject().put("epg", epg));
        } else if (schedule.stream().anyMatch(row -> row[0].equals(channel))) {
            data.put(new JSONObject().put("stream_id", channel));
        }
        return new JSONObject().put("data", data).toString();
    }

    /**
     * GET (channel_id, current_day): data.day[] of day and item[] of text, begin (HHmmss) and
     * time_len in seconds.
     */
    private String mgtv(String channel, String day) throws Exception {
        JSONArray items = new JSONArray();
        for (Programme p : programmes(channel, day)) {
            items.put(new JSONObject().put("text", p.title).put("begin", format("HHmmss", p.start))
                    .put("time_len", (p.end - p.start) / 1000));
        }
        JSONArray days = new JSONArray();
        if (items.length() > 0) {
            days.put(new JSONObject().put("day", day).put("item", items));
        }
        return new JSONObject().put("data", new JSONObject().put("channel_id", channel).put("day", days)).toString();
    }

    private static class Programme {
        String title;
        long start;
        long end;
    }

    /**
     * The channel's schedule on a yyyyMMdd day; none for an unknown channel or a day that does
     * not read.
     */
    private List<Programme> programmes(String channel, String day) {
        List<Programme> list = new ArrayList<>();
        SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMddHH:mm");
        dayTime.setLenient(false);
        for (String[] row : schedule) {
            if (row[0].equals(channel)) {
                try {
                    Programme p = new Programme();
                    p.title = row[3];
                    p.start = dayTime.parse(day + row[1]).getTime();
                    p.end = p.start + Long.parseLong(row[2]) * 60 * 1000;
                    list.add(p);
                } catch (ParseException e) {
                    return list;
                }
            }
        }
        return list;
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    private static void addParams(Map<String, String> params, String form) throws IOException {
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
    }

    /**
     * The header lines up to the blank line, read byte by byte so that nothing after them is taken.
     */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                String text = line.toString(StandardCharsets.UTF_8.name()).trim();
                if (text.isEmpty()) {
                    break;
                }
                lines.add(text);
                line.reset();
            } else {
                line.write(b);
            }
        }
        return lines;
    }

    private static void respond(OutputStream out, String json, boolean gzip) throws IOException {
        byte[] body = (json == null ? "not found" : json).getBytes(StandardCharsets.UTF_8);
        String head = json == null ? "HTTP/1.1 404 Not Found\r\n" : "HTTP/1.1 200 OK\r\nContent-Type: "
                + (json.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8\r\n";
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(zipped)) {
                zip.write(body);
            }
            body = zipped.toByteArray();
            head += "Content-Encoding: gzip\r\n";
        }
        out.write((head + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
