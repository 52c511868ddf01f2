package com.calnozo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PanTest {
    @Before public void setUp() throws Exception {
        Env.useStandIn();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false); // a remote, no touch
    }

    static PanActivity open(String dir) throws Exception {
        PanActivity a = Robolectric.buildActivity(PanActivity.class).setup().get();
        Env.until(() -> !a.loading && !a.items.isEmpty());
        if (dir != null) go(a, () -> a.load(dir));
        return a;
    }

    static void go(PanActivity a, Runnable r) throws Exception {
        String before = a.path;
        r.run();
        Env.until(() -> !a.loading && !a.path.equals(before));
    }

    static void select(PanActivity a, int row) throws Exception {
        a.list.setSelection(row);
        Env.until(() -> a.sel == row);
    }

    @Test public void listsFoldersWithTiersAndPlaysAVideo() throws Exception {
        PanActivity a = open(null);
        assertEquals(List.of("115影视", "阿里分享", "本地收藏"), BrowseTest.names(a.items));
        assertEquals("文件夹 · 115 快", a.items.get(0).remarks);
        assertEquals("文件夹 · 阿里限速", a.items.get(1).remarks);
        go(a, () -> a.list.performItemClick(null, 0, 0));
        assertEquals(List.of("‹ 返回上一级", "115原盘", "示例剧"), BrowseTest.names(a.items));
        select(a, 1);
        Env.until(() -> Env.text(a.status).contains("115 · 快"));
        assertEquals("2 个文件夹 · 1 个视频  2/3   115 · 快   ", Env.text(a.status));
        a.list.performItemClick(null, 1, 1);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PanApi.stream(a, "/115影视/115原盘.mp4"), play.getStringExtra("url"));
        assertEquals("48 KB", play.getStringExtra("ep"));
        assertTrue(play.getBooleanExtra("pan", false));
    }

    @Test public void warnsBeforePlayingASlowFile() throws Exception {
        PanActivity a = open("/阿里分享");
        select(a, 1);
        Env.until(() -> Env.text(a.status).contains("限速"));
        a.list.performItemClick(null, 1, 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("这个文件在阿里云盘上"));
        assertEquals(PanApi.stream(a, "/阿里分享/纪录片.mp4"), shadowOf(a).getNextStartedActivity().getStringExtra("url"));
    }

    @Test public void cachesTheSelectedVideoTo100Percent() throws Exception {
        PanActivity a = open("/本地收藏");
        a.cacheSelected();
        assertEquals("先把光标移到视频上", ShadowToast.getTextOfLatestToast());
        select(a, 1);
        a.cacheSelected();
        assertEquals("缓存 短片：0%   ", Env.text(a.status));
        Env.until(() -> a.jobPath.isEmpty());
        assertTrue(Env.text(a.status), Env.text(a.status).endsWith("缓存 16 KB"));
        JSONObject job = PanApi.cacheStatus(a, "/本地收藏/短片.mp4");
        assertEquals("/本地收藏/短片.mp4", job.getString("path"));
        assertEquals(100, job.getInt("pct"));
        assertEquals("done", job.getString("state"));
    }

    @Test public void aFailedCacheEndsTheJobAndSaysSo() throws Exception {
        new File(Env.server.cacheDir, "115影视_示例剧_第02集.mp4").mkdirs(); // the copy has nowhere to go
        PanActivity a = open("/115影视/示例剧");
        select(a, 2);
        a.cacheSelected();
        Env.until(() -> a.jobPath.isEmpty());
        assertEquals("缓存 24 KB  0% · 失败", ShadowToast.getTextOfLatestToast());
    }

    @Test public void remoteKeysAndToolbarMoveAround() throws Exception {
        PanActivity a = open("/115影视/示例剧");
        go(a, () -> a.list.performItemClick(null, 0, 0));
        assertEquals("/115影视", a.path);
        go(a, () -> Env.find(a.tools, "上一级").performClick());
        assertEquals("/", a.path);
        go(a, () -> a.load("/115影视"));
        shadowOf(a).setCurrentFocus(a.list);
        go(a, () -> a.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null));
        assertEquals("/", a.path);
        go(a, () -> a.load("/本地收藏"));
        go(a, () -> Env.find(a.tools, "回到根目录").performClick());
        assertEquals("/", a.path);

        select(a, 2);
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        assertTrue(a.tools.getChildAt(0).isFocused());
        a.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("pan", false));
        Env.find(a.tools, "搜索网盘").performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
