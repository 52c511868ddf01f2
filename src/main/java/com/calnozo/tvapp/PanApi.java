/*
 * Talks to the cloud-drive HTTP service at the scheme and host taken from the configured server
 * URL. Path and query values go through enc before they are appended. get issues a GET, parses the
 * reply as JSON and throws IOException unless the reply's "ok" is true. prefetch posts a
 * hand-built JSON body to the cache endpoint and applies the same "ok" check. stream makes no
 * request and only builds a URL for the player.
 */
package com.calnozo.tvapp;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

/** 客户端直连网盘服务，地址取自配置的服务器地址。 */
public final class PanApi {

    public static String base(Context c){
        String u = Store.cfgUrl(c);
        try{
            Uri x = Uri.parse(u);
            String sc = x.getScheme(), au = x.getEncodedAuthority();
            if(sc!=null && au!=null) return sc+"://"+au;
        }catch(Throwable ignored){}
        return "http://192.168.1.118:8900";
    }
    static String enc(String s){
        // URLEncoder uses form encoding, where a space becomes "+". A literal "+" is already
        // encoded as "%2B", so the replace only turns spaces into "%20", e.g. "a b" becomes
        // "a%20b".
        try{ return URLEncoder.encode(s,"UTF-8").replace("+","%20"); }
        catch(Exception e){ return s; }
    }

    static JSONObject get(Context c, String path) throws Exception{
        Http.Resp r = Http.get(base(c)+path, Http.UA_WEB, null, 20000);
        JSONObject o = new JSONObject(r.text());
        // Prefers the server's own error text and falls back to the HTTP status code when none is
        // given.
        if(!o.optBoolean("ok")){
            String err = o.optString("error","");
            throw new IOException(err.isEmpty() ? "网盘服务返回 "+r.code : err);
        }
        return o;
    }

    public static JSONObject home(Context c) throws Exception{ return get(c,"/api/home"); }
    public static JSONObject list(Context c, String p) throws Exception{ return get(c,"/api/list?path="+enc(p)); }
    public static JSONObject search(Context c, String q) throws Exception{ return get(c,"/api/search?src=pan&q="+enc(q)); }

    /** 网盘文件的流地址。 */
    public static String stream(Context c, String path){
        return base(c)+"/api/pan/stream?path="+enc(path);
    }

    /** 提交网盘端缓存任务。 */
    public static JSONObject prefetch(Context c, String path) throws Exception{
        // Backslashes are escaped before quotes, so the escapes added for quotes are not doubled
        // again. For example a"b becomes {"path":"a\"b"}.
        String body = "{\"path\":\""+path.replace("\\","\\\\").replace("\"","\\\"")+"\"}";
        Http.Resp r = Http.post(base(c)+"/api/pan/cache", body.getBytes("UTF-8"),
                "application/json", 15000);
        JSONObject o = new JSONObject(r.text());
        if(!o.optBoolean("ok")) throw new IOException(o.optString("error","提交缓存任务失败"));
        return o;
    }

    public static JSONObject info(Context c, String path) throws Exception{ return get(c,"/api/pan/info?path="+enc(path)); }
    public static JSONObject cacheStatus(Context c, String path) throws Exception{ return get(c,"/api/pan/cache?path="+enc(path)); }
    public static JSONObject cacheAll(Context c) throws Exception{ return get(c,"/api/pan/cache"); }
}
