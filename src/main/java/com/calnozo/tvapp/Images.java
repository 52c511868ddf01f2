/*
 * Loads poster bitmaps into ImageViews. load shows a cached bitmap or a placeholder; on a miss it
 * fetches on a five-thread pool, decodes a downsampled copy, caches it and posts it to the main
 * thread. The view's tag records the url it last asked for, so a result that arrives after the
 * view has moved to another url is dropped. All callers share the cache, which is sized by bitmap
 * bytes.
 */
package com.calnozo.tvapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 海报异步加载 + 内存 LRU 缓存。格子只设占位图，
 * 真图在后台线程取 → 二次解码到合适尺寸 → 回填主线程，并按 tag 校验（防复用错位）。
 */
public final class Images {
    static final ExecutorService POOL = Executors.newFixedThreadPool(5);
    static final Handler UI = new Handler(Looper.getMainLooper());
    // 约 12MB 上限（按字节计），防爆内存。
    static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    /** 给 view 异步设置封面。targetW 为目标显示宽度（解码采样用）。 */
    public static void load(final String url, final ImageView view, final int targetW, final int targetH) {
        if (url == null || url.isEmpty() || !url.startsWith("http")) {
            // Clears the tag, so a pending load for the view's earlier item doesn't land here.
            view.setTag(null);
            view.setImageResource(android.R.drawable.ic_media_play);
            return;
        }
        // The tag is set before the cache check, so any pending load for this view's earlier url
        // sees a different tag.
        view.setTag(url);
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(android.R.drawable.ic_media_play);
        POOL.submit(new Runnable() { @Override public void run() {
            final Bitmap bmp = fetch(url, targetW, targetH);
            if (bmp == null) return;
            // Cached even if the view has moved on, so the next request for this url is a hit.
            CACHE.put(url, bmp);
            UI.post(new Runnable() { @Override public void run() {
                if (url.equals(view.getTag())) view.setImageBitmap(bmp);
            } });
        } });
    }

    static Bitmap fetch(String url, int targetW, int targetH) {
        try {
            Http.Resp resp = Http.get(url, "Mozilla/5.0 (Linux; Android 7.1.2)", null, 12000);
            // Bodies under 512 bytes are treated as not an image.
            if (resp.body.length < 512) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(resp.body, 0, resp.body.length, bounds);
            if (bounds.outWidth <= 0) return null;
            int sample = 1;
            int want = Math.max(targetW, 60);
            while (bounds.outWidth / (sample * 2) >= want && sample < 8) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            // RGB_565 uses two bytes per pixel, half of ARGB_8888, but drops alpha.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(resp.body, 0, resp.body.length, opts);
        } catch (Throwable t) {
            return null;
        }
    }
}
