/*
 * Stand-in: the room-module part of the in-process conference server (see RoomServer). The real
 * server keeps a room's audio state, votes, answer cards, questions, red packets, tips, praise and
 * shared files; here RoomModules keeps them per Room, answers the IRoutine commands that Routine
 * (and the viewer engine NativePlayer) pass on, and sends members what the real server would send.
 * The red-packet wallet is a billing stand-in: every balance starts at 0 and is never credited here.
 */
package stubs;

import com.gensee.routine.IRTEvent;
import com.gensee.taskret.OnTaskRet;
import com.gensee.vote.VoteAnswer;
import com.gensee.vote.VoteGroup;
import com.gensee.vote.VoteQuestion;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import stubs.RoomServer.Client;

import static com.gensee.routine.IRTEvent.IQaEvent.*;
import static stubs.RoomServer.lead;
import static stubs.RoomServer.send;

public class RoomModules {
    private final RoomServer.Room room;
    private int seq;
    private final Random random = new Random();

    public RoomModules(RoomServer.Room room) {
        this.room = room;
    }

    // ---- helpers ----

    private String nextId(String prefix) {
        return prefix + (++seq);
    }

    private static long id(Client c) {
        return c.user().getId();
    }

    private <E> void sendAll(Function<Client, E> sink, Consumer<E> event) {
        room.sendAll(null, sink, event);
    }

    private static boolean ok(Client from, OnTaskRet r, String desc) {
        RoomServer.ret(from, r, true, desc);
        return true;
    }

    private static boolean fail(Client from, OnTaskRet r, String why) {
        RoomServer.ret(from, r, false, why);
        return false;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String json(List<Map<String, Object>> list) {
        return new JSONArray(list).toString();
    }

    /** Users of counts, largest first, at most max: [{userId, name, key: count}]. */
    private static String top(Map<Long, Integer> counts, Map<Long, String> names, int max, String key) {
        List<Map.Entry<Long, Integer>> es = new ArrayList<>(counts.entrySet());
        es.sort((a, b) -> b.getValue() - a.getValue());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<Long, Integer> e : es.subList(0, Math.max(0, Math.min(max, es.size())))) {
            out.add(obj("userId", e.getKey(), "name", names.get(e.getKey()), key, e.getValue()));
        }
        return json(out);
    }

    /** Called by the server when c has joined: the modules' join confirms, the shared files, the QA state and (unless off) history. */
    public synchronized void onJoin(Client c) {
        send(c, Client::audioEvent, e -> e.onAudioJoinConfirm(true));
        send(c, Client::voteEvent, e -> e.onVoteJoinConfirm(true));
        send(c, Client::qaEvent, e -> e.onQaJoinConfirm(true));
        send(c, Client::hongbaoEvent, e -> e.onHongbaoJoinConfirm(true));
        send(c, Client::ftEvent, e -> e.onFtJoinConfirm(true));
        for (Map.Entry<Integer, FtFile> f : files.entrySet()) {
            final int id = f.getKey();
            final FtFile ff = f.getValue();
            send(c, Client::ftEvent, e -> e.onFtFileAdd(id, ff.name, ff.data.length, ff.owner));
        }
        send(c, Client::praiseEvent, e -> e.onMedalPraiseJoinConfirm(true));
        final boolean push = qaAutoPush, publish = qaAutoPublish, enable = qaEnable;
        send(c, Client::qaEvent, e -> e.onQaSetting(push, publish, enable));
        if (!qaHistoryOff.contains(id(c))) {
            for (Question q : questions.values()) {
                if (sees(c, q)) {
                    tellQuestion(c, q, QA_ADD, 0);
                    for (Answer a : q.answers) {
                        tellAnswer(c, q, a);
                    }
                }
            }
        }
    }

    // ---- audio ----
    private final Set<Long> micOn = new HashSet<>();
    private final Set<Long> vad = new HashSet<>();

    private boolean mic(Client from, Client who, boolean open, OnTaskRet r) {
        if (open) {
            micOn.add(id(who));
        } else {
            micOn.remove(id(who));
        }
        send(who, Client::audioEvent, e -> {
            if (open) {
                e.onAudioMicOpened();
            } else {
                e.onAudioMicClosed();
            }
        });
        return ok(from, r, "mic " + open);
    }

    public synchronized boolean audioOpenMic(Client from, OnTaskRet taskRet) {
        return mic(from, from, true, taskRet);
    }

