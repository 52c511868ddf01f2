/*
 * Holds one source's settings, built from config JSON by from and written back by toJson. isSpider
 * decides the route Source takes: an api starting with "csp_" names a spider class, and any other
 * api is used as a direct site.
 */
package com.calnozo.tvapp;

import org.json.JSONObject;

/** 一个点播源（资源站）的配置。 */
public class Site {
    public String key = "";
    public String name = "";
    public String api = "";       // 蜘蛛源 = csp_XXX，其余是直连采集站
    public String ext = "";       // 给蜘蛛源的配置参数
    public String jar = "";       // 这条源自己指定的 jar
    public int type = 1;
    public boolean searchable = true;
    public boolean quick = false;
    public int order = 0;

    /**
     * A null api counts as a direct site.
     */
    public boolean isSpider() { return api != null && api.startsWith("csp_"); }

    public String spiderClass() {
        if (!isSpider()) return "";
        // Example: "csp_Douban" becomes "com.github.catvod.spider.Douban", while "csp_a.b.C" stays
        // "a.b.C". A dot at index 0 does not count as qualified.
        String c = api.substring(4);
        return c.indexOf('.') > 0 ? c : "com.github.catvod.spider." + c;
    }

    public String kind() { return isSpider() ? "蜘蛛" : "直连"; }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("key", key); o.put("name", name); o.put("api", api); o.put("ext", ext);
            o.put("jar", jar); o.put("type", type);
            o.put("searchable", searchable); o.put("quick", quick);
        } catch (Exception ignored) {}
        return o;
    }

    public static Site from(JSONObject o) {
        Site s = new Site();
        s.key = o.optString("key");
        // If there is no name, the key is used instead.
        s.name = o.optString("name", s.key);
        s.api = o.optString("api");
        s.ext = o.optString("ext", "");
        s.jar = o.optString("jar", "");
        s.type = o.optInt("type", 1);
        // Missing means searchable; only the integer 1 enables it.
        s.searchable = o.optInt("searchable", 1) == 1;
        // "quickSearch" takes precedence, and "quick" is used only when it is absent.
        s.quick = o.optInt("quickSearch", o.optInt("quick", 0)) == 1;
        return s;
    }

    public String label() { return name + "  ·  " + kind(); }
}
