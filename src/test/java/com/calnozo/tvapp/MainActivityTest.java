package com.calnozo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.KeyEvent;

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

        a.list.performItemClick(null, 0, 0);
        assertEquals(PanActivity.class.getName(), next(a));
        a.list.performItemClick(null, 2, 2);
        Intent browse = shadowOf(a).getNextStartedActivity();
        assertEquals("csp_Local", browse.getStringExtra("site"));
        Env.find(a.root, "搜索").performClick();
        assertEquals(SearchActivity.class.getName(), next(a));
        Env.find(a.root, "订阅管理").performClick();
        assertEquals(ConfigActivity.class.getName(), next(a));
        a.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertEquals(ConfigActivity.class.getName(), next(a));
    }

    static String next(MainActivity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test public void aFailedPullKeepsTheSitesAndSaysWhy() throws Exception {
        Env.subscribe();
        Store.setCfgUrl(Env.ctx(), Env.base() + "/gone.json");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("网盘 + 2 个源 · 蜘蛛 1", Env.text(a.status));
        Env.find(a.root, "重新拉取").performClick();
        Env.until(() -> !a.busy);
        assertEquals("拉取失败：返回 404（按「订阅管理」可以换地址）", Env.text(a.status));
        assertEquals(3, a.list.getCount());
        assertEquals(ConfigActivity.class.getName(), next(a));
    }
}
