/*
 * Fetches one day's program guide for a channel from a remote JSON endpoint and reshapes it into
 * an {"id", "content"} EPG object. getEpg strips the scheme from the channel URL to get the stream
 * id and checks EpgCache first. Only on a miss does it build the request URL with formatDate and
 * call requestPage. Entries come from the "epg" array of the first "data" element, and their start
 * and end strings are parsed by timeFormat into epoch milliseconds. The finished object is cached
 * under the stream id and date.
 */
package com.ralredor.epg.provider;

import android.content.Context;
import android.util.Log;

import com.ralredor.epg.DateUtil;
import com.ralredor.epg.util.EpgCache;
import com.ralredor.epg.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarSchinaEpgProvider extends BaseSpider {

    /**
     * String.format in getEpg fills the two %s slots with the stream id and then the dashed date,
     * in that order.
     */
    private static final String EPG_LIST_URL = "https://apiv1.starschina.com/cms/v1.0/epg/list?installation_id=1806141948182659&os_type=1&stream_id=%s&channel=vivo&timestamp=1528978884&sign=SIGN_PLACEHOLDER&app_version=7.7.1&app_key=APP_KEY_PLACEHOLDER&date=%s";

    /**
     * The pattern carries no zone, so times are read in the device's default time zone; this one
     * instance is shared by every getEpg call on the provider.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Any exception from fetchText is caught here, so callers get an empty string both for a
     * failed request and for an empty body.
     */
    private String requestPage(String url) {
        String html = "";
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Accept", "text/html, application/xhtml+xml, */*");
            headers.put("Accept-Language", "zh-CN");
            headers.put(USER_AGENT, "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko");
            headers.put("Accept-Encoding", "gzip,deflate");
            html = fetchText(url, headers);
        } catch (Exception e) {
        }
        return html;
    }

    @Override
    public String getEpg(Context context, String channelName, String channelUrl, String date) {
        String chanId = stripScheme(channelUrl);
        String jsonStr = EpgCache.get(context, chanId, date);
        // A cached entry is reused only when it is non-empty and its text contains the stream id;
        // otherwise the guide is fetched again.
        if (StringUtil.isEmpty(jsonStr) || !jsonStr.contains(chanId)) {
            String epgUrl = String.format(EPG_LIST_URL, chanId, formatDate(date, "-"));
            String result = requestPage(epgUrl);
            if (!StringUtil.isEmpty(result)) {
                try {
                    JSONObject rootObject = new JSONObject();
                    JSONObject resultObj = new JSONObject(result.trim());
                    JSONArray arrayAll = resultObj.optJSONArray("data");
                    if (arrayAll != null && arrayAll.length() > 0) {
                        JSONArray rootArray = new JSONArray();
                        // Only the first data element is read; if it has no "epg" array,
                        // getJSONArray throws JSONException and the outer catch returns "".
                        JSONObject jsonObject = arrayAll.getJSONObject(0);
                        JSONArray array = jsonObject.getJSONArray("epg");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject epg = new JSONObject();
                            JSONObject object = array.optJSONObject(i);
                            // An entry missing any of title, start or end is skipped without a
                            // log.
                            if ( object != null  && object.has("title") && object.has("start") && object.has("end")) {
                                String title = object.optString("title");
                                try {
                                    String startTime = object.optString("start");
                                    String endTime = object.optString("end");
                                    // A time that fails to parse is caught just below and drops
                                    // only this entry, so the rest of the day is kept.
                                    long nStartTime = timeFormat.parse(startTime).getTime();
                                    long nEndTime = timeFormat.parse(endTime).getTime();
                                    epg.put("title", title);
                                    // playTime holds the display string from DateUtil.formatTime
                                    // in mode 1, while startTime and endTime stay as epoch
                                    // milliseconds for range checks.
                                    epg.put("playTime", DateUtil.formatTime(1, nStartTime));
                                    epg.put("startTime", nStartTime);
                                    epg.put("endTime", nEndTime);
                                    rootArray.put(epg);
                                } catch (Exception e) {
                                    Log.e("PPEpg", "");
                                }
                            }

                        }
                        rootObject.put("id", channelName);
                        rootObject.put("content", rootArray);
                        jsonStr = rootObject.toString();
                        EpgCache.put(context, jsonStr, chanId, date);
                    } else {
                        // An absent or empty data array returns "" and writes nothing to the
                        // cache.
                        return "";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "";
                }
            } else {
                // Nothing is cached after a failed request, so the next call tries the network
                // again.
                jsonStr = "";
            }
        }
        return jsonStr;
    }

    /**
     * Inserts ch between the year, month and day of an eight-character yyyyMMdd string, so
     * "YYYYMMDD" with "-" becomes "YYYY-MM-DD". A null value or any other length is returned
     * unchanged.
     */
    public String formatDate(String date, String ch) {
        if (date != null && date.length() == 8) {
            date = date.substring(0, 4) + ch + date.substring(4, 6) + ch + date.substring(6, 8);
        }
        return date;
    }


}
