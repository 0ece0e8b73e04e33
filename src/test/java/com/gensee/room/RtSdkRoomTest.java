/*
 * Runs RtSdk through the room jobs an app uses, while Member objects joining the same stub room
 * play the other participants. Each test first reaches a joined session by init, a successful
 * onInit, join and onRoomJoin, usually through enter, and release tears the shared sdk down
 * afterwards. Results are read back from the recorder, where element 0 of an event is the callback
 * name and the arguments follow, and a member's events carry its prefix, such as "b.".
 */
package com.gensee.room;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;

import com.gensee.Calls;
import com.gensee.Member;
import com.gensee.callback.IChatCallBack;
import com.gensee.callback.ILodCallBack;
import com.gensee.callback.IRoomCallBack;
import com.gensee.callback.IVideoCallBack;
import com.gensee.common.GenseeConfig;
import com.gensee.entity.ChatMsg;
import com.gensee.entity.InitParam;
import com.gensee.entity.LoginResEntity;
import com.gensee.net.RtmpReq;
import com.gensee.routine.LiveodItem;
import com.gensee.routine.State;
import com.gensee.routine.UserInfo;
import com.gensee.taskret.OnTaskRet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import stubs.RoomServer;
import stubs.WebApiServer;

/** The room jobs through RtSdk as an app calls it; other members are driven by the test. */
@RunWith(RobolectricTestRunner.class)
public class RtSdkRoomTest {
    /**
     * Every proxy made by as() reports into this recorder, which the test's awaits read from.
     */
    private final Calls c = new Calls();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final RtSdk sdk = new RtSdk();
    private final IRoomCallBack app = c.as(IRoomCallBack.class);

    /**
     * Returns the own user id from the UserInfo that onRoomJoin passes after its result 0; the sdk
     * must be new or released before.
     */
    private long enter(String param) throws InterruptedException {
        sdk.initWithParam("", param, app);
        c.await("onInit", true);
        sdk.join(null);
        return ((UserInfo) c.await("onRoomJoin", 0)[2]).getId();
    }

    /** The task result's text of a call made with ret(). */
    private String ret(boolean ok) throws InterruptedException {
        // Matches only events with the r. prefix, which only the ret() proxy produces, so room
        // callbacks are passed over; the text sits after the flag and one more argument, at index
        // 3.
        return (String) c.await("r.onTaskRet", ok)[3];
    }

    private OnTaskRet ret() {
        return c.as(OnTaskRet.class, "r.");
    }

    @After
    public void release() throws InterruptedException {
        Calls.release(sdk);
    }

    @Test
    public void lifecycle() throws Exception {
        sdk.initWithParam("", "", app);
        c.await("onInit", false); // from the init's task result
        // A launch code carries the same pairs plus a web API address; its room id is echoed
        // through onSettingSet as training.class.id.
        sdk.initWithLaunchCode("", "room=rt-life&name=Ann&role=host&webapi=127.0.0.1:9", app);
        assertEquals(true, c.await("onInit")[1]); // the failed init answered once
        c.await("onSettingSet", "training.class.id", "rt-life");
        sdk.join(null);
        assertEquals("Ann", ((UserInfo) c.await("onRoomJoin", 0)[2]).getName());
        new Member(c, "rt-life", "Bob", "attendee", "b");
        // A connectivity change makes the sdk reconnect: onRoomReconnecting, then a second
        // onRoomJoin with result 0.
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        c.await("onRoomReconnecting");
        c.await("onRoomJoin", 0);
        // Leaving with true as host closes the room, so Bob's member gets LEAVE_CLOSED.
        assertTrue(sdk.leave(true, null));
        c.await("onRoomLeave", 0);
        c.await("b.OnRoomLeave", RoomServer.LEAVE_CLOSED);
        Calls.release(sdk);
        sdk.initWithParam("", "room=rt-life2&name=A", app); // leaving before the join
        c.await("onInit", true);
        // Leave is accepted on an initialized but unjoined sdk and still reports onRoomLeave with
        // 0.
        assertTrue(sdk.leave(false, null));
        c.await("onRoomLeave", 0);
    }

    @Test
    public void roster() throws Exception {
        long me = enter("room=rt-roster&name=Host&role=host");
        assertEquals(me, sdk.getSelfUserInfo().getId());
        Member b = new Member(c, "rt-roster", "Bob", "attendee", "b");
        c.await("onRoomUserJoin");
        assertEquals(2, sdk.getAllUsers().size());
        // A host rename reaches the roster through onRoomUserUpdate, after which getUserById holds
        // the new name.
        assertTrue(sdk.roomRename(b.id, "Bobby", null));
        c.await("onRoomUserUpdate");
        assertEquals("Bobby", sdk.getUserById(b.id).getName());
        b.leave(false, null);
        c.await("onRoomUserLeave");
        assertNull(sdk.getUserById(b.id));
    }