    public synchronized boolean audioCloseMic(Client from, OnTaskRet taskRet) {
        return mic(from, from, false, taskRet);
    }

    public synchronized boolean audioOpenSpeaker(Client from, OnTaskRet taskRet) {
        send(from, Client::audioEvent, IRTEvent.IAudioEvent::onAudioSpeakerOpened);
        return ok(from, taskRet, "speaker opened");
    }

    public synchronized boolean audioCloseSpeaker(Client from, OnTaskRet taskRet) {
        send(from, Client::audioEvent, IRTEvent.IAudioEvent::onAudioSpeakerClosed);
        return ok(from, taskRet, "speaker closed");
    }

    public synchronized boolean audioMuteMic(Client from, boolean mute, OnTaskRet taskRet) {
        if (!micOn.contains(id(from))) {
            return fail(from, taskRet, "mic not open");
        }
        send(from, Client::audioEvent, e -> e.onAudioMicMute(mute));
        return ok(from, taskRet, "mute " + mute);
    }

    public synchronized boolean audioSetVadFlag(Client from, boolean vadflag, OnTaskRet taskRet) {
        if (vadflag) {
            vad.add(id(from));
        } else {
            vad.remove(id(from));
        }
        send(from, Client::audioEvent, e -> e.onAudioVadFlag(vadflag));
        return ok(from, taskRet, "vad " + vadflag);
    }

    public synchronized boolean audioGetVadFlag(Client from, OnTaskRet taskRet) {
        final boolean v = vad.contains(id(from));
        send(from, Client::audioEvent, e -> e.onAudioVadFlag(v));
        return ok(from, taskRet, "vad " + v);
    }

    private Client target(Client from, long userId, OnTaskRet r) {
        Client who = room.client(userId);
        if (!lead(from)) {
            fail(from, r, "no permission");
            return null;
        }
        if (who == null) {
            fail(from, r, "no such user " + userId);
        }
        return who;
    }

    public synchronized boolean roomOpenUserAudio(Client from, long userId, OnTaskRet taskRet) {
        Client who = target(from, userId, taskRet);
        return who != null && mic(from, who, true, taskRet);
    }

    public synchronized boolean roomCloseUserAudio(Client from, long userId, OnTaskRet taskRet) {
        Client who = target(from, userId, taskRet);
        return who != null && mic(from, who, false, taskRet);
    }

    // ---- vote, card, vie-to-answer ----
    private static class Vote {
        VoteGroup group;
        long owner;
        final Set<Long> voters = new HashSet<>();
    }

    private final Map<String, Vote> votes = new LinkedHashMap<>();
    private long cardOwner;
    private String cardCmdId = "";
    private boolean vieOpen;
    private long vieFrom, vieTo, vieWinner;

    private static VoteGroup copy(VoteGroup s) {
        VoteGroup g = new VoteGroup();
        g.setM_strId(s.getM_strId());
        g.setM_strText(s.getM_strText());
        g.setM_bForce(s.isM_bForce());
        g.setM_bPublish(s.isM_bPublish());
        g.setM_bPublishResult(s.isM_bPublishResult());
        g.setM_bDeadline(s.isM_bDeadline());
        g.setM_nTotalUsers(s.getM_nTotalUsers());
        for (VoteQuestion sq : s.getM_questions()) {
            VoteQuestion q = new VoteQuestion();
            q.setM_strId(sq.getM_strId());
            q.setM_strText(sq.getM_strText());
            q.setM_strType(sq.getM_strType());
            q.setM_strAnswer(sq.getM_strAnswer());
            for (VoteAnswer sa : sq.getM_answers()) {
                VoteAnswer a = new VoteAnswer();
                a.setM_strId(sa.getM_strId());
                a.setM_strText(sa.getM_strText());
                a.setM_bChoose(sa.isM_bChoose());
                a.setM_nTotal(sa.getM_nTotal());
                q.getM_answers().add(a);
            }
            g.getM_questions().add(q);
        }
        return g;
    }

    /** Each member gets its own copy of the vote. */
    private void voteAll(Vote v, java.util.function.BiConsumer<IRTEvent.IVoteEvent, VoteGroup> event) {
        for (Client c : room.clients()) {
            final VoteGroup g = copy(v.group);
            send(c, Client::voteEvent, e -> event.accept(e, g));
        }
    }

