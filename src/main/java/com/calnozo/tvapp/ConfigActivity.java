/*
 * Screen for changing the subscription address: the user types a URL or picks the default, fetch()
 * runs Cfg.load on a background thread, and the result comes back on the UI thread. On success the
 * URL and the loaded sites plus spider address are stored through Store; in every case the log
 * view is replaced by a report of counts, process notes and errors. The busy flag keeps a second
 * fetch from starting while one is running, and the clear button wipes the stored source pool.
 */
package com.calnozo.tvapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/* 换订阅地址。多仓、加密、图片伪装，这边都会处理 */
public class ConfigActivity extends Activity {

    /**
     * Built in onCreate; fetch() and the button handlers rely on them already existing.
     */
    EditText input;
    TextView go, log;
    /**
     * Set in fetch() and cleared inside runOnUiThread, so it is only read and written on the UI
     * thread.
     */
    boolean busy;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout all = Ui.col(this);
        all.setBackgroundColor(Ui.BG);

        all.addView(Ui.bar(this, "订阅管理", "支持多仓 / 加密 / 图片伪装"), Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout body = Ui.col(this);
        body.setPadding(Ui.dp(this, 26), Ui.dp(this, 16), Ui.dp(this, 26), Ui.dp(this, 10));

        TextView lab = Ui.label(this, "订阅地址（影视仓里那条，或 /tvbox.json）", 15, Ui.DIM);
        body.addView(lab);

        input = new EditText(this);
        input.setText(Store.cfgUrl(this));
        input.setTextSize(18);
        input.setTextColor(Ui.TEXT);
        input.setHintTextColor(Ui.DIM);
        input.setHint("https://…/tvbox.json");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setBackground(Ui.round(Ui.CARD, Ui.dp(this, 6)));
        input.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        LinearLayout.LayoutParams ip = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
        ip.topMargin = Ui.dp(this, 8);
        body.addView(input, ip);

        LinearLayout btns = Ui.row(this);
        LinearLayout.LayoutParams bp = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
        bp.topMargin = Ui.dp(this, 12);

        go = Ui.button(this, "拉取并保存");
        go.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { fetch(); }
        });
        btns.addView(go);
        btns.addView(Ui.gap(this, 12, 1));
        // If a fetch is already running, the input text still changes to the default but fetch()
        // returns without starting a new load.
        btns.addView(btn("用默认（飞牛 tvapi）", new Runnable() {
            @Override public void run() {
                input.setText(Store.DEFAULT_CFG);
                fetch();
            }
        }));
        btns.addView(Ui.gap(this, 12, 1));
        btns.addView(btn("清空源池", new Runnable() {
            @Override public void run() {
                Store.clear(ConfigActivity.this);
                log.setText("已清空。返回首页会自动重新拉取。");
            }
        }));
        body.addView(btns, bp);
        all.addView(body, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        // The help text shows the URL stored at creation time; after a fetch it is replaced by the
        // report.
        log = Ui.label(this, tip(), 15, Ui.DIM);
        log.setPadding(Ui.dp(this, 26), Ui.dp(this, 8), Ui.dp(this, 26), Ui.dp(this, 16));
        log.setLineSpacing(Ui.dp(this, 4), 1);
        ScrollView sv = new ScrollView(this);
        sv.addView(log, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        // Zero height with weight 1 lets the scrolling log take all space left below the input
        // area.
        all.addView(sv, Ui.lp(MATCH_PARENT, 0, 1));

        setContentView(all);
    }

    String tip() {
        return "说明：\n"
             + "· 多仓（urls / storeHouse）：会顺着仓库地址往下拆，最多三层\n"
             + "· 加密配置：AES/CBC、AES/ECB 都会自动解密\n"
             + "· 图片伪装：从图片尾部剥出 base64 配置\n"
             + "· 蜘蛛源（csp_）：这里照收，播放时用内置 jar 引擎跑\n"
             + "· 默认地址是飞牛上的 tvapi，它会把已验证的源导成标准 TVBox 配置\n"
             + "\n当前：" + Store.cfgUrl(this);
    }

    TextView btn(String label, final Runnable r) {
        TextView t = Ui.button(this, label);
        t.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { r.run(); }
        });
        return t;
    }

    void fetch() {
        if (busy) return;
        // The URL is read on the UI thread and captured as final, so later edits to the field do
        // not affect the running load.
        final String url = input.getText().toString().trim();
        if (url.isEmpty()) { log.setText("先填地址"); return; }
        busy = true;
        go.setText("拉取中…");
        log.setText("正在拉取：\n" + url + "\n\n多仓要展开好几层，稍等十几秒。");

        new Thread(new Runnable() {
            public void run() {
                // Cfg.load does blocking network work, which is why it runs on a plain thread and
                // only its result is handed back to the UI thread.
                final Cfg.Loaded res = Cfg.load(url);
                runOnUiThread(new Runnable() {
                    public void run() {
                        busy = false;
                        go.setText("拉取并保存");
                        StringBuilder sb = new StringBuilder();
                        // URL and sites are saved only when the load succeeded and produced at
                        // least one site; otherwise the previously stored address and pool are
                        // left as they were.
                        if (res.ok && !res.sites.isEmpty()) {
                            Store.setCfgUrl(ConfigActivity.this, url);
                            Store.save(ConfigActivity.this, res.sites, res.spider);
                            sb.append("成功：").append(Cfg.summary(res)).append("\n\n");
                            int direct = 0, csp = 0;
                            for (Site s : res.sites) if (s.isSpider()) csp++; else direct++;
                            sb.append("其中 直连 ").append(direct).append(" 个，蜘蛛 ").append(csp).append(" 个\n");
                            if (res.spider != null && !res.spider.isEmpty())
                                sb.append("spider.jar：").append(Urls.host(res.spider)).append("\n");
                            sb.append("\n");
                        } else {
                            sb.append("没有拿到可用源\n").append(res.note == null ? "" : res.note).append("\n\n");
                        }
                        if (!res.notes.isEmpty()) {
                            sb.append("— 过程 —\n");
                            // The report caps process notes at 12 lines and errors at 8.
                            for (int i = 0; i < res.notes.size() && i < 12; i++)
                                sb.append("· ").append(res.notes.get(i)).append("\n");
                        }
                        if (!res.errors.isEmpty()) {
                            sb.append("\n— 没拉动的 —\n");
                            for (int i = 0; i < res.errors.size() && i < 8; i++)
                                sb.append("· ").append(res.errors.get(i)).append("\n");
                        }
                        sb.append("\n地址已记住，返回首页即可看到源列表。");
                        log.setText(sb.toString());
                    }
                });
            }
        }).start();
    }
}
