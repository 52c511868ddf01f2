package com.calnozo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DetailPlayTest {
    static final String EP = "/api/pan/stream?path=/115影视/示例剧/第0";

    @Before public void setUp() throws Exception { Env.subscribe(); }

    static DetailActivity detail(String site, String id) throws Exception {
        Intent it = new Intent(Env.ctx(), DetailActivity.class).putExtra("site", site).putExtra("id", id);
        DetailActivity a = Robolectric.buildActivity(DetailActivity.class, it).setup().get();
        Env.until(() -> !a.shown.isEmpty());
        return a;
    }

    /** Starts PlayActivity with the extras that DetailActivity gives, as the host shows its surface. */
    static PlayActivity play(String site, String line, String epid, String media) throws Exception {
        if (media != null) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Urls.fix(media)), new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
        Intent it = new Intent(Env.ctx(), PlayActivity.class).putExtra("site", site).putExtra("line", line)
                .putExtra("epid", epid).putExtra("name", "片名").putExtra("ep", "第1集");
        PlayActivity a = Robolectric.buildActivity(PlayActivity.class, it).setup().get();
        a.surfaceCreated(a.holder);
        return a;
    }

    @Test public void cmsDetailPicksTheBestLineAndOpensAnEpisode() throws Exception {
        DetailActivity a = detail("local_cms", "101");
        assertEquals("更新至3集 · 2024 · 大陆 · 本地影库\n渔村少年在海港长大的故事。", Env.text(a.info));
        assertEquals(1, a.line);
        assertEquals("第 2 线路 · 3 集 · 选一集开始", Env.text(a.status));
        Env.find(a.lineBar, "线路甲 · 2 集").performClick();
        assertEquals("第 1 线路 · 2 集 · 选一集开始", Env.text(a.status));
        a.grid.performItemClick(null, 1, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("local_cms", next.getStringExtra("site"));
        assertEquals("线路甲", next.getStringExtra("line"));
        assertEquals(Env.base + EP + "2集.mp4", next.getStringExtra("epid"));
        assertEquals("海港往事", next.getStringExtra("name"));
        assertEquals("第2集", next.getStringExtra("ep"));
    }

    @Test public void spiderDetailGivesItsLines() throws Exception {
        DetailActivity a = detail("csp_Local", "s1");
        assertEquals(0, a.line);
        assertTrue(Env.find(a.lineBar, "网页 · 1 集") != null);
        assertEquals("第 1 线路 · 2 集 · 选一集开始", Env.text(a.status));
    }

    @Test public void playsACmsEpisodeWithTheRemote() throws Exception {
        String url = Env.base + EP + "1集.mp4";
        PlayActivity a = play("local_cms", "线路乙", url, url);
        Env.until(() -> Env.text(a.status).equals("播放中"));
        assertEquals("00:00 / 01:30", Env.text(a.clock));
        Env.find(a.controls, "播放/暂停").performClick();
        assertEquals("已暂停", Env.text(a.status));
        int at = a.mp.getCurrentPosition();
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("快进 10 秒", Env.text(a.status));
        Env.until(() -> a.mp.getCurrentPosition() == at + 10000);
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("快退 10 秒", Env.text(a.status));
        Env.until(() -> a.mp.getCurrentPosition() == at);
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("播放中", Env.text(a.status));
        Env.find(a.controls, "用外部播放器").performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        Env.find(a.controls, "返回").performClick();
        assertTrue(a.isFinishing());
    }

    @Test public void playsWhatTheSpiderAnswers() throws Exception {
        String url = Env.base + "/api/pan/stream?path=/阿里分享/纪录片.mp4";
        PlayActivity ok = play("csp_Local", "直连", url, url);
        Env.until(() -> Env.text(ok.status).equals("播放中"));
        PlayActivity page = play("csp_Local", "网页", Env.base + "/page/s1-1.html", null);
        Env.until(() -> !page.failMsg.isEmpty());
        assertEquals("这条线路要嗅探解析（parse=1），本版还不支持", Env.text(page.status));
        PlayActivity none = play("csp_Local", "直连", Env.base + "/page/unknown.mp4", null);
        Env.until(() -> !none.failMsg.isEmpty());
        assertEquals("蜘蛛返回的地址是空的", Env.text(none.status));
    }
}
