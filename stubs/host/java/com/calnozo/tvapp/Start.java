/*
 * STAND-IN for the device that starts the app: on Android the launcher starts MainActivity; here
 * Robolectric is the host. It starts the stand-in home server on loopback (port from -Dport,
 * default 8900), stores the subscription address as 订阅管理 would, starts MainActivity, lets its
 * automatic pull finish and prints the main screen's rows and status line.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.calnozo.tvapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.HomeServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        int port = new HomeServer(new File("stubs/server"), new File("target/spider.jar"))
                .start(Integer.getInteger("port", 8900));
        Store.setCfgUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + port + "/tvbox.json");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (main.busy) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Ui.RowAdapter rows = (Ui.RowAdapter) main.list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) System.out.println(rows.main[i] + "  |  " + rows.sub[i]);
        System.out.println(main.status.getText());
    }
}