    private Vote vote(Client from, String voteId, OnTaskRet r, boolean ownerOnly) {
        Vote v = votes.get(voteId);
        if (v == null) {
            fail(from, r, "no such vote " + voteId);
        } else if (ownerOnly && v.owner != id(from) && !lead(from)) {
            fail(from, r, "no permission");
            return null;
        }
        return v;
    }

    public synchronized void voteAdd(Client from, VoteGroup voteGroup, OnTaskRet taskRet) {
        Vote v = new Vote();
        v.owner = id(from);
        v.group = copy(voteGroup);
        v.group.setM_strId(nextId("vote"));
        v.group.setM_nTotalUsers(0);
        for (VoteQuestion q : v.group.getM_questions()) {
            q.setM_strId(nextId("q"));
            q.setM_strAnswer("");
            for (VoteAnswer a : q.getM_answers()) {
                a.setM_strId(nextId("a"));
                a.setM_bChoose(false);
                a.setM_nTotal(0);
            }
        }
        votes.put(v.group.getM_strId(), v);
        final VoteGroup g = copy(v.group);
        send(from, Client::voteEvent, e -> e.onVoteAdd(g));
        ok(from, taskRet, g.getM_strId());
    }

    public synchronized void voteDel(Client from, String voteId, OnTaskRet taskRet) {
        if (vote(from, voteId, taskRet, true) != null) {
            votes.remove(voteId);
            sendAll(Client::voteEvent, e -> e.onVoteDel(voteId));
            ok(from, taskRet, voteId);
        }
    }

    public synchronized void votePublish(Client from, String voteId, boolean bForceAnswer, OnTaskRet taskRet) {
        Vote v = vote(from, voteId, taskRet, true);
        if (v != null) {
            v.group.setM_bPublish(true);
            v.group.setM_bForce(bForceAnswer);
            voteAll(v, IRTEvent.IVoteEvent::onVotePublish);
            ok(from, taskRet, voteId);
        }
    }

    public synchronized void votePublishResult(Client from, String voteId, OnTaskRet taskRet) {
        Vote v = vote(from, voteId, taskRet, true);
        if (v != null) {
            v.group.setM_bPublishResult(true);
            voteAll(v, IRTEvent.IVoteEvent::onVotePublishResult);
            ok(from, taskRet, voteId);
        }
    }

    public synchronized void voteDeadline(Client from, String voteId, OnTaskRet taskRet) {
        Vote v = vote(from, voteId, taskRet, true);
        if (v != null) {
            v.group.setM_bDeadline(true);
            sendAll(Client::voteEvent, e -> e.onVoteDeadline(voteId));
            ok(from, taskRet, voteId);
        }
    }

    public synchronized void voteSubmit(Client from, VoteGroup voteGroup, OnTaskRet taskRet) {
        Vote v = vote(from, voteGroup.getM_strId(), taskRet, false);
        if (v == null) {
            return;
        }
        if (!v.group.isM_bPublish() || v.group.isM_bDeadline()) {
            fail(from, taskRet, "vote not open");
            return;
        }
        if (!v.voters.add(id(from))) {
            fail(from, taskRet, "already submitted");
            return;
        }
        for (VoteQuestion sq : voteGroup.getM_questions()) {
            for (VoteQuestion q : v.group.getM_questions()) {
                if (!q.getM_strId().equals(sq.getM_strId())) {
                    continue;
                }
                for (VoteAnswer sa : sq.getM_answers()) {
                    for (VoteAnswer a : q.getM_answers()) {
                        if (sa.isM_bChoose() && a.getM_strId().equals(sa.getM_strId())) {
                            a.setM_nTotal(a.getM_nTotal() + 1);
                        }
                    }
                }
            }
        }
        v.group.setM_nTotalUsers(v.group.getM_nTotalUsers() + 1);
        Client owner = room.client(v.owner);
        if (owner != null) {
            final VoteGroup g = copy(v.group);
            final long who = id(from);
            send(owner, Client::voteEvent, e -> e.onVoteSubmit(g, who));
        }
        ok(from, taskRet, v.group.getM_strId());
    }

    public synchronized void voteAddThirdUrl(Client from, String url, OnTaskRet taskRet) {
        sendAll(Client::voteEvent, e -> e.onVoteAddThirdUrl(url));
        ok(from, taskRet, url);
    }

    /** A card or vie command changed the current card state: its owner and a new round id. */
    private void cardState(Client from) {
        cardOwner = id(from);
        cardCmdId = nextId("card");
    }

