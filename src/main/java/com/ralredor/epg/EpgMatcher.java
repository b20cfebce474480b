/*
 * Maps a channel URL to an EPG provider by its scheme prefix and returns one shared instance per
 * provider class. spiderForUrl tests the prefixes in a fixed order and passes the first matching
 * class to instantiateSpider. instantiateSpider looks the class name up in the static cache, and
 * on a miss it creates an instance and stores it. The lock on instantiateSpider covers both the
 * cache lookup and the store, so concurrent callers asking for the same class get the same object.
 */
package com.ralredor.epg;

import android.util.Log;

import com.ralredor.epg.util.StringUtil;
import com.ralredor.epg.provider.ApiKeySpider;
import com.ralredor.epg.provider.ChannelJsonSpider;
import com.ralredor.epg.provider.MgtvSpider;
import com.ralredor.epg.provider.StarSchinaEpgProvider;
import com.ralredor.epg.provider.TvsouEpgProvider;
import com.ralredor.epg.provider.XmlEpgProvider;

import java.util.HashMap;
import java.util.Map;

public class EpgMatcher {
    private static final String TAG = "EpgMatcher";

    /**
     * Prefixes are built from character codes by StringUtil.fromCodes. spiderForUrl compares each
     * one with startsWith, so a match is case-sensitive and must sit at the very start of the URL.
     */
    private static final String CHANNEL_JSON_PREFIX = StringUtil.fromCodes(99, 110, 116, 118, 58, 47, 47);
    private static final String TVSOU_PREFIX = StringUtil.fromCodes(116, 118, 115, 111, 117, 58, 47, 47);
    private static final String XML_EPG_PREFIX = StringUtil.fromCodes(116, 118, 109, 105, 110, 103, 58, 47, 47);
    private static final String STAR_SCHINA_PREFIX = StringUtil.fromCodes(112, 112, 116, 118, 58, 47, 47);
    private static final String API_KEY_PREFIX = StringUtil.fromCodes(105, 113, 105, 121, 105, 58, 47, 47);
    private static final String MGTV_PREFIX = StringUtil.fromCodes(109, 103, 116, 118, 108, 98, 58, 47, 47);

    /**
     * Keyed by class name. A plain HashMap, read and written only under instantiateSpider's lock.
     */
    private static Map<String, EpgProvider> spiderCache = new HashMap<>();

    /**
     * Static and synchronized, so the lookup, the reflective construction and the store run as one
     * step. Each provider class needs an accessible no-argument constructor for newInstance to
     * succeed.
     */
    private static synchronized EpgProvider instantiateSpider(Class<? extends EpgProvider> cls) {
        String name = cls.getName();
        EpgProvider spider = cachedSpider(name);
        if (spider == null) {
            try {
                // When construction throws, the exception is logged at info level and spider stays
                // null.
                spider = cls.newInstance();
            } catch (IllegalAccessException e) {
                Log.i(TAG, "", e);
            } catch (InstantiationException e) {
                Log.i(TAG, "", e);
            }
            cacheSpider(name, spider);
        }
        return spider;
    }
    /**
     * Returns null when no prefix matches. A URL that matches several prefixes gets the first one
     * in the order checked here. url must not be null, because startsWith is called on it
     * directly.
     */
    public static EpgProvider spiderForUrl(String url) {
        if(url.startsWith(CHANNEL_JSON_PREFIX)) {
            return instantiateSpider( ChannelJsonSpider.class);
        }
        if(url.startsWith(TVSOU_PREFIX)) {
            return instantiateSpider( TvsouEpgProvider.class);
        }
        if(url.startsWith(XML_EPG_PREFIX)) {
            return instantiateSpider( XmlEpgProvider.class);
        }
        if(url.startsWith(STAR_SCHINA_PREFIX)) {
            return instantiateSpider( StarSchinaEpgProvider.class);
        }
        if(url.startsWith(API_KEY_PREFIX)) {
            return instantiateSpider( ApiKeySpider.class);
        }
        if(url.startsWith(MGTV_PREFIX)) {
            return instantiateSpider( MgtvSpider.class);
        }
        return null;
    }

    private static void cacheSpider(String className, EpgProvider spider) {
        spiderCache.put(className, spider);
    }

    private static EpgProvider cachedSpider(String className) {
        return spiderCache.get(className);
    }
}
