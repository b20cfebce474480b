/*
 * Builds a live play-bill request from device-style parameters, picks the requested day's program
 * list from the response and converts it to the shared EPG JSON form. getEpg validates the date
 * and checks EpgCache. On a miss it fills the URL template with a MAC-derived id, a device id, a
 * uuid, a fixed license string, the player version, the channel key and the date. Each program's
 * start time is parsed from the date plus its begin field, and its end time is the start plus its
 * duration. The built JSON is cached by key and date and returned through DateUtil.wrapResult.
 */
package com.ralredor.epg.provider;

import android.content.Context;
import android.text.TextUtils;

import com.ralredor.epg.DateUtil;
import com.ralredor.epg.HttpClient;
import com.ralredor.epg.util.DeviceInfo;
import com.ralredor.epg.util.EpgCache;
import com.ralredor.epg.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MgtvSpider extends BaseSpider {

    private final static String PLAY_BILL_URL_FORMAT = "https://ottlive.api.mgtv.com/v1/epg/turnplay/getLivePlayBill?" +
            "mac_id=%s&net_id=&device_id=%s&uuid=%s&license=%s&ticket=&buss_id=1000014&version=%s&platform=3&type=3&_support=00100000011&after_day=0&" +
            "channel_id=%s&current_day=%s&before_day=0&time_zone=8";

    private final static String PLAYER_VERSION = "5.5.910.200.2.DBEI.0.0_Release";



    /**
     * device MAC address, dash separated and upper case
     */
    private String deviceMac() {
        // Replaces colons with dashes and upper-cases the result, e.g. "aa:bb:cc:dd:ee:ff" becomes
        // "AA-BB-CC-DD-EE-FF".
        return DeviceInfo.macAddress().replace(":", "-").toUpperCase();
    }


    /**
     * Reads the first four characters as HHmm, e.g. "203000" becomes "20:30". bt must have at
     * least four characters, or substring throws.
     */
    private String formatTime(String bt) {
        return bt.substring(0,2) + ":"+bt.substring(2, 4);
    }
    private String deviceId() {
        // DeviceInfo.randomId is called with length 40 each time a request URL is built.
        return DeviceInfo.randomId(40);
    }

    private String deviceUUID() {
        // The dashed MAC with its dashes removed and a fixed prefix, e.g. "AA-BB-CC-DD-EE-FF"
        // gives "mgtvmacAABBCCDDEEFF".
        return "mgtvmac" + deviceMac().replaceAll("-", "");
    }

    /**
     * fetch program list string;
     */
    private String fetchPage(String url) {
        String content = "";
        try {
            // With ignoreContentType and ignoreHttpErrors, an error response can come back as
            // text. Such a body still fails the key check in getEpg unless it contains the key.
            content = HttpClient.connect(url)
                    .ignoreContentType()
                    .ignoreHttpErrors()
                    .execute();

        } catch (Exception e) {

        }
        return content;
    }

    private String licenseParam() {
        return "license";
    }

    @Override
    public String getEpg(Context context, String channelName, String channelUrl, String date) {
        String jsonStr = "", key = stripScheme(channelUrl);
        if (!DateUtil.isValidDate(date)) {
            return jsonStr;
        } else {
            String res = EpgCache.get(context, key, date);
            // A cached entry is reused only when it contains the channel name, which the built
            // JSON carries in its "id" field.
            if (StringUtil.isEmpty(res) || !res.contains(channelName)) {
                // The arguments follow the order of the %s slots: mac_id, device_id, uuid,
                // license, version, channel_id, current_day.
                String url = String.format(PLAY_BILL_URL_FORMAT, deviceMac(), deviceId(), deviceUUID(), licenseParam() ,PLAYER_VERSION, key, date);
                jsonStr = fetchPage(url);
                // The body must mention the key, otherwise "" is returned without wrapResult.
                if (!TextUtils.isEmpty(jsonStr) && jsonStr.contains(key)) {
                    try {
                        JSONObject epg = new JSONObject();
                        JSONObject epgResp = new JSONObject(jsonStr.trim());
                        // A missing "data" object throws here, and the catch below then empties
                        // the result.
                        JSONArray dayArr = epgResp.optJSONObject("data").optJSONArray("day");
                        if (dayArr == null || dayArr.length() <= 0) {
                            return "";
                        }
                        JSONObject dayObj = null;
                        // The loop stops at the first entry whose "day" equals the requested date.
                        for (int i = 0; i < dayArr.length(); i++) {
                            dayObj = dayArr.optJSONObject(i);
                            if (date.equals(dayObj.optString("day"))) break;
                        }
                        if (dayObj == null) {
                            return "";
                        }
                        JSONArray playbills = dayObj.optJSONArray("item");
                        if (playbills == null || playbills.length() <= 0) {
                            return "";
                        }
                        JSONArray content = new JSONArray();
                        for (int i = 0; i < playbills.length(); i++) {
                            JSONObject programobj = new JSONObject();
                            JSONObject playObj = playbills.optJSONObject(i);
                            // An item missing text, begin or time_len is skipped.
                            if (playObj == null || !playObj.has("text") || !playObj.has("begin") || !playObj.has("time_len")) {
                                continue;
                            }
                            String title = playObj.optString("text");
                            String bt = playObj.optString("begin");
                            String playTime =  formatTime(bt);
                            // date and begin are joined and parsed as yyyyMMddHHmmss, so date must
                            // be yyyyMMdd and begin HHmmss. For example, a begin of "203000"
                            // supplies 20:30:00 on the given date.
                            long startTime = DateUtil.parseTime(date + bt, "yyyyMMddHHmmss");
                            // time_len counts seconds added to the start, e.g. "1800" adds 1800000
                            // ms. A non-numeric value makes Long.parseLong throw, and the catch
                            // empties the whole result.
                            long endTime = startTime + Long.parseLong(playObj.optString("time_len")) * 1000;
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