    public synchronized void cardSubmit(Client from, int[] itemIds, OnTaskRet taskRet) {
        if (itemIds == null || itemIds.length == 0) {
            fail(from, taskRet, "no item");
            return;
        }
        cardState(from);
        final long who = id(from);
        final int[] items = itemIds.clone();
        sendAll(Client::voteEvent, e -> e.onCardSubmit(who, items));
        ok(from, taskRet, cardCmdId);
    }

    public synchronized long cardCurCardOwner(Client from) {
        return cardOwner;
    }

    public synchronized String cardCurCardCmdID(Client from) {
        return cardCmdId;
    }

    public synchronized boolean vieToAnswerFirstStart(Client from, int durationSec, int delaySec, OnTaskRet taskRet) {
        if (!lead(from)) {
            return fail(from, taskRet, "no permission");
        }
        vieOpen = true;
        vieWinner = 0;
        vieFrom = System.currentTimeMillis() + delaySec * 1000L;
        vieTo = durationSec > 0 ? vieFrom + durationSec * 1000L : Long.MAX_VALUE;
        cardState(from);
        final long who = id(from);
        sendAll(Client::voteEvent, e -> e.onVieToAnswerFirstStart(who, durationSec, delaySec));
        return ok(from, taskRet, cardCmdId);
    }

    public synchronized boolean vieToAnswerFirstEnd(Client from, OnTaskRet taskRet) {
        if (!vieOpen) {
            return fail(from, taskRet, "not started");
        }
        vieOpen = false;
        cardState(from);
        sendAll(Client::voteEvent, IRTEvent.IVoteEvent::onVieToAnswerFirstEnd);
        return ok(from, taskRet, cardCmdId);
    }

    public synchronized boolean vieToAnswerFirstSubmit(Client from, OnTaskRet taskRet) {
        long now = System.currentTimeMillis();
        if (!vieOpen || now < vieFrom || now > vieTo) {
            return fail(from, taskRet, "not open");
        }
        if (vieWinner != 0) {
            return fail(from, taskRet, "already answered by " + vieWinner);
        }
        vieWinner = id(from);
        cardState(from);
        final long who = vieWinner;
        sendAll(Client::voteEvent, e -> e.onVieToAnswerFirstSubmit(who));
        return ok(from, taskRet, cardCmdId);
    }

    // ---- QA ----
    private static class Question {
        String id, text, ownerName;
        long owner;
        int time, same;
        boolean published;
        final List<Answer> answers = new ArrayList<>();
    }

    private static class Answer {
        String id, text, ownerName;
        long owner;
        int time;
    }

    private final Map<String, Question> questions = new LinkedHashMap<>();
    private final Set<Long> qaHistoryOff = new HashSet<>();
    private boolean qaAutoPush, qaAutoPublish, qaEnable = true;

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static boolean sees(Client c, Question q) {
        return q.published || lead(c) || id(c) == q.owner;
    }

    private static void tellQuestion(Client c, Question q, int action, long value) {
        final String id = q.id, text = q.text, name = q.ownerName;
        final long owner = q.owner;
        final int time = q.time;
        send(c, Client::qaEvent, e -> e.onQaQuestion(id, text, owner, name, time, action, value));
    }

    private static void tellAnswer(Client c, Question q, Answer a) {
        final String qid = q.id;
        send(c, Client::qaEvent, e -> e.onQaAnswer(qid, a.id, a.text, a.owner, a.ownerName, a.time));
    }

    /** Tells everyone who sees q what changed. */
    private boolean qaChanged(Client from, OnTaskRet r, Question q, int action, long value) {
        for (Client c : room.clients()) {
            if (sees(c, q)) {
                tellQuestion(c, q, action, value);
            }
        }
        return ok(from, r, q.id);
    }

    private Question question(Client from, String questId, OnTaskRet r, boolean staffOnly) {
        Question q = questions.get(questId);
        if (q == null) {
            fail(from, r, "no such question " + questId);
        } else if (staffOnly && !lead(from)) {
            fail(from, r, "no permission");
            return null;
        }
        return q;
    }

    public synchronized boolean qaAddQuestion(Client from, String question, OnTaskRet taskRet) {
        return qaAddQuestion(from, nextId("qa"), question, taskRet);
    }

