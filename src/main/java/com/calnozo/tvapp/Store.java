/*
 * Persists app settings in the private SharedPreferences file "tvapp": the site list as a JSON
 * array string together with the spider jar, the config URL, and the last-used and active site
 * keys. save writes the sites and spider in one edit, and sites reads them back. Writes use apply,
 * so they are asynchronous.
 */
package com.calnozo.tvapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 持久化：添加进来的站点 + 用的 spider jar + 配置地址 */
public final class Store {
    static final String SP = "tvapp";
    static final String K_SITES = "sites";
    static final String K_SPIDER = "spider";
    static final String K_CFG = "cfg_url";
    static final String K_LAST = "last_site";
    static final String K_ACTIVE = "active_site";   // 当前配置启用的站点

    /**
     * Returned by cfgUrl until setCfgUrl has stored a value.
     */
    public static final String DEFAULT_CFG =
            "http://192.168.1.118:8900/tvbox.json";

    public static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    public static String cfgUrl(Context c) {
        return sp(c).getString(K_CFG, DEFAULT_CFG);
    }

    public static void setCfgUrl(Context c, String u) {
        sp(c).edit().putString(K_CFG, u).apply();
    }

    public static String spider(Context c) {
        return sp(c).getString(K_SPIDER, "");
    }

    public static void save(Context c, List<Site> sites, String spider) {
        JSONArray a = new JSONArray();
        // Each Site is stored through its own toJson, and sites reads it back through Site.from.
        for (Site s : sites) a.put(s.toJson());
        sp(c).edit()
                .putString(K_SITES, a.toString())
                .putString(K_SPIDER, spider == null ? "" : spider)
                .apply();
    }

    public static List<Site> sites(Context c) {
        List<Site> out = new ArrayList<Site>();
        String s = sp(c).getString(K_SITES, "");
        if (s.isEmpty()) return out;
        try {
            // On malformed JSON the exception is swallowed and the sites parsed so far are
            // returned; non-object entries and sites with an empty api are skipped.
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                Site st = Site.from(o);
                if (!st.api.isEmpty()) out.add(st);
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static void clear(Context c) {
        // Leaves the config URL, last site and active site in place.
        sp(c).edit().remove(K_SITES).remove(K_SPIDER).apply();
    }

    /** 上次用的站点 key */
    public static String lastSite(Context c) {
        return sp(c).getString(K_LAST, "");
    }

    public static void setLastSite(Context c, String key) {
        sp(c).edit().putString(K_LAST, key).apply();
    }

    /** 当前配置启用的站点（空 = 还没定） */
    public static String activeSite(Context c) {
        return sp(c).getString(K_ACTIVE, "");
    }

    public static void setActiveSite(Context c, String key) {
        sp(c).edit().putString(K_ACTIVE, key).apply();
    }
}
