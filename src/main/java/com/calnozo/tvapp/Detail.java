/*
 * Item with playback lines: froms[i] names line i and eps[i] holds its episodes, both filled
 * together by Cms.parsePlays.
 */
package com.calnozo.tvapp;

import java.util.ArrayList;
import java.util.List;

class Detail extends Item {
    final List<String> froms = new ArrayList<>();   // 线路名
    final List<List<Episode>> eps = new ArrayList<>();

    int lines() { return eps.size(); }

    /* 哪条线好播：优先 m3u8 直链，越多越好 */
    int bestLine() {
        int best = -1, bn = -1;
        for (int i = 0; i < eps.size(); i++) {
            if (eps.get(i).isEmpty()) continue;
            int score = 0;
            for (Episode e : eps.get(i)) {
                if (e.url.startsWith("http")) score++;
                if (e.url.contains(".m3u8")) score += 2;
            }
            if (score > bn) { bn = score; best = i; }
        }
        return best >= 0 ? best : 0;
    }
}