    /** The viewer engine gives its own question id. */
    public synchronized boolean qaAddQuestion(Client from, String questId, String question, OnTaskRet taskRet) {
        if (!qaEnable) {
            return fail(from, taskRet, "qa disabled");
        }
        if (question == null || question.isEmpty() || questId == null || questions.containsKey(questId)) {
            return fail(from, taskRet, "bad question");
        }
        Question q = new Question();
        q.id = questId;
        q.text = question;
        q.owner = id(from);
        q.ownerName = from.user().getName();
        q.time = now();
        q.published = qaAutoPublish;
        questions.put(q.id, q);
        return qaChanged(from, taskRet, q, QA_ADD, 0);
    }

    public synchronized boolean qaDeleteQuestion(Client from, String questId, OnTaskRet taskRet) {
        Question q = question(from, questId, taskRet, true);
        if (q == null) {
            return false;
        }
        qaChanged(from, taskRet, q, QA_DELETE, 0);
        questions.remove(questId);
        return true;
    }

    public synchronized boolean qaAddSameQuestion(Client from, String questId, OnTaskRet taskRet) {
        Question q = question(from, questId, taskRet, false);
        if (q == null) {
            return false;
        }
        if (!sees(from, q)) {
            return fail(from, taskRet, "no permission");
        }
        return qaChanged(from, taskRet, q, QA_SAME, ++q.same);
    }

    public synchronized boolean qaVoiceReplyBegin(Client from, String questId, OnTaskRet taskRet) {
        Question q = question(from, questId, taskRet, true);
        return q != null && qaChanged(from, taskRet, q, QA_VOICE_REPLY, 1);
    }

    public synchronized boolean qaVoiceReplyEnd(Client from, String questId, OnTaskRet taskRet) {
        Question q = question(from, questId, taskRet, true);
        return q != null && qaChanged(from, taskRet, q, QA_VOICE_REPLY, 0);
    }

    public synchronized boolean qaAddAnswer(Client from, String questId, String answer, OnTaskRet taskRet) {
        Question q = question(from, questId, taskRet, true);
        if (q == null) {
            return false;
        }
        if (answer == null || answer.isEmpty()) {
            return fail(from, taskRet, "empty answer");
        }
        Answer a = new Answer();
        a.id = nextId("ans");
        a.text = answer;
        a.owner = id(from);
        a.ownerName = from.user().getName();
        a.time = now();
        q.answers.add(a);
        for (Client c : room.clients()) {
            if (sees(c, q)) {
                tellAnswer(c, q, a);
            }
        }
        return ok(from, taskRet, a.id);
    }

    public synchronized boolean qaPublish(Client from, String questId, boolean isPublish, OnTaskRet taskRet) {
        Question q = question(from, questId, taskRet, true);
        if (q == null) {
            return false;
        }
        q.published = isPublish;
        for (Client c : room.clients()) {
            tellQuestion(c, q, QA_PUBLISH, isPublish ? 1 : 0);
            if (isPublish && !lead(c) && id(c) != q.owner) {
                for (Answer a : q.answers) {
                    tellAnswer(c, q, a);
                }
            }
        }
        return ok(from, taskRet, q.id);
    }

    public synchronized boolean qaPush2Panelist(Client from, String questId, OnTaskRet taskRet) {
        Question q = question(from, questId, taskRet, true);
        return q != null && qaChanged(from, taskRet, q, QA_PUSH, 1);
    }

    public synchronized boolean qaAssign2Panelist(Client from, String questId, long userId, OnTaskRet taskRet) {
        Question q = question(from, questId, taskRet, true);
        if (q == null) {
            return false;
        }
        Client p = room.client(userId);
        if (p == null || !lead(p)) {
            return fail(from, taskRet, "not a panelist " + userId);
        }
        return qaChanged(from, taskRet, q, QA_ASSIGN, userId);
    }

    public synchronized boolean qaSetReplyByVoice(Client from, String questId, boolean isReplyByVoice, OnTaskRet taskRet) {
        Question q = question(from, questId, taskRet, true);
        return q != null && qaChanged(from, taskRet, q, QA_REPLY_BY_VOICE, isReplyByVoice ? 1 : 0);
    }

    public synchronized boolean qaNowReplyingByVoice(Client from, String questId, boolean isReplyByVoice, OnTaskRet taskRet) {
        Question q = question(from, questId, taskRet, true);
        return q != null && qaChanged(from, taskRet, q, QA_REPLYING_VOICE, isReplyByVoice ? 1 : 0);
    }

