/*
 * Fetches one channel's program list for a date from a JSON endpoint keyed by channel id, converts
 * it to the shared EPG JSON form and caches it by key and date. getEpg checks EpgCache first. Only
 * on a miss does it format the key and date into the decrypted URL template and call fetchPage.
 * The response must hold an object under the key with a "program" array, and each program is
 * rewritten with title, playTime and scaled start and end times. Unlike the two other providers in
 * this package, the date is not validated and the result is returned without DateUtil.wrapResult.
 */
package com.ralredor.epg.provider;

import android.content.Context;

import com.ralredor.epg.HttpClient;
import com.ralredor.epg.util.EpgCache;
import com.ralredor.epg.util.StringCipher;
import com.ralredor.epg.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelJsonSpider extends BaseSpider {
    private final static String PROGRAM_URL_FORMAT = StringCipher.decrypt("/KfZQIGkYCWZkE8xQKG2uSsRNRFZjmQfwVYkDSy4rJLOw3G1NWZ/sIqUvo9WPQQCnpDxZ/KTUdsxag2Ez5aelg==");


    /**
     * fetch program list string;
     */
    private String fetchPage(String url) {
        // The request headers present a desktop browser that accepts gzip. Any exception yields
        // "".
        String content = "";
        try {
            content = HttpClient.connect(url)
                    .accept("text/html, application/xhtml+xml, */*")
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko")
                    .acceptEncoding("gzip,deflate")
                    .header("Accept-Language", "zh-CN")
                    .execute();
        } catch (Exception ignore) {
        }
        return content;
    }

    @Override
    public String getEpg(Context context, String channelName, String channelUrl, String date) {
        String jsonStr;
        String key = stripScheme(channelUrl);
        String res = EpgCache.get(context, key, date);
        // A cache entry counts as a hit only when it contains the key string.
        if ( StringUtil.isEmpty(res) || !res.contains(key)) {
            String url = String.format(PROGRAM_URL_FORMAT, key, date);
            jsonStr = fetchPage(url);
            // The raw body must mention the key before parsing is attempted; otherwise the result
            // is "".
            if (!StringUtil.isEmpty(jsonStr) && jsonStr.contains(key)) {
                try {
                    JSONObject epg = new JSONObject();
                    JSONObject epgResp = new JSONObject(jsonStr.trim());
                    // If there is no object under the key, the next call throws and the catch
                    // below sets the result to "".
                    JSONObject chObj = epgResp.optJSONObject(key);
                    JSONArray playbills = chObj.optJSONArray("program");
                    if (playbills != null && playbills.length() > 0) {
                        JSONArray content = new JSONArray();
                        for (int i = 0; i < playbills.length(); i++) {
                            JSONObject programobj = new JSONObject();
                            JSONObject playObj = playbills.optJSONObject(i);
                            if (playObj == null || !playObj.has("t") || !playObj.has("st") || !playObj.has("et")) {
                                continue;
                            }
                            String title =  playObj.optString("t");
                            String playTime = playObj.optString("showTime");
                            // st and et are multiplied by 1000 before storing, e.g. 3600 becomes
                            // 3600000. showTime is passed through as the display time.
                            long startTime = playObj.optLong("st") * 1000;
                            long endTime = playObj.optLong("et") * 1000;
                            programobj.put("title", title);
                            programobj.put("playTime", playTime);
                            programobj.put("startTime", startTime);
                            programobj.put("endTime", endTime);
                            content.put(programobj);
                        }
                        epg.put("id", channelName);
                        epg.put("content", content);
                        jsonStr = epg.toString();
                        EpgCache.put(context, jsonStr, key, date);
                    } else {
                        // An empty or missing program list yields "" and caches nothing.
                        jsonStr = "";
                    }
                } catch (Exception e) {
                    jsonStr = "";
                    e.printStackTrace();
                }
            }else{
                jsonStr="";
            }
        }else{
            jsonStr = res;
        }
        return jsonStr;
    }
}
