/*
 * Fetches a channel's program list from a JSON API that expects a key header, reshapes it into the
 * common EPG JSON form and caches it per channel key and date. getEpg strips the scheme from the
 * channel URL to get the key and checks EpgCache. Only on a cache miss does it format the key into
 * the decrypted URL template and call fetchPage. Parsed programs become objects with title,
 * playTime, startTime and endTime inside an "id"/"content" wrapper; that wrapper is cached and
 * then passed through DateUtil.wrapResult.
 */
package com.ralredor.epg.provider;

import android.content.Context;

import com.ralredor.epg.DateUtil;
import com.ralredor.epg.HttpClient;
import com.ralredor.epg.util.EpgCache;
import com.ralredor.epg.util.StringCipher;
import com.ralredor.epg.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiKeySpider extends BaseSpider {
    private final static String API_KEY = StringCipher.decrypt("96fcRkavO36J4BEMwHd/2Cin2cm+T0r9UhFS2FKHW5SH2y0fQHgpdtWqGIZ0C2pF");
    private final static String API_URL_FORMAT = StringCipher.decrypt("6zwzfAXf2M2eW8ndVU2/WRW26cc+oBRKbAwnvlgePXncgd/SUZtDBJPmxO++SntBdV976d/jPxEDLKL9vAhxOA==");

    /**
     * Any exception from HttpClient is swallowed, so callers see an empty string both for a
     * network failure and for an empty body.
     */
    private String fetchPage(final String url) {
        String content = "";
        try {
            content = HttpClient.connect(url)
                    .header("apiKey", API_KEY)
                    .execute();
        } catch (Exception e) {
        }
        return content;
    }

    @Override
    public String getEpg(Context context, String channelName, String channelUrl, String date) {
        String jsonStr = "", key = stripScheme(channelUrl);
        if (!DateUtil.isValidDate(date)) {
            return jsonStr;
        } else {
            String res = EpgCache.get(context, key, date);
            // A cached entry is reused only when it contains the channel name, which the JSON
            // built below carries in its "id" field.
            if (StringUtil.isEmpty(res) || !res.contains(channelName)) {
                String url = String.format(API_URL_FORMAT, key);
                jsonStr = fetchPage(url);
                if (!StringUtil.isEmpty(jsonStr)) {
                    try {
                        JSONObject epg = new JSONObject();
                        JSONObject epgResp = new JSONObject(jsonStr.trim());
                        JSONArray playbills = epgResp.optJSONArray("data");
                        // A missing or empty "data" array returns "" directly, bypassing
                        // wrapResult and leaving the cache untouched.
                        if (playbills == null || playbills.length() <= 0) {
                            return "";
                        }
                        JSONArray content = new JSONArray();
                        for (int i = 0; i < playbills.length(); i++) {
                            JSONObject programobj = new JSONObject();
                            JSONObject playObj = playbills.optJSONObject(i);
                            // An entry missing any of bt, et or name is skipped instead of failing
                            // the whole list.
                            if (playObj == null || !playObj.has("bt") || !playObj.has("et") || !playObj.has("name")) {
                                continue;
                            }
                            String title = playObj.optString("name");
                            long startTime = playObj.optLong("bt");
                            // The display time is derived from the raw bt value by
                            // DateUtil.formatTime; bt and et themselves are stored unchanged as
                            // startTime and endTime.
                            String playTime =  DateUtil.formatTime(1, startTime);
                            long endTime = playObj.optLong("et") ;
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
                    } catch (Exception e) {
                        jsonStr = "";
                        e.printStackTrace();
                    }
                } else {
                    return "";
                }
            } else {
                jsonStr = res;
            }
        }
        return DateUtil.wrapResult(jsonStr);
    }
}