    @Test
    public void handupAndRollcall() throws Exception {
        enter("room=rt-hand&name=H&role=host");
        Member b = new Member(c, "rt-hand", "B", "attendee", "b");
        b.roomHandup("may I?", null);
        c.await("onRoomHandup", b.id, "may I?");
        assertTrue(sdk.roomHanddown(true, null));
        c.await("onRoomHanddown", b.id);
        assertTrue(sdk.roomRollcall(30, null));
        c.await("b.OnRoomRollcall", 30);
        b.roomRollcallAck(null);
        c.await("onRoomRollcallAck", b.id);
        // With one ack saved, the task result's text is Bob's id in decimal, as "42" for id 42.
        sdk.roomSaveRollcallResult(ret());
        assertEquals(String.valueOf(b.id), ret(true));
    }

    @Test
    public void hostControls() throws Exception {
        long me = enter("room=rt-ctl&name=P&role=attendee");
        Member h = new Member(c, "rt-ctl", "Boss", "host", "h");
        // As attendee the sdk refuses to eject the host and returns false; the host, the only one,
        // is presenter at first.
        assertFalse(sdk.roomEjectUser(h.id, false, null));
        assertEquals(h.id, sdk.roomGetPresentor());
        // The role change arrives as an update carrying our own UserInfo, which then reports
        // isPresenter.
        h.roomSetPresentor(me, null);
        c.await("onRoomUserUpdate", sdk.getSelfUserInfo());
        assertTrue(sdk.getSelfUserInfo().isPresenter());
        h.roomEjectUser(me, false, null);
        c.await("onRoomLeave", RoomServer.LEAVE_EJECTED);
    }

    @Test
    public void roomState() throws Exception {
        enter("room=rt-state&name=H&role=host");
        sdk.setFreeMode(true);
        c.await("onFreeMode", true);
        assertTrue(sdk.isFreeMode());
        sdk.setFreeMode(false);
        c.await("onFreeMode", false);
        assertFalse(sdk.isFreeMode());
        // Publishing S_STOPPED is refused in this room, which was never published, while S_RUNNING
        // is accepted and echoed.
        assertFalse(sdk.roomPublish(State.S_STOPPED.getValue(), null));
        assertTrue(sdk.roomPublish(State.S_RUNNING.getValue(), null));
        c.await("onRoomPublish", State.S_RUNNING);
    }

    @Test
    public void lessonTimer() throws Exception {
        enter("room=rt-lesson&name=H&role=host");
        assertTrue(sdk.roomStartLessonTimer(null));
        c.await("onLessonTimerStart");
        assertTrue(sdk.pauseLessonTimer(null));
        c.await("onLessonTimerPaused", true);
        // Paused state and lesson time also come as task result text: "true" here, and a decimal
        // count of at least 0 below.
        sdk.isLessonTimerPaused(ret());
        assertEquals("true", ret(true));
        assertTrue(sdk.resumeLessonTimer(null));
        c.await("onLessonTimerPaused", false);
        sdk.roomGetLessonTime(ret());
        assertTrue(Long.parseLong(ret(true)) >= 0);
    }

    @Test
    public void broadcastAndLottery() throws Exception {
        enter("room=rt-cast&name=H&role=host");
        c.await("onRoomPhoneServiceStatus", true);
        new Member(c, "rt-cast", "B", "attendee", "b");
        assertTrue(sdk.roomNotifyBroadcastMsg("hello", false, null));
        c.await("b.OnRoomBroadcastMsg", "hello");
        // A lottery with the ids "1001,1002" reaches Bob and also comes back to the host with
        // LOTTERY_BEGIN and the same list.
        assertTrue(sdk.lotteryBegin("1001,1002", null));
        c.await("b.OnLottery", RoomServer.LOTTERY_BEGIN, "1001,1002");
        c.await("onLottery", RoomServer.LOTTERY_BEGIN, "1001,1002");
    }

