package com.gensee.room;

import static com.gensee.routine.IRTEvent.IQaEvent.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.gensee.callback.*;
import com.gensee.common.GenseeConfig;
import com.gensee.entity.InitParam;
import com.gensee.entity.LoginResEntity;
import com.gensee.entity.PayInfo;
import com.gensee.entity.Reward;
import com.gensee.net.RtmpReq;
import com.gensee.routine.IRTEvent;
import com.gensee.routine.UserInfo;
import com.gensee.taskret.OnTaskRet;
import com.gensee.vote.VoteAnswer;
import com.gensee.vote.VoteGroup;
import com.gensee.vote.VoteQuestion;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubs.RoomServer;
import stubs.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class RoomModulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<Object[]> log = new ArrayList<>();
    private final RtSdk sdk = new RtSdk();
    private final OnTaskRet ret = rec(OnTaskRet.class, "");
    private WebApiServer web;

    /** Records each call as {prefix + name, args...}. */
    private <T> T rec(Class<T> c, String prefix) {
        return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 1 : prefix;
            }
            Object[] e = new Object[a == null ? 1 : a.length + 1];
            e[0] = prefix + m.getName();
            if (a != null) {
                System.arraycopy(a, 0, e, 1, a.length);
            }
            synchronized (log) {
                log.add(e);
            }
            Class<?> r = m.getReturnType();
            if (r == Context.class) {
                return ctx;
            }
            if (a != null && a.length == 2 && r == m.getParameterTypes()[1]) {
                return a[1];
            }
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        }));
    }

    private Object[] await(String name) throws InterruptedException {
        return await(name, e -> true);
    }

    /** Takes the first matching call of that name, waiting for it. */
    private Object[] await(String name, Predicate<Object[]> match) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            synchronized (log) {
                for (Object[] e : log) {
                    if (e[0].equals(name) && match.test(e)) {
                        log.remove(e);
                        return e;
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no call of " + name);
    }

    private long join(String room) throws InterruptedException {
        assertTrue(sdk.initWithParam(ctx.getCacheDir().getPath(), "room=" + room + "&name=host&role=host",
                rec(IRoomCallBack.class, "")));
        await("onInit");
        sdk.join(null);
        await("onRoomJoin");
        return sdk.getSelfUserInfo().getId();
    }

    /** An attendee; its events are recorded as "peer.name". */
    private RoomServer.Client peer(String room) {
        UserInfo u = new UserInfo(RoomServer.get().newUserId(), "peer", UserInfo.RT_ROLE_ATTENDEE);
        RoomServer.Client peer = (RoomServer.Client) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RoomServer.Client.class}, (p, m, a) -> {
                    Class<?> r = m.getReturnType();
                    if (m.getDeclaringClass() == Object.class) {
                        return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 7 : "peer";
                    } else if (r == UserInfo.class) {
                        return u;
                    } else if (m.getName().equals("post")) {
                        ((Runnable) a[0]).run();
                    } else if (r.getEnclosingClass() == IRTEvent.class) {
                        return rec(r, "peer.");
                    }
                    return null;
                });
        RoomServer.get().find(room).join(peer);
        return peer;
    }

    @After
    public void down() throws Exception {
        sdk.release(rec(OnTaskRet.class, "end."));
        await("end.onTaskRet");
        GenseeConfig.getIns().clean();
        if (web != null) {
            web.stop();
        }
    }

    @Test
    public void audio() throws Exception {
        sdk.setAudioCallback(rec(IAudioCallBack.class, ""));
        long me = join("e2-audio");
        await("onAudioJoinConfirm");
        assertTrue(sdk.audioOpenMic(null));
        await("onAudioMicOpened");
        assertTrue(sdk.audioMuteMic(true, null));
        assertEquals(true, await("onAudioMicMute")[1]);
        sdk.audioSetVadFlag(true, null);
        sdk.audioGetVadFlag(null);
        await("onAudioVadFlag");
        assertEquals(true, await("onAudioVadFlag")[1]);
        assertTrue(sdk.closeUserAudio(me, null));
        await("onAudioMicClosed");
        assertFalse(sdk.audioMuteMic(true, null));
    }

    @Test
    public void vote() throws Exception {
        sdk.setVoteCallback(rec(IVoteCallBack.class, ""));
        long me = join("e2-vote");
        VoteGroup g = new VoteGroup();
        assertEquals(RtSdk.VoteResult.VOTE_NAME_EMPTY, sdk.voteAdd(g, null));
        g.setM_strText("poll");
        assertEquals(RtSdk.VoteResult.QUESTION_LIST_EMPTY, sdk.voteAdd(g, null));
        VoteQuestion q = new VoteQuestion();
        q.setM_strText("colour?");
        g.getM_questions().add(q);
        assertEquals(RtSdk.VoteResult.ANSWER_LIST_EMPTY, sdk.voteAdd(g, null));
        for (String s : new String[]{"red", "blue"}) {
            VoteAnswer a = new VoteAnswer();
            a.setM_strText(s);
            q.getM_answers().add(a);
        }
        assertEquals(RtSdk.VoteResult.SUCCESS, sdk.voteAdd(g, null));
        VoteGroup added = (VoteGroup) await("onVoteAdd")[1];
        String id = added.getM_strId();
        assertEquals(RtSdk.VoteResult.VOTE_NO_ANSWER_SELECTED, sdk.voteSubmit(added, null));

        sdk.votePublish(id, true, null);
        VoteGroup pub = (VoteGroup) await("onVotePublish")[1];
        assertTrue(pub.isM_bForce());
        pub.getM_questions().get(0).getM_answers().get(1).setM_bChoose(true);
        assertEquals(0, sdk.voteSubmit(pub, ret));
        Object[] sub = await("onVoteSubmit");
        assertEquals(me, sub[2]);
        assertEquals(1, ((VoteGroup) sub[1]).getM_questions().get(0).getM_answers().get(1).getM_nTotal());
        assertEquals(true, await("onTaskRet")[1]);
        sdk.voteSubmit(pub, ret);
        assertEquals(false, await("onTaskRet")[1]);

        sdk.votePublishResult(id, null);
        assertEquals(1, ((VoteGroup) await("onVotePublishResult")[1]).getM_nTotalUsers());
        sdk.voteDeadline(id, null);
        await("onVoteDeadline");
        sdk.voteAddThirdUrl("http://vote", null);
        assertEquals("http://vote", await("onVoteAddThirdUrl")[1]);
        sdk.voteDel(id, null);
        assertEquals(id, await("onVoteDel")[1]);
    }

    @Test
    public void cardAndVieToAnswer() throws Exception {
        sdk.setVoteCallback(rec(IVoteCallBack.class, ""));
        long me = join("e2-card");
        sdk.cardSubmit(new int[]{2, 3}, null);
        assertArrayEquals(new int[]{2, 3}, (int[]) await("onCardSubmit")[2]);
        assertEquals(me, sdk.cardCurCardOwner());
        String round = sdk.cardCurCardCmdID();
        assertFalse(sdk.vieToAnswerFirstSubmit(null));
        assertTrue(sdk.vieToAnswerFirstStart(30, 0, null));
        await("onVieToAnswerFirstStart");
        assertNotEquals(round, sdk.cardCurCardCmdID());
        assertTrue(sdk.vieToAnswerFirstSubmit(null));
        assertEquals(me, await("onVieToAnswerFirstSubmit")[1]);
        assertFalse(sdk.vieToAnswerFirstSubmit(null));
        assertTrue(sdk.vieToAnswerFirstEnd(null));
        await("onVieToAnswerFirstEnd");
    }

    @Test
    public void qa() throws Exception {
        sdk.setQACallback(rec(IQACallback.class, ""));
        join("e2-qa");
        RoomServer.Client peer = peer("e2-qa");
        assertTrue(sdk.qaAddQuestion("why?", null));
        Object[] q = await("onQaQuestion");
        String id = (String) q[1];
        assertEquals(QA_ADD, q[6]);
        assertTrue(sdk.qaAddAnswer(id, "because", null));
        assertEquals("because", await("onQaAnswer")[3]);
        assertTrue(sdk.qaAddSameQuestion(id, null));
        assertEquals(1L, await("onQaQuestion")[7]);
        synchronized (log) {
            assertTrue(log.stream().noneMatch(e -> e[0].equals("peer.onQaQuestion") || e[0].equals("peer.onQaAnswer")));
        }
        assertTrue(sdk.qaPublish(id, true, null));
        assertEquals(QA_PUBLISH, await("peer.onQaQuestion")[6]);
        assertEquals("because", await("peer.onQaAnswer")[3]);
        assertTrue(sdk.qaSetState(false, false, false, null));
        await("peer.onQaSetting", e -> e[3].equals(false));
        assertFalse(sdk.qaAddQuestion("again?", null));
        assertTrue(sdk.qaDeleteQuestion(id, null));
        assertEquals(QA_DELETE, await("peer.onQaQuestion")[6]);
        assertFalse(sdk.qaAddAnswer(id, "late", null));
    }

    @Test
    public void hongbao() throws Exception {
        sdk.setHongbaoCallback(rec(IHongbaoCallBack.class, ""));
        long me = join("e2-hb");
        assertFalse(sdk.createRandomHongbao(100, 2, 60, false, "hi", ret));
        assertEquals(false, await("onTaskRet")[1]);
        RoomServer.get().find("e2-hb").modules.balances().put(me, 500); // test-only credit
        assertTrue(sdk.createRandomHongbao(100, 2, 60, false, "hi", null));
        String id = (String) await("onHongbaoCreate")[1];
        assertTrue(sdk.grabHongbao(id, null));
        int mine = (int) await("onHongbaoGrab")[2];
        assertFalse(sdk.grabHongbao(id, null));
        RoomServer.Client peer = peer("e2-hb");
        assertTrue(RoomServer.get().find("e2-hb").modules.hongbaoGrab(peer, id, null));
        sdk.queryHongbaoGrabList(id, null);
        JSONArray grabs = new JSONArray((String) await("onHongbaoGrabList")[2]);
        assertEquals(100, grabs.getJSONObject(0).getInt("amount") + grabs.getJSONObject(1).getInt("amount"));
        sdk.queryHongbaoList(null);
        assertEquals(0, new JSONArray((String) await("onHongbaoList")[1]).getJSONObject(0).getInt("leftCount"));
        sdk.querySelfGrabList(null);
        assertEquals(mine, new JSONArray((String) await("onHongbaoSelfGrabList")[1]).getJSONObject(0).getInt("amount"));
        sdk.queryBalance(null);
        assertEquals(400 + mine, await("onHongbaoBalance")[1]);
    }

    @Test
    public void tipsAndReward() throws Exception {
        web = new WebApiServer().start();
        WebApiServer.Webcast cast = web.registerWebcast("201", "Tips", "pw", "e2-tip");
        InitParam p = new InitParam();
        p.setDomain(web.domain());
        p.setNumber("201");
        p.setJoinPwd("pw");
        p.setNickName("host");
        new RtmpReq(ctx, rec(RtmpReq.Callback.class, "login.")).initWithGensee(p);
        sdk.setTipInfoCallback(rec(ITipInfoCallBack.class, ""));
        assertTrue(sdk.initWithWebApi((LoginResEntity) await("login.onResult")[1], rec(IRoomCallBack.class, "")));
        await("onInit");
        sdk.join(null);
        await("onRoomJoin");
        long me = sdk.getSelfUserInfo().getId();
        RoomServer.get().find("e2-tip").modules.balances().put(me, 300);
        assertTrue(sdk.createHongbaoForSomeBody(200, 60, 777, "teacher", "thanks", null));
        assertEquals(200, await("onTip")[5]);
        sdk.tipQueryTotalAmount(null);
        assertEquals(200, await("onTipTotalAmount")[1]);
        sdk.tipQueryTopList(3, null);
        assertEquals(me, new JSONArray((String) await("onTipTopList")[1]).getJSONObject(0).getLong("userId"));
        Reward r = new Reward();
        r.setAmount(50);
        assertTrue(sdk.reward(r));
        Object[] res = await("onRewardResult");
        assertEquals(true, res[1]);
        assertNotNull(PayInfo.build((String) res[2]));
        cast.aliPay = false; // online pay off on the site: the order is refused
        assertTrue(sdk.reward(r));
        assertEquals(false, await("onRewardResult")[1]);
    }

    @Test
    public void praise() throws Exception {
        join("e2-praise");
        sdk.initMedalPraise(rec(IMedalPraiseCallback.class, ""), 3, 5);
        assertTrue(sdk.sendPraise("flower", 777, "bob", "nice", null));
        assertEquals("nice", await("onPraise")[6]);
        sdk.sendPraise("flower", 777, "bob", "", null);
        sdk.sendPraise("flower", 778, "ann", "", null);
        sdk.getPraiseInfo("flower", 777, null);
        assertEquals(2, await("onPraiseInfo")[3]);
        sdk.getPraiseTotal("flower", null);
        assertEquals(3, await("onPraiseTotal")[2]);
        sdk.getPraiseRecvList("flower", 1, null);
        JSONArray top = new JSONArray((String) await("onPraiseRecvList")[2]);
        assertEquals(1, top.length());
        assertEquals(777, top.getJSONObject(0).getLong("userId"));
    }

    @Test
    public void fileTransfer() throws Exception {
        sdk.setFtCallback(rec(IFtCallBack.class, ""));
        join("e2-ft");
        byte[] data = {1, 2, 3, 4, 5};
        File src = File.createTempFile("ftsrc", ".bin");
        Files.write(src.toPath(), data);
        assertTrue(sdk.ftUploadFile(src.getPath(), ret));
        int id = (int) await("onTaskRet")[2];
        assertEquals(id, await("onFtFileAdd")[1]);
        File dst = new File(ctx.getCacheDir(), "ft-copy.bin");
        assertTrue(sdk.ftDownloadFile(id, dst.getPath(), null));
        assertEquals(true, await("onFtDownload")[3]);
        assertArrayEquals(data, Files.readAllBytes(dst.toPath()));
        assertFalse(sdk.ftDownloadFile(id + 9, dst.getPath(), null));
        assertFalse(sdk.ftUploadFile(src.getPath() + ".none", null));
        assertTrue(sdk.ftRemoveFile(id, null));
        assertEquals(id, await("onFtFileRemove")[1]);
    }
}
