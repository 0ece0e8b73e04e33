/*
 * Exercises the RtSdk room modules against the stub room server: audio, votes, card and
 * vieToAnswer, Q&A, hongbao, tips and reward, praise, and file transfer. Each test joins its own
 * room as host with one shared Calls recorder, calls an RtSdk method, awaits the matching callback
 * and checks the fields it carries. After each test the SDK is released, the config is cleaned and
 * any web server is stopped. Each recorded call holds the method name at index 0, then the
 * arguments in order, then the thread name.
 */
package com.gensee.room;

import static com.gensee.routine.IRTEvent.IQaEvent.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.gensee.Calls;
import com.gensee.Member;
import com.gensee.callback.*;
import com.gensee.common.GenseeConfig;
import com.gensee.entity.InitParam;
import com.gensee.entity.LoginResEntity;
import com.gensee.entity.PayInfo;
import com.gensee.entity.Reward;
import com.gensee.net.RtmpReq;
import com.gensee.vote.VoteAnswer;
import com.gensee.vote.VoteGroup;
import com.gensee.vote.VoteQuestion;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.RoomServer;
import stubs.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class RoomModulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Calls c = new Calls();
    private final RtSdk sdk = new RtSdk();
    private WebApiServer web;

    /**
     * Returns the host's own user id for tests that check who acted; onRoomJoin is awaited
     * whatever its argument.
     */
    private long join(String room) throws InterruptedException {
        sdk.initWithParam(ctx.getCacheDir().getPath(), "room=" + room + "&name=host&role=host", c.as(IRoomCallBack.class));
        c.await("onInit", true);
        sdk.join(null);
        c.await("onRoomJoin");
        return sdk.getSelfUserInfo().getId();
    }

    @After
    public void down() throws Exception {
        Calls.release(sdk);
        // GenseeConfig is a singleton reached through getIns, so it is cleaned after every test.
        GenseeConfig.getIns().clean();
        if (web != null) {
            web.stop();
        }
    }

    @Test
    public void audio() throws Exception {
        sdk.setAudioCallback(c.as(IAudioCallBack.class));
        long me = join("e2-audio");
        c.await("onAudioJoinConfirm");
        assertTrue(sdk.audioOpenMic(null));
        c.await("onAudioMicOpened");
        assertTrue(sdk.audioMuteMic(true, null));
        c.await("onAudioMicMute", true);
        sdk.audioSetVadFlag(true, null);
        // Two onAudioVadFlag calls are expected: the first await takes the earlier one, and the
        // second must report true.
        sdk.audioGetVadFlag(null);
        c.await("onAudioVadFlag");
        assertEquals(true, c.await("onAudioVadFlag")[1]);
        assertTrue(sdk.closeUserAudio(me, null));
        c.await("onAudioMicClosed");
    }

    @Test
    public void vote() throws Exception {
        sdk.setVoteCallback(c.as(IVoteCallBack.class));
        long me = join("e2-vote");
        VoteGroup g = new VoteGroup();
        // voteAdd refuses in steps, each with its own result: an empty name, then no questions,
        // then a question without answers. Only then does it return SUCCESS.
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
        // The server assigns the vote id, and g is not used again. The added group has no chosen
        // option, so submitting it is refused.
        VoteGroup added = (VoteGroup) c.await("onVoteAdd")[1];
        String id = added.getM_strId();
        assertEquals(RtSdk.VoteResult.VOTE_NO_ANSWER_SELECTED, sdk.voteSubmit(added, null));

        sdk.votePublish(id, true, null);
        VoteGroup pub = (VoteGroup) c.await("onVotePublish")[1];
        assertTrue(pub.isM_bForce());
        // Chooses the second option, "blue". The submit callback must then count one vote for it
        // and give this user's id at index 2.
        pub.getM_questions().get(0).getM_answers().get(1).setM_bChoose(true);
        assertEquals(RtSdk.VoteResult.SUCCESS, sdk.voteSubmit(pub, null));
        Object[] sub = c.await("onVoteSubmit");
        assertEquals(me, sub[2]);
        assertEquals(1, ((VoteGroup) sub[1]).getM_questions().get(0).getM_answers().get(1).getM_nTotal());

        sdk.votePublishResult(id, null);
        // One user has submitted, so the published result counts one user.
        assertEquals(1, ((VoteGroup) c.await("onVotePublishResult")[1]).getM_nTotalUsers());
        sdk.voteDeadline(id, null);
        c.await("onVoteDeadline");
        sdk.voteAddThirdUrl("http://vote", null);
        c.await("onVoteAddThirdUrl", "http://vote");
        sdk.voteDel(id, null);
        c.await("onVoteDel", id);
    }

    @Test
    public void cardAndVieToAnswer() throws Exception {
        sdk.setVoteCallback(c.as(IVoteCallBack.class));
        long me = join("e2-card");
        // The card answer comes back at index 2, and the submitter becomes the current card owner.
        sdk.cardSubmit(new int[]{2, 3}, null);
        assertArrayEquals(new int[]{2, 3}, (int[]) c.await("onCardSubmit")[2]);
        assertEquals(me, sdk.cardCurCardOwner());
        assertTrue(sdk.vieToAnswerFirstStart(30, 0, null));
        c.await("onVieToAnswerFirstStart");
        assertTrue(sdk.vieToAnswerFirstSubmit(null));
        c.await("onVieToAnswerFirstSubmit", me);
        assertTrue(sdk.vieToAnswerFirstEnd(null));
        c.await("onVieToAnswerFirstEnd");
    }

    @Test
    public void qa() throws Exception {
        sdk.setQACallback(c.as(IQACallback.class));
        join("e2-qa");
        // A peer joins so the test can check what an attendee receives, recorded under the "p."
        // prefix.
        new Member(c, "e2-qa", "peer", "attendee", "p");
        assertTrue(sdk.qaAddQuestion("why?", null));
        Object[] q = c.await("onQaQuestion");
        String id = (String) q[1];
        // In onQaQuestion, index 6 is the action code and index 7 the same-question count; asking
        // the same question once more makes that count 1.
        assertEquals(QA_ADD, q[6]);
        assertTrue(sdk.qaAddAnswer(id, "because", null));
        assertEquals("because", c.await("onQaAnswer", id)[3]);
        assertTrue(sdk.qaAddSameQuestion(id, null));
        assertEquals(1L, c.await("onQaQuestion", id)[7]);
        assertTrue(sdk.qaPublish(id, true, null));
        // After qaPublish the peer gets the question marked QA_PUBLISH, along with its earlier
        // answer.
        assertEquals(QA_PUBLISH, c.await("p.onQaQuestion", id)[6]);
        assertEquals("because", c.await("p.onQaAnswer", id)[3]);
        assertTrue(sdk.qaSetState(false, false, false, null));
        c.await("p.onQaSetting", false, false, false);
        assertTrue(sdk.qaDeleteQuestion(id, null));
        assertEquals(QA_DELETE, c.await("p.onQaQuestion", id)[6]);
    }

    @Test
    public void hongbao() throws Exception {
        sdk.setHongbaoCallback(c.as(IHongbaoCallBack.class));
        long me = join("e2-hb");
        // Credits 500 to the host directly in the stub server, so it can fund a hongbao of 100
        // split two ways.
        RoomServer.get().find("e2-hb").modules.balances().put(me, 500); // credit from outside the room
        assertTrue(sdk.createRandomHongbao(100, 2, 60, false, "hi", null));
        String id = (String) c.await("onHongbaoCreate")[1];
        assertTrue(sdk.grabHongbao(id, null));
        int mine = (int) c.await("onHongbaoGrab")[2];
        sdk.queryHongbaoGrabList(id, null);
        assertEquals(mine, new JSONArray((String) c.await("onHongbaoGrabList")[2]).getJSONObject(0).getInt("amount"));
        sdk.queryHongbaoList(null);
        assertEquals(1, new JSONArray((String) c.await("onHongbaoList")[1]).getJSONObject(0).getInt("leftCount"));
        sdk.querySelfGrabList(null);
        assertEquals(mine, new JSONArray((String) c.await("onHongbaoSelfGrabList")[1]).getJSONObject(0).getInt("amount"));
        sdk.queryBalance(null);
        // The balance is 500 minus the 100 paid in, plus the grabbed share, so 400 + mine. One of
        // the two shares is still left, which is why leftCount above is 1.
        c.await("onHongbaoBalance", 400 + mine);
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
        // Logs in through the stub web API; the LoginResEntity at index 1 of onResult starts the
        // SDK in place of a parameter string.
        new RtmpReq(ctx, c.as(RtmpReq.Callback.class)).initWithGensee(p);
        sdk.setTipInfoCallback(c.as(ITipInfoCallBack.class));
        sdk.initWithWebApi((LoginResEntity) c.await("onResult")[1], c.as(IRoomCallBack.class));
        c.await("onInit", true);
        sdk.join(null);
        c.await("onRoomJoin");
        long me = sdk.getSelfUserInfo().getId();
        RoomServer.get().find("e2-tip").modules.balances().put(me, 300);
        // Sends 200 out of a 300 balance to user 777. onTip carries the amount at index 5, and
        // this user must top the tip list.
        assertTrue(sdk.createHongbaoForSomeBody(200, 60, 777, "teacher", "thanks", null));
        assertEquals(200, c.await("onTip")[5]);
        sdk.tipQueryTotalAmount(null);
        c.await("onTipTotalAmount", 200);
        sdk.tipQueryTopList(3, null);
        assertEquals(me, new JSONArray((String) c.await("onTipTopList")[1]).getJSONObject(0).getLong("userId"));
        Reward r = new Reward();
        r.setAmount(50);
        assertTrue(sdk.reward(r));
        // With Alipay on, the reward result carries order data at index 2, and PayInfo.build must
        // turn it into a non-null object. With it off, the order is refused and the result is
        // false.
        assertNotNull(PayInfo.build((String) c.await("onRewardResult", true)[2]));
        cast.aliPay = false; // online pay off on the site: the order is refused
        assertTrue(sdk.reward(r));
        c.await("onRewardResult", false);
    }

    @Test
    public void praise() throws Exception {
        join("e2-praise");
        sdk.initMedalPraise(c.as(IMedalPraiseCallback.class), 3, 5);
        assertTrue(sdk.sendPraise("flower", 777, "bob", "nice", null));
        assertEquals("nice", c.await("onPraise")[6]);
        sdk.sendPraise("flower", 777, "bob", "", null);
        sdk.sendPraise("flower", 778, "ann", "", null);
        sdk.getPraiseInfo("flower", 777, null);
        // User 777 gets two of the three flower praises and ann one. So info gives 2, the total is
        // 3, and a top-1 receive list holds only 777.
        assertEquals(2, c.await("onPraiseInfo")[3]);
        sdk.getPraiseTotal("flower", null);
        assertEquals(3, c.await("onPraiseTotal")[2]);
        sdk.getPraiseRecvList("flower", 1, null);
        JSONArray top = new JSONArray((String) c.await("onPraiseRecvList")[2]);
        assertEquals(1, top.length());
        assertEquals(777, top.getJSONObject(0).getLong("userId"));
    }

    @Test
    public void fileTransfer() throws Exception {
        sdk.setFtCallback(c.as(IFtCallBack.class));
        join("e2-ft");
        File src = File.createTempFile("ftsrc", ".bin");
        // Uploads a three-byte temp file; the file id from onFtFileAdd then drives both the
        // download and the removal.
        Files.write(src.toPath(), new byte[]{1, 2, 3});
        assertTrue(sdk.ftUploadFile(src.getPath(), null));
        int id = (int) c.await("onFtFileAdd")[1];
        assertTrue(sdk.ftDownloadFile(id, new File(ctx.getCacheDir(), "ft-copy.bin").getPath(), null));
        // Index 3 of onFtDownload must be true for the copy into the cache directory.
        assertEquals(true, c.await("onFtDownload")[3]);
        assertTrue(sdk.ftRemoveFile(id, null));
        c.await("onFtFileRemove", id);
    }
}
