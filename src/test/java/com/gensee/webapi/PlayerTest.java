/*
 * Runs Player as viewers use it, against a web API stub with two IDCs and webcast 101 mapped onto
 * room room-p9, which a host on RtSdk opens by launch code in up(). Viewers are made through
 * player() so down() can leave and release each, wait for a heartbeat task to run, close the
 * host's session and stop the stub. join() waits for the join result 6, while watch() only starts
 * joining and leaves the events to the test; hostSees reads the host's roster events to get a
 * viewer's id.
 */
package com.gensee.webapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gensee.Calls;
import com.gensee.callback.IQACallback;
import com.gensee.callback.IRoomCallBack;
import com.gensee.callback.IVoteCallBack;
import com.gensee.common.PlayerEnv;
import com.gensee.entity.ChatMsg;
import com.gensee.entity.InitParam;
import com.gensee.entity.PingEntity;
import com.gensee.entity.RewardResult;
import com.gensee.player.OnChatListener;
import com.gensee.player.OnPlayListener;
import com.gensee.player.OnQaListener;
import com.gensee.player.Player;
import com.gensee.room.RtSdk;
import com.gensee.routine.State;
import com.gensee.routine.UserInfo;
import com.gensee.service.IBaseExtension;
import com.gensee.service.IRedEnvelopes;
import com.gensee.taskret.OnTaskRet;
import com.gensee.view.GSVoteView;
import com.gensee.vote.VoteAnswer;
import com.gensee.vote.VoteGroup;
import com.gensee.vote.VotePlayerGroup;
import com.gensee.vote.VoteQuestion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.RoomServer;
import stubs.WebApiServer;

