/*
 * Full-screen player for one video. onCreate reads the intent extras, builds the overlay and calls
 * resolve, which gets a playable URL either directly or through Source.play on a worker thread.
 * Playback needs both a URL and a created surface: tryStart and surfaceCreated each check for the
 * other half, so whichever comes second calls startPlay. Once prepared, tick refreshes the clock
 * every second, and hider hides the bottom bar 6 seconds after the last key. The remote's centre
 * key toggles playback and left/right seek 10 seconds, unless focus is on a bar button.
 */
package com.calnozo.tvapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 全屏播放。来源：公共源剧集 / 网盘直连 / 直链。 */
public class PlayActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Every string defaults to "" rather than null, so later code can test with isEmpty. failMsg
     * keeps the last resolve error.
     */
    String line="", epid="", name="", epName="", jar="", videoUrl="", failMsg="", directUrl="";
    Site site; boolean pan;
    SurfaceView surfaceView; SurfaceHolder holder; MediaPlayer mp;
    TextView status, clock; LinearLayout controls, bottomBar;
    /**
     * surfaceReady is driven only by the surface callbacks. playing gates both the tick loop and
     * hider.
     */
    boolean surfaceReady, playing;
    final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Does nothing while paused or failed, so the bar stays on screen in those states.
     */
    final Runnable hider = new Runnable(){ public void run(){
        if(!playing) return;
        // 从底栏按钮收起时，先把焦点挪回地面，不然底栏没了焦点悬在空气里
        View f = getCurrentFocus();
        if(f != null) f.clearFocus();
        bottomBar.setVisibility(View.GONE);
    }};

    /**
     * Cancels any pending hide before posting a new one, so only the last call's 6-second
     * countdown counts.
     */
    void showBar(){ bottomBar.setVisibility(View.VISIBLE); h.removeCallbacks(hider); h.postDelayed(hider, 6000); }

    @Override protected void onCreate(Bundle s){
        super.onCreate(s);
        line=nz(getIntent().getStringExtra("line")); epid=nz(getIntent().getStringExtra("epid"));
        name=nz(getIntent().getStringExtra("name")); epName=nz(getIntent().getStringExtra("ep"));
        directUrl=nz(getIntent().getStringExtra("url"));
        pan=getIntent().getBooleanExtra("pan",false);
        site=Source.find(this, getIntent().getStringExtra("site"));
        // A site is needed only when there is no direct URL. The return matters because finish()
        // does not stop the rest of onCreate.
        if(site==null && directUrl.isEmpty()){ Ui.toast(this,"源已失效"); finish(); return; }
        jar=Store.spider(this);
        // build must run first, because resolve calls say, which writes to status.
        build(); resolve();
    }
    static String nz(String s){ return s==null?"":s; }

    void build(){
        FrameLayout root=new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        // Registering here makes surfaceCreated fire later, which is one of the two places that
        // can start playback.
        surfaceView=new SurfaceView(this); holder=surfaceView.getHolder(); holder.addCallback(this);
        root.addView(surfaceView,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));

        LinearLayout bar=Ui.col(this); bar.setBackgroundColor(0xCC000000);
        bar.setPadding(Ui.dp(this,26),Ui.dp(this,10),Ui.dp(this,26),Ui.dp(this,14));
        LinearLayout top=Ui.row(this);
        top.addView(Ui.label(this,(name.isEmpty()?"":name)+(epName.isEmpty()?"":"  "+epName),19,Ui.TEXT), Ui.lp(0,WRAP_CONTENT,1));
        clock=Ui.label(this,"",15,Ui.DIM); top.addView(clock);
        bar.addView(top);
        status=Ui.label(this,"正在解析播放地址…",14,Ui.DIM); status.setPadding(0,Ui.dp(this,6),0,Ui.dp(this,4));
        bar.addView(status);

        controls=Ui.row(this);
        controls.addView(btn("播放/暂停", new Runnable(){public void run(){toggle();}}));
        controls.addView(Ui.gap(this,10,1));
        controls.addView(btn("用外部播放器", new Runnable(){public void run(){openExternal();}}));
        controls.addView(Ui.gap(this,10,1));
        controls.addView(btn("返回", new Runnable(){public void run(){finish();}}));
        bar.addView(controls);
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.gravity=Gravity.BOTTOM;
        root.addView(bar,lp);
        bottomBar=bar;
        setContentView(root);
    }

    TextView btn(String text, final Runnable action){
        TextView b=Ui.button(this,text);
        b.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){action.run();} });
        return b;
    }
    void say(String msg,int color){ status.setText(msg); status.setTextColor(color); }

    // ===== 解析 =====
    void resolve(){
        // A direct URL skips resolving entirely. pan only changes the status text.
        if(!directUrl.isEmpty()){ videoUrl=directUrl; say(pan?"网盘直连中…":"准备播放…",Ui.DIM); tryStart(); return; }
        // 公共源若直接给了 http 地址（纯网页源），不用 spider，直接播
        if(!site.isSpider() && epid.startsWith("http")){ videoUrl=epid; tryStart(); return; }
        // Source.play runs off the main thread. Both success and failure are posted back with
        // runOnUiThread, since views and the player are used only on the UI thread.
        new Thread(new Runnable(){ public void run(){
            final Source.Play r;
            try{ r=Source.play(PlayActivity.this,site,line,epid,jar); }
            catch(final Throwable e){
                runOnUiThread(new Runnable(){ public void run(){
                    failMsg="解析出错："+e.getClass().getSimpleName(); say(failMsg,Ui.BAD);
                }});
                return;
            }
            runOnUiThread(new Runnable(){ public void run(){
                if(r.ok){ videoUrl=r.url; tryStart(); } else { failMsg=r.msg; say(failMsg,Ui.BAD); }
            }});
        }}).start();
    }

    /**
     * If the surface is not ready yet, surfaceCreated starts playback once it is.
     */
    void tryStart(){ if(!surfaceReady) return; startPlay(); }

    // ===== MediaPlayer =====
    void startPlay(){
        // Drops any earlier player, so a restart from toggle does not leave a second one alive.
        releasePlayer();
        try{
            say("正在起播…",Ui.DIM);
            mp=new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDisplay(holder);
            mp.setScreenOnWhilePlaying(true);
            mp.setDataSource(Urls.fix(videoUrl));
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                public void onPrepared(MediaPlayer p){
                    // Starting here rather than right after prepareAsync waits for the
                    // asynchronous prepare. It also kicks off the clock loop and the bar
                    // countdown.
                    p.start(); playing=true; say("播放中",Ui.OK); tick(); showBar();
                }});
            mp.setOnInfoListener(new MediaPlayer.OnInfoListener(){
                public boolean onInfo(MediaPlayer p,int what,int extra){
                    if(what==MediaPlayer.MEDIA_INFO_BUFFERING_START) say("缓冲中…",Ui.WARN);
                    if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END) say("播放中",Ui.OK);
                    return false;
                }});
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener(){
                public boolean onError(MediaPlayer p,int what,int extra){
                    playing=false;
                    say("这条线路播不了（"+what+"/"+extra+"），返回换个线路或源",Ui.BAD);
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // report completion.
                    return true;
                }});
            mp.prepareAsync();
        }catch(Throwable e){ say("起播失败："+e.getClass().getSimpleName(),Ui.BAD); }
    }

    /**
     * Reschedules itself every second and stops once mp is null or playing is false.
     */
    void tick(){
        if(mp==null||!playing) return;
        try{
            // Positions are converted from milliseconds to whole seconds. A duration of 0 or less,
            // as with streams of unknown length, shows as "--:--".
            int cur=mp.getCurrentPosition()/1000, total=mp.getDuration()/1000;
            clock.setText(hms(cur)+" / "+(total>0?hms(total):"--:--"));
        }catch(Throwable ignored){}
        h.postDelayed(new Runnable(){public void run(){tick();}},1000);
    }
    /**
     * Has no hour field, so 3725 seconds shows as "62:05". Negative values are clamped to 0.
     */
    static String hms(int s){ if(s<0)s=0; return String.format("%02d:%02d",s/60,s%60); }

    void toggle(){
        // With no player, it restarts only if a URL has already been resolved; otherwise it does
        // nothing.
        if(mp==null){ if(!videoUrl.isEmpty()) startPlay(); return; }
        try{
            if(mp.isPlaying()){ mp.pause(); playing=false; say("已暂停",Ui.DIM); }
            else{ mp.start(); playing=true; say("播放中",Ui.OK); tick(); }
        }catch(Throwable ignored){}
    }
    void seek(int sec){
        if(mp==null) return;
        try{
            // Only the lower end is clamped: at 4 s, seeking back 10 goes to 0.
            int to=Math.max(0,mp.getCurrentPosition()+sec*1000);
            mp.seekTo(to);
            say((sec>0?"快进 ":"快退 ")+Math.abs(sec)+" 秒",Ui.DIM);
        }catch(Throwable ignored){}
    }

    void openExternal(){
        if(videoUrl.isEmpty()){ Ui.toast(this,"还没解析出地址"); return; }
        try{
            Intent i=new Intent(Intent.ACTION_VIEW);
            // Passes the raw videoUrl, not the Urls.fix form given to the built-in player.
            i.setDataAndType(android.net.Uri.parse(videoUrl),"video/*");
            startActivity(i);
        }catch(Throwable e){ Ui.toast(this,"这台电视没有能接外部播放的播放器"); }
    }

    @Override public void surfaceCreated(SurfaceHolder holder){
        surfaceReady=true;
        // The mp==null check keeps a surface re-creation from restarting a player that already
        // exists.
        if(!videoUrl.isEmpty() && mp==null) startPlay();
    }
    @Override public void surfaceChanged(SurfaceHolder h,int f,int w,int ht){}
    /**
     * When the surface is later re-created, surfaceCreated starts over from the beginning, because
     * videoUrl is still set.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder){ surfaceReady=false; releasePlayer(); }

    void releasePlayer(){
        playing=false;
        if(mp!=null){ try{ mp.reset(); mp.release(); }catch(Throwable ignored){} mp=null; }
    }

    @Override protected void onPause(){
        super.onPause();
        // Sets playing to false, which also stops the tick loop and keeps hider from hiding the
        // bar.
        if(mp!=null && playing){ try{ mp.pause(); playing=false; }catch(Throwable ignored){} }
    }
    /**
     * Removing every callback drops any pending hider and tick runnables, so none of them runs
     * after the player is released.
     */
    @Override protected void onDestroy(){ releasePlayer(); h.removeCallbacksAndMessages(null); super.onDestroy(); }

    // ===== 遥控 =====
    @Override public boolean onKeyDown(int code, KeyEvent e){
        // Any key brings the bar back and restarts its hide countdown.
        showBar();
        // 焦点在底栏按钮上时，按键交给按钮处理
        boolean onControls = getCurrentFocus()!=null && getCurrentFocus().getParent()==controls;
        if((code==KeyEvent.KEYCODE_ENTER || code==KeyEvent.KEYCODE_DPAD_CENTER) && !onControls){
            toggle(); return true;    // 地面上按确定 = 播放/暂停
        }
        if(code==KeyEvent.KEYCODE_DPAD_LEFT && !onControls){ seek(-10); return true; }
        if(code==KeyEvent.KEYCODE_DPAD_RIGHT && !onControls){ seek(10); return true; }
        // Other keys, and keys pressed while on the bar, get the default handling, such as Back or
        // focus movement.
        return super.onKeyDown(code,e);
    }
}
