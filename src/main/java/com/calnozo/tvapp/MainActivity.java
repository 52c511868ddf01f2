/*
 * Lists the stored sites under a fixed first row that opens the network-drive browser, and opens
 * the browse screen for a chosen site after saving its key as the last site. If the store holds no
 * sites when the screen loads, it pulls the subscription config from Store.cfgUrl on a background
 * thread. On success it saves the result and redraws the list. The busy flag keeps the automatic
 * pull and the bottom-bar "pull again" button from running two pulls at once. The search and
 * subscription buttons, and the menu key, open the other screens.
 */
package com.calnozo.tvapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    ListView list;
    TextView status;
    LinearLayout root;
    List<Site> sites = new ArrayList<>();
    /**
     * Set on the UI thread before the pull thread starts and cleared in its UI-thread callback, so
     * pull and loadSites never start a second pull while one is running.
     */
    boolean busy;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs before build, and any exception is swallowed, so a failed permission call never
        // stops the screen from showing.
        askStorage();
        build();
        loadSites();
    }

    void askStorage() {
        try {
            // Only the write permission is checked, but both read and write are requested
            // together, with request code 9.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9);
            }
        } catch (Throwable ignored) {
        }
    }

    void build() {
        root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.bar(this, "电视影库", "v0.3 网盘"), Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        list = Ui.list(this);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Row 0 is the fixed drive row added by refresh, so list positions are one ahead
                // of sites; for example, pos 3 maps to sites.get(2).
                if (pos == 0) {
                    startActivity(new Intent(MainActivity.this, PanActivity.class));
                    return;
                }
                int k = pos - 1;
                // Guards against a click that arrives after sites was replaced by a shorter list.
                if (k < 0 || k >= sites.size()) return;
                Site s = sites.get(k);
                // The key is stored as the last site and also passed as the "site" extra.
                Store.setLastSite(MainActivity.this, s.key);
                Intent it = new Intent(MainActivity.this, BrowseActivity.class);
                it.putExtra("site", s.key);
                startActivity(it);
            }
        });
        // Zero height with weight 1 lets the list take whatever space the header, status line and
        // button bar leave.
        root.addView(list, Ui.lp(MATCH_PARENT, 0, 1));

        status = Ui.label(this, "", 14, Ui.DIM);
        status.setPadding(Ui.dp(this, 26), Ui.dp(this, 6), Ui.dp(this, 26), Ui.dp(this, 4));
        root.addView(status);

        LinearLayout bar = Ui.row(this);
        bar.setBackgroundColor(Ui.PANEL);
        bar.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 12));
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        bar.addView(btn("搜索", new Runnable() { public void run() {
            startActivity(new Intent(MainActivity.this, SearchActivity.class));
        }}));
        bar.addView(Ui.gap(this, 12, 1));
        bar.addView(btn("订阅管理", new Runnable() { public void run() {
            startActivity(new Intent(MainActivity.this, ConfigActivity.class));
        }}));
        bar.addView(Ui.gap(this, 12, 1));
        // Passes manual=true, so a failed pull also opens the subscription screen.
        bar.addView(btn("重新拉取", new Runnable() { public void run() { pull(true); }}));
        root.addView(bar, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        setContentView(root);
    }

    TextView btn(final String text, final Runnable r) {
        TextView t = Ui.button(this, text);
        t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { r.run(); }});
        return t;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the store on each return, so sites changed in the subscription screen show up;
        // on first start this runs after onCreate has already loaded once.
        loadSites();
    }

    void loadSites() {
        sites = Store.sites(this);
        refresh();
        // An automatic pull starts only when the store is empty and no pull is running.
        if (sites.isEmpty() && !busy) pull(false);
    }

    void refresh() {
        // Arrays are one longer than sites because index 0 holds the drive row; for example, 2
        // sites give 3 rows.
        String[] title = new String[sites.size() + 1];
        String[] desc = new String[sites.size() + 1];
        title[0] = "网盘 · 小雅";
        desc[0] = "115 / 夸克 / 阿里 / UC · 边播边缓存";
        for (int i = 0; i < sites.size(); i++) {
            Site s = sites.get(i);
            title[i + 1] = s.name;
            desc[i + 1] = s.kind() + (s.searchable ? " · 可搜索" : "") + " · " + Urls.host(s.api);
        }
        list.setAdapter(new Ui.RowAdapter(this, title, desc, 20));
        // Keeps an existing selection and only selects the first row when nothing is selected;
        // focus goes to the list for D-pad use.
        if (list.getCount() > 0) {
            if (list.getSelectedItemPosition() < 0) list.setSelection(0);
            if (!list.hasFocus()) list.requestFocus();
        }

        int spiders = 0;
        for (Site s : sites) if (s.isSpider()) spiders++;
        String s = "网盘 + " + sites.size() + " 个源";
        if (spiders > 0) s += " · 蜘蛛 " + spiders;
        // With 5 sites, 2 of them spiders, the line reads "网盘 + 5 个源 · 蜘蛛 2"; with none, it names
        // the URL being pulled.
        status.setText(sites.isEmpty() ? "还没有源，正在尝试从 " + Store.cfgUrl(this) + " 拉取…" : s);
    }

    void pull(final boolean manual) {
        if (busy) return;
        busy = true;
        final String url = Store.cfgUrl(this);
        status.setText("正在拉取 " + url);
        new Thread(new Runnable() { public void run() {
            // Cfg.load blocks, so it runs on the worker thread; the result is applied on the UI
            // thread.
            final Cfg.Loaded r = Cfg.load(url);
            runOnUiThread(new Runnable() { public void run() {
                busy = false;
                // Only a successful result with at least one site replaces and saves the list;
                // otherwise the stored sites stay and the status shows the note or a default
                // message.
                if (r.ok && !r.sites.isEmpty()) {
                    Store.save(MainActivity.this, r.sites, r.spider);
                    sites = r.sites;
                    refresh();
                    Ui.toast(MainActivity.this, "拉到 " + Cfg.summary(r));
                    return;
                }
                String note = r.note != null && !r.note.isEmpty() ? r.note : "没拉到源";
                status.setText("拉取失败：" + note + "（按「订阅管理」可以换地址）");
                if (manual) startActivity(new Intent(MainActivity.this, ConfigActivity.class));
            }});
        }}).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(new Intent(this, ConfigActivity.class));
            return true;
        }
        return super.onKeyDown(keyCode, ev);
    }
}