/** Player jobs as an app runs them: web API stand-in, a host on RtSdk, viewers on Player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private WebApiServer s;
    private RtSdk sdk;
    private Calls host;
    /**
     * Every Player made in a test, left and released in down().
     */
    private final List<Player> players = new ArrayList<>();

    private Player player() {
        Player p = new Player();
        players.add(p);
        return p;
    }

    @Before
    public void up() throws Exception {
        s = new WebApiServer().start();
        s.addIdc("idc1", "North");
        s.addIdc("idc2", "South");
        // The master subject is what viewers see after the host switches to the main class in the
        // last test.
        s.registerWebcast("101", "Maths", "pw", "room-p9").masterSubject = "Maths main";
        sdk = new RtSdk();
        host = new Calls();
        // The launch code's subject, Maths, is what viewers get through onSubject.
        sdk.initWithLaunchCode("", "room=room-p9&name=host&role=host&subject=Maths&webapi=http://" + s.domain(),
                host.as(IRoomCallBack.class));
        host.await("onInit", true);
        sdk.join(null);
        host.await("onRoomJoin");
    }

    @After
    public void down() throws Exception {
        for (Player p : players) {
            p.leave();
            p.release();
        }
        CountDownLatch done = new CountDownLatch(1);
        // down() blocks until the PlayerEnv heartbeat runs this task, failing after ten seconds.
        PlayerEnv.getHeartBeat().addTask(() -> {
            done.countDown();
            return 0;
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        sdk.leave(true, null);
        host.await("onRoomLeave");
        Calls.release(sdk);
        s.stop();
    }

    private Calls watch(Player p, String number, String nick) {
        return watch(p, s, number, nick);
    }

    /**
     * Starts joining with password pw and returns the viewer's recorder without waiting for any
     * event.
     */
    private Calls watch(Player p, WebApiServer web, String number, String nick) {
        InitParam ip = new InitParam();
        ip.setDomain(web.domain());
        ip.setNumber(number);
        ip.setJoinPwd("pw");
        ip.setNickName(nick);
        Calls c = new Calls();
        p.join(ctx, ip, c.as(OnPlayListener.class));
        return c;
    }

    private Calls join(Player p, String nick) throws Exception {
        Calls c = watch(p, "101", nick);
        assertEquals(6, c.await("onJoin")[1]);
        return c;
    }

    /** The viewer as the host's roster has it. */
    private long hostSees(String nick) throws Exception {
        // Takes roster joins one after another until one has the nick, so joins of other viewers
        // are passed over.
        for (; ; ) {
            UserInfo u = (UserInfo) host.await("onRoomUserJoin")[1];
            if (nick.equals(u.getName())) {
                return u.getId();
            }
        }
    }

    @Test
    public void joinLeaveRelease() throws Exception {
        Player p = player();
        Calls c = watch(p, "101", "ann");
        List<?> idcs = (List<?>) c.await("onIdcList")[1];
        assertEquals(2, idcs.size());
        assertEquals("Maths", c.await("onSubject")[1]);
        assertEquals(6, c.await("onJoin")[1]);
        // The current IDC after joining is the first one listed.
        assertEquals(((PingEntity) idcs.get(0)).getIdcId(), p.getCurIdc());
        assertEquals("host", ((UserInfo) c.await("onUserJoin")[1]).getName());
        long id = hostSees("ann");
        assertTrue(RoomServer.get().sendLog("room-p9", id)); // the console asks this viewer for its log
        // Polls Robolectric's log until the GenseeLog tag shows the report the log request
        // started.
        Calls.until(() -> ShadowLog.getLogsForTag("GenseeLog").stream().anyMatch(l -> l.msg.startsWith("reportDiagonse id = log-")));
        p.leave();
        assertEquals(id, ((UserInfo) host.await("onRoomUserLeave")[1]).getId());
        p.release();
    }

    @Test
    public void chatBetweenTwoViewers() throws Exception {
        Player a = player(), b = player();
        Calls ca = new Calls(), cb = new Calls();
        a.setOnChatListener(ca.as(OnChatListener.class));
        b.setOnChatListener(cb.as(OnChatListener.class));
        join(a, "ann");
        join(b, "bob");
        ChatMsg m = new ChatMsg();
        m.setContent("hi all");
        m.setId("m1");
        assertTrue(a.chatToPublic(m, null));
        assertEquals("hi all", ((ChatMsg) cb.await("onChatWithPublic")[1]).getContent());
        ChatMsg pm = new ChatMsg();
        pm.setContent("psst");
        pm.setId("m2");
        // The private message is addressed by b's user id, narrowed to int for setChatId.
        pm.setChatId((int) b.getSelfInfo().getId());
        assertTrue(a.chatToPersion(pm, null));
        ChatMsg got = (ChatMsg) cb.await("onChatWithPerson")[1];
        assertEquals("ann", got.getSender());
        // Drains a's events until 300 ms pass with none; any onChatWith event there fails the
        // test.
        for (Object[] e; (e = ca.next(300)) != null; ) {
            assertFalse("own echo or other's private: " + e[0], e[0].toString().startsWith("onChatWith"));
        }
        // Censoring by message id and by user id reaches b as two onChatcensor events, of kind msg
        // and user.
        sdk.chatSendCensorMsg("m1", null);
        sdk.chatSendCensorMsg(a.getSelfInfo().getId(), null);
        Object[] byMsg = cb.await("onChatcensor"), byUser = cb.await("onChatcensor");
        assertEquals("msg m1", byMsg[1] + " " + byMsg[2]);
        assertEquals("user " + a.getSelfInfo().getId(), byUser[1] + " " + byUser[2]);
    }

    @Test
    public void questionAndAnswer() throws Exception {
        Calls hq = new Calls();
        sdk.setQACallback(hq.as(IQACallback.class));
        Player p = player();
        Calls q = new Calls();
        p.setOnQaListener(q.as(OnQaListener.class));
        join(p, "ann");
        assertTrue(p.question("u-1", "Why?"));
        // The host sees the question text as element 2; the answer reaches the viewer with the
        // question id u-1 and the text at index 5.
        assertEquals("Why?", hq.await("onQaQuestion")[2]);
        for (Object[] e; (e = q.next(300)) != null; ) {
            assertNotEquals("own unanswered question echoed", "onQa", e[0]);
        }
        sdk.qaAddAnswer("u-1", "Because.", null);
        Object[] e = q.await("onQa");
        assertEquals("u-1", e[1]);
        assertEquals("Because.", e[5]);
    }

    @Test
    public void voteThroughTheVoteView() throws Exception {
        Calls hv = new Calls();
        sdk.setVoteCallback(hv.as(IVoteCallBack.class));
        Player p = player();
        GSVoteView view = new GSVoteView(ctx);
        p.setGSVoteView(view);
        join(p, "ann");
        // Builds a vote of two questions with yes and no each, so the view shows 4 check boxes
        // once published.
        VoteGroup g = new VoteGroup();
        g.setM_strText("Best?");
        for (String t : new String[]{"Q1", "Q2"}) {
            VoteQuestion vq = new VoteQuestion();
            vq.setM_strText(t);
            for (String at : new String[]{"yes", "no"}) {
                VoteAnswer a = new VoteAnswer();
                a.setM_strText(at);
                vq.getM_answers().add(a);
            }
            g.getM_questions().add(vq);
        }
        sdk.voteAdd(g, null);
        // Publishing needs the id the host assigned, read from onVoteAdd.
        String id = ((VoteGroup) hv.await("onVoteAdd")[1]).getM_strId();
        sdk.votePublish(id, true, null);
        List<CheckBox> boxes = new ArrayList<>();
        Calls.until(() -> {
            boxes.clear();
            for (int k = 0; k < view.getChildCount(); k++) {
                if (view.getChildAt(k) instanceof CheckBox) {
                    boxes.add((CheckBox) view.getChildAt(k));
                }
            }
            return boxes.size() == 4;
        });
        // The view's last two children are the submit button and then the status text.
        Button ok = (Button) view.getChildAt(view.getChildCount() - 2);
        boxes.get(0).setChecked(true);
        ok.performClick(); // forced: Q2 unanswered
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = (TextView) view.getChildAt(view.getChildCount() - 1);
        // The status text shows this prompt for the incomplete vote.
        assertEquals("请回答全部题目", status.getText().toString());
        boxes.get(3).setChecked(true);
        ok.performClick();
        Object[] sub = hv.await("onVoteSubmit");
        // Only the first answer of Q1 was ticked, so its total is 1; the submitter is the viewer.
        assertEquals(1, ((VoteGroup) sub[1]).getM_questions().get(0).getM_answers().get(0).getM_nTotal());
        assertEquals(p.getSelfInfo().getId(), sub[2]);

        VotePlayerGroup empty = new VotePlayerGroup(g);
        Calls v = new Calls();
        p.setOnVoteListener(v.as(com.gensee.vote.OnVoteListener.class));
        p.voteSubmit(empty);
        // A VotePlayerGroup made from g and submitted directly gets 2 back in onVoteSubmitRet.
        assertEquals(2, v.await("onVoteSubmitRet")[1]);
    }

    @Test
    public void inviteRollCallHandUpRename() throws Exception {
        // RECORD_AUDIO is granted up front so openMic can open the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Player p = player();
        Calls c = join(p, "ann");
        long id = hostSees("ann");
        sdk.openUserAudio(id, null); // a web viewer is invited
        assertEquals(true, c.await("onInvite")[2]);
        // Accepting the invite and opening the mic reports 1 through onMicNotify.
        assertTrue(p.inviteAck(1, true, null));
        assertTrue(p.openMic(ctx, true, null));
        assertEquals(1, c.await("onMicNotify")[1]);

        // A 30 roll call reaches the viewer as 30; its ack and its hand-up reach the host with the
        // viewer's id.
        sdk.roomRollcall(30, null);
        assertEquals(30, c.await("onRollcall")[1]);
        assertTrue(p.rollCallAck(true, null));
        assertEquals(id, host.await("onRoomRollcallAck")[1]);
        assertTrue(p.handUp(true, null));
        assertEquals(id, host.await("onRoomHandup")[1]);

        // Rename refuses an empty name and a 129-character one; Neo is accepted and shows up on
        // the host's roster.
        assertFalse(p.reName("", null));
        assertFalse(p.reName(new String(new char[129]).replace('\0', 'x'), null));
        assertTrue(p.reName("Neo", null));
        assertEquals("Neo", ((UserInfo) host.await("onRoomUserUpdate")[1]).getName());
    }

    @Test
    public void idcSwitchAndPreferredNetwork() throws Exception {
        // Marks the stub's own host as a Preferred network entry.
        s.netSelection.add(s.domain().split(":")[0] + ":Preferred");
        s.waitingTimes = 600; // no timeout switch while the test idles
        Player p = player();
        Calls c = join(p, "ann");
        Calls ret = new Calls();
        assertTrue(p.setIdcId("idc2", ret.as(OnTaskRet.class)));
        assertEquals(6, c.await("onJoin")[1]);
        assertEquals("idc2", p.getCurIdc());
        // The host publishes and the viewer sees it before buffering is simulated.
        sdk.roomPublish(State.S_RUNNING.getValue(), null);
        c.await("onPublish", true);
        Thread.sleep(100);
        // caching more than waitingNumber (3) times switches to the next IDC; after three switches
        // within five minutes the next one falls back to HLS on the same IDC
        List<String> seen = new ArrayList<>();
        seen.add(p.getCurIdc());
        // Each round simulates buffering, advances the main looper one second and drains events,
        // keeping the IDC after each onAutoSwitchIdcSuccess; it stops at five entries or 60
        // rounds.
        for (int i = 0; i < 60 && seen.size() < 5; i++) {
            p.testOnCaching();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (Object[] e; (e = c.next(100)) != null; ) {
                if (e[0].equals("onAutoSwitchIdcSuccess")) {
                    seen.add(p.getCurIdc());
                }
            }
        }
        assertEquals(5, seen.size());
        // With two IDCs a run such as idc2, idc1, idc2, idc1, idc1 passes: three changes, then a
        // switch that keeps the IDC.
        for (int k = 1; k < 4; k++) {
            assertNotEquals(seen.get(k - 1), seen.get(k));
        }
        assertEquals(seen.get(3), seen.get(4));
    }

    @Test
    public void preferredNetworkWithoutWaitingNumberOrIdcs() throws Exception {
        WebApiServer bare = new WebApiServer().start(); // login lists no IDC to ping
        bare.registerWebcast("102", "Maths", "pw", "room-p9");
        bare.netSelection.add("127.0.0.1:Preferred");
        // With waitingNumber unset as well, the only check after publish is that testOnCaching
        // returns without throwing.
        bare.waitingNumber = null;
        Player p = player();
        Calls c = watch(p, bare, "102", "ann");
        assertEquals(6, c.await("onJoin")[1]);
        sdk.roomPublish(State.S_RUNNING.getValue(), null);
        c.await("onPublish", true);
        Thread.sleep(100);
        p.testOnCaching(); // buffering while published
        bare.stop();
    }

    @Test
    public void fileShareDownload() throws Exception {
        Player p = player();
        Calls c = join(p, "ann");
        File f = File.createTempFile("share", ".txt");
        Files.write(f.toPath(), "notes".getBytes());
        // The host's upload reaches the viewer with the file name at index 2 and an id at index 3,
        // which downloadShareFile takes; onFileShareDl reports 0.
        sdk.ftUploadFile(f.getPath(), null);
        Object[] sh = c.await("onFileShare");
        assertEquals(f.getName(), sh[2]);
        assertTrue(p.downloadShareFile((String) sh[3], f.getPath() + ".dl", null));
        c.await("onFileShareDl", 0);
        assertEquals(sh[3], join(player(), "bob").await("onFileShare")[3]); // a late joiner learns of it
    }

    @Test
    public void redEnvelopesExtensionsAndDoubleTeacher() throws Exception {
        Player p = player();
        Calls red = new Calls(), ext = new Calls();
        p.registerRedEnvelop(red.as(IRedEnvelopes.class));
        p.registerExtension(ext.as(IBaseExtension.class));
        Calls c = join(p, "ann");
        // The red envelope module is initialized with a non-null argument during the join.
        assertNotNull(red.await("init")[1]);
        RoomServer.Room room = RoomServer.get().find("room-p9");
        // Gives each host client in the stub room a balance of 500 before the host creates a red
        // envelope.
        for (RoomServer.Client h : room.clients()) {
            if (h.user().isHost()) {
                room.modules.balances().put(h.user().getId(), 500);
            }
        }
        assertTrue(sdk.hongbaoCreateRandom(300, 3, 60, false, "gift", null));
        RewardResult r = (RewardResult) red.await("notify")[1];
        assertEquals("hongbao", r.getMsgType());
        sdk.sendPraise("flower", p.getSelfInfo().getId(), "ann", "well done", null);
        String body = (String) ext.await("notify")[1];
        // The praise reaches the extension as a body that starts with { and ends with }, naming
        // the flower.
        assertTrue(body, body.startsWith("{") && body.endsWith("}") && body.contains("flower"));

        // Switching to the main class gives viewers the master subject and status 1, and the host
        // onRoomData run.status 1; the sub class brings back Maths and 0.
        assertTrue(sdk.switchRoomToMainClass());
        c.await("onSubject", "Maths main");
        c.await("onDoubleTeacherStatusChange", 1);
        host.await("onRoomData", "run.status", 1L);
        assertTrue(sdk.switchRoomToSubClass());
        c.await("onSubject", "Maths");
        c.await("onDoubleTeacherStatusChange", 0);
    }
}
