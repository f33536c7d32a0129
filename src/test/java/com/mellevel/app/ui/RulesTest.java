/*
 * Unit-tests the static helpers behind the football and feed tabs: SportFragment's live and
 * upcoming rules, its countdown and kickoff time, and FeedFragment's post time. Each check reads
 * the clock fresh.
 */
package com.mellevel.app.ui;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the feed and football tabs rest on: which matches are live or upcoming, the countdown, post times. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Epoch seconds, the unit of the ts values passed to SportFragment.
     */
    private static long now() { return System.currentTimeMillis() / 1000; }

    @Test public void liveAndUpcomingMatches() throws Exception {
        assertTrue(SportFragment.isLive("inplay_2nd"));
        assertTrue(SportFragment.isLive("HT"));
        assertFalse(SportFragment.isLive("FT"));
        assertFalse(SportFragment.isLive(null));
        // A not-started match is still upcoming 5 hours after kickoff but not 7, so the cutoff
        // lies between. Without a ts, or with status FT, a match is never upcoming.
        assertTrue(SportFragment.isUpcoming(new JSONObject().put("status", "NS").put("ts", now() - 5 * 3600)));
        assertFalse(SportFragment.isUpcoming(new JSONObject().put("status", "NS").put("ts", now() - 7 * 3600)));
        assertTrue(SportFragment.isUpcoming(new JSONObject().put("status", "").put("ts", now() + 60)));
        assertFalse(SportFragment.isUpcoming(new JSONObject().put("status", "NS")));
        assertFalse(SportFragment.isUpcoming(new JSONObject().put("status", "FT").put("ts", now() + 60)));
    }

    @Test public void countdownAndKickoffTime() {
        // 3725 s is 1 h 2 min 5 s, giving "01:02:05"; only seven characters are compared in case a
        // second passes. At 125 s the hour part is dropped, giving "02:05" or "02:04".
        assertEquals("01:02:0", SportFragment.countdown(now() + 3725).substring(0, 7));
        assertTrue(SportFragment.countdown(now() + 125).matches("02:0[45]"));
        // A past kickoff gives the starting-soon text, and a ts of 0 gives the placeholder.
        assertEquals("กำลังจะเริ่ม", SportFragment.countdown(now() - 10));
        assertEquals("--:--:--", SportFragment.countdown(0));
        assertEquals("07:00", SportFragment.time(0 + 1)); // 1970-01-01 00:00:01 UTC is 07:00 in Bangkok
        // A ts of 0 counts as unknown and gives an empty time.
        assertEquals("", SportFragment.time(0));
    }

    @Test public void postTimeIsMonthDayHourMinute() {
        // A full timestamp becomes month/day hour:minute; a date alone or null gives an empty
        // string.
        assertEquals("03/01 12:34", FeedFragment.fmt("2024-03-01 12:34:56"));
        assertEquals("", FeedFragment.fmt("2024-03-01"));
        assertEquals("", FeedFragment.fmt(null));
    }
}
