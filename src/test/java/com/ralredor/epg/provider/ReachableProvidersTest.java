/*
 * Runs TvsouEpgProvider, StarSchinaEpgProvider and MgtvSpider against EpgServices, started once
 * for the class and closed after it. Each test first checks the provider's JSON for cctv1 on DAY
 * against three expected programmes, then its answers for an unknown channel and a bad date.
 * assertDayThenCached compares the stub's request count around a second call, which shows that the
 * repeated day came from EpgCache without a request. Expected times come from millis in the
 * default time zone, the zone the stub computes its lists in.
 */
package com.ralredor.epg.provider;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ralredor.epg.EpgProvider;
import com.ralredor.epg.stub.EpgServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;

/**
 * The three providers that send requests, served by the stand-in in stubs/ from
 * stubs/schedule.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class ReachableProvidersTest {
    private static final String DAY = "20261212";
    /**
     * Shared by all tests, so its request counter only grows; tests compare counts before and
     * after a call, never absolute values.
     */
    private static EpgServices stub;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStub() throws Exception {
        stub = EpgServices.start();
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.close();
    }

    private static long millis(String dayTime) throws Exception {
        // Reads twelve digits, DAY followed by HHmm, as local time in milliseconds, the form
        // startTime and endTime must hold.
        return new SimpleDateFormat("yyyyMMddHHmm").parse(dayTime).getTime();
    }

    private static void assertProgramme(JSONObject programme, String title, String start, String end) throws Exception {
        assertEquals(title, programme.getString("title"));
        // Characters 8 and 9 are the hour and the rest the minutes, so a start ending in "0600"
        // must give playTime "06:00".
        assertEquals(start.substring(8, 10) + ":" + start.substring(10), programme.getString("playTime"));
        assertEquals(millis(start), programme.getLong("startTime"));
        assertEquals(millis(end), programme.getLong("endTime"));
    }

    /**
     * cctv1's day as the schedule gives it, then the same day again from EpgCache without a request.
     */
    private void assertDayThenCached(EpgProvider provider) throws Exception {
        String day = provider.getEpg(context, "cctv1", "epg://cctv1", DAY);
        JSONObject json = new JSONObject(day);
        assertEquals("cctv1", json.getString("id"));
        JSONArray content = json.getJSONArray("content");
        assertEquals(3, content.length());
        assertProgramme(content.getJSONObject(0), "Morning News", "202612120600", "202612120700");
        assertProgramme(content.getJSONObject(1), "Nature Documentary", "202612120700", "202612120830");
        // This programme runs past midnight, so its endTime must fall on the following day.
        assertProgramme(content.getJSONObject(2), "Late Film", "202612122330", "202612130030");
        int requests = stub.requests();
        // The same text must come back while the request count stays the same.
        assertEquals(day, provider.getEpg(context, "cctv1", "epg://cctv1", DAY));
        assertEquals(requests, stub.requests());
    }

    @Test
    public void tvsouGivesTheDayEmptyContentForAnUnknownChannelAndNothingForAnErrorPage() throws Exception {
        TvsouEpgProvider tvsou = new TvsouEpgProvider();
        assertDayThenCached(tvsou);
        JSONObject unknown = new JSONObject(tvsou.getEpg(context, "none", "epg://none", DAY));
        assertEquals(0, unknown.getJSONArray("content").length());
        // the service answers a date that is not yyyyMMdd with an HTML page
        assertEquals("", tvsou.getEpg(context, "cctv1", "epg://cctv1", "2026-12-12"));
    }

    @Test
    public void starSchinaGivesTheDayAndNothingForAnUnknownChannelOrADayWithoutEpg() throws Exception {
        StarSchinaEpgProvider starSchina = new StarSchinaEpgProvider();
        assertDayThenCached(starSchina);
        // Unlike Tvsou, an unknown channel here gives "" instead of empty content.
        assertEquals("", starSchina.getEpg(context, "none", "epg://none", DAY));
        // 20261232 does not read as a date, so the stub sends cctv5 without epg and the provider
        // must give "".
        assertEquals("", starSchina.getEpg(context, "cctv5", "epg://cctv5", "20261232"));
    }

    @Test
    public void mgtvGivesTheDayAndNothingForAnUnknownChannelOrInvalidDate() throws Exception {
        MgtvSpider mgtv = new MgtvSpider();
        assertDayThenCached(mgtv);
        assertEquals("", mgtv.getEpg(context, "none", "epg://none", DAY));
        // Counted after the unknown-channel call, so both bad dates below must be turned away
        // before any request is sent.
        int requests = stub.requests();
        assertEquals("", mgtv.getEpg(context, "cctv5", "epg://cctv5", "20261232"));
        assertEquals("", mgtv.getEpg(context, "cctv5", "epg://cctv5", "2026-12-12"));
        assertEquals(requests, stub.requests());
    }
}
