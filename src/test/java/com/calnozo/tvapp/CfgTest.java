package com.calnozo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.util.Base64;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CfgTest {
    static final Map<String, byte[]> BODIES = new ConcurrentHashMap<>();
    static HttpServer http;
    static final String PLAIN = "{\"sites\":[{\"key\":\"k\",\"name\":\"n\",\"api\":\"./vod\"}]}";

    /** Serves body at path from loopback and returns its address. */
    static String serve(String path, String body) throws Exception {
        return serve(path, body.getBytes(StandardCharsets.UTF_8));
    }

    static synchronized String serve(String path, byte[] body) throws Exception {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                byte[] b = BODIES.get(ex.getRequestURI().getPath());
                ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
                if (b != null) ex.getResponseBody().write(b);
                ex.close();
            });
            http.start();
        }
        BODIES.put(path, body);
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static List<String> keys(Cfg.Loaded r) {
        List<String> out = new ArrayList<>();
        for (Site s : r.sites) out.add(s.key);
        return out;
    }

    @Test public void configScreenPullsSavesAndAsksForAnAddress() throws Exception {
        String url = Env.base() + "/multi.json";
        ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertEquals(InputType.TYPE_CLASS_TEXT, a.input.getInputType() & InputType.TYPE_MASK_CLASS);
        a.input.setText(url);
        a.go.performClick();
        Env.until(() -> !a.busy);
        String log = Env.text(a.log);
        assertTrue(log, log.startsWith("成功：2 个源（蜘蛛 1） · 展开 3 个配置 · 1 个没拉动\n\n其中 直连 1 个，蜘蛛 1 个\n"
                + "spider.jar：127.0.0.1\n\n— 过程 —\n· " + url + "\n· " + Env.base + "/tvbox.json\n"));
        assertTrue(log, log.contains("— 没拉动的 —\n· 失效仓: 返回 404\n"));
        assertEquals(url, Store.cfgUrl(a));
        assertEquals(2, Store.sites(a).size());

        a.input.setText(Env.base() + "/gone.json");
        a.go.performClick();
        Env.until(() -> !a.busy);
        assertTrue(Env.text(a.log).startsWith("没有拿到可用源\n返回 404"));
        assertEquals(url, Store.cfgUrl(a));
        assertEquals(2, Store.sites(a).size());

        a.input.setText(" ");
        a.go.performClick();
        assertEquals("先填地址", Env.text(a.log));
        ((TextView) Env.find(a.getWindow().getDecorView(), "清空源池")).performClick();
        assertTrue(Store.sites(a).isEmpty());
    }

    @Test public void multiRepoKeepsGoodBranchesAndStopsAtThreeLevels() throws Exception {
        String root = serve("/l1.json", "{\"storeHouse\":[{\"sourceName\":\"二层\",\"sourceUrl\":\"./l2.json\"},"
                + "{\"sourceName\":\"坏仓\",\"sourceUrl\":\"./nope.json\"}],\"sites\":[{\"key\":\"a\",\"api\":\"http://x/a\"}]}");
        serve("/l2.json", "{\"urls\":[{\"name\":\"三层\",\"url\":\"./l3.json\"}],\"sites\":[{\"key\":\"b\",\"api\":\"./b\"}]}");
        serve("/l3.json", "{\"urls\":[{\"name\":\"四层\",\"url\":\"./l4.json\"}],"
                + "\"sites\":[{\"key\":\"c\",\"api\":\"./c\"},{\"key\":\"a\",\"api\":\"./again\"}]}");
        serve("/l4.json", "{\"sites\":[{\"key\":\"d\",\"api\":\"./d\"}]}");
        Cfg.Loaded r = Cfg.load(root);
        assertTrue(r.ok);
        assertEquals(List.of("a", "b", "c"), keys(r));
        assertEquals("http://x/a", r.sites.get(0).api);
        assertEquals(List.of("坏仓: 返回 404"), r.errors);
        assertEquals(root, r.notes.get(0));
        assertTrue(Cfg.summary(r).endsWith("1 个没拉动"));

        Cfg.Loaded bad = Cfg.load(serve("/empty.json", "{\"urls\":[{\"name\":\"坏仓\",\"url\":\"./nope.json\"}]}"));
        assertFalse(bad.ok);
        assertEquals("坏仓: 返回 404", bad.note);
    }

    @Test public void relativeAddressesJoinTheirOwnConfig() throws Exception {
        String root = serve("/r/root.json", "{\"spider\":\"./a.jar\",\"urls\":[{\"name\":\"子\",\"url\":\"./s/sub.json\"}]}");
        serve("/r/s/sub.json", "{\"spider\":\"./b.jar;md5;1\",\"sites\":[{\"key\":\"sp\",\"api\":\"csp_X\",\"ext\":\"./x.json\"},"
                + "{\"key\":\"own\",\"api\":\"csp_Y\",\"jar\":\"./y.jar\"},{\"key\":\"cms\",\"api\":\"./api.php\",\"ext\":\"k=1\"}]}");
        Cfg.Loaded r = Cfg.load(root);
        String b = root.substring(0, root.indexOf("/r/"));
        assertEquals(b + "/r/a.jar", r.spider);
        assertEquals(b + "/r/s/b.jar;md5;1", r.sites.get(0).jar);
        assertEquals(b + "/r/s/x.json", r.sites.get(0).ext);
        assertEquals(b + "/r/s/y.jar", r.sites.get(1).jar);
        assertEquals(b + "/r/s/api.php", r.sites.get(2).api);
        assertEquals("k=1", r.sites.get(2).ext);
    }

    @Test public void decryptsCbc() throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("tvkey00000000000".getBytes(), "AES"),
                new IvParameterSpec("1234567890123000".getBytes()));
        String body = "2423" + hex("tvkey".getBytes()) + "2324" + hex(c.doFinal(PLAIN.getBytes(StandardCharsets.UTF_8)))
                + hex("1234567890123".getBytes());
        assertEquals(List.of("k"), keys(Cfg.load(serve("/cbc.txt", body))));
    }

    @Test public void decryptsEcbWithTheKeyFromTheAddress() throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("secret0000000000".getBytes(), "AES"));
        String url = serve("/ecb.txt", hex(c.doFinal(PLAIN.getBytes(StandardCharsets.UTF_8))));
        Cfg.Loaded r = Cfg.load(url + ";pk;secret");
        assertEquals(List.of("k"), keys(r));
        assertEquals(url.replace("ecb.txt", "vod"), r.sites.get(0).api);
        assertFalse(Cfg.load(url).ok);
    }

    @Test public void readsTheConfigHiddenInAnImage() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 0, (byte) 0xff, 0x2a, 0x2a, 1, 2};
        String tail = "**" + Base64.encodeToString(PLAIN.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        byte[] body = new byte[png.length + tail.length()];
        System.arraycopy(png, 0, body, 0, png.length);
        System.arraycopy(tail.getBytes(StandardCharsets.US_ASCII), 0, body, png.length, tail.length());
        assertEquals(List.of("k"), keys(Cfg.load(serve("/logo.png", body))));
    }
}
