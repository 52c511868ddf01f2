/*
 * Wraps HttpURLConnection for GET and POST calls, each returning a Resp with status, raw body,
 * final url and Content-Type. Both request methods read the error stream for codes 400 and up and
 * hand the stream to drain, which unwraps gzip and caps the size. Both disconnect in finally.
 * Resp.text passes the body to text, which uses the declared charset when it parses and otherwise
 * tries strict UTF-8, then strict GBK, then lenient UTF-8.
 */
package com.calnozo.tvapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.zip.GZIPInputStream;

/**
 * HttpURLConnection 薄封装：自动跟随、gzip 解压、字节读取、按 Content-Type 解码。
 */
public final class Http {
    public static final String UA_WEB =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
                    + "Chrome/120.0.0.0 Safari/537.36";
    public static final String UA_SUB = "okhttp/3.15";

    public static class Resp {
        public int code;
        public byte[] body = new byte[0];
        public String url = "";   // 最终地址（跟随重定向后）
        public String type = "";  // Content-Type
        public String text() { return Http.text(body, type); } // 按编码转文本
        /**
         * ok also needs a non-empty body, so a 200 with an empty body counts as a failure.
         */
        public boolean ok() { return code >= 200 && code < 400 && body.length > 0; }
    }

    public static Resp get(String url, String ua, String referer, int timeoutMs) throws IOException {
        String u = Urls.fix(url);
        HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
        conn.setConnectTimeout(9000);
        // A non-positive timeout falls back to a 15 s read timeout; the connect timeout is fixed
        // at 9 s.
        conn.setReadTimeout(timeoutMs > 0 ? timeoutMs : 15000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", ua != null ? ua : UA_WEB);
        conn.setRequestProperty("Accept", "*/*");
        // Because gzip is requested explicitly here, drain checks Content-Encoding and unwraps the
        // stream itself.
        conn.setRequestProperty("Accept-Encoding", "gzip");
        if (referer != null && !referer.isEmpty()) conn.setRequestProperty("Referer", referer);
        Resp r = new Resp();
        try {
            r.code = conn.getResponseCode();
            // Codes 400 and up read the error stream so the body still holds the server's error
            // page; a null stream becomes an empty body in drain.
            InputStream in = r.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            r.body = drain(in, conn.getContentEncoding());
            r.type = conn.getContentType() == null ? "" : conn.getContentType();
            // Read after the response, so it reflects any redirects that were followed.
            r.url = conn.getURL().toString();
        } finally {
            conn.disconnect();
        }
        return r;
    }

    public static Resp get(String url) throws IOException {
        return get(url, UA_WEB, null, 15000);
    }

    /** POST 纯体。 */
    public static Resp post(String url, byte[] body, String contentType, int timeoutMs) throws IOException {
        String u = Urls.fix(url);
        HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
        conn.setConnectTimeout(9000);
        conn.setReadTimeout(timeoutMs > 0 ? timeoutMs : 20000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("User-Agent", UA_WEB);
        conn.setRequestProperty("Content-Type", contentType != null ? contentType : "application/json");
        Resp r = new Resp();
        try {
            // Writing the body is what sends the request; it must happen before getResponseCode,
            // and body must be non-null.
            conn.getOutputStream().write(body);
            conn.getOutputStream().flush();
            r.code = conn.getResponseCode();
            InputStream in = r.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            r.body = drain(in, conn.getContentEncoding());
            r.type = conn.getContentType() == null ? "" : conn.getContentType();
            r.url = conn.getURL().toString();
        } finally {
            conn.disconnect();
        }
        return r;
    }

    static byte[] drain(InputStream in, String encoding) throws IOException {
        if (in == null) return new byte[0];
        try {
            // If the GZIPInputStream constructor throws, the assignment never happens and the
            // unwrapped stream is read instead.
            if (encoding != null && encoding.toLowerCase().contains("gzip"))
                in = new GZIPInputStream(in);
        } catch (Exception ignored) {}
        ByteArrayOutputStream out = new ByteArrayOutputStream(16 * 1024);
        byte[] chunk = new byte[8192];
        // The check runs after each write, so the body can exceed 8 MB by up to one 8192-byte
        // chunk before the loop stops.
        int limit = 8 * 1024 * 1024; // 安全上限 8MB
        int total = 0;
        try {
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
                total += n;
                if (total > limit) break;
            }
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
        return out.toByteArray();
    }

    /**
     * 根据 HTTP Content-Type 把字节解码成文本，未声明编码时自动识别 GBK 回退。
     */
    public static String text(byte[] body, String contentType) {
        if (body == null || body.length == 0) return "";
        String charset = null;
        if (contentType != null) {
            // Example: for text/html; charset="gbk", the name is cut at ';' if present and
            // stripped of quotes and spaces, giving gbk.
            int idx = contentType.toLowerCase().indexOf("charset=");
            if (idx >= 0) {
                String c = contentType.substring(idx + 8).trim();
                int semi = c.indexOf(';');
                if (semi > 0) c = c.substring(0, semi);
                c = c.replace("\"", "").trim();
                if (!c.isEmpty()) charset = c;
            }
        }
        if (charset != null) {
            // An unknown or unsupported charset name throws here and falls through to detection.
            try { return new String(body, Charset.forName(charset)); }
            catch (Exception ignored) {}
        }
        // 无编码声明：先 UTF-8 严格解码；不通过再按 GBK 兜底。
        String s = strict(body, "UTF-8");
        if (s != null) return s;
        String gbk = strict(body, "GBK");
        if (gbk != null) return gbk;
        // Bytes that neither strict decoder accepts are decoded leniently as UTF-8, with
        // replacement characters.
        try { return new String(body, "UTF-8"); } catch (Exception e) { return new String(body); }
    }

    /**
     * Returns null instead of throwing on malformed or unmappable bytes; text treats null as "not
     * this charset".
     */
    static String strict(byte[] body, String charset) {
        try {
            CharsetDecoder d = Charset.forName(charset).newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT);
            return d.decode(ByteBuffer.wrap(body)).toString();
        } catch (Exception e) { return null; }
    }
}