    public synchronized boolean qaNowReplyingByText(Client from, String questId, int duration, OnTaskRet taskRet) {
        Question q = question(from, questId, taskRet, true);
        return q != null && qaChanged(from, taskRet, q, QA_REPLYING_TEXT, duration);
    }

    public synchronized boolean qaSetState(Client from, boolean isAutoPushQuestion, boolean isAutoPublishQuestion,
                                           boolean isQAEnable, OnTaskRet taskRet) {
        if (!lead(from)) {
            return fail(from, taskRet, "no permission");
        }
        qaAutoPush = isAutoPushQuestion;
        qaAutoPublish = isAutoPublishQuestion;
        qaEnable = isQAEnable;
        sendAll(Client::qaEvent, e -> e.onQaSetting(isAutoPushQuestion, isAutoPublishQuestion, isQAEnable));
        return ok(from, taskRet, "qa state");
    }

    public synchronized void qaHistoryOff(Client from, boolean isOff) {
        if (isOff) {
            qaHistoryOff.add(id(from));
        } else {
            qaHistoryOff.remove(id(from));
        }
    }

    // ---- hongbao, tips (billing stand-in) ----
    private static class Hongbao {
        String id, creatorName, comment;
        long creator, recv, expires;
        int total, count, left, leftCount;
        boolean fixed;
        final Map<Long, Integer> grabs = new LinkedHashMap<>();
    }

    private final Map<Long, Integer> balances = new ConcurrentHashMap<>();
    private final Map<String, Hongbao> hongbaos = new LinkedHashMap<>();
    private final Map<Long, Integer> tips = new HashMap<>();
    private final Map<Long, String> names = new HashMap<>();

    /** Wallet balances by user id (cents). The server itself never credits them. */
    public Map<Long, Integer> balances() {
        return balances;
    }

    private boolean create(Client from, int money, int count, int timeLimit, boolean fixed, long recv, String comment,
                           OnTaskRet r) {
        if (count <= 0 || money < count) {
            return fail(from, r, "bad amount " + money + " for " + count);
        }
        final long me = id(from);
        int balance = balances.getOrDefault(me, 0);
        if (balance < money) {
            return fail(from, r, "balance " + balance + " is less than " + money);
        }
        balances.put(me, balance - money);
        Hongbao h = new Hongbao();
        h.id = nextId("hb");
        h.creator = me;
        h.creatorName = from.user().getName();
        h.comment = comment;
        h.recv = recv;
        h.total = h.left = money;
        h.count = h.leftCount = count;
        h.fixed = fixed;
        h.expires = timeLimit > 0 ? System.currentTimeMillis() + timeLimit * 1000L : Long.MAX_VALUE;
        hongbaos.put(h.id, h);
        sendAll(Client::hongbaoEvent, e -> e.onHongbaoCreate(h.id, me, h.creatorName, money, count, fixed, recv, comment));
        return ok(from, r, h.id);
    }

    public synchronized boolean hongbaoCreateRandom(Client from, int nHongBaoMoney, int nHongbaoCount, int dwTimeLimit,
                                                    boolean fixed, String comment, OnTaskRet taskRet) {
        return create(from, nHongBaoMoney, nHongbaoCount, dwTimeLimit, fixed, 0, comment, taskRet);
    }

    /** A packet for one user is a tip to that user. */
    public synchronized boolean hongbaoCreateForSomeBody(Client from, int nHongBaoMoney, int dwTimeLimit, long llRecvUser,
                                                         String nick, String comment, OnTaskRet taskRet) {
        if (!create(from, nHongBaoMoney, 1, dwTimeLimit, true, llRecvUser, comment, taskRet)) {
            return false;
        }
        final long me = id(from);
        final String myName = from.user().getName();
        tips.merge(me, nHongBaoMoney, Integer::sum);
        names.put(me, myName);
        sendAll(Client::hongbaoEvent, e -> e.onTip(me, myName, llRecvUser, nick, nHongBaoMoney, comment));
        return true;
    }

