/*
 * Builds the dark, remote-control UI in code with no layout XML. It covers the palette, dp
 * conversion, rounded and state-list backgrounds, factory methods for labels, buttons, rows,
 * columns and lists, and two list adapters. focusable, picked and listSelector choose a background
 * from the view's focused or pressed state, which is how D-pad focus becomes visible.
 * PosterAdapter shows a thumbnail beside a name and subtitle, and RowAdapter shows text rows from
 * parallel arrays.
 */
package com.calnozo.tvapp;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * 样式小工具——给遥控器操作的暗色界面。
 */
public final class Ui {
    // 调色板
    public static final int BG = 0xFF0E1216;        // 背景
    public static final int PANEL = 0xFF161C23;     // 栏位
    public static final int CARD = 0xFF1E252E;      // 卡片
    public static final int FOCUS = 0xFF2F6FEB;     // 焦点高亮
    public static final int TEXT = 0xFFE9EFF6;
    public static final int DIM = 0xFF8A97A6;
    public static final int WARN = 0xFFE5A24A;
    public static final int BAD = 0xFFD9604F;
    public static final int OK = 0xFF57B36B;

    public static int dp(Context c, float v) {
        // The cast truncates, e.g. 6 dp at density 1.5 is 9 px, but 7 dp at 1.33 is 9.31 and
        // becomes 9.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }

    public static GradientDrawable round(int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radius);
        return g;
    }

    public static GradientDrawable round(int color, int strokeColor, int strokeW, float radius) {
        // The stroke is drawn on top of the same fill and radius as the one-color version.
        GradientDrawable g = round(color, radius);
        g.setStroke(strokeW, strokeColor);
        return g;
    }

