package com.ralredor.epg.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ralredor.epg.EpgMatcher;
import com.ralredor.epg.EpgProvider;
import com.ralredor.epg.util.EpgCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs whose prefixes, request URLs or key stay hidden (the stand-ins StringUtil.fromCodes
 * and StringCipher.decrypt decode nothing): what of them runs without a request.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenStringProvidersTest {
    /**
     * The exact text each provider must hand back from the cache.
     */
    private static final String DAY = "{\"id\":\"cctv1\",\"content\":[{\"title\":\"News\",\"playTime\":\"06:00\","
            + "\"startTime\":1765490400000,\"endTime\":1765494000000}]}";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void matcherFindsNoProvider() {
        assertNull(EpgMatcher.spiderForUrl("epg://cctv1"));
    }

    @Test
    public void storedDayComesBackAndAnyOtherDayIsEmpty() {
        // Only this channel and day are stored, so the next day, 20261213, must come back "" from
        // every provider.
        EpgCache.put(context, DAY, "cctv1", "20261212");
        for (EpgProvider provider : new EpgProvider[]{new ChannelJsonSpider(), new XmlEpgProvider(), new ApiKeySpider()}) {
            assertEquals(DAY, provider.getEpg(context, "cctv1", "epg://cctv1", "20261212"));
            assertEquals("", provider.getEpg(context, "cctv1", "epg://cctv1", "20261213"));
        }
    }

    @Test
    public void apiKeyGivesNothingForAnInvalidDate() {
        // The entry is stored under the dashed key, yet the test expects "", so the invalid date
        // outweighs the cached text.
        EpgCache.put(context, DAY, "cctv1", "2026-12-12");
        assertEquals("", new ApiKeySpider().getEpg(context, "cctv1", "epg://cctv1", "2026-12-12"));
    }
}
