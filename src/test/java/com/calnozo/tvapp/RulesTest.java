package com.calnozo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    static Cms.Cat cat(String id, String pid) {
        Cms.Cat c = new Cms.Cat();
        c.id = id; c.name = id; c.pid = pid;
        return c;
    }

    static List<Episode> eps(String... urls) {
        List<Episode> out = new ArrayList<>();
        for (String u : urls) out.add(new Episode("e", u));
        return out;
    }

    @Test public void parsePlaysKeepsHttpEpisodesAndNamesLines() {
        Detail d = new Detail();
        Cms.parsePlays("A$$$B$$$", "第1集$http://a/1#x$ftp://x#http://a/2$$$x$rtmp://no$$$名$字$http://c/1", d);
        assertEquals(List.of("A", "线路2"), d.froms);
        assertEquals(2, d.eps.get(0).size());
        assertEquals("第2集", d.eps.get(0).get(1).name);
        assertEquals("http://a/2", d.eps.get(0).get(1).url);
        assertEquals("名$字", d.eps.get(1).get(0).name);
    }

    @Test public void bestLinePrefersM3u8ThenMoreEpisodes() {
        Detail d = new Detail();
        d.eps.add(eps("http://a/1.mp4", "http://a/2.mp4"));
        d.eps.add(eps("http://b/1.m3u8"));
        d.eps.add(eps());
        assertEquals(1, d.bestLine());
        d.eps.get(0).add(new Episode("e", "http://a/3.mp4"));
        assertEquals(0, d.bestLine());
        assertEquals(0, new Detail().bestLine());
    }

    @Test public void leavesDropParentsThatHaveChildren() {
        List<String> ids = new ArrayList<>();
        for (Cms.Cat c : Source.leaves(List.of(cat("1", "0"), cat("6", "1"), cat("7", "1"), cat("2", "0")))) ids.add(c.id);
        assertEquals(List.of("6", "7", "2"), ids);
        assertEquals(2, Source.leaves(List.of(cat("1", ""), cat("2", "0"))).size());
    }

    @Test public void siteFromReadsFlagsAndSpiderClass() throws Exception {
        Site s = Site.from(new JSONObject("{\"key\":\"k\",\"api\":\"csp_a.b.Foo\",\"searchable\":0,\"quick\":1,\"quickSearch\":0}"));
        assertEquals("k", s.name);
        assertFalse(s.searchable);
        assertFalse(s.quick);
        assertEquals("a.b.Foo", s.spiderClass());
        Site t = Site.from(new JSONObject("{\"key\":\"k\",\"api\":\"csp_Foo\"}"));
        assertTrue(t.searchable);
        assertEquals("com.github.catvod.spider.Foo", t.spiderClass());
        assertEquals("", Site.from(new JSONObject("{\"api\":\"http://x\"}")).spiderClass());
    }

    @Test public void urlsFixHostJoinAndCleanJar() {
        assertEquals("http://xn--tiq422d.cn:8080/%E8%B7%AF%20%E5%BE%84?a=%", Urls.fix(" 主机.cn:8080/路 径?a=% "));
        assertEquals("example.com", Urls.host("https://www.Example.com:8/x"));
        assertEquals("http://h/a/c/d.jar", Urls.join("http://h/a/b.json", "./c/././d.jar"));
        assertEquals("http://h:1/x", Urls.join("http://h:1/a/b.json", "/x"));
        assertEquals("http://h/x", Urls.join("http://h", "x"));
        assertEquals("https://o/y", Urls.join("http://h/a", "https://o/y"));
        assertEquals("https://cdn.o/y", Urls.join("https://h/a/b.json", "//cdn.o/y"));
        assertEquals("./a.jar", Urls.cleanJar(" ./a.jar;md5;x"));
    }

    @Test public void httpTextFallsBackToGbk() {
        byte[] gbk = "电视影库".getBytes(Charset.forName("GBK"));
        assertEquals("电视影库", Http.text(gbk, "text/plain"));
        assertEquals("电视影库", Http.text(gbk, "text/html; charset=\"gbk\"; x=1"));
        assertEquals("电视影库", Http.text(gbk, "text/html; charset=nope"));
        assertEquals("电视影库", Http.text("电视影库".getBytes(Charset.forName("UTF-8")), null));
    }
}
