/*
 * Browses a remote drive one directory at a time through PanApi, plays videos and starts
 * server-side caching of one file. load fetches a directory on a worker thread and turns the reply
 * into Items tagged "up", "dir" or "video". It sorts them by rank and swaps them into the list on
 * the UI thread, updating path only on success. Moving the selection onto a video asks the server
 * once for that file's state, which is kept in infoCache and shown by hint. cacheSelected starts a
 * prefetch and a poll chain. These share jobPath, jobNote and jobPct with hint, which builds the
 * status line from whichever state is active.
 */
package com.calnozo.tvapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PanActivity extends Activity {

    ListView list;
    TextView status;
    LinearLayout tools;

    /**
     * Backs the adapter and is only replaced on the UI thread in load; its indexes match list
     * positions, including the "up" row at 0 outside the root.
     */
    final List<Item> items = new ArrayList<>();
    /**
     * Maps a file path to the description askInfo built for it; play also reads it to decide
     * whether to warn.
     */
    final HashMap<String, String> infoCache = new HashMap<>();
    /**
     * Paths for which an info request was already started, so each file is asked about at most
     * once per activity.
     */
    final HashSet<String> tried = new HashSet<>();
    String path = "/";                 // "/" 是根目录
    String folderLabel = "小雅";
    int sel = 0;

    /**
     * While set, load ignores further calls, so a second click during a load is dropped rather
     * than queued.
     */
    boolean loading;

    // 缓存任务
    String jobPath = "";               // 谁在缓存
    /**
     * Last percentage read by poll; at 100 or more the chain ends.
     */
    int jobPct = 0;
    /**
     * While jobPath is non-empty, this text replaces the whole folder-count part of the status
     * line.
     */
    String jobNote = "";

    /**
     * Main-looper handler used only for poll ticks, so onDestroy can clear them all at once.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    String cached = "";                // 已缓存多少

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        build();
        load("/");
    }

    void build() {
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.bar(this, "网盘 · 小雅", "115 / 夸克 / 阿里 / UC"), Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        list = Ui.list(this);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                if (pos < 0 || pos >= items.size()) return;
                Item it = items.get(pos);
                // The "up" row loads the parent of the current path, and a "dir" row loads its own
                // id, which holds the server path.
                if ("up".equals(it.siteKey)) { load(parent(path)); return; }
                if ("dir".equals(it.siteKey)) { load(it.id); return; }
                play(it, false);
            }
        });
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Every selection change redraws the status line, which can also start an info
                // request for a video.
                sel = pos;
                hint();
            }
            public void onNothingSelected(AdapterView<?> p) { }
        });
        root.addView(list, Ui.lp(MATCH_PARENT, 0, 1));

        status = Ui.label(this, "正在连接小雅…", 14, Ui.DIM);
        status.setPadding(Ui.dp(this, 26), Ui.dp(this, 6), Ui.dp(this, 26), Ui.dp(this, 4));
        root.addView(status);

        tools = Ui.row(this);
        tools.setBackgroundColor(Ui.PANEL);
        tools.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 12));
        tools.addView(btn("上一级", new Runnable() { public void run() { load(parent(path)); }}));
        tools.addView(Ui.gap(this, 10, 1));
        tools.addView(btn("搜索网盘", new Runnable() { public void run() {
            Intent it = new Intent(PanActivity.this, SearchActivity.class);
            it.putExtra("pan", true);
            startActivity(it);
        }}));
        tools.addView(Ui.gap(this, 10, 1));
        tools.addView(btn("缓存本集", new Runnable() { public void run() { cacheSelected(); }}));
        tools.addView(Ui.gap(this, 10, 1));
        tools.addView(btn("回到根目录", new Runnable() { public void run() { load("/"); }}));
        root.addView(tools, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        setContentView(root);
    }

    TextView btn(String t, final Runnable r) {
        TextView b = Ui.button(this, t);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { r.run(); }});
        return b;
    }

    // ---- 加载目录 ----

    void load(final String dir) {
        // On failure path and items are left as they were, so the screen keeps showing the last
        // good directory.
        if (loading) return;
        loading = true;
        status.setText("正在读 " + ("/".equals(dir) ? "根目录" : dir));
        new Thread(new Runnable() { public void run() {
            final List<Item> got = new ArrayList<>();
            String problem = "";
            try {
                // The root and other directories use different calls and reply shapes: "entries"
                // with a speed tier, or separate "dirs" and "videos" arrays.
                JSONObject r = "/".equals(dir) ? PanApi.home(PanActivity.this) : PanApi.list(PanActivity.this, dir);
                if (r.has("entries")) {
                    JSONArray e = r.optJSONArray("entries");
                    for (int i = 0; e != null && i < e.length(); i++) {
                        JSONObject o = e.optJSONObject(i);
                        if (o == null) continue;
                        Item f = new Item();
                        f.name = o.optString("title");
                        f.id = o.optString("path");
                        f.remarks = "文件夹";
                        if ("fast".equals(o.optString("tier"))) f.remarks = "文件夹 · 115 快";
                        else if ("slow".equals(o.optString("tier"))) f.remarks = "文件夹 · 阿里限速";
                        f.siteKey = "dir";
                        got.add(f);
                    }
                } else {
                    JSONArray d = r.optJSONArray("dirs");
                    for (int i = 0; d != null && i < d.length(); i++) {
                        JSONObject o = d.optJSONObject(i);
                        if (o == null) continue;
                        Item f = new Item();
                        f.name = o.optString("name");
                        f.id = o.optString("path");
                        f.remarks = "文件夹";
                        f.siteKey = "dir";
                        got.add(f);
                    }
                    JSONArray v = r.optJSONArray("videos");
                    for (int i = 0; v != null && i < v.length(); i++) {
                        JSONObject o = v.optJSONObject(i);
                        if (o == null) continue;
                        Item f = new Item();
                        // Video names lose their extension, and remarks hold the size text, which
                        // is empty when the size is 0 or missing.
                        f.name = clean(o.optString("name"));
                        f.id = o.optString("path");
                        f.pic = o.optString("thumb");
                        f.remarks = size(o.optLong("size"));
                        f.siteKey = "video";
                        got.add(f);
                    }
                }
            } catch (Throwable e) {
                // Falls back to the class name so bad is non-empty on every failure, even for
                // exceptions without a message.
                problem = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            final String bad = problem;
            runOnUiThread(new Runnable() { public void run() {
                loading = false;
                if (!bad.isEmpty()) {
                    status.setText("打不开这个目录：" + bad);
                    return;
                }
                // Path changes only after a successful read, so parent() and the up button always
                // work from the last directory actually shown.
                path = dir;
                folderLabel = "/".equals(dir) ? "小雅" : dir;

                items.clear();
                // Outside the root, the up row comes first and shows the parent path as its
                // remark.
                if (!"/".equals(dir)) {
                    Item up = new Item();
                    up.name = "‹ 返回上一级";
                    up.remarks = parent(dir);
                    up.siteKey = "up";
                    items.add(up);
                }
                // 名字带 115 的排前面，阿里/夸克其次
                Collections.sort(got, new Comparator<Item>() { public int compare(Item a, Item b) {
                    return rank(a.name) - rank(b.name);
                }});
                // The up row was added before the sorted entries, so it stays at position 0;
                // Collections.sort is stable, so entries of equal rank keep the server's order.
                items.addAll(got);

                list.setAdapter(new Ui.PosterAdapter(PanActivity.this, items));
                if (list.getCount() > 0) { list.setSelection(0); list.requestFocus(); }
                sel = 0;
                hint();
            }});
        }}).start();
    }

    /**
     * A trailing slash is dropped first: "/a/b/" gives "/a", "/a" gives "/", and "/" gives "/"
     * because lastIndexOf returns -1.
     */
    String parent(String p) {
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        int i = p.lastIndexOf('/');
        return i > 0 ? p.substring(0, i) : "/";
    }

    // ---- 提示行：显示速度、大小、是否快 ----

    void hint() {
        // The up row counts as a folder.
        int files = 0, dirs = 0;
        for (Item it : items) {
            if ("dir".equals(it.siteKey) || "up".equals(it.siteKey)) dirs++; else files++;
        }
        int at = list == null ? 0 : Math.max(0, list.getSelectedItemPosition());
        // With row 3 of 10 selected, this gives "4/10"; the first row shows no position.
        String pos = at == 0 ? "" : String.format("%d/%d", Math.min(at + 1, items.size()), items.size());
        String line = String.format("%d 个文件夹 · %d 个视频  %s", dirs, files, pos);

        // A tracked cache job takes over the line; otherwise a selected video adds its cached
        // info, or requests it if absent.
        if (!jobPath.isEmpty()) {
            line = jobNote;
        } else {
            Item cur = current();
            if (cur != null && "video".equals(cur.siteKey)) {
                String info = infoCache.get(cur.id);
                // askInfo calls hint again when its answer arrives, so the info shows up without
                // another selection change.
                if (info == null) askInfo(cur); else line += "   " + info;
            }
        }
        status.setText(line + "   " + (cached.isEmpty() ? "" : ("缓存 " + cached)));
    }

    /**
     * Null ranks 3, names containing "115" rank 0, names containing either of the next two strings
     * rank 1, and everything else ranks 2, so a null name sorts last.
     */
    static int rank(String name) {
        if (name == null) return 3;
        if (name.contains("115")) return 0;
        if (name.contains("阿里") || name.contains("夸克")) return 1;
        return 2;
    }

    // 选中哪个视频，顺便问一下这个文件在网盘上是什么状态
    void askInfo(final Item it) {
        // add returns false for a path already tried, which limits each file to one request.
        if (!tried.add(it.id)) return;
        new Thread(new Runnable() { public void run() {
            String desc = "";
            try {
                JSONObject r = PanApi.info(PanActivity.this, it.id);
                String tier = r.optString("tier", "");
                long c = r.optLong("cached", 0);
                if ("fast".equals(tier)) desc = "115 · 快";
                else if ("slow".equals(tier)) desc = "阿里分享 · 限速，建议先缓存";
                else desc = "网盘";
                // A positive cached byte count is appended in size() format, such as "· 已缓存 500
                // MB".
                if (c > 0) desc += " · 已缓存 " + size(c);
            } catch (Throwable ignored) { }
            // desc is empty only when the request threw; nothing is stored, and the path stays in
            // tried, so it is not asked again.
            if (desc.isEmpty()) return;
            final String text = desc;
            // The cache write and the redraw happen on the UI thread, where hint reads infoCache.
            runOnUiThread(new Runnable() { public void run() { infoCache.put(it.id, text); hint(); }});
        }}).start();
    }

    Item current() {
        // getSelectedItemPosition gives -1 when nothing is selected, which yields null.
        int i = list == null ? -1 : list.getSelectedItemPosition();
        return i >= 0 && i < items.size() ? items.get(i) : null;
    }

    // ---- 播放 ----

    void play(Item it, boolean force) {
        String kind = infoCache.get(it.id);
        // Matches the throttled-tier text that askInfo stores; the warning is only a toast, and
        // playback still starts.
        if (kind != null && kind.contains("限速")) {
            Ui.toast(this, "这个文件在阿里云盘上，实测只有 0.03~0.10MB/s，建议先按「缓存本集」");
        }
        Intent i = new Intent(this, PlayActivity.class);
        // The player gets the stream URL from PanApi plus the raw path, and the remarks go in as
        // "ep".
        i.putExtra("url", PanApi.stream(this, it.id));
        i.putExtra("name", it.name);
        i.putExtra("ep", it.remarks);
        i.putExtra("pan", true);
        i.putExtra("path", it.id);
        startActivity(i);
    }

    // ---- 缓存本集 ----

    void cacheSelected() {
        Item it = current();
        // Only video rows can be cached; folder and up rows, or no selection, only show a toast.
        if (it == null || !"video".equals(it.siteKey)) {
            Ui.toast(this, "先把光标移到视频上");
            return;
        }
        // Setting jobPath starts tracking; starting another file replaces it, and the old chain
        // stops at its next tick because its fileId no longer matches.
        jobPath = it.id;
        jobPct = 0;
        jobNote = "缓存 " + it.name + "：0%";
        hint();

        new Thread(new Runnable() { public void run() {
            // On failure the job is dropped on the UI thread and the reason shows in a toast.
            try { PanApi.prefetch(PanActivity.this, it.id); }
            catch (final Throwable e) { runOnUiThread(new Runnable() { public void run() {
                if (!it.id.equals(jobPath)) return;
                Ui.toast(PanActivity.this, "缓存没起来：" + e.getMessage());
                endJob();
            }}); }
        }}).start();

        // Polling starts right away, alongside the prefetch thread, with its first check 1500 ms
        // later.
        poll(it.id);
    }

    void poll(final String fileId) {
        // Polls every 1500 ms. The request runs off the UI thread and the next tick is scheduled
        // from the UI thread, so each job has one chain. The chain ends when jobPath changes, when
        // pct reaches 100, when the job fails, or when a request throws.
        ui.postDelayed(new Runnable() { public void run() {
            if (!fileId.equals(jobPath)) return;
            new Thread(new Runnable() { public void run() {
                String note = "";
                boolean failed = false;
                try {
                    JSONObject r = PanApi.cacheStatus(PanActivity.this, fileId);
                    // A missing pct reads as 0, so the chain keeps going until the state reports
                    // fail or pct reaches 100.
                    jobPct = r.optInt("pct", 0);
                    String st = r.optString("state", "");
                    failed = "fail".equals(st);
                    long done = r.optLong("bytes", 0), total = r.optLong("size", 0);
                    // For a 2 GB file at 40%, this reads "缓存 2.0 GB  40%". The "缓存" prefix keeps
                    // it non-empty whenever the request succeeded, so an empty note means only an
                    // exception.
                    note = "缓存 " + (total > 0 ? size(total) : "") + "  " + jobPct + "%"
                            + ("done".equals(st) ? " · 已完成" : ("fail".equals(st) ? " · 失败" : ""));
                    // 顺便记下已缓存的大小
                    cached = size(r.optLong("cached", 0));
                } catch (Throwable e) { /* 拿不到就算了 */ }
                final String text = note;
                final boolean over = failed;
                runOnUiThread(new Runnable() { public void run() {
                    // A reply for a job no longer tracked (another file, or the screen is gone) is
                    // dropped.
                    if (!fileId.equals(jobPath)) return;
                    // An empty note means the status request threw. The chain ends here without
                    // being rescheduled, and the job is dropped, as at its end.
                    if (text.isEmpty()) { endJob(); return; }
                    jobNote = text;
                    hint();
                    // At 100% or on failure the job fields are cleared, so the status line goes
                    // back to the folder counts. A failure shows in a toast first.
                    if (jobPct >= 100 || over) {
                        if (over) Ui.toast(PanActivity.this, text);
                        endJob();
                    } else {
                        poll(fileId);
                    }
                }});
            }}).start();
        }}, 1500);
    }

    /** Drops the tracked job, so the status line goes back to the folder counts. */
    void endJob() {
        jobPath = "";
        jobNote = "";
        hint();
    }

    @Override
    protected void onDestroy() {
        // Ends the cache poll chain: its next tick is removed and a reply on its way is dropped.
        jobPath = "";
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ---- 小工具 ----

    static String dec(String s) {
        // Pads with "=" to a multiple of 4, so a 6-character input gets two, then decodes URL-safe
        // Base64 as UTF-8; on any error the input comes back unchanged.
        try {
            String t = s;
            while (t.length() % 4 != 0) t += "=";
            return new String(Base64.decode(t, Base64.URL_SAFE), "UTF-8");
        } catch (Throwable e) { return s; }
    }

    static String clean(String n) {
        if (n == null) n = "";
        // d > 0 keeps names that start with a dot whole; "a.b.mp4" becomes "a.b".
        int d = n.lastIndexOf('.');
        return d > 0 ? n.substring(0, d) : n;
    }

    /**
     * Zero or negative gives "". For example, 512000 gives "500 KB", 1572864000 gives "1500 MB"
     * and 3221225472 gives "3.0 GB"; under 1024 bytes it shows "0 KB".
     */
    static String size(long n) {
        if (n <= 0) return "";
        if (n < 1024L * 1024) return String.format("%d KB", n / 1024);
        if (n < 1024L * 1024 * 1024) return String.format("%.0f MB", n / (1024.0 * 1024));
        return String.format("%.1f GB", n / (1024.0 * 1024 * 1024));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        // Focus is on the list itself or on one of the tool-row buttons, whose parent is tools.
        View cur = getCurrentFocus();
        boolean inList = cur != null && cur == list;
        boolean inTools = cur != null && cur.getParent() == tools;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openSearch();
            return true;
        }
        // Down on the last row jumps to the first tool button, instead of letting focus leave the
        // list some other way.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && inList && !items.isEmpty()
                && list.getSelectedItemPosition() >= items.size() - 1) {
            if (tools.getChildCount() > 0) tools.getChildAt(0).requestFocus();
            return true;
        }
        // Up from any tool button returns to the last list row.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && inTools) {
            list.requestFocus();
            list.setSelection(Math.max(0, items.size() - 1));
            return true;
        }
        // Left in the list goes up one level; at the root parent("/") is "/", so the root is
        // reloaded.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && inList) {
            load(parent(path));
            return true;
        }
        return super.onKeyDown(keyCode, ev);
    }

    /**
     * Opens search in drive mode, the same as the tool-row search button.
     */
    void openSearch() {
        Intent it = new Intent(this, SearchActivity.class);
        it.putExtra("pan", true);
        startActivity(it);
    }
}
