/*
 * Calls PlaylistParser directly to check names, groups, URLs and headers taken from M3U
 * attributes, #EXTVLCOPT lines and |-suffixes, the 20000-channel cap, and the playable and
 * freePlayable rules.
 */
package com.nornelia.catv.android;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;
import org.junit.Test;

public class PlaylistParserTest {
    @Test public void namesHeadersAndCarryOver() {
        List<PlaylistParser.Channel> c = PlaylistParser.parse("#EXTINF:-1 group-title=\"新,闻\" http-referrer=\"R\",A, B\nhttp://h/a,b\n"
                + "#EXTINF:-1 tvg-name=\"T\" http-header=\"Referer=R2\"\n#EXTVLCOPT:http-user-agent=U\nftp://no\nhttp://h/2|User-Agent=U%202&Cookie=x\n", "");
        assertEquals("A, B", c.get(0).name); assertEquals("新,闻", c.get(0).group); assertEquals("http://h/a,b", c.get(0).url);
        assertEquals(Map.of("Referer", "R"), c.get(0).headers);
        // The pipe suffix is percent-decoded, turning U%202 into "U 2", and its User-Agent
        // replaces the U from #EXTVLCOPT.
        assertEquals("T", c.get(1).name); assertEquals(Map.of("User-Agent", "U 2", "Referer", "R2"), c.get(1).headers);
        String many = "http://h/x\n".repeat(20000);
        // Exactly 20000 entries parse; one more throws IllegalArgumentException.
        assertEquals(20000, PlaylistParser.parse(many, "").size());
        assertThrows(IllegalArgumentException.class, () -> PlaylistParser.parse(many + "http://h/x", ""));
    }

    @Test public void playableAndFreeTier() {
        assertTrue(PlaylistParser.playable(" HTTPS://h/a "));
        // A URL with user info is refused, and so is a file URL.
        assertFalse(PlaylistParser.playable("http://u:p@h/a"));
        assertFalse(PlaylistParser.playable("file:///a.m3u"));
        // Project 2 without VIP is locked at channel 50, project 3 is locked from channel 0, and
        // VIP lifts both limits.
        assertFalse(PlaylistParser.freePlayable(2, 50, false));
        assertFalse(PlaylistParser.freePlayable(3, 0, false));
        assertTrue(PlaylistParser.freePlayable(3, 50, true));
    }
}
