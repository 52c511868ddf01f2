/*
 * Normalizes typed web addresses and derives pieces from them, with no shared state. fix adds an
 * http scheme when none is given, splits the authority from the rest at the first '/', '?' or '#',
 * sets aside a numeric port, converts a non-ASCII host to punycode and percent-encodes the rest
 * through encode. host runs fix and then cuts out the lowercase host, and join resolves a link
 * against a base address by splicing strings.
 */
package com.calnozo.tvapp;

import java.net.IDN;

public final class Urls {
    public static String fix(String url) {
        if (url == null) {
            return "";
        }

        String u = url.trim();
        if (u.isEmpty()) {
            return "";
        }

        if (!(u.regionMatches(true, 0, "http://", 0, 7) || u.regionMatches(true, 0, "https://", 0, 8))) {
            u = "http://" + u;
        }

        // After the step above the text always contains "://", so scheme is never -1.
        int scheme = u.indexOf("://");
        String sch = u.substring(0, scheme);
        String rest = u.substring(scheme + 3);
        int slash = rest.length();
        for (int i = 0; i < rest.length(); i++) {
            char ch = rest.charAt(i);
            if (ch == '/' || ch == '?' || ch == '#') {
                slash = i;
                break;
            }
        }

        String auth = rest.substring(0, slash);
        String tail = rest.substring(slash);
        // Split off a numeric port, skipping IPv6 literals
        String port = "";
        int at = auth.lastIndexOf(':');
        // The ']' test skips IPv6 literals such as "[::1]:80", and the bounds require text on both
        // sides of the colon: "example.com:8080" gives auth "example.com" and port ":8080".
        if (at > 0 && at < auth.length() - 1 && auth.indexOf(']') < 0) {
            String p = auth.substring(at + 1);
            if (num(p)) {
                auth = auth.substring(0, at);
                port = ":" + p;
            }
        }

        // Convert non-ASCII host names to punycode
        boolean ascii = true;
        for (int i = 0; i < auth.length(); i++) {
            if (auth.charAt(i) > 127) {
                ascii = false;
                break;
            }
        }
        if (!ascii) {
            try {
                // If conversion throws, auth keeps its original form.
                auth = IDN.toASCII(auth, IDN.ALLOW_UNASSIGNED);
            } catch (Exception ignored) {
            }
        }

        return sch + "://" + auth + port + encode(tail);
    }

    static String encode(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // ASCII other than space passes through, so existing escapes such as "%41" are not
            // encoded a second time.
            if (ch < 128) {
                if (ch == ' ') {
                    out.append("%20");
                } else {
                    out.append(ch);
                }
                continue;
            }

            byte[] bytes;
            // A character outside the basic plane, such as an emoji, is a surrogate pair and is
            // encoded as one.
            int n = Character.charCount(text.codePointAt(i));
            try {
                bytes = text.substring(i, i + n).getBytes("UTF-8");
            } catch (Exception ignored) {
                bytes = new byte[]{(byte) ch};
            }
            // Together with the loop's i++, this moves past both halves of a surrogate pair.
            i += n - 1;
            for (byte value : bytes) {
                // Each byte becomes two uppercase hex digits, so 'é' (UTF-8 C3 A9) yields
                // "%C3%A9", and the 0x0F masks drop the sign bits of negative bytes.
                out.append('%')
                    .append(Character.toUpperCase(Character.forDigit((value >> 4) & 0x0F, 16)))
                    .append(Character.toUpperCase(Character.forDigit(value & 0x0F, 16)));
            }
        }
        return out.toString();
    }

    static boolean num(String text) {
        if (text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String host(String url) {
        try {
            String raw = fix(url);
            int scheme = raw.indexOf("://");
            String rest = raw.substring(scheme + 3);
            int slash = rest.length();
            for (int i = 0; i < rest.length(); i++) {
                char ch = rest.charAt(i);
                if (ch == '/' || ch == '?' || ch == '#' || ch == ':') {
                    slash = i;
                    break;
                }
            }
            String host = rest.substring(0, slash).toLowerCase();
            return host.startsWith("www.") ? host.substring(4) : host;
        } catch (Exception ignored) {
            // On any exception the input is returned unchanged.
            return url;
        }
    }

    public static String join(String base, String href) {
        if (href == null) {
            return "";
        }
        String clean = href.trim();
        // Any href beginning with "http" is treated as absolute and returned trimmed.
        if (clean.startsWith("http")) {
            return clean;
        }
        if (base == null || base.isEmpty()) {
            return clean;
        }

        int pos = base.indexOf("://");
        String rest = base.substring(pos + 3);
        int slash = rest.length();
        for (int i = 0; i < rest.length(); i++) {
            char ch = rest.charAt(i);
            if (ch == '/' || ch == '?') {
                slash = i;
                break;
            }
        }

        String root = base.substring(0, pos + 3) + rest.substring(0, slash);
        // A protocol-relative href ("//host/x") keeps only the base's scheme.
        if (clean.startsWith("//")) {
            return base.substring(0, pos + 1) + clean;
        }
        if (clean.startsWith("/")) {
            return root + clean;
        }

        // A '/' in the base's query or fragment is not part of its path.
        String path = base.split("[?#]", 2)[0];
        int last = path.lastIndexOf('/');
        String parent = last > pos + 2 ? path.substring(0, last + 1) : root + "/";
        String full = parent + clean;
        // Repeats because one replace pass leaves overlapping runs such as "/././" half reduced.
        while (full.contains("/./")) {
            full = full.replace("/./", "/");
        }
        return full;
    }

    public static String cleanJar(String jar) {
        if (jar == null) {
            return "";
        }
        String text = jar.trim();
        int pos = text.indexOf(';');
        // Requiring pos > 0 means a leading ';' returns the whole text, while "a.jar;x" gives
        // "a.jar".
        return pos > 0 ? text.substring(0, pos).trim() : text;
    }
}
