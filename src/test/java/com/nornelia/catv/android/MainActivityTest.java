/*
 * Drives MainActivity under Robolectric against a local HTTP server started once for the class.
 * load types an address, clicks the button and pumps the main looper until the loading message
 * changes; play clicks a list row and returns the status text. The tests cover launcher wiring,
 * loading and playing with parsed headers, the free-tier locks across project indexes, local files
 * and refusals, and the payment callback turning VIP on. Project indexes live in
 * SharedPreferences, so a second activity in the same test sees the same indexes.
 */
package com.nornelia.catv.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.nornelia.catv.android.tv.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelpay.PayResp;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static String base;

    // *.m3u8 is an HLS stream, *.html a web page, anything else a list of 60 channels.
    @BeforeClass public static void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            // Length 0 makes the server send a chunked body, so its size need not be known in
            // advance.
            x.sendResponseHeaders(200, 0);
            // The default body is one #EXTINF entry with URL 1 and a Referer suffix, then 59 lines
            // "n", giving 60 channels; relative URLs resolve against the list address, so the
            // first plays base + "1".
            x.getResponseBody().write((p.endsWith(".m3u8") ? "#EXT-X-ENDLIST" : p.endsWith(".html") ? "<html>"
                    : "#EXTINF:-1 group-title=\"央视\" http-user-agent=\"U\",CCTV\n1|Referer=R\n" + "n\n".repeat(59)).getBytes("UTF-8"));
            x.close();
        });
        s.start();
        base = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static String load(MainActivity a, String address) throws Exception {
        a.address.setText(address);
        ((android.view.ViewGroup) a.address.getParent()).getChildAt(1).performClick();
        // Waits up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round so
        // the loader thread's runOnUiThread post runs.
        for (int i = 0; i < 500 && msg(a).equals("正在加载…"); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        return msg(a);
    }

    static String msg(MainActivity a) { return a.message.getText().toString(); }

    /**
     * A null view still reaches the item click listener, which plays channels.get(i).
     */
    static String play(MainActivity a, int i) { a.list.performItemClick(null, i, i); return msg(a); }

    @Test public void startsFromLauncherWithNameIconBannerAndTheme() {
        MainActivity a = start();
        for (String c : new String[] {Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER})
            assertEquals(MainActivity.class.getName(), a.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(c).setPackage(a.getPackageName()), 0).activityInfo.name);
        assertEquals("电视直播", a.getTitle());
        assertEquals(R.mipmap.ic_launcher, a.getApplicationInfo().icon);
        assertEquals(R.drawable.tv_banner, a.getApplicationInfo().banner);
        assertEquals(R.style.AppTheme, a.getApplicationInfo().theme);
    }

    @Test public void loadsListsPlaysWithHeadersAndLocksPastTheFreeTier() throws Exception {
        MainActivity a = start();
        // The first address loaded in a fresh test becomes project 0.
        assertEquals("已加载 60 个频道", load(a, base + "l"));
        assertEquals("央视 · CCTV", a.list.getAdapter().getItem(0));
        assertEquals("正在播放：CCTV", play(a, 0));
        assertEquals(base + "1", ReflectionHelpers.getField(a.video, "mUri").toString());
        assertEquals(Map.of("User-Agent", "U", "Referer", "R"), ReflectionHelpers.getField(a.video, "mHeaders"));
        assertTrue(a.video.isPlaying());
        // Position 50 is the 51st channel, one past the 50 free channels per list.
        assertEquals("免费版每个列表只能播放前 50 个频道，请开通 VIP", play(a, 50));
        // Addresses 2, 3 and 4 become projects 1, 2 and 3; project 3 is above 2, so even channel 0
        // is locked.
        for (int i = 2; i <= 4; i++) load(a, base + i);
        assertEquals("免费版只能播放前 3 个频道列表，请开通 VIP", play(a, 0));
        // The new activity reads the same preferences, so base + 4 is still project 3 and base +
        // "l" is still project 0.
        a = start();
        load(a, base + 4);
        assertTrue(play(a, 0).startsWith("免费版只能"));
        load(a, base + "l");
        assertEquals("正在播放：CCTV", play(a, 0));
        // A single HLS stream URL shows up as one channel in the 网络 group.
        load(a, base + "live.m3u8");
        assertEquals("网络 · 网络直播", a.list.getAdapter().getItem(0));
    }

    @Test public void localListsAndRefusals() throws Exception {
        MainActivity a = start();
        File txt = File.createTempFile("lst", ".txt"), hls = File.createTempFile("lst", ".m3u8");
        // A line ending in #genre# sets the group for the name,url line after it, shown as "卫视 ·
        // 湖南".
        Files.writeString(txt.toPath(), "卫视,#genre#\n湖南,http://h/hn\n");
        Files.writeString(hls.toPath(), "#EXT-X-ENDLIST");
        load(a, txt.toURI().toString());
        assertEquals("卫视 · 湖南", a.list.getAdapter().getItem(0));
        // An HTML response raises IllegalArgumentException, whose own message is shown, and the
        // list is emptied.
        assertTrue(load(a, base + "p.html").startsWith("链接返回网页"));
        assertEquals(0, a.list.getAdapter().getCount());
        assertTrue(load(a, hls.getPath()).startsWith("本地 HLS"));
        // A missing file fails with a different exception, so the generic 无法读取列表 prefix is used.
        assertTrue(load(a, txt.getPath() + "x").startsWith("无法读取列表"));
        Files.writeString(txt.toPath(), "");
        assertTrue(load(a, txt.getPath()).startsWith("列表没有有效频道"));
    }

    @Test public void paymentCallbackVerifiesOrderAndPaidOrderTurnsVipOn() throws Exception {
        WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        // The activity is expected to finish right after setup; any PayResp then starts
        // MainActivity with CLEAR_TOP and SINGLE_TOP so an existing instance is reused.
        assertTrue(wx.isFinishing());
        wx.onResp(new PayResp());
        Intent paid = shadowOf(wx).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, paid.getFlags());
        assertEquals("未查询到支付，VIP 未开通", msg(Robolectric.buildActivity(MainActivity.class, paid).setup().get()));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        load(c.get(), base + "l");
        // Before markPaid, the verify intent leaves vip off, so position 50 stays locked.
        c.newIntent(paid);
        assertTrue(play(c.get(), 50).startsWith("免费版每个"));
        OrderServer.markPaid();
        // After markPaid, delivering the same intent to the running activity turns VIP on, and
        // position 50 plays.
        c.newIntent(paid);
        assertEquals("支付成功，已开通 VIP", msg(c.get()));
        assertEquals("正在播放：频道 51", play(c.get(), 50));
    }
}
