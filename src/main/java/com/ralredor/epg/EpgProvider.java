package com.ralredor.epg;

import android.content.Context;

/**
 * One EPG service. EpgMatcher hands out an instance per channel URL scheme.
 */
public interface EpgProvider {

    /**
     * Returns one day (yyyyMMdd) of the channel's programmes as JSON text,
     * {"id": channelName, "content": [{"title", "playTime", "startTime", "endTime"}, ...]}, or ""
     * when there is none.
     */
    String getEpg(Context context, String channelName, String channelUrl, String date);
}
