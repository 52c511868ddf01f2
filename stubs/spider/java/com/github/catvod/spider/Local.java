/*
 * STAND-IN for a spider site's class (site api "csp_Local"): real spiders come in a jar from the
 * internet that can't be had here. The build turns this folder into target/spider.jar, which the
 * stand-in home server serves; only SpiderEngine's download brings it in. init reads the catalogue
 * at the ext address (class / list with vod_play_from and vod_play_url); the other methods answer
 * from it in the JSON shapes that Source reads. A play address ending in .html is a web page that
 * needs sniffing (parse 1); one the catalogue doesn't hold gets an empty url.
 */
package com.github.catvod.spider;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Local {
    static final int PAGE = 3;
    JSONArray classes = new JSONArray(), vods = new JSONArray();

    public void init(Context context, String ext) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ext).openConnection();
        c.setConnectTimeout(9000);
        c.setReadTimeout(15000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) { in.transferTo(out); }
        JSONObject o = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        classes = o.getJSONArray("class");
        vods = o.getJSONArray("list");
    }

    static JSONObject brief(JSONObject v) throws Exception {
        JSONObject b = new JSONObject();
        for (String k : new String[]{"vod_id", "vod_name", "vod_pic", "vod_remarks", "vod_year", "vod_area"})
            b.put(k, v.optString(k));
        return b;
    }

    public String homeContent(boolean filter) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < vods.length() && i < PAGE; i++) list.put(brief(vods.getJSONObject(i)));
        return new JSONObject().put("class", classes).put("list", list).toString();
    }

    public String categoryContent(String tid, String pg, boolean filter, HashMap<String, String> extend) throws Exception {
        JSONArray hits = new JSONArray();
        for (int i = 0; i < vods.length(); i++) {
            JSONObject v = vods.getJSONObject(i);
            if (tid == null || tid.isEmpty() || tid.equals(v.optString("type_id"))) hits.put(brief(v));
        }
        int page = Math.max(1, Integer.parseInt(pg)), from = (page - 1) * PAGE;
        JSONArray list = new JSONArray();
        for (int i = from; i < hits.length() && i < from + PAGE; i++) list.put(hits.get(i));
        return new JSONObject().put("page", page).put("pagecount", (hits.length() + PAGE - 1) / PAGE)
                .put("total", hits.length()).put("list", list).toString();
    }

    public String detailContent(List<String> ids) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < vods.length(); i++)
            if (ids.contains(vods.getJSONObject(i).optString("vod_id"))) list.put(vods.getJSONObject(i));
        return new JSONObject().put("list", list).toString();
    }

    public String searchContent(String key, boolean quick) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < vods.length(); i++)
            if (vods.getJSONObject(i).optString("vod_name").contains(key)) list.put(brief(vods.getJSONObject(i)));
        return new JSONObject().put("list", list).toString();
    }

    public String playerContent(String flag, String id, List<String> vipFlags) throws Exception {
        boolean known = false;
        for (int i = 0; i < vods.length() && !known; i++)
            for (String line : vods.getJSONObject(i).optString("vod_play_url").split("\\$\\$\\$|#"))
                if (line.endsWith("$" + id)) known = true;
        return new JSONObject().put("parse", known && id.endsWith(".html") ? 1 : 0).put("url", known ? id : "").toString();
    }
}