    /** 按钮背景：聚焦或按下时换成 focused 颜色 */
    public static Drawable focusable(Context c, int idle, int focused) {
        // StateListDrawable uses the first state set that matches, so the empty default set has to
        // be added last.
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused}, round(focused, dp(c, 6)));
        d.addState(new int[]{android.R.attr.state_pressed}, round(focused, dp(c, 6)));
        d.addState(new int[]{}, round(idle, dp(c, 6)));
        return d;
    }

    /** 「当前已选」的样式：聚焦/按下时用焦点色，平时是一块暗蓝底，和未选的区分开。 */
    public static Drawable picked(Context c) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused}, round(FOCUS, dp(c, 6)));   // 焦点
        d.addState(new int[]{android.R.attr.state_pressed}, round(FOCUS, dp(c, 6)));
        // The dark blue default is what separates a picked item from unpicked ones when nothing is
        // focused.
        d.addState(new int[]{}, round(0xFF1E4E9E, dp(c, 6)));                          // 已选：暗蓝底
        return d;
    }

    public static TextView label(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        // Drops the font's extra top and bottom padding so the padding set in code decides the
        // spacing.
        t.setIncludeFontPadding(false);
        return t;
    }

    /** 方向键能走到、回车能按的按钮 */
    public static TextView button(Context c, String s) {
        TextView t = label(c, s, 18, TEXT);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 18), dp(c, 12), dp(c, 18), dp(c, 12));
        // The focused background is what shows the D-pad position, and setFocusable is what makes
        // the D-pad able to reach the view.
        t.setBackground(focusable(c, CARD, FOCUS));
        t.setFocusable(true);
        t.setClickable(true);
        return t;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    public static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    public static View gap(Context c, int w, int h) {
        View v = new View(c);
        v.setLayoutParams(lp(dp(c, w), dp(c, h)));
        return v;
    }

    public static void toast(Context c, String s) {
        Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
    }

    /** 顶部标题条，右边可带一行小字 */
    public static LinearLayout bar(Context c, String title, String sub) {
        LinearLayout b = row(c);
        b.setBackgroundColor(PANEL);
        b.setPadding(dp(c, 26), dp(c, 14), dp(c, 26), dp(c, 14));
        // Zero width with weight 1 lets the title take all space left over after the subtitle.
        b.addView(label(c, title, 21, TEXT), lp(0, WRAP_CONTENT, 1));
        if (sub != null && !sub.isEmpty()) {
            b.addView(label(c, sub, 15, DIM));
        }
        return b;
    }

    /** 列表选中样式：聚焦/按下用焦点色，窗口有焦点时用半透明的焦点色，其余透明。 */
    public static Drawable listSelector(Context c) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused}, round(FOCUS, dp(c, 6)));
        d.addState(new int[]{android.R.attr.state_pressed}, round(FOCUS, dp(c, 6)));
        // 0x33 alpha makes the focus color about 20% opaque for the selected row while the list
        // itself has no focus.
        d.addState(new int[]{android.R.attr.state_window_focused}, round(0x332F6FEB, dp(c, 6)));
        d.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    /** 统一样式的 ListView：不画分隔线、用 listSelector 当选中样式。 */
    public static ListView list(Context c) {
        ListView lv = new ListView(c);
        // With the divider drawable removed, the divider height becomes an empty 6 dp gap between
        // rows.
        lv.setDivider(null);
        lv.setDividerHeight(dp(c, 6));
        lv.setSelector(listSelector(c));
        lv.setDrawSelectorOnTop(false);
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setPadding(dp(c, 16), dp(c, 10), dp(c, 16), dp(c, 10));
        // Lets rows scroll into the padding instead of being clipped at its edge.
        lv.setClipToPadding(false);
        return lv;
    }

    /** 海报列表用的 adapter：左边缩略图、右边名字+备注 */
    public static class PosterAdapter extends BaseAdapter {
        final Context c;
        /**
         * Held by reference, so callers changing the list must call notifyDataSetChanged.
         */
        final List<Item> data;

        public PosterAdapter(Context c, List<Item> data) {
            this.c = c;
            this.data = data;
        }

        public int getCount() { return data.size(); }
        public Object getItem(int p) { return data.get(p); }
        public long getItemId(int p) { return p; }

        public View getView(int pos, View convert, ViewGroup parent) {
            Item it = data.get(pos);
            // 每次都新建一行，不复用 convert
            LinearLayout row = row(c);
            row.setPadding(dp(c, 12), dp(c, 10), dp(c, 14), dp(c, 10));
            row.setBackgroundColor(Color.TRANSPARENT);
            // Rows stay non-focusable so the ListView keeps focus and draws its selector.
            row.setFocusable(false);

            ImageView img = new ImageView(c);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setBackgroundColor(0xFF0A0E12);
            img.setImageResource(android.R.drawable.ic_media_play); // 没加载出来之前的占位
            row.addView(img, Ui.lp(Ui.dp(c, 74), Ui.dp(c, 100)));
            // The load is given the same 74×100 dp size as the ImageView.
            Images.load(it.pic, img, Ui.dp(c, 74), Ui.dp(c, 100));

            LinearLayout meta = col(c);
            meta.setPadding(dp(c, 14), 0, 0, 0);
            TextView n = label(c, it.name, 20, TEXT);
            n.setSingleLine(true);
            n.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(n);
            String sub = it.sub();
            if (!sub.isEmpty()) {
                TextView t = label(c, sub, 14, DIM);
                t.setSingleLine(true);
                t.setEllipsize(TextUtils.TruncateAt.END);
                t.setPadding(0, dp(c, 6), 0, 0);
                meta.addView(t);
            }
            row.addView(meta, Ui.lp(0, WRAP_CONTENT, 1));
            return row;
        }
    }

    /** 文字列表用的 adapter：每行一个主标题，下面可带一行小字 */
    public static class RowAdapter extends BaseAdapter {
        final Context c;
        final String[] main;
        final String[] sub;
        /**
         * Text size in sp for the main line; subtitles are always 14.
         */
        final int mainSize;

        public RowAdapter(Context c, String[] main, String[] sub, int mainSize) {
            this.c = c;
            this.main = main;
            this.sub = sub;
            this.mainSize = mainSize;
        }

        /**
         * A null main array gives an empty list.
         */
        public int getCount() { return main == null ? 0 : main.length; }
        public Object getItem(int p) { return main[p]; }
        public long getItemId(int p) { return p; }

        public View getView(int pos, View convert, ViewGroup parent) {
            LinearLayout box = col(c);
            box.setPadding(dp(c, 18), dp(c, 11), dp(c, 18), dp(c, 11));
            box.setBackgroundColor(Color.TRANSPARENT);
            box.setFocusable(false);
            TextView n = label(c, main[pos], mainSize, TEXT);
            n.setSingleLine(true);
            n.setEllipsize(TextUtils.TruncateAt.END);
            box.addView(n);
            // sub may be null, shorter than main, or hold null or empty entries, and in each of
            // those cases only the main line is shown.
            if (sub != null && pos < sub.length && sub[pos] != null && !sub[pos].isEmpty()) {
                TextView t = label(c, sub[pos], 14, DIM);
                t.setSingleLine(true);
                t.setEllipsize(TextUtils.TruncateAt.END);
                t.setPadding(0, dp(c, 4), 0, 0);
                box.addView(t);
            }
            return box;
        }
    }
}
