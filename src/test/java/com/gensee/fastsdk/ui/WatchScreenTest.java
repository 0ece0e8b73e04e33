/*
 * Drives the fast-SDK watch screens end to end against stub web-API and room servers. startLive
 * picks an activity by screen mode, and the tests check visibility flags, host video with mic and
 * camera invitations, Q&A round trips, the reward button and finishing the VOD screen. The web
 * server, webcast registration and host RtSdk are static: they are made once and shared by every
 * test. Each test's activity controller is torn down after it, and setUp resets the room subject
 * and the Alipay flag because tests change them.
 */
package com.gensee.fastsdk.ui;

import static com.gensee.Calls.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.View;

import com.gensee.Calls;
import com.gensee.callback.IQACallback;
import com.gensee.callback.IRoomCallBack;
import com.gensee.convert.VideoCoreLibrary;
import com.gensee.entity.InitParam;
import com.gensee.fastsdk.core.GSFastConfig;
import com.gensee.fastsdk.core.PlayerLive;
import com.gensee.fastsdk.ui.portrait.WatchActivity;
import com.gensee.room.RTRoom;
import com.gensee.room.RtSdk;
import com.gensee.routine.Routine;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

import stubs.RoomServer;
import stubs.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class WatchScreenTest {
    private static final String ROOM = "watch-room";
    private static WebApiServer web;
    private static WebApiServer.Webcast cast;
    private static RtSdk host;
    /**
     * Static so the host's recorded callbacks live as long as the shared host does.
     */
    private static final Calls hostCalls = new Calls();
    private Application app;
    private ActivityController<? extends BaseWatchActivity> ctl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Starts the stub server and registers webcast 8001 only for the first test; later tests
        // reuse both.
        if (web == null) {
            web = new WebApiServer().start();
            cast = web.registerWebcast("8001", "Math", "", ROOM);
        }
        RoomServer.get().room(ROOM).subject = "Math";
        // Restored before each test because rewardButtonShownWhenAlipayOn turns it off.
        cast.aliPay = true;
    }

    @After
    public void tearDown() {
        close();
    }

    @AfterClass
    public static void releaseHost() throws InterruptedException {
        if (host != null) {
            Calls.release(host);
            host = null;
        }
    }

    private void close() {
        if (ctl != null) {
            // Runs the activity down through pause, stop and destroy, so the next open starts from
            // a fresh screen.
            ctl.pause().stop().destroy();
            ctl = null;
        }
    }

    /**
     * Reads a private field declared on o's own class by reflection; an inherited field is not
     * found and fails the test.
     */
    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A teacher in the room through RtSdk; it records what it gets. */
    private void host() throws InterruptedException {
        // The host joins once per test class and is shared; releaseHost frees it after the last
        // test.
        if (host != null) {
            return;
        }
        host = new RtSdk();
        host.setQACallback(hostCalls.as(IQACallback.class));
        host.initWithParam(app.getCacheDir().getPath(), "room=" + ROOM + "&name=T&role=host", hostCalls.as(IRoomCallBack.class));
        hostCalls.await("onInit", true);
        host.join(null);
        hostCalls.await("onRoomJoin", 0);
    }

    private BaseWatchActivity open(int mode, GSFastConfig cfg, Class<? extends BaseWatchActivity> cls)
            throws InterruptedException {
        cfg.setWatchScreenMode(mode);
        InitParam p = new InitParam();
        p.setDomain(web.domain());
        p.setNumber("8001");
        p.setNickName("stu");
        PlayerLive.getIns().startLive(app, cfg, p);
        // startLive only queues an Intent; the test checks which activity it names and then builds
        // that activity from it.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        ctl = Robolectric.buildActivity(cls, i).setup();
        BaseWatchActivity a = ctl.get();
        // Waits until the screen shows the joined state text and the subject set in setUp.
        until(() -> "已加入".contentEquals(a.tvState.getText()) && "Math".contentEquals(a.tvSubject.getText()));
        return a;
    }

    @Test
    public void startLiveOpensScreenOfModeAndAppliesFlagsOnlyInMode0() throws Exception {
        GSFastConfig cfg = new GSFastConfig();
        cfg.setShowChat(false);
        cfg.setShowHand(false);
        cfg.setShowCloseVideo(false);
        cfg.setSkinType(GSFastConfig.SKIN_TYPE_DAY);
        // Mode 1 opens WatchActivity, where the hide flags set above still leave chat, hand and
        // close-video visible. Mode 0 with the same config hides them and uses the day skin's
        // white background.
        BaseWatchActivity a = open(1, cfg, WatchActivity.class);
        assertEquals(View.VISIBLE, a.chatSection.getVisibility());
        assertEquals(View.VISIBLE, a.handBtn.getVisibility());
        assertEquals(View.VISIBLE, a.closeVideoBtn.getVisibility());
        close();
        a = open(0, cfg, LiveActivity.class);
        assertEquals(View.GONE, a.chatSection.getVisibility());
        assertEquals(View.GONE, a.handBtn.getVisibility());
        assertEquals(View.GONE, a.closeVideoBtn.getVisibility());
        assertEquals(View.VISIBLE, a.qaSection.getVisibility());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) a.root.getBackground()).getColor());
    }

    @Test
    public void hostVideoShowsAndInvitesOpenMicAndCamera() throws Exception {
        host();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        BaseWatchActivity a = open(0, new GSFastConfig(), LiveActivity.class);
        assertTrue(host.videoOpenCamera(null));
        until(() -> "视频播放中".contentEquals(a.tvVideo.getText()));
        // A 32x16 RGBA frame is 32*16*4 = 2048 bytes, and YV12 takes 1.5 bytes per pixel, so 768.
        // Only byte 0 of each four is set to 255; the other three bytes stay 0.
        byte[] red = new byte[32 * 16 * 4], yv12 = new byte[32 * 16 * 3 / 2];
        for (int i = 0; i < red.length; i += 4) {
            red[i] = (byte) 255;
        }
        VideoCoreLibrary.RGBABYTEtoYV12(red, 32, 16, yv12);
        ((Routine) RTRoom.getIns().getRoutine()).videoData(yv12, 32, 16, 1, 12);
        until(() -> field(a.videoView, "frame") != null);
        Bitmap f = (Bitmap) field(a.videoView, "frame");
        assertEquals(32, f.getWidth());
        assertEquals(16, f.getHeight());
        int c = f.getPixel(9, 9);
        assertTrue(Color.red(c) > 240 && Color.green(c) < 16 && Color.blue(c) < 16);
        // Expects the video view's height to be half the screen width.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels / 2, a.videoView.getLayoutParams().height);
        assertTrue(host.videoCloseCamera(null));

        long me = PlayerLive.getIns().getSelf().getUserId();
        assertTrue(host.openUserAudio(me, null));
        until(() -> a.micDialog != null && a.micDialog.isShowing());
        // Accepting the invitation opens the microphone; the camera invitation below likewise
        // brings up the local preview and the switch button.
        a.micDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> a.tvMic.getText().toString().startsWith("麦克风已打开"));
        assertTrue(host.roomOpenUserVideo(me, null));
        until(() -> a.cameraDialog != null && a.cameraDialog.isShowing());
        a.cameraDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> a.localView.getVisibility() == View.VISIBLE && a.switchBtn.getVisibility() == View.VISIBLE);
        assertNotNull(field(a.localView, "capture"));
    }

    @Test
    public void sendQaMsgListsAndSendsQuestion() throws Exception {
        host();
        BaseWatchActivity a = open(0, new GSFastConfig(), LiveActivity.class);
        // The student's question must appear with its nickname prefix. After the host answers, the
        // whole text must match exactly, with the answer on its own indented line.
        PlayerLive.getIns().sendQaMsg(a.qaImpl, "Why?");
        until(() -> a.tvQa.getText().toString().contains("stu: Why?"));
        Object[] q = hostCalls.await("onQaQuestion");
        // In the host's record, index 1 is the question id and index 2 its text.
        assertEquals("Why?", q[2]);
        assertTrue(host.qaAddAnswer((String) q[1], "Because", null));
        until(() -> a.tvQa.getText().toString().equals("stu: Why?\n  T 答: Because\n"));
    }

    @Test
    public void rewardButtonShownWhenAlipayOn() throws Exception {
        // With Alipay off the button stays hidden. A fresh screen with it on shows the button, and
        // pressing it should set the tip text.
        cast.aliPay = false;
        BaseWatchActivity a = open(0, new GSFastConfig(), LiveActivity.class);
        assertEquals(View.GONE, a.btnReward.getVisibility());
        close();
        cast.aliPay = true;
        BaseWatchActivity b = open(0, new GSFastConfig(), LiveActivity.class);
        until(() -> b.btnReward.getVisibility() == View.VISIBLE);
        b.btnReward.performClick();
        until(() -> b.tvTip.getText().toString().startsWith("待支付订单"));
    }

    @Test
    public void finishVodFinishesVodActivity() {
        VodActivity vod = Robolectric.buildActivity(VodActivity.class).setup().get();
        GSFastConfig cfg = new GSFastConfig();
        // finishVod must finish the activity held in context and then clear that reference.
        cfg.context = vod;
        cfg.finishVod();
        assertTrue(vod.isFinishing());
        assertNull(cfg.context);
    }
}
