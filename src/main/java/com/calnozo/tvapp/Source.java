/*
 * Routes each operation for a Site either to Cms for direct sites or to SpiderEngine for spider
 * sites. List, search and detail fall back to the spider when Cms gives nothing. Spider replies
 * are JSON text read through json, which yields null for anything that is not an object.
 * SpiderEngine.open is called on every operation, and search, detail and list results from the
 * spider path are stamped with the site's key and name.
 */
package com.calnozo.tvapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 源调度。按这条源的种类自动走对的路：
 *  - 蜘蛛源 → Spider
 *  - 采集站 → Cms（列表、搜索、详情失败了再问蜘蛛）
 */
public final class Source {

    /**
     * Result of play. ok is set only with a non-empty url, and msg explains the failure otherwise.
     */
    public static class Play {
        public boolean ok;
        public boolean needParse; // 这条线路要嗅探解析（parse=1），本版不支持
        public String url = "";
        public String msg = "";
        public String header = ""; // JSON 文本
    }

    /** 分类列表 */
    public static List<Cms.Cat> cats(Context ctx, Site s, String jar) {
        if (!s.isSpider()) {
            List<Cms.Cat> c = leaves(Cms.cats(s));
            if (!c.isEmpty()) {
                Cms.Cat all = new Cms.Cat(); all.id = ""; all.name = "最新";
                c.add(0, all);
                return c;
            }
        } else {
            SpiderEngine.Inst inst = SpiderEngine.open(ctx, s, jar);
            if (!inst.ok) throw new RuntimeException(inst.err);
            String home = SpiderEngine.home(inst, true);
            if (home == null || home.trim().isEmpty()) {
                throw new RuntimeException(inst.err.isEmpty()
                        ? "蜘蛛没返回内容（这类源常要外网，或者要它自己的配置）"
                        : inst.err);
            }
            JSONObject o = json(home);
            if (o != null) {
                JSONArray arr = o.optJSONArray("class");
                // Both "class" and "classes" are accepted.
                if (arr == null) arr = o.optJSONArray("classes");
                if (arr != null) {
                    List<Cms.Cat> out = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject c = arr.optJSONObject(i);
                        if (c == null) continue;
                        Cms.Cat cat = new Cms.Cat();
                        // Entries are read as type_id/type_name or id/name, and an entry with no
                        // name is dropped.
                        cat.id = c.optString("type_id", c.optString("id", ""));
                        cat.name = c.optString("type_name", c.optString("name", ""));
                        if (!cat.name.isEmpty()) out.add(cat);
                    }
                    if (!out.isEmpty()) return out;
                }
            }
        }
        // 没拿到分类清单时至少给一个「最新」，不让用户面对空白
        List<Cms.Cat> one = new ArrayList<>();
        Cms.Cat all = new Cms.Cat(); all.id = ""; all.name = "最新";
        one.add(all);
        return one;
    }

    /** 采集站多级分类：优先保留叶子分类。 */
    static List<Cms.Cat> leaves(List<Cms.Cat> all) {
        if (all == null || all.isEmpty()) return new ArrayList<>();
        Set<String> hasChild = new HashSet<>();
        for (Cms.Cat c : all) {
            if (c.pid != null && !c.pid.isEmpty() && !"0".equals(c.pid)) hasChild.add(c.pid);
        }
        if (hasChild.isEmpty()) return all;
        List<Cms.Cat> leaf = new ArrayList<>();
        for (Cms.Cat c : all) if (!hasChild.contains(c.id)) leaf.add(c);
        return leaf.isEmpty() ? all : leaf;
    }

    /**
     * A direct site's non-empty Cms list is returned as Cms built it. An empty one, or a spider
     * site, goes to the spider, whose open failure throws.
     */
    public static List<Item> list(Context ctx, Site s, String cid, int page, String jar) {
        if (!s.isSpider()) {
            List<Item> a = Cms.list(s, cid, page);
            if (!a.isEmpty()) return a;
        }
        SpiderEngine.Inst inst = SpiderEngine.open(ctx, s, jar);
        if (!inst.ok) throw new RuntimeException(inst.err);
        String r = SpiderEngine.category(inst, cid,
                String.valueOf(page), true, s.ext);
        List<Item> a = Cms.items(json(r));
        for (Item it : a) { it.siteKey = s.key; it.siteName = s.name; }
        return a;
    }

    public static List<Item> search(Context ctx, Site s, String wd, String jar) {
        List<Item> out = new ArrayList<>();
        // An empty Cms result also tries the spider. An open failure returns an empty list instead
        // of throwing.
        if (!s.isSpider()) out = Cms.search(s, wd);
        if (out.isEmpty()) {
            SpiderEngine.Inst inst = SpiderEngine.open(ctx, s, jar);
            if (inst.ok) out = Cms.items(json(SpiderEngine.search(inst, wd)));
        }
        for (Item it : out) { it.siteKey = s.key; it.siteName = s.name; }
        return out;
    }

    public static Detail detail(Context ctx, Site s, String vid, String jar) {
        Detail d = null;
        if (!s.isSpider()) d = Cms.detail(s, vid);
        // The spider is also asked when Cms returns a detail without episodes.
        if (d == null || d.eps.isEmpty()) {
            SpiderEngine.Inst inst = SpiderEngine.open(ctx, s, jar);
            if (inst.ok) {
                JSONObject o = json(SpiderEngine.detail(inst, vid));
                if (o != null) {
                    JSONArray arr = o.optJSONArray("list");
                    if (arr == null) arr = o.optJSONArray("data");
                    // Only the first entry of "list" or "data" is read.
                    JSONObject item = arr == null ? null : arr.optJSONObject(0);
                    if (item != null) {
                        Detail got = new Detail();
                        got.id = item.optString("vod_id", vid);
                        got.name = item.optString("vod_name", "");
                        got.pic = item.optString("vod_pic", "");
                        got.year = item.optString("vod_year", "");
                        got.area = item.optString("vod_area", "");
                        got.remarks = item.optString("vod_remarks", "");
                        got.content = item.optString("vod_content", "");
                        got.actor = item.optString("vod_actor", "");
                        got.director = item.optString("vod_director", "");
                        Cms.parsePlays(item.optString("vod_play_from", ""),
                                item.optString("vod_play_url", ""), got);
                        // A spider detail without episodes is discarded, leaving the Cms result or
                        // null.
                        if (!got.eps.isEmpty()) d = got;
                    }
                }
            }
        }
        if (d != null) { d.siteKey = s.key; d.siteName = s.name; }
        return d;
    }

    public static Play play(Context ctx, Site s, String flag, String url, String jar) {
        Play p = new Play();
        // A direct site is not contacted: an http address is passed through unchanged.
        if (!s.isSpider()) {
            // 采集站：http 开头的地址直接播放
            if (url != null && url.startsWith("http")) {
                p.ok = true; p.url = url; return p;
            }
            p.msg = "这一集没有可用地址";
            return p;
        }
        SpiderEngine.Inst inst = SpiderEngine.open(ctx, s, jar);
        if (!inst.ok) { p.msg = inst.err; return p; }
        JSONObject o = json(SpiderEngine.player(inst, flag, url));
        if (o == null) { p.msg = "蜘蛛没返回播放地址"; return p; }
        int parse = o.optInt("parse", 0);
        String u = o.optString("url", "");
        if (u.isEmpty()) u = o.optString("playUrl", "");
        // parse=1 returns the address with needParse set and ok still false.
        if (parse == 1) {
            p.needParse = true; p.url = u;
            p.msg = "这条线路要嗅探解析（parse=1），本版还不支持";
            return p;
        }
        if (u.isEmpty()) { p.msg = "蜘蛛返回的地址是空的"; return p; }
        p.ok = true; p.url = u;
        JSONObject hd = o.optJSONObject("header");
        if (hd != null) p.header = hd.toString();
        return p;
    }

    /**
     * Example: "  {\"a\":1}" parses, while a reply starting with "[" or any invalid text gives
     * null.
     */
    static JSONObject json(String s) {
        if (s == null) return null;
        s = s.trim();
        if (!s.startsWith("{")) return null;
        try { return new JSONObject(s); } catch (Exception e) { return null; }
    }

    /**
     * Linear scan of Store.sites; returns null if no key matches.
     */
    public static Site find(Context ctx, String key) {
        for (Site s : Store.sites(ctx)) if (s.key.equals(key)) return s;
        return null;
    }
}
