package com.calnozo.tvapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.HomeServer;

/** Test helpers: the stand-in home server on a free loopback port, waiting, finding views. */
final class Env {
    static String base;
    static HomeServer server;

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    static synchronized String base() throws Exception {
        if (base == null) {
            server = new HomeServer(new File("stubs/server"), new File("target/spider.jar"));
            int port = server.start(0);
            base = "http://127.0.0.1:" + port;
        }
        return base;
    }

    /** Points the stored subscription address at the stand-in. */
    static String useStandIn() throws Exception {
        String url = base() + "/tvbox.json";
        Store.setCfgUrl(ctx(), url);
        return url;
    }

    /** Stores the stand-in's sites as 订阅管理 does. */
    static void subscribe() throws Exception {
        Cfg.Loaded r = Cfg.load(useStandIn());
        Store.save(ctx(), r.sites, r.spider);
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static String text(TextView t) { return t.getText().toString(); }

    /** The first view under root whose text is exactly s. */
    static TextView find(View root, String s) {
        if (root instanceof TextView && s.equals(text((TextView) root))) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }
}
