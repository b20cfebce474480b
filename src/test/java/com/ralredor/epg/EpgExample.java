package com.ralredor.epg;

import android.content.Context;

import com.ralredor.epg.provider.MgtvSpider;
import com.ralredor.epg.provider.StarSchinaEpgProvider;
import com.ralredor.epg.provider.TvsouEpgProvider;
import com.ralredor.epg.stub.EpgServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, hosted by Robolectric and kept out of the test run by its name: prints one
 * day of a channel through the three reachable providers, served by the stand-in in stubs/.
 * -Depg.channel (default cctv1), -Depg.date (yyyyMMdd, default 20261212), -Depg.schedule (a
 * schedule file, default stubs/schedule.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class EpgExample {

    @Test
    public void printDay() throws Exception {
        String channel = System.getProperty("epg.channel", "cctv1");
        String date = System.getProperty("epg.date", "20261212");
        Context context = RuntimeEnvironment.getApplication();
        // The stub must start before any provider runs, since start() is what points https
        // requests at it.
        try (EpgServices stub = EpgServices.start()) {
            for (EpgProvider provider : new EpgProvider[]{new TvsouEpgProvider(), new StarSchinaEpgProvider(), new MgtvSpider()}) {
                System.out.println(provider.getClass().getSimpleName() + ", " + channel + ", " + date + ":");
                String day = provider.getEpg(context, channel, "epg://" + channel, date);
                // An empty answer means no day, so only the heading line is printed.
                JSONArray content = day.isEmpty() ? new JSONArray() : new JSONObject(day).getJSONArray("content");
                for (int i = 0; i < content.length(); i++) {
                    JSONObject programme = content.getJSONObject(i);
                    // endTime is in milliseconds, so type 1 turns it into the same HH:mm form as
                    // playTime.
                    System.out.println("  " + programme.getString("playTime") + "-" + DateUtil.formatTime(1, programme.getLong("endTime"))
                            + "  " + programme.getString("title"));
                }
            }
        }
    }
}
