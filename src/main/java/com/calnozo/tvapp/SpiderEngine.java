/*
 * Loads a site's spider class from a downloaded jar through DexClassLoader and calls its content
 * methods by reflection. open builds a cache key from the site key, api and jar, and reuses a
 * successfully loaded Inst when it has one. Otherwise it fetches the jar with ensureJar into
 * files/jar and then runs load on the shared thread pool with a 150-second limit. load tries two
 * parent class loaders, runs the jar's optional Init.init, creates the spider and calls its init.
 * The wrappers home, category, detail, search and player go through call. call runs each
 * reflective call on the same pool under a timeout, and on failure returns an empty string with
 * the reason left in Inst.err.
 */
package com.calnozo.tvapp;

import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 蜘蛛引擎：用 DexClassLoader 加载站点 jar 里的蜘蛛类，再通过反射调用它的方法。
 * 加载和每次调用都放在线程池里跑，超时就放弃，出错原因记在 Inst.err 里。
 */
public final class SpiderEngine {
    static final String TAG = "SpiderEngine";

    /**
     * One loaded spider: obj and cl are set only once the class has been instantiated, ok marks
     * that, and err is overwritten by each later call.
     */
    public static class Inst {
        public Object obj;          // Spider 实例
        public ClassLoader cl;
        public String jar = "";
        public boolean ok;
        public String err = "";     // 为什么不能用 / 上次出错原因
    }

    /**
     * Keyed by "siteKey|api|jar" and only ever read or written inside synchronized (CACHE); only
     * Inst values with ok true are stored.
     */
    static final HashMap<String, Inst> CACHE = new HashMap<String, Inst>();
    /**
     * Cached pool, so every load or call gets a thread without queueing; a cancelled task stops
     * only if the spider code responds to interruption.
     */
    static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static Inst open(final Context ctx, final Site site, final String defaultJar) {
        // Example: key "a", api "csp_X", empty site jar and defaultJar "D" give "a|csp_X|D".
        final String key = site.key + "|" + site.api + "|"
                + (site.jar == null || site.jar.isEmpty() ? defaultJar : site.jar);
        synchronized (CACHE) {
            Inst hit = CACHE.get(key);
            // Failed loads are never stored, so each open after a failure downloads or reloads
            // again.
            if (hit != null && hit.ok) return hit;        // 只有加载成功的才当成命中
        }
        Inst r = new Inst();
        // Same fallback as in the key, so the key always names the jar actually loaded.
        final String jarUrl = site.jar == null || site.jar.isEmpty() ? defaultJar : site.jar;
        if (jarUrl == null || jarUrl.isEmpty()) {
            r.err = "配置里没给 spider 的 jar 地址";
            return r;
        }
        try {
            // The download runs on the calling thread, outside the 150-second limit below.
            r.jar = ensureJar(ctx, jarUrl);
        } catch (Exception e) {
            r.err = "jar 下载失败：" + e.getMessage();
            return r;                                     // 下载失败不缓存
        }
        // 整个加载 + init 放进线程池，超时就放弃
        Future<Inst> fu = POOL.submit(new Callable<Inst>() {
            public Inst call() { return load(ctx, site, r); }
        });
        try {
            // Blocks the caller for up to 150 seconds.
            final Inst got = fu.get(150, TimeUnit.SECONDS);
            if (got.ok) synchronized (CACHE) { CACHE.put(key, got); }
            return got;
        } catch (TimeoutException te) {
            // Interrupts the load thread; it may still finish later and fill in r, but r is
            // returned now and not cached.
            fu.cancel(true);
            r.ok = false;
            r.err = "加载 jar 超过 150 秒（首次要 dexopt 整个 jar，慢是正常的）";
            return r;                                      // 超时不缓存
        } catch (Throwable t) {
            r.ok = false;
            r.err = "加载失败：" + brief(t);
            return r;
        }
    }

