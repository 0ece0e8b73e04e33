/*
 * Exercises two media paths end to end with Robolectric: a local camera2 capture whose frames
 * reach a peer's renderer upright, and a screen share that passes the consent activity before its
 * data reaches a peer. Both start a host session through host(), let a Member act as the peer, and
 * read events from recorders; the camera test keeps a second recorder only for the peer's video
 * events. ShadowAbsVideoBase is installed as a shadow for every test, and release tears the sdk
 * down after each.
 */
package com.gensee.view;

import static android.hardware.camera2.CameraCharacteristics.*;
import static com.gensee.Calls.until;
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

import com.gensee.Calls;
import com.gensee.Member;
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
import com.gensee.video.VideoEventImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import stubs.ShadowAbsVideoBase;
import stubs.WebApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbsVideoBase.class)
public class CaptureShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Calls c = new Calls();
    private final RtSdk sdk = new RtSdk();

    /**
     * Hosts the given room with the app cache directory as working path and returns the own id as
     * RTRoom records it after the join.
     */
    private long host(String room) throws Exception {
        sdk.initWithParam(app.getCacheDir().getPath(), "room=" + room + "&name=host&role=host", c.as(IRoomCallBack.class));
        c.await("onInit", true);
        sdk.join(null);
        c.await("onRoomJoin", 0);
        return RTRoom.getIns().getUserId();
    }

    @After
    public void release() throws InterruptedException {
        Calls.release(sdk);
    }

    @Test
    public void localCameraFrameReachesViewer() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(cc);
        // Describes one back camera to camera2: full hardware level, a 640x480 sensor with 640x480
        // and 320x240 outputs, 15 to 30 fps and a single AF mode; the Camera.CameraInfo above
        // covers the older API.
        s.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        s.set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(320, 240)).build());
        s.set(LENS_FACING, LENS_FACING_BACK);
        // With the sensor at 90 degrees, a 320x240 frame reaches the viewer rotated, reported as
        // 240 then 320.
        s.set(SENSOR_ORIENTATION, 90);
        s.set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30)});
        s.set(CONTROL_AF_AVAILABLE_MODES, new int[]{0});
        ShadowCameraManager cameras = shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE));
        cameras.addCamera("0", cc);

        LocalTextureVideoView view = new LocalTextureVideoView(app);
        view.setOnCameraPermissionListener(c.as(VideoCapture.OnCameraPermissionListener.class));
        sdk.setLocalVideoView(view);
        long hostId = host("camtest");
        Member peer = new Member(c, "camtest", "peer", "attendee", "p");
        VideoEventImpl video = new VideoEventImpl(); // the peer renders what it gets
        Calls v = new Calls();
        // The peer's video events go to their own recorder v, so the render poll below reads only
        // them.
        video.setVideoCallBack(v.as(IVideoCallBack.class));
        peer.setVideoEvent(video);
        peer.videoDisplayVideo(hostId, null);

        assertTrue(sdk.videoOpenCamera(null));
        c.await("onCameraPermission"); // no CAMERA permission yet
        view.capture.focusOnTouch(10, 10, 0, 0, 100, 100); // a tap before the camera is open
        // After the refused open the camera is closed, then CAMERA is granted and the open
        // retried.
        assertTrue(sdk.videoCloseCamera(null));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(sdk.videoOpenCamera(null));
        // The capture object and its preview come up asynchronously, so the test polls until both
        // exist.
        until(() -> view.capture != null && view.capture.mPreviewRunning);
        // 320x240 YV12 of the upright phone's back camera: the scene's top is the left column, luma = column / 2
        byte[] frame = new byte[320 * 240 * 3 / 2];
        // i % 320 is the column, so column 0 has luma 0 and column 319 has 319 / 2 = 159; the
        // chroma bytes stay 0.
        for (int i = 0; i < 320 * 240; i++)
            frame[i] = (byte) (i % 320 / 2);
        Object[] r = null;
        // Feeds the same frame and polls the peer's events for 50 ms, at most 200 rounds, until a
        // render event shows up; other events are skipped.
        for (int i = 0; i < 200 && (r == null || !r[0].equals("onVideoDataRender")); i++) {
            view.capture.processVideoData(frame, 320, 240);
            r = v.next(50);
        }
        assertArrayEquals(new Object[]{"onVideoDataRender", hostId, 240, 320}, Arrays.copyOf(r, 4));
        byte[] out = (byte[]) r[6];
        // out[240 * 319] is the first byte of row 319 in a 240-wide image, so the left column,
        // luma 0, became the top row and the right column, luma 159, the bottom.
        assertTrue("upright: dark top, light bottom", out[0] == 0 && out[240 * 319] == (byte) 159);

        VideoCamera2Capture cap = view.capture;
        cameras.triggerDisconnect(); // another app takes the camera
        // Waits until the disconnect has left a free permit on the close lock before the sdk
        // closes the camera.
        until(() -> permits(cap, "mCameraCloseLock") > 0);
        assertTrue(sdk.videoCloseCamera(null));
        until(() -> !cap.mBeginPreviewRunning);
        view.release(); // joins the camera threads
        // After release each semaphore must be back to exactly one permit, neither held nor
        // counted twice.
        assertEquals("open and close locks back to one permit each", "1 1",
                permits(cap, "mCameraOpenLock") + " " + permits(cap, "mCameraCloseLock"));
    }

    /**
     * Reads a private Semaphore by reflection; a missing field fails the test with an
     * AssertionError.
     */
    private static int permits(VideoCamera2Capture cap, String lock) {
        try {
            Field f = VideoCamera2Capture.class.getDeclaredField(lock);
            f.setAccessible(true);
            return ((Semaphore) f.get(cap)).availablePermits();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void screenShareConsentPushEnd() throws Exception {
        sdk.setAsCallBack(c.as(IAsCallBack.class));
        long hostId = host("astest");
        new Member(c, "astest", "peer", "attendee", "p");
        WebApiServer web = new WebApiServer().start();
        // The viewer's webcast 201 maps onto the astest room, so the Player sees the host's share.
        web.registerWebcast("201", "AS", "pw", "astest");
        InitParam ip = new InitParam();
        ip.setDomain(web.domain());
        ip.setNumber("201");
        ip.setJoinPwd("pw");
        ip.setNickName("viewer");
        Player viewer = new Player();
        viewer.join(app, ip, c.as(OnPlayListener.class, "v."));
        c.await("v.onJoin", 6);
        // bindService for AsSendService is answered with this service's own binder, so the sdk
        // binds in-process.
        ServiceController<AsSendService> service = Robolectric.buildService(AsSendService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AsSendService.class), service.get().onBind(null));

        sdk.asBegin(Robolectric.buildActivity(Activity.class).setup().get());
        // Idling the main looper runs the posted start of the consent activity, which must be
        // AsTransparentActivity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals(AsTransparentActivity.class.getName(), consent.getComponent().getClassName());
        AsTransparentActivity refused = Robolectric.buildActivity(AsTransparentActivity.class, consent).setup().get();
        Intent ask = shadowOf(refused).getNextStartedActivityForResult().intent;
        shadowOf(refused).receiveResult(ask, Activity.RESULT_OK, new Intent()); // a result without a projection
        c.await("onAsBegin", hostId);
        c.await("onAsEnd"); // the share that could not start is ended
        until(refused::isFinishing);

        sdk.asBegin(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        AsTransparentActivity ta = Robolectric.buildActivity(AsTransparentActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ask = shadowOf(ta).getNextStartedActivityForResult().intent;
        // This time the result carries a projection token, so the share starts and the Player
        // viewer reports screen status on.
        shadowOf(ta).receiveResult(ask, Activity.RESULT_OK, grant());
        AsEventImpl as = (AsEventImpl) RTRoom.getIns().getAsEvent();
        c.await("onAsBegin", hostId);
        c.await("v.onScreenStatus", true);
        until(() -> as.isSelfAsPlaying() && ta.isFinishing());

        // A 16x16 RGBA frame is 1024 bytes, each 7; pushAsData is retried until it is accepted,
        // and the peer's onAsData must get the same bytes.
        byte[] rgba = new byte[16 * 16 * 4];
        Arrays.fill(rgba, (byte) 7);
        until(() -> as.pushAsData(rgba, rgba.length, 2, 16, 16, null));
        assertArrayEquals(rgba, (byte[]) c.await("p.onAsData")[1]);

        sdk.asEnd();
        c.await("onAsEnd");
        c.await("v.onScreenStatus", false);
        until(() -> !as.isAsPlaying());
        // Once sharing has stopped, pushAsData refuses data.
        assertFalse(as.pushAsData(rgba, rgba.length, 2, 16, 16, null));
        sdk.asDestroy();
        service.destroy();
        viewer.leave();
        viewer.release();
        web.stop();
    }

    /** What the consent screen returns: a projection token. */
    private static Intent grant() {
        Binder b = new Binder();
        // Answers asBinder with b, any boolean method with true, any int method with 0 and every
        // other with null.
        IMediaProjection p = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class[]{IMediaProjection.class}, (o, m, a) -> m.getName().equals("asBinder") ? b
                        : m.getReturnType() == boolean.class ? (Object) true : m.getReturnType() == int.class ? (Object) 0 : null);
        // attachInterface makes queryLocalInterface on b return the proxy, so code turning the
        // binder back into an IMediaProjection gets it in-process.
        b.attachInterface(p, IMediaProjection.class.getName());
        Bundle e = new Bundle();
        e.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, b);
        return new Intent().putExtras(e);
    }
}
