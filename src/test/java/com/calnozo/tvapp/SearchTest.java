package com.calnozo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Before public void setUp() throws Exception { Env.subscribe(); }

    static SearchActivity open(boolean pan) {
        Intent it = new Intent(Env.ctx(), SearchActivity.class).putExtra("pan", pan);
        return Robolectric.buildActivity(SearchActivity.class, it).setup().get();
    }

    static void enter(SearchActivity a, String text) {
        a.input.setText(text);
        a.input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test public void searchesAllSitesAndMergesOnePerSiteAndId() throws Exception {
        List<Site> sites = Store.sites(Env.ctx());
        sites.add(sites.get(0));
        Store.save(Env.ctx(), sites, Store.spider(Env.ctx()));
        SearchActivity a = open(false);
        enter(a, "海");
        assertEquals("正在问 3 个源…", Env.text(a.status));
        Env.until(() -> a.pending == 0);
        assertEquals("3 个结果 · 还有 0 个源在找", Env.text(a.status));
        assertEquals(Set.of("海港往事", "海上拦截", "海洋深处"), new HashSet<>(BrowseTest.names(a.items)));
        a.list.performItemClick(null, 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(a.items.get(0).siteKey, next.getStringExtra("site"));
        assertEquals(a.items.get(0).id, next.getStringExtra("id"));

        enter(a, "没有这部");
        Env.until(() -> a.pending == 0);
        assertEquals("哪个源都没搜到，换个片名试试", Env.text(a.status));
    }

    @Test public void typingSearchesAfterAPauseAndAsksAtMost14Sites() throws Exception {
        List<Site> sites = Store.sites(Env.ctx());
        for (int i = 0; i < 15; i++) {
            Site s = Site.from(sites.get(0).toJson());
            s.key = "copy" + i;
            sites.add(s);
        }
        Store.save(Env.ctx(), sites, Store.spider(Env.ctx()));
        SearchActivity a = open(false);
        a.input.setText("海");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("输入片名后按遥控器确定键", Env.text(a.status));
        a.input.setText("海港");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("输入片名后按遥控器确定键", Env.text(a.status));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Env.until(() -> a.pending == 0);
        assertEquals(13, a.items.size()); // the CMS site and 12 copies of the first 14 sites have 海港往事
    }

    @Test public void aNewSearchDropsTheLateAnswersOfTheLastOne() throws Exception {
        SearchActivity a = open(false);
        enter(a, "海");
        enter(a, "沙漠");
        Env.until(() -> a.pending == 0);
        assertEquals("1 个结果 · 还有 0 个源在找", Env.text(a.status));
        assertEquals(List.of("沙漠孤城"), BrowseTest.names(a.items));

        SearchActivity p = open(true);
        enter(p, "115");
        enter(p, "集");
        Env.until(() -> Env.text(p.status).endsWith("个结果"));
        Thread.sleep(300); // room for the first search's answer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(List.of("第01集", "第02集", "第03集"), BrowseTest.names(p.items));
    }

    @Test public void searchesThePanAndPlaysAResult() throws Exception {
        SearchActivity a = open(true);
        enter(a, "集");
        Env.until(() -> Env.text(a.status).endsWith("个结果"));
        assertEquals("第01集", a.items.get(0).name);
        assertEquals(3, a.items.size());
        a.list.performItemClick(null, 1, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PanApi.stream(a, "/115影视/示例剧/第02集.mp4"), next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("pan", false));
    }
}