    /**
     * Fills in and returns the Inst it was given, stopping at the first parent loader that works.
     */
    static Inst load(Context ctx, Site site, Inst r) {
        final String cls = site.spiderClass(), jarPath = r.jar;
        // 依次用应用自己的 classLoader、系统的 classLoader 当 parent 试着加载
        ClassLoader[] parents = new ClassLoader[] {
            ctx.getClassLoader(), ClassLoader.getSystemClassLoader()
        };
        // 传给蜘蛛的 Context 尽量用应用 Context
        Context appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Keeps the latest failure, so when both attempts fail err reports the system-loader
        // attempt.
        Throwable last = null;
        for (ClassLoader parent : parents) {
            try {
                // The code cache directory serves as both the optimized-dex output and the native
                // library path.
                String odex = ctx.getCodeCacheDir().getAbsolutePath();
                DexClassLoader dcl = new DexClassLoader(jarPath, odex, odex, parent);
                // Runs before Class.forName so whatever Init sets up exists when the spider class
                // initializes.
                initJar(appCtx, dcl);                     // jar 里有 Init 的话先跑 Init.init
                Class<?> c = Class.forName(cls, true, dcl);
                // Needs an accessible no-argument constructor.
                r.obj = c.newInstance();
                r.cl = dcl;
                // ok is set before init, so a failing init still leaves a usable, cacheable Inst
                // with err filled in.
                r.ok = true;
                init(appCtx, r, site.ext);
                Log.i(TAG, "loaded " + cls + " from " + jarPath);
                return r;
            } catch (Throwable t) {
                last = t;
                Log.w(TAG, "load fail (" + (parent == ctx.getClassLoader() ? "app" : "system") + "): " + brief(t));
            }
        }
        if (last != null) r.err = "加载 " + cls + " 失败：" + brief(last);
        return r;
    }

    /** jar 里如果有 com.github.catvod.spider.Init，先用同一个类加载器调用它的 init(Context)。 */
    static void initJar(Context appCtx, ClassLoader cl) {
        // Anything other than a missing class is only logged; loading the spider goes on.
        try {
            Class<?> init = cl.loadClass("com.github.catvod.spider.Init");
            init.getMethod("init", Context.class).invoke(null, appCtx);
            Log.i(TAG, "Init.init ok");
        } catch (ClassNotFoundException quiet) {
            // jar 没这个类——没关系
            Log.i(TAG, "no Init class (ok)");
        } catch (Throwable t) {
            Log.w(TAG, "Init.init failed: " + brief(t));
        }
    }

    static void init(Context ctx, Inst r, String ext) {
        // Tries init(Context, String) first and falls back to init(Context); a null ext is passed
        // as "".
        try {
            java.lang.reflect.Method m = r.obj.getClass().getMethod("init", Context.class, String.class);
            m.setAccessible(true);
            m.invoke(r.obj, ctx, ext == null ? "" : ext);
        } catch (Throwable e) {
            try {
                java.lang.reflect.Method m2 = r.obj.getClass().getMethod("init", Context.class);
                m2.setAccessible(true);
                m2.invoke(r.obj, ctx);
            } catch (Throwable e2) {
                // The first error is kept because it belongs to the preferred signature.
                r.err = "init 失败：" + brief(e);         // 两种 init 都调不了，记下第一次的错
            }
        }
    }

    /**
     * Joins up to four levels of the cause chain with " ← ", e.g. an IOException "x" caused by a
     * message-less SocketTimeoutException gives "IOException: x ← SocketTimeoutException", cut to
     * 220 chars.
     */
    static String brief(Throwable t) {
        if (t == null) return "";
        StringBuilder sb = new StringBuilder();
        Throwable c = t;
        for (int i = 0; c != null && i < 4; i++, c = c.getCause()) {
            if (sb.length() > 0) sb.append(" ← ");
            sb.append(c.getClass().getSimpleName());
            if (c.getMessage() != null && !c.getMessage().isEmpty()) sb.append(": ").append(c.getMessage());
        }
        return sb.length() > 220 ? sb.substring(0, 220) : sb.toString();
    }

    // ── jar：下载并按地址缓存到 files/jar ──
    public static String ensureJar(Context ctx, String jarUrl) throws IOException {
        String u = Urls.cleanJar(jarUrl);
        if (u.isEmpty()) throw new IOException("jar 地址是空的");
        File dir = new File(ctx.getFilesDir(), "jar");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("建不了 jar 目录");
        // 文件名取清洗后地址和原始地址的 MD5
        String dst = md5(u + "#" + jarUrl) + ".jar";
        File f = new File(dir, dst);
        // A file over 2048 bytes counts as complete and is returned without redoing the md5 check.
        if (f.exists() && f.length() > 2048) return f.getAbsolutePath();   // 已经下过了，不用再下
        Http.Resp r = Http.get(u, Http.UA_WEB, null, 60000);
        // Uses the same 2048-byte threshold as the cache check above.
        if (r.body.length < 2048) throw new IOException("返回 " + r.code + "，只有 " + r.body.length + " 字节");
        // 地址带 ";md5;xxx" 时按它校验：对不上的 jar 不存也不跑
        int pin = jarUrl.indexOf(";md5;");
        // The expected hash is everything after ";md5;", trimmed and compared case-insensitively
        // with the lowercase hex digest.
        if (pin >= 0 && !md5(r.body).equalsIgnoreCase(jarUrl.substring(pin + 5).trim()))
            throw new IOException("jar 的 md5 对不上");
        // 先写到 .part 再改名：写到一半断掉的文件不会被当成已经下过
        File part = new File(dir, dst + ".part");
        FileOutputStream fo = new FileOutputStream(part);
        try { fo.write(r.body); } finally { fo.close(); }
        if (!part.renameTo(f)) throw new IOException("jar 存不下来");
        return f.getAbsolutePath();
    }

