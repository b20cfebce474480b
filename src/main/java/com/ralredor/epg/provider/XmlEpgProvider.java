/*
 * Builds a day's EPG from an XML-like text response by splitting strings rather than by using an
 * XML parser. getEpg takes the channel id from the URL and checks EpgCache. On a miss it formats
 * the URL template with the id and a dashed date, then fetches that URL through requestPage. The
 * body is cut at each closing program tag, and extractTag pulls the title, start and end values
 * out of each piece. The start and end seconds are converted to milliseconds before the {"id",
 * "content"} object is built and cached.
 */
package com.ralredor.epg.provider;

import android.content.Context;
import android.text.TextUtils;

import com.ralredor.epg.DateUtil;
import com.ralredor.epg.util.EpgCache;
import com.ralredor.epg.util.StringCipher;
import com.ralredor.epg.util.StringUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XmlEpgProvider extends BaseSpider {

    /**
     * StringCipher decrypts the template once, when the class loads; getEpg passes it the channel
     * id and then the dashed date as format arguments.
     */
    private static final String EPG_URL_TEMPLATE = StringCipher.decrypt("VQWfSv1CzdTJwisqOhoGARw2jhiCHe8XuVxX/l2dCavIUkJUrhg3hz/pNhCPffJPJgnte/Zn+/PrQU4Zm/XQJ9wHOyMTSQcN++QsIU3RLzk=");


    /**
     * Any exception from fetchText is caught, so a failure reaches getEpg as "".
     */
    private String requestPage(String url) {
        String html = "";
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put(USER_AGENT, "Mozilla/5.0 (Linux; Android 8.0; MI 6 Build/OPR1.170623.027; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/57.0.2987.132 MQQBrowser/6.2 TBS/044103 Mobile Safari/537.36 MicroMessenger/6.6.7.1320(0x26060737) NetType/WIFI Language/zh_CN");
            headers.put("Accept-Encoding", "gzip,deflate");
            headers.put("Connection", "close");
            html = fetchText(url, headers);
        } catch (Exception e) {
        }
        return html;
    }

    @Override
    public String getEpg(Context context, String channelName, String channelUrl, String date) {
        String chanId = stripScheme(channelUrl);
        String jsonStr = EpgCache.get(context, chanId, date);
        if (StringUtil.isEmpty(jsonStr) || !jsonStr.contains(chanId)) {
            String epgUrl = String.format(EPG_URL_TEMPLATE, chanId, formatDate(date, "-"));
            String result = requestPage(epgUrl);
            // A body with no closing program tag counts as a failure and returns "" without
            // caching.
            if (!TextUtils.isEmpty(result) && result.contains("</program>")) {
                // The last piece is whatever follows the final closing tag, and any piece without
                // a closing title tag is skipped below.
                String[] pieces = result.split("</program>");
                try {
                    JSONObject rootObject = new JSONObject();
                    JSONArray rootArray = new JSONArray();
                    // Programs are taken from the last block to the first
                    for (int i = 0; i < pieces.length; i++) {
                        // The index counts down from the end, so content is in reverse document
                        // order; with three pieces, the visit order is index 2, then 1, then 0.
                        String piece = pieces[pieces.length - i - 1];
                        JSONObject epg = new JSONObject();
                        if (!TextUtils.isEmpty(piece) && piece.contains("</title>")) {
                            String title = extractTag(piece, "<title>", "</title>");
                            String startTime = extractTag(piece, "<start_time>", "</start_time>");
                            String endTime = extractTag(piece, "<end_time>", "</end_time>");
                            // If a start or end tag is missing, extractTag returns "", parseLong
                            // throws NumberFormatException, and the whole day returns "" instead
                            // of skipping just that piece.
                            long nStartTime = Long.parseLong(startTime) * 1000;
                            long nEndTime = Long.parseLong(endTime) * 1000;
                            epg.put("title", title);
                            epg.put("playTime", DateUtil.formatTime(1, nStartTime));
                            epg.put("startTime", nStartTime);
                            epg.put("endTime", nEndTime);
                            rootArray.put(epg);
                        }
                    }
                    rootObject.put("id", channelName);
                    rootObject.put("content", rootArray);
                    jsonStr = rootObject.toString();
                    EpgCache.put(context, jsonStr, chanId, date);
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    return "";
                }
            } else {
                return "";
            }
        }
        return jsonStr;
    }

    /**
     * Turns "YYYYMMDD" with "-" into "YYYY-MM-DD"; a null value or a length other than eight
     * passes through unchanged.
     */
    public String formatDate(String date, String ch) {
        if (date != null && date.length() == 8) {
            date = date.substring(0, 4) + ch + date.substring(4, 6) + ch + date.substring(6, 8);
        }
        return date;
    }

    /**
     * Returns the trimmed text between the first tag1 and the next tag2 after it, so "<a> x </a>"
     * with "<a>" and "</a>" gives "x". It returns "" when the text is empty or either tag is
     * absent.
     */
    public String extractTag(String text, String tag1, String tag2) {
        String value = "";
        if (!TextUtils.isEmpty(text) && text.contains(tag1)) {
            String rest = text.substring(text.indexOf(tag1) + tag1.length());
            if (!TextUtils.isEmpty(rest) && rest.contains(tag2)) {
                value = rest.substring(0, rest.indexOf(tag2));
            } else {
                return value;
            }
        }
        return value.trim();
    }
}
