/*
 * Loads a channel's daily schedule by POSTing form parameters to a fixed endpoint, then maps the
 * items of its "list" array into the {"id", "content"} EPG shape. getEpg derives the channel id
 * from the URL and tries EpgCache first. On a miss it sends the date and channel id through
 * requestPage. Each item's title and display play time are copied as they are, while its
 * second-based timestamps are scaled to milliseconds.
 */
package com.ralredor.epg.provider;

import android.content.Context;
import android.text.TextUtils;

import com.ralredor.epg.util.EpgCache;
import com.ralredor.epg.util.StringUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvsouEpgProvider extends BaseSpider {

    private static final String PLAY_URL = "https://m.tvsou.com/api/ajaxGetPlay";
    /**
     * The date is sent exactly as getEpg receives it, with no dashes inserted.
     */
    private static final String PLAY_PARAMS_TEMPLATE = "date=%s&channelid=%s";

    /**
     * params is the form-encoded request body, not a URL; any exception from postText yields "".
     */
    private String requestPage(String params) {
        String html = "";
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put(USER_AGENT, "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko");
            headers.put("upgrade-insecure-requests", "1");
            headers.put("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
            headers.put("alexatoolbar-alx_ns_ph", "AlexaToolbar/alx-4.0.1");
            headers.put("referer", "https://m.tvsou.com/api/ajaxGetPlay");
            headers.put("content-type", "application/x-www-form-urlencoded; charset=UTF-8");
            html = postText(PLAY_URL, params, headers);
        } catch (Exception e) {
        }
        return html;
    }

    @Override
    public String getEpg(Context context, String channelName, String channelUrl, String date) {
        String chanId = stripScheme(channelUrl);
        String jsonStr = EpgCache.get(context, chanId, date);
        // The cache is trusted only when the stored text is non-empty and mentions the channel id.
        if (StringUtil.isEmpty(jsonStr) || !jsonStr.contains(chanId)) {
            jsonStr = requestPage(String.format(PLAY_PARAMS_TEMPLATE, date, chanId));
            if (TextUtils.isEmpty(jsonStr)) {
                return "";
            } else {
                try {
                    JSONObject root = new JSONObject(jsonStr);
                    if (root != null) {
                        JSONArray listArray = root.optJSONArray("list");
                        JSONObject rootObject = new JSONObject();
                        JSONArray rootArray = new JSONArray();
                        // A missing or empty list still produces an object with an empty content
                        // array, and that empty result is cached too.
                        if (listArray != null && listArray.length() > 0) {
                            for (int i = 0; i < listArray.length(); i++) {
                                JSONObject jsonObject = listArray.getJSONObject(i);
                                if (jsonObject != null) {
                                    JSONObject epg = new JSONObject();
                                    epg.put("title", jsonObject.optString("title"));
                                    epg.put("playTime", jsonObject.optString("playtime"));
                                    // playtimes and endtimes are seconds, so 1000 becomes 1000000
                                    // ms; a missing field reads as 0 and stays 0.
                                    epg.put("startTime", jsonObject.optLong("playtimes") * 1000);
                                    epg.put("endTime", jsonObject.optLong("endtimes") * 1000);
                                    rootArray.put(epg);
                                }
                            }
                        }
                        rootObject.put("id", channelName);
                        rootObject.put("content", rootArray);
                        jsonStr = rootObject.toString();
                        EpgCache.put(context, jsonStr, chanId, date);
                    }
                } catch (JSONException e) {
                    // Malformed JSON returns "" and leaves the cache untouched.
                    return "";
                } catch (Exception e) {
                    return "";
                }
            }
        }
        return jsonStr;
    }

}