    /**
     * Lowercase hex, two digits per byte; returns "" if the digest can't be computed.
     */
    static String md5(byte[] data) {
        try {
            byte[] b = java.security.MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    static String md5(String s) {
        String h = md5(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Falls back to the decimal String.hashCode so the file name is never empty.
        return h.isEmpty() ? String.valueOf(s.hashCode()) : h;
    }

    // ── 调蜘蛛的方法（在线程池里跑、可超时；失败的具体原因放进 r.err）──
    static String call(final Inst r, final String method, final Class<?>[] ts, final Object[] args, int timeoutSec) {
        // Precondition: a loaded Inst; otherwise it returns "" and keeps any earlier load error.
        if (r == null || !r.ok || r.obj == null) {
            if (r != null && r.err.isEmpty()) r.err = "蜘蛛没加载起来";
            return "";
        }
        // Clears the previous call's error so err describes only this call.
        r.err = "";
        final java.lang.reflect.Method m;
        try {
            // getMethod matches public methods on exact parameter types, which is why the wrappers
            // pass HashMap.class, List.class and primitive boolean.class.
            m = r.obj.getClass().getMethod(method, ts);
            m.setAccessible(true);
        } catch (Throwable t) {
            r.err = "找不到方法 " + method + "：" + brief(t);
            return "";
        }
        Future<String> fu = POOL.submit(new Callable<String>() {
            public String call() throws Exception {
                Object v = m.invoke(r.obj, args);
                return v == null ? "" : v.toString();
            }
        });
        try {
            return fu.get(timeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException te) {
            fu.cancel(true);
            r.err = "蜘蛛超过 " + timeoutSec + " 秒没返回（多半在等一个连不上的地址）";
            return "";
        } catch (java.util.concurrent.ExecutionException ee) {
            // The cause is usually the InvocationTargetException from invoke, and brief walks on
            // into the spider's own exception.
            r.err = brief(ee.getCause() != null ? ee.getCause() : ee);
            return "";
        } catch (Throwable t) {
            r.err = brief(t);
            return "";
        }
    }

    public static String home(Inst r, boolean reload) {
        // Shorter 20-second limit than the other wrappers' 25.
        return call(r, "homeContent", new Class<?>[]{boolean.class}, new Object[]{reload}, 20);
    }
    public static String category(Inst r, String tid, String pg, boolean reload, String ext) {
        return call(r, "categoryContent", new Class<?>[]{String.class, String.class, boolean.class, HashMap.class},
                new Object[]{tid, pg, reload, new HashMap<String,String>()}, 25);
    }
    public static String detail(Inst r, String id) {
        java.util.List<String> ids = new ArrayList<String>(); ids.add(id);
        return call(r, "detailContent", new Class<?>[]{java.util.List.class}, new Object[]{ids}, 25);
    }
    public static String search(Inst r, String key) {
        // Any empty result, including a missing two-argument method, triggers the three-argument
        // form with "1"; its error then replaces the first one.
        String a = call(r, "searchContent", new Class<?>[]{String.class, boolean.class}, new Object[]{key, false}, 25);
        if (a == null || a.isEmpty()) {
            a = call(r, "searchContent", new Class<?>[]{String.class, boolean.class, String.class},
                    new Object[]{key, false, "1"}, 25);
        }
        return a;
    }
    public static String player(Inst r, String flag, String id) {
        return call(r, "playerContent", new Class<?>[]{String.class, String.class, java.util.List.class},
                new Object[]{flag, id, new ArrayList<String>()}, 25);
    }

    /** 蜘蛛有没有 proxyLocal(Map) 方法 */
    public static boolean hasProxy(Inst r) {
        // A null r.obj also lands in the catch, so an unloaded spider reports no proxy.
        try { r.obj.getClass().getMethod("proxyLocal", Map.class); return true; } catch (Throwable t) { return false; }
    }
}
