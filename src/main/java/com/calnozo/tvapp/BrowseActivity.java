/*
 * Shows one site's content in two panes: categories on the left and a poster list of items on the
 * right, or only the search results when a query extra is given. onCreate resolves the site from
 * the "site" extra and finishes if it is gone, then builds the views and starts either loadCats or
 * loadSearch. Each loader fetches on a new thread and applies the result inside runOnUiThread, so
 * cats, items, tid, page, more and loading are only changed on the UI thread. Category pages are
 * appended as the list nears its end, and picking an item opens DetailActivity.
 */
package com.calnozo.tvapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BrowseActivity extends Activity {
    /**
     * Read once in onCreate and passed unchanged to every Source call below.
     */
    String jar = "";
    Site site;
    ListView catList;
    ListView itemList;
    TextView status;
    String query = "";
    final List<Cms.Cat> cats = new ArrayList<>();
    final List<Item> items = new ArrayList<>();
    /**
     * Category whose pages fill items; loadPage copies it before fetching so a reply for an
     * earlier category can be recognised.
     */
    String tid = "";
    /**
     * Last page that actually returned items; the scroll listener asks for page + 1.
     */
    int page = 1;
    /**
     * Cleared when a page comes back empty or fails; loadPage does nothing while it is false, and
     * choosing a category sets it again.
     */
    boolean more = true;
    /**
     * True while a page request is in flight, so scrolling cannot start a second one.
     */
    boolean loading;

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        String key = getIntent().getStringExtra("site");
        query = getIntent().getStringExtra("query");
        // An empty query means category browsing everywhere else in the class.
        if (query == null) query = "";
        site = Source.find(this, key);
        if (site == null) {
            Ui.toast(this, "这个源已经不在列表里了");
            finish();
            return;
        }
        jar = Store.spider(this);
        build();
        if (!query.isEmpty()) {
            catList.setVisibility(View.GONE);
            loadSearch();
        } else {
            loadCats();
        }
    }

    void build() {
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        // The title is the site name when browsing and the query when searching; the subtitle
        // pairs site.kind() or the name with the host of site.api.
        root.addView(Ui.bar(this, query.isEmpty() ? site.name : "搜索：" + query,
                (query.isEmpty() ? site.kind() : site.name) + " · " + Urls.host(site.api)),
                Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout row = Ui.row(this);
        catList = Ui.list(this);
        catList.setVisibility(query.isEmpty() ? View.VISIBLE : View.GONE);
        catList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                if (pos < 0 || pos >= cats.size()) return;
                tid = cats.get(pos).id;
                // If a page is still loading, loadPage(1) returns at once; the pending reply then
                // sees tid changed and restarts page 1.
                page = 1; more = true; items.clear();
                loadPage(1);
            }
        });
        row.addView(catList, Ui.lp(Ui.dp(this, 190), MATCH_PARENT));

        itemList = Ui.list(this);
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                if (pos < 0 || pos >= items.size()) return;
                Item it = items.get(pos);
                Intent go = new Intent(BrowseActivity.this, DetailActivity.class);
                go.putExtra("site", site.key);
                go.putExtra("id", it.id);
                go.putExtra("name", it.name);
                startActivity(go);
            }
        });
        itemList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int state) {}
            public void onScroll(AbsListView view, int first, int shown, int total) {
                // Search results never page, and an exhausted or busy category is left alone.
                if (!query.isEmpty() || !more || loading) return;
                // Fires within three rows of the end: with total 20, first 12 and shown 6, 18 >=
                // 17 loads the next page.
                if (total > 0 && first + shown >= total - 3) loadPage(page + 1);
            }
        });
        // Weight 1 gives the item list all width left beside the fixed 190dp category pane.
        row.addView(itemList, Ui.lp(0, MATCH_PARENT, 1));
        root.addView(row, Ui.lp(MATCH_PARENT, 0, 1));

        status = Ui.label(this, "载入中…", 14, Ui.DIM);
        status.setPadding(Ui.dp(this, 26), Ui.dp(this, 6), Ui.dp(this, 26), Ui.dp(this, 8));
        root.addView(status);
        setContentView(root);
    }

    void setStatus(String s) { status.setText(s); }

    void loadCats() {
        setStatus("正在取分类…");
        new Thread(new Runnable() { public void run() {
            final List<Cms.Cat> got;
            try {
                got = Source.cats(BrowseActivity.this, site, jar);
            } catch (Throwable e) {
                // Falls back to the exception's class name when it carries no message.
                final String em = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                runOnUiThread(new Runnable() { public void run() { setStatus("出错：" + em); } });
                return;
            }
            runOnUiThread(new Runnable() { public void run() {
                cats.clear();
                cats.addAll(got);
                String[] names = new String[cats.size()];
                for (int i = 0; i < cats.size(); i++) names[i] = cats.get(i).name;
                catList.setAdapter(new Ui.RowAdapter(BrowseActivity.this, names, null, 18));
                // Highlights the first category only when the pane is shown and nothing is
                // selected yet.
                if (catList.getCount() > 0 && catList.getVisibility() == View.VISIBLE
                        && catList.getSelectedItemPosition() < 0) catList.setSelection(0);
                if (!cats.isEmpty()) {
                    // The first category is opened automatically, without waiting for a click.
                    tid = cats.get(0).id;
                    loadPage(1);
                } else {
                    setStatus("这个源没给分类");
                }
            }});
        }}).start();
    }

    void loadPage(final int pg) {
        if (loading || !more) return;
        loading = true;
        if (pg == 1) {
            // Only page 1 installs a fresh adapter over the shared items list; later pages reuse
            // it and just notify.
            itemList.setAdapter(new Ui.PosterAdapter(this, items));
            setStatus("载入中…");
        } else {
            setStatus("载入第 " + pg + " 页…");
        }
        // Copied because tid may change on the UI thread while the fetch runs.
        final String cid = tid;
        new Thread(new Runnable() { public void run() {
            final List<Item> got = new ArrayList<>();
            String ferr = "";
            try {
                got.addAll(Source.list(BrowseActivity.this, site, cid, pg, jar));
            } catch (Throwable e) {
                // A failure leaves got empty, so the reply treats it like an empty page and sets
                // more to false.
                ferr = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            final String ferr1 = ferr;
            runOnUiThread(new Runnable() { public void run() {
                loading = false;
                // A category clicked while this page was on its way was skipped by the check
                // above: this page is dropped and the new category's first page is asked for.
                if (!cid.equals(tid)) { loadPage(1); return; }
                if (!got.isEmpty()) {
                    items.addAll(got);
                    // page advances only when rows arrived, so a failed page is not counted.
                    page = pg;
                    ((BaseAdapter) itemList.getAdapter()).notifyDataSetChanged();
                    // Focus moves to the list only for a first page and only if it does not
                    // already hold focus.
                    if (pg == 1 && !itemList.hasFocus()) {
                        if (itemList.getSelectedItemPosition() < 0) itemList.setSelection(0);
                        itemList.requestFocus();
                    }
                } else {
                    more = false;
                }
                // An error message is shown only when nothing at all has been loaded; otherwise
                // the count of items is shown.
                if (items.isEmpty()) {
                    setStatus(ferr1.isEmpty() ? "这个分类下没内容"
                            : "出错：" + ferr1);
                } else {
                    setStatus(items.size() + " 部"
                            + (more ? " · 继续下滑加载更多" : " · 到底了"));
                }
            }});
        }}).start();
    }

    void loadSearch() {
        setStatus("正在搜…");
        new Thread(new Runnable() { public void run() {
            final List<Item> got = new ArrayList<>();
            String ferr = "";
            try {
                got.addAll(Source.search(BrowseActivity.this, site, query, jar));
            } catch (Throwable e) {
                ferr = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            final String ferr1 = ferr;
            runOnUiThread(new Runnable() { public void run() {
                // Search replaces all items in one go; there is no paging because the scroll
                // listener returns while query is set.
                items.clear();
                items.addAll(got);
                itemList.setAdapter(new Ui.PosterAdapter(BrowseActivity.this, items));
                if (!items.isEmpty()) {
                    if (itemList.getSelectedItemPosition() < 0) itemList.setSelection(0);
                    itemList.requestFocus();
                }
                // The status reports the result count, or the error text when nothing came back
                // and the fetch failed.
                setStatus(got.isEmpty()
                        ? (ferr1.isEmpty() ? "没搜到" : "出错：" + ferr1)
                        : got.size() + " 个结果");
            }});
        }}).start();
    }

}