    public synchronized boolean hongbaoGrab(Client from, String id, OnTaskRet taskRet) {
        Hongbao h = hongbaos.get(id);
        long me = id(from);
        if (h == null) {
            return fail(from, taskRet, "no such hongbao " + id);
        }
        if (h.recv != 0 && h.recv != me) {
            return fail(from, taskRet, "not for you");
        }
        if (h.grabs.containsKey(me)) {
            return fail(from, taskRet, "already grabbed");
        }
        if (h.leftCount == 0) {
            return fail(from, taskRet, "empty");
        }
        if (System.currentTimeMillis() > h.expires) {
            return fail(from, taskRet, "expired");
        }
        int amount;
        if (h.leftCount == 1) {
            amount = h.left;
        } else if (h.fixed) {
            amount = h.total / h.count;
        } else {
            amount = 1 + random.nextInt(Math.min(2 * h.left / h.leftCount, h.left - h.leftCount + 1));
        }
        h.left -= amount;
        h.leftCount--;
        h.grabs.put(me, amount);
        names.put(me, from.user().getName());
        balances.merge(me, amount, Integer::sum);
        send(from, Client::hongbaoEvent, e -> e.onHongbaoGrab(id, amount));
        return ok(from, taskRet, String.valueOf(amount));
    }

    public synchronized boolean hongbaoQueryGrabList(Client from, String id, OnTaskRet taskRet) {
        Hongbao h = hongbaos.get(id);
        if (h == null) {
            return fail(from, taskRet, "no such hongbao " + id);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<Long, Integer> g : h.grabs.entrySet()) {
            out.add(obj("userId", g.getKey(), "name", names.get(g.getKey()), "amount", g.getValue()));
        }
        final String list = json(out);
        send(from, Client::hongbaoEvent, e -> e.onHongbaoGrabList(id, list));
        return ok(from, taskRet, id);
    }