    @Test
    public void idc() throws Exception {
        // The idc parameter lists id:name pairs in order, and the first, bj, is current until
        // setCurIDC picks another.
        enter("room=rt-idc&name=H&role=host&idc=bj:Beijing,sh:Shanghai");
        assertEquals("sh", sdk.getIDCs()[1].getId());
        assertEquals("bj", sdk.getCurIDC());
        assertTrue(sdk.setCurIDC("sh", null));
        assertEquals("sh", sdk.getCurIDC());
        Calls.release(sdk);
        WebApiServer web = new WebApiServer().start(); // a web API login brings its own IDC list and user
        web.addIdc("gz", "Guangzhou");
        web.registerWebcast("7", "Idc", "", "rt-idc2");
        InitParam p = new InitParam();
        p.setDomain(web.domain());
        p.setNumber("7");
        p.setNickName("H");
        // RtmpReq logs in through the web API stub and hands the LoginResEntity to onResult;
        // initWithWebApi builds the session from it, so the joined id is the login's user id.
        new RtmpReq(ctx, c.as(RtmpReq.Callback.class)).initWithGensee(p);
        LoginResEntity e = (LoginResEntity) c.await("onResult")[1];
        sdk.initWithWebApi(e, app);
        c.await("onInit", true);
        sdk.join(null);
        assertEquals(e.getUserId(), ((UserInfo) c.await("onRoomJoin", 0)[2]).getId());
        assertEquals("gz", sdk.getIDCs()[0].getId());
        assertTrue(sdk.setCurIDC("gz", null));
        web.stop();
        // GenseeConfig is a singleton that outlives the test, so it is cleared here.
        GenseeConfig.getIns().clean();
    }

    @Test
    public void chat() throws Exception {
        sdk.setChatCallback(c.as(IChatCallBack.class));
        long me = enter("room=rt-chat&name=H&role=host");
        Member a = new Member(c, "rt-chat", "A", "attendee", "a");
        new Member(c, "rt-chat", "B", "attendee", "b");
        ChatMsg m = new ChatMsg();
        m.setContent("hi all");
        assertTrue(sdk.chatWithPublic(m, null));
        // Bob's copy has our id first and the text at index 5; the sender also gets its own
        // message through onChatMessage.
        assertEquals("hi all", c.await("b.onChatMessage", me)[5]);
        assertEquals("hi all", ((ChatMsg) c.await("onChatMessage")[1]).getContent());
        m.setContent("psst");
        // Private chat is refused for a ChatMsg with no receiver set.
        assertFalse(sdk.chatWithPersion(m, null));
        a.chatWithPersion("psst", "", me, "m2", null);
        ChatMsg p = (ChatMsg) c.await("onChatMessage")[1];
        assertEquals("psst", p.getContent());
        assertEquals(RoomServer.CHAT_PRIVATE, p.getChatMsgType());
        assertEquals(a.id, p.getSenderId());
        a.chatWithPublic("after", "", "m3", null);
        assertEquals("after", c.await("b.onChatMessage", a.id)[5]);
    }

    @Test
    public void videoEvents() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        sdk.setVideoCallBack(c.as(IVideoCallBack.class));
        long me = enter("room=rt-video&name=H&role=host");
        Member b = new Member(c, "rt-video", "B", "attendee", "b");
        assertTrue(sdk.videoOpenCamera(null));
        c.await("onVideoCameraOpened");
        // Opening the camera announces our video to Bob with our UserInfo; closing it sends him
        // onVideoLeave with our id.
        assertEquals(me, ((UserInfo) c.await("b.onVideoJoin")[1]).getId());
        b.videoDisplayVideo(me, null);
        c.await("b.onVideoDisplay", sdk.getSelfUserInfo());
        assertTrue(sdk.videoCloseCamera(null));
        c.await("onVideoCameraClosed");
        c.await("b.onVideoLeave", me);
    }

    @Test
    public void lod() throws Exception {
        sdk.setLodCallBack(c.as(ILodCallBack.class));
        enter("room=rt-lod&name=H&role=host");
        LiveodItem item = new LiveodItem("v1", "intro", "http://host/v1.mp4");
        // The stub server starts the item, so the host sees it added and then started; stop comes
        // from the sdk and removal again from the server.
        RoomServer.get().lodStart("rt-lod", item);
        c.await("onLodAdd", item);
        c.await("onLodStart", item);
        RoomServer.get().lodPause("rt-lod", "v1");
        c.await("onLodPause", item);
        assertTrue(sdk.lodStop("v1", null));
        c.await("onLodStop", item);
        RoomServer.get().lodRemove("rt-lod", "v1");
        c.await("onLodRemove", "v1");
        RTRoom.getIns().getLodEvent().onLodFailed("v1"); // as the engine reports a failure
        c.await("onLodFailed", "v1");
    }
}
