/*
 * Talks to CMS-style JSON video APIs: each call builds a query on the site's api URL with
 * withQuery, fetches it through get, and reads the "list"/"data" (or category) array into Cat or
 * Item objects. detail() also re-reads the raw first record for fuller fields and splits its play
 * strings into named lines of episodes via parsePlays. The methods are static and share no state;
 * network or parse failures come back as empty lists or null, never as exceptions.
 */
package com.calnozo.tvapp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/* 苹果 CMS / 类 CMS 的站点 */
public final class Cms {

    static String withQuery(String api, String q) {
        return api.contains("?") ? api + "&" + q : api + "?" + q;
    }

    /* ===== 取分类 ===== */
    public static List<Cat> cats(Site s) {
        List<Cat> out = new ArrayList<>();
        JSONObject j = get(s, withQuery(s.api, "ac=list"), 12000);
        // A null from get (network error, empty body or non-object text) yields an empty list.
        if (j == null) return out;
        JSONArray arr = firstArray(j);
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.optJSONObject(i);
            if (c == null) continue;
            Cat k = new Cat();
            // Entries missing either an id or a name are dropped below; a missing type_pid becomes
            // "0".
            k.id = c.optString("type_id", c.optString("id", ""));
            k.name = c.optString("type_name", c.optString("name", ""));
            k.pid = c.optString("type_pid", "0");
            if (!k.id.isEmpty() && !k.name.isEmpty()) out.add(k);
        }
        return out;
    }

    /* ===== 取一页列表，带详情 ===== */
    public static List<Item> list(Site s, String cid, int page) {
        String q = "ac=detail&pg=" + page;
        if (cid != null && !cid.isEmpty()) q = "ac=detail&t=" + Urls.encode(cid) + "&pg=" + page;
        JSONObject j = get(s, withQuery(s.api, q), 15000);
        List<Item> out = items(j);
        // The retry swaps only the ac value, so the t filter and pg page number carry over to
        // ac=videolist.
        if (out.isEmpty()) {
            // ac=detail 拿不到东西时退回 ac=videolist
            q = q.replace("ac=detail", "ac=videolist");
            j = get(s, withQuery(s.api, q), 15000);
            out = items(j);
        }
        // Stamps the source site on every item so callers mixing several sites can tell where each
        // came from.
        for (Item x : out) { x.siteKey = s.key; x.siteName = s.name; }
        return out;
    }

    /* ===== 搜索 ===== */
    public static List<Item> search(Site s, String kw) {
        String q = "wd=" + Urls.encode(kw) + "&ac=detail";
        JSONObject j = get(s, withQuery(s.api, q), 15000);
        List<Item> out = items(j);
        if (out.isEmpty()) {
            // The second try drops ac=detail and sends only the keyword.
            j = get(s, withQuery(s.api, "wd=" + Urls.encode(kw)), 15000);
            out = items(j);
        }
        for (Item x : out) { x.siteKey = s.key; x.siteName = s.name; }
        return out;
    }

    /* ===== 详情 ===== */
    public static Detail detail(Site s, String id) {
        String q = "ac=detail&ids=" + Urls.encode(id);
        JSONObject j = get(s, withQuery(s.api, q), 15000);
        List<Item> one = items(j);
        // items(j) is empty whenever j is null, so firstItem below is never called with null.
        if (one.isEmpty()) return null;
        Item it = one.get(0);
        JSONObject raw = firstItem(j);

        Detail d = new Detail();
        d.id = it.id; d.name = it.name; d.pic = it.pic; d.remarks = it.remarks;
        d.year = it.year; d.area = it.area; d.type = it.type;
        d.actor = it.actor; d.director = it.director; d.content = it.content;
        d.siteKey = s.key; d.siteName = s.name;

        // Values already copied from the parsed item act only as fallbacks; any non-empty stripped
        // raw field replaces them, and content also accepts vod_blurb.
        if (raw != null) {
            d.pic       = pick(raw, d.pic, "vod_pic", "pic");
            d.content   = pick(raw, d.content, "vod_content", "content", "vod_blurb");
            d.actor     = pick(raw, d.actor, "vod_actor", "actor");
            d.director  = pick(raw, d.director, "vod_director", "director");
            d.year      = pick(raw, d.year, "vod_year", "year");
            d.area      = pick(raw, d.area, "vod_area", "area");
            String froms = raw.optString("vod_play_from", "");
            String urls  = raw.optString("vod_play_url", "");
            parsePlays(froms, urls, d);
        }
        return d;
    }

    /**
     * The first key whose stripped value is non-empty wins; e.g. a vod_content of "<p> </p>"
     * strips to "" and the next key is tried.
     */
    static String pick(JSONObject o, String fallback, String... keys) {
        for (String k : keys) {
            String v = strip(o.optString(k, ""));
            if (!v.isEmpty()) return v;
        }
        return fallback;
    }

    /**
     * Null gives "". Tags are removed before entities are decoded, so "&lt;b&gt;" ends up as "<b>"
     * and stays in the text.
     */
    static String strip(String s) {
        if (s == null) return "";
        // 把接口里的 html 标签洗掉
        return s.replaceAll("<[^>]+>", "").replace("&nbsp;", " ")
                .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").trim();
    }

    /* 播放串格式：vod_play_from 和 vod_play_url 都用 $$$ 分组，每组里用 # 分集，集名$地址 */
    static void parsePlays(String froms, String urls, Detail d) {
        if (urls == null || urls.isEmpty()) return;
        String[] groups = urls.split("\\$\\$\\$");
        String[] fl = (froms == null || froms.isEmpty()) ? new String[0] : froms.split("\\$\\$\\$");
        for (int i = 0; i < groups.length; i++) {
            String group = groups[i];
            if (group == null || group.trim().isEmpty()) continue;
            List<Episode> eps = new ArrayList<>();
            String[] items = group.split("#");
            for (String it : items) {
                if (it == null || it.trim().isEmpty()) continue;
                // lastIndexOf keeps any "$" inside the episode name; with no "$" or one at
                // position 0 the whole entry is taken as the URL and given a numbered name.
                int cut = it.lastIndexOf('$');
                String name, url;
                if (cut > 0) { name = it.substring(0, cut).trim(); url = it.substring(cut + 1).trim(); }
                else { name = "第" + (eps.size() + 1) + "集"; url = it.trim(); }
                // Only URLs starting with "http" (which covers https) are kept; skipped entries
                // use up no episode number, since numbering comes from the kept count.
                if (!url.startsWith("http")) continue;
                if (name.isEmpty()) name = "第" + (eps.size() + 1) + "集";
                eps.add(new Episode(name, url));
            }
            if (eps.isEmpty()) continue;
            String fname = (i < fl.length) ? fl[i].trim() : "";
            // The fallback line number counts lines kept so far, not the group index.
            if (fname.isEmpty()) fname = "线路" + (d.eps.size() + 1);
            d.froms.add(fname);
            d.eps.add(eps);
        }
    }

    /* ===== 网络 ===== */
    static JSONObject get(Site s, String url, int to) {
        try {
            Http.Resp r = Http.get(url, Http.UA_WEB, null, to);
            // Only text starting with "{" is parsed, so a top-level JSON array or an HTML page
            // returns null.
            if (r.body.length == 0) return null;
            String t = r.text().trim();
            if (t.startsWith("{")) return new JSONObject(t);
            return null;
        } catch (Exception e) { return null; }
    }

    static JSONArray firstArray(JSONObject j) {
        // Checked in this order; the first key holding an array wins, otherwise null.
        JSONArray a = j.optJSONArray("class");
        if (a != null) return a;
        a = j.optJSONArray("classes");
        if (a != null) return a;
        a = j.optJSONArray("list");
        if (a != null) return a;
        a = j.optJSONArray("data");
        return a;
    }

    static JSONObject firstItem(JSONObject j) {
        JSONArray a = j.optJSONArray("list");
        // Uses the same list-then-data order as items().
        if (a == null) a = j.optJSONArray("data");
        if (a == null) return null;
        return a.optJSONObject(0);
    }

    static List<Item> items(JSONObject j) {
        List<Item> out = new ArrayList<>();
        if (j == null) return out;
        JSONArray a = j.optJSONArray("list");
        if (a == null) a = j.optJSONArray("data");
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject x = a.optJSONObject(i);
            if (x == null) continue;
            Item it = from(x);
            // Items whose stripped name is empty are left out.
            if (!it.name.isEmpty()) out.add(it);
        }
        return out;
    }

    static Item from(JSONObject x) {
        Item it = new Item();
        it.id = x.optString("vod_id", x.optString("id", ""));
        // Only name and remarks go through strip; the other fields are kept as sent, and score is
        // read only from vod_score.
        it.name = strip(x.optString("vod_name", x.optString("name", "")));
        it.pic = x.optString("vod_pic", x.optString("pic", ""));
        it.remarks = strip(x.optString("vod_remarks", x.optString("remarks", "")));
        it.year = x.optString("vod_year", x.optString("year", ""));
        it.area = x.optString("vod_area", x.optString("area", ""));
        it.type = x.optString("type_name", x.optString("type", ""));
        it.score = x.optString("vod_score", "");
        return it;
    }

    public static class Cat {
        public String id = "", name = "", pid = "";
    }
}
