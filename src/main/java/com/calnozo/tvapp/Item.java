/*
 * Holds one title's metadata and its source site. Every field defaults to empty, so sub can call
 * isEmpty without null checks; line checks remarks for null anyway.
 */
package com.calnozo.tvapp;

/** 一部影片的基本信息。 */
public class Item {
    // —— 基本视频信息 ——
    public String name = "";
    public String pic = "";
    public String remarks = "";
    public String year = "";
    public String area = "";
    public String type = "";
    public String actor = "";
    public String director = "";
    public String content = "";
    public String id = "";
    // 该条目属于哪个源
    public String siteKey = "";
    public String siteName = "";

    public String score = "";   // 评分，如 "8.9"

    /** 副标题：备注·年份·地区·来源。 */
    public String sub() {
        // Joins the non-empty remarks, year, area and siteName with " · ". For example, empty
        // remarks, year "2019" and area "HK" give "2019 · HK".
        StringBuilder sb = new StringBuilder();
        if (!remarks.isEmpty()) sb.append(remarks);
        if (!year.isEmpty()) { if (sb.length() > 0) sb.append(" · "); sb.append(year); }
        if (!area.isEmpty()) { if (sb.length() > 0) sb.append(" · "); sb.append(area); }
        if (!siteName.isEmpty()) { if (sb.length() > 0) sb.append(" · "); sb.append(siteName); }
        return sb.toString();
    }

    /** 片名 [备注]。 */
    public String line() {
        String s = name;
        if (remarks != null && !remarks.isEmpty()) s += "   [" + remarks + "]";
        return s;
    }
}
