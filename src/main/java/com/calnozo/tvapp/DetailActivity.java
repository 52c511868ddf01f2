/*
 * Shows one title's details. onCreate resolves the site from the intent extras and builds the
 * views; load then fetches the Detail on a background thread and posts the result back to the UI
 * thread. Once a Detail arrives, paintLines draws one button per line and paintEps fills the
 * shared shown list, which both EpAdapter and the grid click handler read. The line field indexes
 * detail.froms and detail.eps in step. Clicking a line button resets line and repaints both parts,
 * and clicking an episode starts PlayActivity with that line's name and the episode url.
 */
package com.calnozo.tvapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 详情页：简介、线路按钮与剧集网格。 */
public class DetailActivity extends Activity {
    Site site;
    String jar = "";
    String id = "";
    Detail detail;
    /**
     * Index of the selected line into both detail.froms and detail.eps; it stays 0 until load sets
     * it from detail.bestLine().
     */
    int line = 0;

    LinearLayout lineBar;
    TextView info, status;
    GridView grid;
    /**
     * Episodes of the current line; paintEps rebuilds it on the UI thread, and the adapter and
     * click handler index into it.
     */
    final List<Episode> shown = new ArrayList<>();

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        id = getIntent().getStringExtra("id");
        String title = getIntent().getStringExtra("name");
        site = Source.find(this, getIntent().getStringExtra("site"));
        // A null site means the key from the intent no longer resolves; the activity closes before
        // build, because build and the click handler read site.name and site.key.
        if (site == null) { Ui.toast(this, "源已失效"); finish(); return; }
        jar = Store.spider(this);
        build(title == null ? "" : title);
        load();
    }

    void build(String title) {
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.bar(this, title.isEmpty() ? "详情" : title, site.name),
                Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        info = Ui.label(this, "载入中…", 15, Ui.DIM);
        info.setPadding(Ui.dp(this, 26), Ui.dp(this, 10), Ui.dp(this, 26), Ui.dp(this, 6));
        root.addView(info);

        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        lineBar = Ui.row(this);
        lineBar.setPadding(Ui.dp(this, 22), Ui.dp(this, 4), Ui.dp(this, 22), Ui.dp(this, 4));
        scroller.addView(lineBar);
        root.addView(scroller, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        status = Ui.label(this, "", 14, Ui.DIM);
        status.setPadding(Ui.dp(this, 26), Ui.dp(this, 2), Ui.dp(this, 26), Ui.dp(this, 4));
        root.addView(status);

        grid = new GridView(this);
        grid.setNumColumns(6);
        grid.setHorizontalSpacing(Ui.dp(this, 10));
        grid.setVerticalSpacing(Ui.dp(this, 10));
        grid.setPadding(Ui.dp(this, 20), Ui.dp(this, 6), Ui.dp(this, 20), Ui.dp(this, 14));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setClipToPadding(false);
        grid.setSelector(Ui.listSelector(this));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Positions outside shown are ignored; detail is non-null past this point because
                // shown is only filled after load has set detail.
                if (pos < 0 || pos >= shown.size()) return;
                Episode ep = shown.get(pos);
                Intent intent = new Intent(DetailActivity.this, PlayActivity.class);
                intent.putExtra("site", site.key);
                intent.putExtra("line", detail.froms.get(line));
                intent.putExtra("epid", ep.url);
                intent.putExtra("name", detail.name);
                intent.putExtra("ep", ep.name);
                startActivity(intent);
            }
        });
        root.addView(grid, Ui.lp(MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    void load() {
        status.setText("正在取剧集…");
        // Source.detail runs off the main thread, so every view update after it goes through
        // runOnUiThread.
        new Thread(new Runnable() { @Override public void run() {
            final Detail found;
            try {
                found = Source.detail(DetailActivity.this, site, id, jar);
            } catch (Throwable error) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    status.setText("取不到详情，返回换个源试试");
                } });
                return;
            }
            runOnUiThread(new Runnable() { @Override public void run() {
                // A null result is reported separately from an exception, so the user sees that
                // this source lacks the title.
                if (found == null) {
                    status.setText("取不到详情（这个源没有这部片），返回换个源");
                    return;
                }
                detail = found;
                // detail.sub() followed, when a synopsis exists, by a newline and its first 110
                // characters flattened by cut.
                info.setText(detail.sub()
                        + (detail.content.isEmpty() ? "" : "\n" + cut(detail.content, 110)));
                // With no episode lists there are no lines to paint, so the line bar and grid are
                // left empty.
                if (detail.eps.isEmpty()) {
                    status.setText("这个源没给播放地址，返回换个源");
                    return;
                }
                // line is chosen before painting so that the highlighted button and the grid
                // contents agree.
                line = detail.bestLine();
                paintLines();
                paintEps();
            } });
        } }).start();
    }

    /**
     * Turns line breaks into spaces and truncates to max characters plus an ellipsis. For example,
     * a 150-character text with max 110 gives the first 110 characters plus "…". A null text gives
     * an empty string.
     */
    static String cut(String text, int max) {
        if (text == null) return "";
        String flat = text.replace("\n", " ").replace("\r", " ");
        return flat.length() > max ? flat.substring(0, max) + "…" : flat;
    }

    void paintLines() {
        lineBar.removeAllViews();
        // Expects detail.eps to have an entry for every index of detail.froms, since each label
        // reads eps.get(i).size().
        for (int i = 0; i < detail.froms.size(); i++) {
            // idx captures this iteration's index, because the listener runs after the loop has
            // moved on.
            final int idx = i;
            TextView button = Ui.button(this,
                    detail.froms.get(i) + " · " + detail.eps.get(i).size() + " 集");
            if (i == line) button.setBackground(Ui.picked(this));
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    line = idx;
                    // Rebuilding the whole bar moves the highlight to the newly picked button.
                    paintLines();
                    paintEps();
                }
            });
            lineBar.addView(button);
            lineBar.addView(Ui.gap(this, 10, 1));
        }
        // With zero or one line, a note explains why there is nothing to switch.
        if (detail.froms.size() <= 1)
            lineBar.addView(Ui.label(this, "只有一个线路", 14, Ui.DIM));
    }

    void paintEps() {
        shown.clear();
        // If line falls outside eps, shown stays empty and the grid shows nothing.
        if (line < detail.eps.size()) shown.addAll(detail.eps.get(line));
        // A fresh adapter makes the grid redraw for the new list.
        grid.setAdapter(new EpAdapter());
        // 把默认焦点落到选集上
        if (shown.size() > 0 && !grid.hasFocus()) {
            // Puts the selection on the first episode so the remote's first press lands on a tile.
            if (grid.getSelectedItemPosition() < 0) grid.setSelection(0);
            grid.requestFocus();
        }
        // The line number is shown 1-based, so index 0 reads as 第 1 线路.
        status.setText("第 " + (line + 1) + " 线路 · " + shown.size() + " 集 · 选一集开始");
    }

    class EpAdapter extends BaseAdapter {
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int i) { return shown.get(i); }
        @Override public long getItemId(int i) { return i; }
        /**
         * Builds a new TextView on every call without reusing convert; single-line text with an
         * end ellipsis keeps long names inside the six-column tiles.
         */
        @Override public View getView(int i, View convert, ViewGroup parent) {
            TextView tile = new TextView(DetailActivity.this);
            tile.setText(shown.get(i).name);
            tile.setTextSize(15);
            tile.setTextColor(Ui.TEXT);
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(Ui.dp(DetailActivity.this, 6), Ui.dp(DetailActivity.this, 12),
                    Ui.dp(DetailActivity.this, 6), Ui.dp(DetailActivity.this, 12));
            tile.setSingleLine(true);
            tile.setEllipsize(TextUtils.TruncateAt.END);
            return tile;
        }
    }
}
