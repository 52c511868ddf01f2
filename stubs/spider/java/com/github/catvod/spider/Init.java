/*
 * STAND-IN spider jar (see Local.java): the jar's Init, which SpiderEngine runs once with the
 * same class loader before it makes the spider. It keeps the application context, which this
 * spider, reading its catalogue over HTTP, does not need.
 */
package com.github.catvod.spider;

import android.content.Context;

public class Init {
    static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }
}
