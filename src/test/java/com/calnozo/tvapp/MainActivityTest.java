package com.calnozo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void startsWithLabelAndIconAndPullsTheSites() throws Exception {
        ApplicationInfo ai = Env.ctx().getApplicationInfo();
        assertEquals("电视影库", ai.loadLabel(Env.ctx().getPackageManager()).toString());
        assertTrue(ai.icon != 0);
        Env.useStandIn();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Env.until(() -> !a.busy);
        assertEquals(3, a.list.getCount());
        assertEquals("网盘 · 小雅", a.list.getAdapter().getItem(0));
        assertEquals("本地影库", a.list.getAdapter().getItem(1));
        assertEquals("网盘 + 2 个源 · 蜘蛛 1", Env.text(a.status));
        assertEquals(2, Store.sites(a).size());
    }
}