    public synchronized boolean hongbaoQueryList(Client from, OnTaskRet taskRet) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Hongbao h : hongbaos.values()) {
            out.add(obj("id", h.id, "creatorId", h.creator, "creatorName", h.creatorName, "total", h.total,
                    "count", h.count, "left", h.left, "leftCount", h.leftCount, "fixed", h.fixed,
                    "recvUserId", h.recv, "comment", h.comment));
        }
        final String list = json(out);
        send(from, Client::hongbaoEvent, e -> e.onHongbaoList(list));
        return ok(from, taskRet, "list");
    }

    public synchronized boolean hongbaoQuerySelfGrabList(Client from, OnTaskRet taskRet) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Hongbao h : hongbaos.values()) {
            Integer amount = h.grabs.get(id(from));
            if (amount != null) {
                out.add(obj("id", h.id, "creatorName", h.creatorName, "amount", amount));
            }
        }
        final String list = json(out);
        send(from, Client::hongbaoEvent, e -> e.onHongbaoSelfGrabList(list));
        return ok(from, taskRet, "self grab list");
    }

    public synchronized boolean hongbaoQueryBalance(Client from, OnTaskRet taskRet) {
        final int balance = balances.getOrDefault(id(from), 0);
        send(from, Client::hongbaoEvent, e -> e.onHongbaoBalance(balance));
        return ok(from, taskRet, String.valueOf(balance));
    }

    public synchronized boolean tipQueryTotalAmount(Client from, OnTaskRet taskRet) {
        int sum = 0;
        for (int t : tips.values()) {
            sum += t;
        }
        final int total = sum;
        send(from, Client::hongbaoEvent, e -> e.onTipTotalAmount(total));
        return ok(from, taskRet, String.valueOf(total));
    }

    public synchronized boolean tipQueryTopList(Client from, int maxUserCount, OnTaskRet taskRet) {
        final String list = top(tips, names, maxUserCount, "amount");
        send(from, Client::hongbaoEvent, e -> e.onTipTopList(list));
        return ok(from, taskRet, "top list");
    }

    // ---- praise ----
    private final Map<String, Map<Long, Integer>> praises = new HashMap<>();

    private Map<Long, Integer> praises(String means) {
        return praises.computeIfAbsent(means == null ? "" : means, k -> new HashMap<>());
    }

    public synchronized boolean getPraiseInfo(Client from, String means, long userId, OnTaskRet taskRet) {
        final int count = praises(means).getOrDefault(userId, 0);
        send(from, Client::praiseEvent, e -> e.onPraiseInfo(means, userId, count));
        return ok(from, taskRet, String.valueOf(count));
    }

    public synchronized boolean sendPraise(Client from, String means, long toUserId, String toUserName, String comment,
                                           OnTaskRet taskRet) {
        if (means == null || means.isEmpty()) {
            return fail(from, taskRet, "no means");
        }
        praises(means).merge(toUserId, 1, Integer::sum);
        names.put(toUserId, toUserName);
        final long me = id(from);
        final String myName = from.user().getName();
        sendAll(Client::praiseEvent, e -> e.onPraise(means, me, myName, toUserId, toUserName, comment));
        return ok(from, taskRet, means);
    }

    public synchronized boolean getPraiseTotal(Client from, String means, OnTaskRet taskRet) {
        int sum = 0;
        for (int n : praises(means).values()) {
            sum += n;
        }
        final int total = sum;
        send(from, Client::praiseEvent, e -> e.onPraiseTotal(means, total));
        return ok(from, taskRet, String.valueOf(total));
    }

    public synchronized boolean getPraiseRecvList(Client from, String means, int maxUser, OnTaskRet taskRet) {
        final String list = top(praises(means), names, maxUser, "count");
        send(from, Client::praiseEvent, e -> e.onPraiseRecvList(means, list));
        return ok(from, taskRet, means);
    }

    // ---- file transfer: each transfer runs on its own thread and may be cancelled before it ends ----
    private static class FtFile {
        String name;
        byte[] data;
        long owner;
    }

    private final Map<Integer, FtFile> files = new LinkedHashMap<>();
    private final Set<String> transfers = new HashSet<>();
    private int ftSeq;

    private static void transfer(Runnable r) {
        Thread t = new Thread(r, "ft");
        t.setDaemon(true);
        t.start();
    }

    public synchronized boolean ftUploadFile(Client from, String filePath, OnTaskRet taskRet) {
        final File f = filePath == null ? null : new File(filePath);
        if (f == null || !f.isFile()) {
            return fail(from, taskRet, "no such file " + filePath);
        }
        final int id = ++ftSeq;
        final String key = "u" + id;
        final long owner = id(from);
        transfers.add(key);
        if (taskRet != null) {
            from.post(() -> taskRet.onTaskRet(true, id, f.getName()));
        }
        transfer(() -> {
            FtFile ff = new FtFile();
            ff.name = f.getName();
            ff.owner = owner;
            try {
                ff.data = Files.readAllBytes(f.toPath());
            } catch (IOException e) {
                com.gensee.utils.RTLog.e("RoomModules", "upload " + filePath + " " + e);
            }
            synchronized (RoomModules.this) {
                if (!transfers.remove(key) || ff.data == null) {
                    return;
                }
                files.put(id, ff);
                sendAll(Client::ftEvent, e -> e.onFtFileAdd(id, ff.name, ff.data.length, owner));
            }
        });
        return true;
    }

    public synchronized boolean ftDownloadFile(Client from, int id, String filePath, OnTaskRet taskRet) {
        final FtFile f = files.get(id);
        if (f == null) {
            return fail(from, taskRet, "no such file id " + id);
        }
        if (filePath == null || filePath.isEmpty()) {
            return fail(from, taskRet, "no path");
        }
        final String key = "d" + id + ":" + id(from);
        transfers.add(key);
        transfer(() -> {
            synchronized (RoomModules.this) {
                if (!transfers.remove(key)) {
                    return;
                }
            }
            boolean done;
            try {
                Files.write(new File(filePath).toPath(), f.data);
                done = true;
            } catch (IOException e) {
                done = false;
            }
            final boolean ret = done;
            send(from, Client::ftEvent, e -> e.onFtDownload(id, filePath, ret));
        });
        return ok(from, taskRet, filePath);
    }

    public synchronized boolean ftCancelDownload(Client from, int id, OnTaskRet taskRet) {
        return transfers.remove("d" + id + ":" + id(from)) ? ok(from, taskRet, "cancelled")
                : fail(from, taskRet, "no download in progress " + id);
    }

    public synchronized boolean ftCancelUpload(Client from, int id, OnTaskRet taskRet) {
        return transfers.remove("u" + id) ? ok(from, taskRet, "cancelled")
                : fail(from, taskRet, "no upload in progress " + id);
    }

    public synchronized boolean ftRemoveFile(Client from, int id, OnTaskRet taskRet) {
        FtFile f = files.get(id);
        if (f == null) {
            return fail(from, taskRet, "no such file id " + id);
        }
        if (f.owner != id(from) && !lead(from)) {
            return fail(from, taskRet, "no permission");
        }
        files.remove(id);
        sendAll(Client::ftEvent, e -> e.onFtFileRemove(id));
        return ok(from, taskRet, String.valueOf(id));
    }
}
