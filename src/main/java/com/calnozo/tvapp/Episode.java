/*
 * One episode: its display name and the url passed to PlayActivity.
 */
package com.calnozo.tvapp;

/** 详情里的一集：集名 + 地址。 */
class Episode {
    String name = "", url = "";
    Episode() {}
    Episode(String name, String url) { this.name = name; this.url = url; }
}
