package com.gensee.view;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import com.gensee.as.AsEventImpl;
import com.gensee.as.AsSendService;
import com.gensee.as.AsTransparentActivity;
import com.gensee.callback.IAsCallBack;
import com.gensee.callback.IRoomCallBack;
import com.gensee.callback.IVideoCallBack;
import com.gensee.entity.InitParam;
import com.gensee.player.OnPlayListener;
import com.gensee.player.Player;
import com.gensee.room.RTRoom;
import com.gensee.room.RtSdk;
import com.gensee.routine.IRTEvent;
import com.gensee.routine.UserInfo;
import com.gensee.video.VideoEventImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import stubs.RoomServer;
import stubs.ShadowAbsVideoBase;
import stubs.WebApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbsVideoBase.class)
public class CaptureShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final List<Object[]> args = new CopyOnWriteArrayList<>();

    private synchronized void record(String call, Object[] a) {
        args.add(a);
        calls.add(call);
    }

    /** Records "name:lastArg" and the arguments; answers defaults. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> c) {
        return (T) Proxy.newProxyInstance(c.getClassLoader(), new Class[]{c}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class)
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 1 : c.getSimpleName();
            record(m.getName() + (a == null ? "" : ":" + a[a.length - 1]), a);
            if (m.getName().equals("onGetContext"))
                return app;
            Class<?> r = m.getReturnType();
            return r == int.class ? a[1] : r == boolean.class ? (Object) true : null;
        });
    }

    /** A second member: renders video through a VideoEventImpl, records AS. */
    private class Peer implements RoomServer.Client {
        final UserInfo me = new UserInfo(RoomServer.get().newUserId(), "peer", UserInfo.RT_ROLE_ATTENDEE);
        final ExecutorService t = Executors.newSingleThreadExecutor();
        final VideoEventImpl video = new VideoEventImpl();
        final IRTEvent.IAsEvent as = recorder(IRTEvent.IAsEvent.class);
        Peer() { video.setVideoCallBack(recorder(IVideoCallBack.class)); }
        public UserInfo user() { return me; }
        public void post(Runnable r) { t.execute(r); }
        public IRTEvent.IVideoEvent videoEvent() { return video; }
        public IRTEvent.IAsEvent asEvent() { return as; }
    }

    private static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(c.getAsBoolean());
    }

    private RtSdk host(String room) throws Exception {
        RtSdk sdk = new RtSdk();
        assertTrue(sdk.initWithParam(app.getCacheDir().getPath(), "room=" + room + "&name=host&role=host",
                recorder(IRoomCallBack.class)));
        await(() -> calls.contains("onInit:true"));
        return sdk;
    }

    private synchronized Object[] lastArgs(String name) {
        for (int i = calls.size() - 1; i >= 0; i--)
            if (calls.get(i).startsWith(name + ":"))
                return args.get(i);
        return null;
    }

    @Test
    public void localCameraFrameReachesViewer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(cc);
        s.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        s.set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(320, 240)).build());
        s.set(LENS_FACING, LENS_FACING_BACK);
        s.set(SENSOR_ORIENTATION, 90);
        s.set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30)});
        s.set(CONTROL_AF_AVAILABLE_MODES, new int[]{0});
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", cc);

        RtSdk sdk = host("camtest");
        LocalTextureVideoView view = new LocalTextureVideoView(app);
        sdk.setLocalVideoView(view);
        sdk.join(null);
        await(() -> calls.contains("onRoomJoin:false"));
        long hostId = RTRoom.getIns().getUserId();
        RoomServer.Room room = RoomServer.get().find("camtest");
        Peer peer = new Peer();
        room.join(peer);
        room.display(peer, hostId, true);

        assertTrue(sdk.videoOpenCamera(null));
        await(() -> view.capture != null && view.capture.mPreviewRunning);
        // 320x240 YV12 of the upright phone's back camera: the scene's top is the left column, luma = column / 2
        byte[] frame = new byte[320 * 240 * 3 / 2];
        for (int i = 0; i < 320 * 240; i++)
            frame[i] = (byte) (i % 320 / 2);
        await(() -> {
            view.capture.processVideoData(frame, 320, 240);
            return lastArgs("onVideoDataRender") != null;
        });
        Object[] r = lastArgs("onVideoDataRender");
        assertEquals(hostId, r[0]);
        assertEquals(240, r[1]);
        assertEquals(320, r[2]);
        byte[] out = (byte[]) r[5];
        assertTrue("upright: dark top, light bottom", out[0] == 0 && out[240 * 319] == (byte) 159);

        assertTrue(sdk.videoCloseCamera(null));
        await(() -> !view.capture.mBeginPreviewRunning);
        room.leave(peer, false, RoomServer.LEAVE_NORMAL);
        release(sdk);
        peer.t.shutdown();
    }

    @Test
    public void screenShareConsentPushEnd() throws Exception {
        RtSdk sdk = host("astest");
        sdk.setAsCallBack(recorder(IAsCallBack.class));
        sdk.join(null);
        await(() -> calls.contains("onRoomJoin:false"));
        long hostId = RTRoom.getIns().getUserId();
        Peer peer = new Peer();
        RoomServer.get().find("astest").join(peer);
        WebApiServer web = new WebApiServer().start();
        web.registerWebcast("201", "AS", "pw", "astest");
        InitParam ip = new InitParam();
        ip.setDomain(web.domain());
        ip.setNumber("201");
        ip.setJoinPwd("pw");
        ip.setNickName("viewer");
        Player viewer = new Player();
        viewer.join(app, ip, recorder(OnPlayListener.class));
        await(() -> calls.contains("onJoin:6"));
        ServiceController<AsSendService> service = Robolectric.buildService(AsSendService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AsSendService.class), service.get().onBind(null));

        sdk.asBegin(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals(AsTransparentActivity.class.getName(), consent.getComponent().getClassName());
        AsTransparentActivity ta = Robolectric.buildActivity(AsTransparentActivity.class, consent).setup().get();
        Intent ask = shadowOf(ta).getNextStartedActivityForResult().intent;
        shadowOf(ta).receiveResult(ask, Activity.RESULT_OK, grant());
        AsEventImpl as = (AsEventImpl) RTRoom.getIns().getAsEvent();
        await(() -> calls.contains("onAsBegin:" + hostId) && as.isSelfAsPlaying() && ta.isFinishing()
                && calls.contains("onScreenStatus:true"));

        byte[] rgba = new byte[16 * 16 * 4];
        Arrays.fill(rgba, (byte) 7);
        await(() -> as.pushAsData(rgba, rgba.length, 2, 16, 16, null));
        await(() -> lastArgs("onAsData") != null);
        assertArrayEquals(rgba, (byte[]) lastArgs("onAsData")[0]);

        sdk.asEnd();
        await(() -> calls.contains("onAsEnd") && !as.isAsPlaying() && calls.contains("onScreenStatus:false"));
        assertFalse(as.pushAsData(rgba, rgba.length, 2, 16, 16, null));
        sdk.asDestroy();
        service.destroy();
        viewer.leave();
        viewer.release();
        web.stop();
        release(sdk);
        peer.t.shutdown();
    }

    /** What the consent screen returns: a projection token. */
    private static Intent grant() {
        Binder b = new Binder();
        IMediaProjection p = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class[]{IMediaProjection.class}, (o, m, a) -> m.getName().equals("asBinder") ? b
                        : m.getReturnType() == boolean.class ? (Object) true : m.getReturnType() == int.class ? (Object) 0 : null);
        b.attachInterface(p, IMediaProjection.class.getName());
        Bundle e = new Bundle();
        e.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, b);
        return new Intent().putExtras(e);
    }

    @Test
    public void captureRules() {
        List<Size> sizes = List.of(new Size(1920, 1080), new Size(640, 480), new Size(1280, 720), new Size(320, 240));
        assertEquals(new Size(640, 480), VideoCamera2Capture.getOptimalPreviewSize(sizes, 640, 480));
        assertEquals(new Size(1280, 720), VideoCamera2Capture.getOptimalPreviewSize(sizes, 1280, 720));
        assertEquals(new Size(640, 480), VideoCamera2Capture.getOptimalPreviewSize(sizes, 500, 500));

        VideoEventImpl video = new VideoEventImpl();
        video.setVideoSize(app, 640, 480);
        LocalTextureVideoView view = new LocalTextureVideoView(app);
        video.setLocalVideoView(view);
        // orientation mode, width, height
        for (int[] e : new int[][]{{1, 640, 480}, {10, 480, 640}, {11, 368, 640}, {12, 640, 368}, {13, 480, 272}}) {
            view.setOrientation(e[0]);
            assertEquals(e[1], video.getVideoParm("save.video.width", 0));
            assertEquals(e[2], video.getVideoParm("save.video.height", 0));
        }
    }

    private static void release(RtSdk sdk) throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        sdk.release((ret, id, desc) -> done.countDown());
        assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
    }
}
