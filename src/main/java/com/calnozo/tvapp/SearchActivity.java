/*
 * Searches titles from one input: it either asks up to 14 searchable sources at once or, in pan
 * mode, sends one PanApi search, and shows the results in a single list. A pause of 0.9 s after
 * typing starts an automatic search through a main-thread Handler, while Enter, DPAD_CENTER, the
 * IME search action and the button start one at once. Each search clears the list and raises gen,
 * and background answers are posted to the UI thread and dropped once gen has moved on. add merges
 * answers, counts down pending, and after the last answer hides the keyboard and focuses the list.
 * Clicking a row opens PlayActivity in pan mode and DetailActivity otherwise.
 */
package com.calnozo.tvapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多源同时搜：输一次字，同时向所有可搜索的源发问，
 * 结果先到先显示，谁慢谁最后补上。
 */
public class SearchActivity extends Activity {

    /**
     * Backing list shared by reference with PosterAdapter. It is cleared and filled only on the UI
     * thread, so notifyDataSetChanged shows its current contents.
     */
    final List<Item> items = new ArrayList<>();
    /**
     * Keys of the form siteKey|id already listed in the current search. For example, a second item
     * with key a|1 is skipped.
     */
    final Set<String> seen = new HashSet<>();
    ListView list;
    TextView status;
    EditText input;
    /**
     * Read once from the intent extra "pan". It switches both the search backend and the row-click
     * target.
     */
    boolean pan;
    /**
     * Read once in onCreate, before any search can run, and handed to every Source.search call.
     */
    String jar = "";
    /**
     * Number of sources that have not answered yet. Each source's task ends in exactly one add()
     * call, which decrements it, unless a newer search has started by then.
     */
    int pending;
    /** Counts the searches started, so an answer to an earlier one is dropped. */
    int gen;
    /**
     * Makes the keyboard-hide and focus move in add run at most once per search; search resets it.
     */
    boolean kbHidden;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Loaded here because the worker threads only read the field.
        jar = Store.spider(this);
        pan = getIntent().getBooleanExtra("pan", false);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.bar(this, "搜索", pan ? "搜网盘（小雅）" : "多源同时搜"),
                Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 22), Ui.dp(this, 12), Ui.dp(this, 22), Ui.dp(this, 8));
        input = new EditText(this);
        input.setTextSize(19);
        input.setTextColor(Ui.TEXT);
        input.setHintTextColor(Ui.DIM);
        input.setHint("片名，例如：庆余年");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setBackground(Ui.round(Ui.CARD, Ui.dp(this, 6)));
        input.setPadding(Ui.dp(this, 14), Ui.dp(this, 9), Ui.dp(this, 14), Ui.dp(this, 9));
        // The IME search action starts an immediate search; returning true consumes the event.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int a, KeyEvent e) {
                search(true); return true;
            }
        });
        // 回车键或 DPAD_CENTER 触发立即搜索
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent e) {
                // Only key-down is handled, so one press does not search twice on down and up.
                if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    search(true);
                    return true;
                }
                return false;
            }
        });
        // 停止输入后自动搜索：不用每次都按回车；太短不搜
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Each edit cancels the queued run, so only the last edit starts a search. Typing
                // three characters quickly leads to one search 900 ms after the third.
                ui.removeCallbacks(autoSearch);
                // A short query cancels any queued search and queues nothing.
                if (s.toString().trim().length() < 2) return; // < 2 字不自动搜
                ui.postDelayed(autoSearch, 900); // 输完停 0.9 秒再搜
            }
        });
        // Zero width with weight 1 gives the input all the width the button leaves.
        row.addView(input, Ui.lp(0, WRAP_CONTENT, 1));
        TextView go = Ui.button(this, "搜索");
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { search(true); }
        });
        LinearLayout.LayoutParams gp = Ui.lp(WRAP_CONTENT, WRAP_CONTENT);
        gp.leftMargin = Ui.dp(this, 12);
        row.addView(go, gp);
        root.addView(row);

        status = Ui.label(this, "输入片名后按遥控器确定键", 14, Ui.DIM);
        status.setPadding(Ui.dp(this, 26), 0, Ui.dp(this, 26), Ui.dp(this, 6));
        root.addView(status);

        list = Ui.list(this);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Guards against a position that no longer exists after items was cleared.
                if (pos < 0 || pos >= items.size()) return;
                Item it = items.get(pos);
                if (pan) {
                    Intent i = new Intent(SearchActivity.this, PlayActivity.class);
                    // In pan mode id holds the file path, and PanApi.stream turns it into the
                    // playback address.
                    i.putExtra("url", PanApi.stream(SearchActivity.this, it.id));
                    i.putExtra("name", it.name);
                    i.putExtra("pan", true);
                    startActivity(i);
                } else {
                    Intent i = new Intent(SearchActivity.this, DetailActivity.class);
                    i.putExtra("site", it.siteKey);
                    i.putExtra("id", it.id);
                    i.putExtra("name", it.name);
                    startActivity(i);
                }
            }
        });
        list.setAdapter(new Ui.PosterAdapter(this, items));
        root.addView(list, Ui.lp(MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /**
     * immediate is true for manual triggers and false for autoSearch. An empty trimmed query does
     * nothing in either case.
     */
    void search(boolean immediate) {
        final String wd = input.getText().toString().trim();
        if (wd.isEmpty()) return;
        // 取消待触发的自动搜索，避免重复
        ui.removeCallbacks(autoSearch);

        if (!immediate) {
            // 自动触发：至少 2 字
            if (wd.length() < 2) return;
        } else {
            // 手动触发：收键盘
            try {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(input.getWindowToken(), 0);
            } catch (Throwable ig) {}
        }
        // Resets per-search state before gen is raised, so a late answer cannot land in the
        // cleared list.
        items.clear(); seen.clear(); kbHidden = false;
        // The generation this search owns. For example, search 1 takes gen 1 and a new search
        // takes gen 2, so a late answer tagged 1 is ignored.
        final int g = ++gen;
        list.setAdapter(new Ui.PosterAdapter(this, items));

        // Pan mode uses one request and never touches pending.
        if (pan) {
            searchPan(wd);
            return;
        }

        final List<Site> srcs = new ArrayList<>();
        for (Site s : Store.sites(this)) {
            if (!s.searchable) continue;
            // Sources are taken in Store order until 14 are chosen.
            if (srcs.size() >= 14) break; // 一次最多问 14 个
            srcs.add(s);
        }
        if (srcs.isEmpty()) { status.setText("源池里没有可搜索的源"); return; }

        // Set before any task is submitted; only add on the UI thread decrements it.
        pending = srcs.size();
        status.setText("正在问 " + pending + " 个源…");

        // A new pool per search runs at most 6 source queries at a time and queues the rest.
        // shutdown lets queued tasks finish before the threads exit, and answers from an older
        // pool are dropped by the gen check.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        for (final Site s : srcs) {
            pool.submit(new Runnable() { public void run() {
                List<Item> got = new ArrayList<>();
                // A failing source still reports an empty list, so it is counted as answered and
                // pending can reach zero.
                try { got = Source.search(SearchActivity.this, s, wd, jar); }
                catch (Throwable e) { // 单个源挂了不影响别的源
                }
                final List<Item> result = got;
                // gen is read on the UI thread, where it is written, so stale answers never change
                // pending.
                runOnUiThread(new Runnable() { public void run() { if (g == gen) add(result); } });
            }});
        }
        pool.shutdown();
    }

    /** 小雅网盘搜索 */
    void searchPan(final String wd) {
        status.setText("正在搜小雅…");
        // gen was already raised by search, so it is captured here without another increment.
        final int g = gen;
        new Thread(new Runnable() { public void run() {
            final List<Item> got = new ArrayList<>();
            String err = "";
            try {
                JSONObject r = PanApi.search(SearchActivity.this, wd);
                JSONArray pr = r.optJSONArray("pan");
                // A reply without a "pan" array yields no items and no error.
                for (int i = 0; pr != null && i < pr.length(); i++) {
                    JSONObject f = pr.optJSONObject(i);
                    if (f == null) continue;
                    Item it = new Item();
                    it.name = PanActivity.clean(f.optString("name"));
                    it.id   = f.optString("path");
                    it.remarks = "视频";
                    it.siteKey = "pan";
                    got.add(it);
                }
            } catch (Throwable e) {
                // If there is no message, the class name is used. A message that is an empty
                // string leaves err empty, and the reply is reported as if nothing failed.
                err = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            final String fe = err;
            runOnUiThread(new Runnable() { public void run() {
                if (g != gen) return; // a newer search has started
                items.addAll(got);
                ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
                // Picks among the failure text, the nothing-found text or the result count.
                status.setText(fe.isEmpty()
                        ? (got.isEmpty() ? "小雅里没搜到" : got.size() + " 个结果")
                        : "搜索失败：" + fe);
                // Keyboard and focus change only when there is something to select.
                if (!got.isEmpty()) {
                    try {
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(input.getWindowToken(), 0);
                    } catch (Throwable ig) {}
                    list.setSelection(0);
                    list.requestFocus();
                }
            }});
        }}).start();
    }

    /** 自动搜索延迟触发的 Runnable，输完字停 0.9 秒才发搜请求 */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so removeCallbacks can find and cancel a queued run.
     */
    final Runnable autoSearch = new Runnable() {
        public void run() { search(false); }
    };

    /** 收到一个源的结果 */
    void add(List<Item> got) {
        for (Item it : got) {
            String key = it.siteKey + "|" + it.id;
            // Set.add returns false for a key already shown, so a duplicate is skipped.
            if (!seen.add(key)) continue;
            items.add(it);
        }
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // For example, with 3 sources pending goes 3, 2, 1, 0, and the final branch runs on the
        // third answer.
        pending--;
        status.setText(items.size() + " 个结果 · 还有 "
                + Math.max(0, pending) + " 个源在找");
        if (pending <= 0) {
            if (items.isEmpty()) {
                status.setText("哪个源都没搜到，换个片名试试");
            } else if (!kbHidden) {
                // 所有源回齐：收起键盘，让列表拿到焦点方便遥控器直接上下导航
                kbHidden = true;
                try {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(input.getWindowToken(), 0);
                } catch (Throwable ig) {}
                // A selection the user already made is kept.
                if (list.getSelectedItemPosition() < 0) list.setSelection(0);
                list.requestFocus();
            }
        }
    }
}
