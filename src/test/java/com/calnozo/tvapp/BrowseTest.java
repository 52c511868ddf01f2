package com.calnozo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Before public void setUp() throws Exception { Env.subscribe(); }

    static BrowseActivity open(String site, String query) {
        Intent it = new Intent(Env.ctx(), BrowseActivity.class).putExtra("site", site);
        if (query != null) it.putExtra("query", query);
        return Robolectric.buildActivity(BrowseActivity.class, it).setup().get();
    }

    static List<String> names(List<?> xs) {
        List<String> out = new ArrayList<>();
        for (Object x : xs) out.add(x instanceof Item ? ((Item) x).name : ((Cms.Cat) x).name);
        return out;
    }

    @Test public void browsesACmsSitePageByPage() throws Exception {
        BrowseActivity a = open("local_cms", null);
        Env.until(() -> !a.loading && a.items.size() > 0);
        assertEquals(List.of("最新", "动作片", "喜剧片", "国产剧"), names(a.cats));
        Env.until(() -> Images.CACHE.get(Env.base + "/poster.png") != null);
        a.itemList.setSelection(a.items.size() - 1);
        Env.until(() -> Env.text(a.status).endsWith("到底了"));
        assertEquals("8 部 · 到底了", Env.text(a.status));
        assertEquals(2, a.page);
        assertEquals("海港往事", a.items.get(0).name);

        a.catList.performItemClick(null, 1, 1);
        Env.until(() -> Env.text(a.status).endsWith("到底了"));
        assertEquals(List.of("雪域追踪", "夜行快车", "海上拦截", "沙漠孤城"), names(a.items));

        a.catList.performItemClick(null, 2, 2);
        Thread.sleep(200); // its page is on its way, and not yet shown
        a.catList.performItemClick(null, 3, 3);
        Env.until(() -> Env.text(a.status).endsWith("到底了"));
        assertEquals(List.of("海港往事", "山城日记"), names(a.items));
    }

    @Test public void aRowReusedForAnItemWithNoPosterKeepsThePlaceholder() throws Exception {
        ImageView v = new ImageView(Env.ctx());
        String url = Env.base + "/poster.png?late";
        Images.load(url, v, 74, 100);
        Images.load("", v, 74, 100);
        Env.until(() -> Images.CACHE.get(url) != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.R.drawable.ic_media_play, shadowOf(v.getDrawable()).getCreatedFromResId());
    }

        @Test public void searchesOneSite() throws Exception {
        BrowseActivity a = open("local_cms", "海");
        Env.until(() -> Env.text(a.status).endsWith("个结果"));
        assertEquals(List.of("海港往事", "海上拦截"), names(a.items));
    }

    @Test public void browsesASpiderSite() throws Exception {
        BrowseActivity a = open("csp_Local", null);
        Env.until(() -> !a.loading && a.items.size() > 0);
        assertEquals(List.of("纪录片", "动画"), names(a.cats));
        a.itemList.setSelection(a.items.size() - 1);
        Env.until(() -> Env.text(a.status).endsWith("到底了"));
        assertEquals(List.of("海洋深处", "高原四季", "城市夜色", "森林之歌"), names(a.items));
    }

    @Test public void spiderErrorsShowInTheStatusLine() throws Exception {
        List<Site> sites = Store.sites(Env.ctx());
        String[][] bad = {{"nojar", "csp_Local", "", "配置里没给 spider 的 jar 地址"},
                {"tiny", "csp_Local", Env.base + "/tvbox.json", "jar 下载失败：返回 200，只有 "},
                {"noclass", "csp_Nope", Env.base + "/spider.jar", "加载 com.github.catvod.spider.Nope 失败：ClassNotFoundException"},
                {"pinned", "csp_Local", Env.base + "/spider.jar;md5;0123456789abcdef0123456789abcdef", "jar 下载失败：jar 的 md5 对不上"}};
        for (String[] b : bad) {
            Site s = new Site();
            s.key = b[0]; s.api = b[1]; s.jar = b[2];
            sites.add(s);
        }
        Store.save(Env.ctx(), sites, "");
        for (String[] b : bad) {
            BrowseActivity a = open(b[0], null);
            Env.until(() -> Env.text(a.status).startsWith("出错："));
            assertTrue(Env.text(a.status), Env.text(a.status).startsWith("出错：" + b[3]));
        }
    }
}
