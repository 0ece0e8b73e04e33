/*
 * Stand-in: the conference server, in process. The real SDK talks to a remote conference server
 * through its native engine; here every room client (the room engine stand-in
 * com.gensee.routine.Routine, or a viewer's com.gensee.player.NativePlayer) joins a Room of this
 * server, which keeps the room's state and sends each member what the real server would broadcast.
 * Room commands return null when done, or the reason the server refuses them.
 */
package stubs;

import com.gensee.routine.IDCInfo;
import com.gensee.routine.IRTEvent;
import com.gensee.routine.LiveodItem;
import com.gensee.routine.Routine;
import com.gensee.routine.State;
import com.gensee.routine.UserInfo;
import com.gensee.taskret.OnTaskRet;
import com.gensee.utils.RTLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

public class RoomServer {
    /** OnRoomLeave reasons */
    public static final int LEAVE_NORMAL = 0, LEAVE_EJECTED = 1, LEAVE_CLOSED = 3, LEAVE_IP_FORBIDDEN = 4;
    /** msgType of IChatEvent.onChatMessage */
    public static final int CHAT_PUBLIC = 0, CHAT_PRIVATE = 1, CHAT_PANELIST = 2;
    /** type of Client.onInvite */
    public static final int INVITE_AUDIO = 1, INVITE_VIDEO = 2, INVITE_AV = 3;
    /** type of IRoomEvent.OnLottery */
    public static final byte LOTTERY_BEGIN = 1, LOTTERY_END = 2, LOTTERY_CANCEL = 3;
    /** status of IRoomEvent.OnRoomPhoneCallingStatus */
    public static final int PHONE_CANCELLED = 0, PHONE_CALLING = 1;

    /** A room client as the server sees it: its user, its event thread and its event sinks (null where it has none). */
    public interface Client {
        UserInfo user();

        /** Runs r on this client's engine thread. */
        void post(Runnable r);

        default IRTEvent.IRoomEvent roomEvent() {
            return null;
        }

        default IRTEvent.IChatEvent chatEvent() {
            return null;
        }

        default IRTEvent.IAudioEvent audioEvent() {
            return null;
        }

        default IRTEvent.IVideoEvent videoEvent() {
            return null;
        }

        default IRTEvent.IDocEvent docEvent() {
            return null;
        }

        default IRTEvent.IVoteEvent voteEvent() {
            return null;
        }

        default IRTEvent.IAsEvent asEvent() {
            return null;
        }

        default IRTEvent.ILodEvent lodEvent() {
            return null;
        }

        default IRTEvent.IQaEvent qaEvent() {
            return null;
        }

        default IRTEvent.IHongbaoEvent hongbaoEvent() {
            return null;
        }

        default IRTEvent.IFtEvent ftEvent() {
            return null;
        }

        default IRTEvent.IMedalPraiseEvent praiseEvent() {
            return null;
        }

        /** The host invites this member to open mic and/or camera (INVITE_*), or cancels it; on its thread. Viewers show it. */
        default void onInvite(int type, boolean isInvite) {
            RTLog.d("RoomServer", "invite " + type + " " + isInvite + " to " + user());
        }

        /** The server asks userId (this member) for its log; on its thread. The room engine sends it. */
        default void onSendLog(long userId) {
            IRTEvent.IRoomEvent e = roomEvent();
            if (e != null) {
                e.OnRoomSendLog();
            }
        }
    }

    /** Delivers one event to c's sink, on c's thread; nothing when c has no such sink. */
    public static <T> void send(Client c, Function<Client, T> sink, Consumer<T> ev) {
        final T e = sink.apply(c);
        if (e != null) {
            c.post(() -> ev.accept(e));
        }
    }

    /** Host, presenter or panelist: who may run the room. */
    public static boolean lead(Client c) {
        UserInfo u = c.user();
        return u.isHost() || u.isPresenter() || u.IsPanelist();
    }

    /** LOD item states */
    private static final int LOD_STARTED = 0, LOD_PAUSED = 1, LOD_STOPPED = 2;

    private static void lodState(IRTEvent.ILodEvent e, LiveodItem item, int state) {
        if (state == LOD_STARTED) {
            e.onLodStart(item);
        } else if (state == LOD_PAUSED) {
            e.onLodPause(item);
        } else {
            e.onLodStop(item);
        }
    }

    public static class Room {
        public final String id;
        public volatile String subject;
        private final List<Client> clients = new CopyOnWriteArrayList<>();
        public final RoomModules modules = new RoomModules(this);
        public final RoomDocs docs = new RoomDocs(this);
        private final List<IDCInfo> idcs = new ArrayList<>();
        private final Map<String, Long> data = new LinkedHashMap<>();
        private final Set<Long> hands = new LinkedHashSet<>(), acks = new LinkedHashSet<>(), chatOff = new HashSet<>(),
                cameras = new LinkedHashSet<>(), annotators = new HashSet<>();
        private final Map<Long, Set<Long>> displays = new HashMap<>();
        private final Map<String, LiveodItem> lods = new LinkedHashMap<>();
        private final Map<String, Integer> lodStates = new HashMap<>();
        private final List<String> cachedMsgs = new ArrayList<>();
        private State publish = State.S_STOPPED, record = State.S_STOPPED;
        private long rollcaller, lessonStart, pausedAt, pausedTotal, asSharer, asHandle;

        Room(String id) {
            this.id = id;
            this.subject = id;
        }

        /** A snapshot of the members now in the room (takes no lock). */
        public List<Client> clients() {
            return new ArrayList<>(clients);
        }

        public Client client(long userId) {
            for (Client c : clients()) {
                if (c.user().getId() == userId) {
                    return c;
                }
            }
            return null;
        }

        public boolean has(Client c) {
            return clients.contains(c);
        }

        /** Delivers an event to every member but except (may be null). */
        public <T> void sendAll(Client except, Function<Client, T> sink, Consumer<T> ev) {
            for (Client c : clients()) {
                if (c != except) {
                    send(c, sink, ev);
                }
            }
        }

        private void roomAll(Consumer<IRTEvent.IRoomEvent> ev) {
            sendAll(null, Client::roomEvent, ev);
        }

        public synchronized IDCInfo[] idcs() {
            return idcs.toArray(new IDCInfo[0]);
        }

        /** The first member that brings an IDC list sets the room's. */
        public synchronized void setIdcs(List<IDCInfo> list) {
            if (idcs.isEmpty()) {
                idcs.addAll(list);
            }
        }

        private synchronized boolean displays(long viewerId, long userId) {
            Set<Long> s = displays.get(viewerId);
            return s != null && s.contains(userId);
        }

        public synchronized long presenter() {
            for (Client c : clients) {
                if (c.user().isPresenter()) {
                    return c.user().getId();
                }
            }
            return 0;
        }

        /** Adds c; the others see it join, c gets the room as it is. */
        public synchronized void join(Client c) {
            final UserInfo me = c.user();
            if (me.isHost() && presenter() == 0) {
                me.setRole(me.getRole() | UserInfo.RT_ROLE_PRESENTOR);
            }
            roomAll(e -> e.OnRoomUserJoin(me));
            final List<Client> others = new ArrayList<>(clients);
            clients.add(c);
            final Map<String, Long> d = new LinkedHashMap<>(data);
            final List<String> msgs = new ArrayList<>(cachedMsgs);
            final State p = publish, r = record;
            final long start = lessonStart, paused = pausedAt;
            send(c, Client::roomEvent, e -> {
                e.OnRoomJoin(0, me.getId(), false);
                e.OnRoomPhoneServiceStatus(true);
                for (Client o : others) {
                    e.OnRoomUserJoin(o.user());
                }
                for (Map.Entry<String, Long> kv : d.entrySet()) {
                    e.OnRoomData(kv.getKey(), kv.getValue());
                }
                e.OnRoomPublish(p);
                e.OnRoomRecord(r);
                if (start != 0) {
                    e.OnLessonTimerStart(start);
                    e.OnLessonTimerPaused(paused != 0);
                }
                for (String m : msgs) {
                    e.OnRoomBroadcastMsg(m);
                }
            });
            send(c, Client::chatEvent, e -> e.OnChatJoinConfirm(true));
            final List<UserInfo> cams = new ArrayList<>();
            for (Client o : others) {
                if (cameras.contains(o.user().getId())) {
                    cams.add(o.user());
                }
            }
            send(c, Client::videoEvent, e -> {
                e.onVideoJoinConfirm(true);
                for (UserInfo u : cams) {
                    e.onVideoJoin(u);
                }
            });
            send(c, Client::docEvent, e -> e.onDocJoinConfirm(true));
            docs.sendDocsTo(c);
            final long sharer = asSharer;
            send(c, Client::asEvent, e -> {
                e.onAsJoinConfirm(true);
                if (sharer != 0) {
                    e.onAsBegin(sharer);
                }
            });
            final Map<LiveodItem, Integer> items = new LinkedHashMap<>();
            for (LiveodItem i : lods.values()) {
                items.put(i, lodStates.get(i.getId()));
            }
            send(c, Client::lodEvent, e -> {
                e.onLodJoinConfirm(true);
                for (Map.Entry<LiveodItem, Integer> i : items.entrySet()) {
                    e.onLodResourceAdd(i.getKey());
                    lodState(e, i.getKey(), i.getValue());
                }
            });
            modules.onJoin(c);
        }

        /** c reconnects: it drops out (the others see it leave) and joins again. */
        public synchronized void rejoin(Client c) {
            if (clients.remove(c)) {
                final long uid = c.user().getId();
                roomAll(e -> e.OnRoomUserLeave(uid));
                join(c);
            }
        }

        /** c leaves with reason (it gets OnRoomLeave, the others OnRoomUserLeave); end closes the room for all and drops it. */
        public synchronized void leave(Client c, boolean end, int reason) {
            if (!clients.remove(c)) {
                return;
            }
            final long uid = c.user().getId();
            hands.remove(uid);
            displays.remove(uid);
            if (cameras.remove(uid)) {
                sendAll(null, Client::videoEvent, e -> e.onVideoLeave(uid));
            }
            if (asSharer == uid) {
                endAs(c);
            }
            send(c, Client::roomEvent, e -> e.OnRoomLeave(reason));
            roomAll(e -> e.OnRoomUserLeave(uid));
            if (end) {
                for (Client o : clients()) {
                    leave(o, false, LEAVE_CLOSED);
                }
                RoomServer.get().remove(this);
            }
        }

        public synchronized String eject(Client from, long userId, boolean forbidIp) {
            Client t = client(userId);
            if (!lead(from)) {
                return "no right";
            }
            if (t == null) {
                return "unknown user";
            }
            leave(t, false, forbidIp ? LEAVE_IP_FORBIDDEN : LEAVE_EJECTED);
            return null;
        }

        public synchronized String handup(Client from, final String text) {
            final long uid = from.user().getId();
            hands.add(uid);
            roomAll(e -> e.OnRoomHandup(uid, text));
            return null;
        }

        /** all: a lead lowers every hand; otherwise the sender's own. */
        public synchronized String handdown(Client from, boolean all) {
            if (all && !lead(from)) {
                return "no right";
            }
            List<Long> down = new ArrayList<>();
            for (Long id : hands) {
                if (all || id == from.user().getId()) {
                    down.add(id);
                }
            }
            hands.removeAll(down);
            for (final Long id : down) {
                roomAll(e -> e.OnRoomHanddown(id));
            }
            return null;
        }

        public synchronized String rollcall(Client from, final int sec) {
            if (!lead(from)) {
                return "no right";
            }
            rollcaller = from.user().getId();
            acks.clear();
            sendAll(from, Client::roomEvent, e -> e.OnRoomRollcall(sec));
            return null;
        }

        public synchronized String rollcallAck(Client from) {
            final long uid = from.user().getId();
            Client caller = client(rollcaller);
            if (caller == null) {
                return "no rollcall";
            }
            acks.add(uid);
            send(caller, Client::roomEvent, e -> e.OnRoomRollcallAck(uid));
            return null;
        }

        /** The ids that answered the last roll call, comma separated. */
        public synchronized String rollcallResult() {
            StringBuilder sb = new StringBuilder();
            for (Long id : acks) {
                sb.append(sb.length() == 0 ? "" : ",").append(id);
            }
            return sb.toString();
        }

        private String update(final UserInfo u) {
            roomAll(e -> e.OnRoomUserUpdate(u, 0));
            return null;
        }

        public synchronized String rename(Client from, long userId, String name, String userData) {
            Client t = client(userId);
            if (t == null) {
                return "unknown user";
            }
            if (t != from && !lead(from)) {
                return "no right";
            }
            if (name == null || name.isEmpty()) {
                return "empty name";
            }
            t.user().setName(name);
            t.user().setStrUserData(userData);
            return update(t.user());
        }

        /** Moves a role bit (host or presenter) from whoever has it to userId. */
        public synchronized String grant(Client from, long userId, int role) {
            Client t = client(userId);
            if (t == null) {
                return "unknown user";
            }
            if (role == UserInfo.RT_ROLE_HOST ? !from.user().isHost() : !lead(from)) {
                return "no right";
            }
            for (Client c : clients) {
                UserInfo u = c.user();
                if (c != t && (u.getRole() & role) != 0) {
                    u.setRole(u.getRole() & ~role);
                    update(u);
                }
            }
            t.user().setRole(t.user().getRole() | role);
            return update(t.user());
        }

        /** The annotation right is given (grant) or taken: members see the user updated. */
        public synchronized String annoPri(Client from, long userId, boolean grant) {
            Client t = client(userId);
            if (t == null) {
                return "unknown user";
            }
            if (!lead(from)) {
                return "no right";
            }
            if (grant) {
                annotators.add(userId);
            } else {
                annotators.remove(userId);
            }
            return update(t.user());
        }

        /** Host, presenter and panelists may always annotate; others once granted the right. */
        public synchronized boolean mayAnnotate(Client c) {
            return lead(c) || annotators.contains(c.user().getId());
        }

        /** record false: publish state; true: record state. */
        public synchronized String state(Client from, byte value, boolean isRecord) {
            final State s = State.valueOf(value);
            if (s == null) {
                return "unknown state";
            }
            if (!lead(from)) {
                return "no right";
            }
            if (isRecord) {
                record = s;
                roomAll(e -> e.OnRoomRecord(s));
            } else {
                publish = s;
                roomAll(e -> e.OnRoomPublish(s));
            }
            return null;
        }

        public synchronized String setData(Client from, final String key, final long value) {
            if (!lead(from)) {
                return "no right";
            }
            data.put(key, value);
            roomAll(e -> e.OnRoomData(key, value));
            return null;
        }

        public synchronized String webLayout(Client from, final int layout) {
            if (!lead(from)) {
                return "no right";
            }
            roomAll(e -> e.OnRoomWebLayoutChange(layout));
            return null;
        }

        /** list false: push the user count to the web; true: push the user list. */
        public synchronized String push2Web(Client from, final boolean push, boolean list) {
            if (!lead(from)) {
                return "no right";
            }
            if (list) {
                roomAll(e -> e.OnRoomPushUserList2WebChange(push));
            } else {
                roomAll(e -> e.OnRoomPushUserQuantity2WebChange(push));
            }
            return null;
        }

        public synchronized String lessonStart(Client from) {
            if (!lead(from)) {
                return "no right";
            }
            final long now = System.currentTimeMillis();
            lessonStart = now;
            pausedAt = 0;
            pausedTotal = 0;
            roomAll(e -> e.OnLessonTimerStart(now));
            return null;
        }

        public synchronized String lessonPause(Client from, final boolean pause) {
            if (!lead(from)) {
                return "no right";
            }
            if (lessonStart == 0 || pause == (pausedAt != 0)) {
                return lessonStart == 0 ? "timer not started" : "already " + (pause ? "paused" : "running");
            }
            long now = System.currentTimeMillis();
            if (pause) {
                pausedAt = now;
            } else {
                pausedTotal += now - pausedAt;
                pausedAt = 0;
            }
            roomAll(e -> e.OnLessonTimerPaused(pause));
            return null;
        }

        public synchronized boolean lessonPaused() {
            return pausedAt != 0;
        }

        /** Seconds the lesson has run (pauses excluded); -1 before it starts. */
        public synchronized long lessonSeconds() {
            if (lessonStart == 0) {
                return -1;
            }
            long end = pausedAt != 0 ? pausedAt : System.currentTimeMillis();
            return (end - lessonStart - pausedTotal) / 1000;
        }

        public synchronized String broadcast(Client from, final String msg, boolean cache) {
            if (!lead(from)) {
                return "no right";
            }
            if (cache) {
                cachedMsgs.add(msg);
            }
            roomAll(e -> e.OnRoomBroadcastMsg(msg));
            return null;
        }

        public synchronized String lottery(Client from, final byte type, final String data) {
            if (!lead(from)) {
                return "no right";
            }
            roomAll(e -> e.OnLottery(type, data == null ? "" : data));
            return null;
        }

        /** The phone bridge answers the caller with the call's status. */
        public synchronized String phone(Client from, final String number, boolean call) {
            if (number == null || number.isEmpty()) {
                return "no number";
            }
            final int status = call ? PHONE_CALLING : PHONE_CANCELLED;
            send(from, Client::roomEvent, e -> e.OnRoomPhoneCallingStatus(number, 0, status));
            return null;
        }

        public synchronized String responder(Client from, long ownerId) {
            return client(ownerId) == null ? "unknown user" : null;
        }

        /** type CHAT_*; receiverId is used for CHAT_PRIVATE. */
        public synchronized String chat(Client from, final int type, final String msg, final String rich,
                                        long receiverId, final String msgId) {
            final UserInfo u = from.user();
            if (chatOff.contains(u.getId())) {
                return "chat disabled";
            }
            Client to = type == CHAT_PRIVATE ? client(receiverId) : null;
            if (type == CHAT_PRIVATE && to == null) {
                return "unknown user";
            }
            for (Client c : clients) {
                if (type == CHAT_PUBLIC || c == to || (type == CHAT_PANELIST && lead(c))) {
                    send(c, Client::chatEvent, e -> e.onChatMessage(u.getId(), u.getRole(), u.getName(), type, msg, rich, msgId));
                }
            }
            return null;
        }

        public synchronized String chatEnable(Client from, long userId, final boolean enable) {
            Client t = client(userId);
            if (t == null) {
                return "unknown user";
            }
            if (!lead(from)) {
                return "no right";
            }
            if (enable) {
                chatOff.remove(userId);
            } else {
                chatOff.add(userId);
            }
            send(t, Client::chatEvent, e -> e.OnChatMyselfEnable(enable));
            return null;
        }

        public synchronized String censor(Client from, final long userId, final String msgId) {
            if (!lead(from)) {
                return "no right";
            }
            sendAll(null, Client::chatEvent, e -> e.onChatCensor(userId, msgId));
            return null;
        }

        /** The sender's camera opened (open) or closed: every member sees its video join or leave. */
        public synchronized void camera(Client from, boolean open) {
            final UserInfo u = from.user();
            if (open && cameras.add(u.getId())) {
                sendAll(null, Client::videoEvent, e -> e.onVideoJoin(u));
            } else if (!open && cameras.remove(u.getId())) {
                sendAll(null, Client::videoEvent, e -> e.onVideoLeave(u.getId()));
            }
        }

        public synchronized String display(Client from, final long userId, boolean show) {
            Client t = client(userId);
            if (t == null) {
                return "unknown user";
            }
            final UserInfo u = t.user();
            Set<Long> s = displays.computeIfAbsent(from.user().getId(), k -> new HashSet<>());
            if (show) {
                s.add(userId);
                send(from, Client::videoEvent, e -> e.onVideoDisplay(u));
            } else {
                s.remove(userId);
                send(from, Client::videoEvent, e -> e.onVideoUndisplay(userId));
            }
            return null;
        }

        public synchronized String videoActive(Client from, long userId, final boolean active) {
            Client t = client(userId);
            if (t == null) {
                return "unknown user";
            }
            if (t != from && !lead(from)) {
                return "no right";
            }
            final UserInfo u = t.user();
            sendAll(null, Client::videoEvent, e -> e.onVideoActived(u, active));
            return null;
        }

        /** A frame from the sender's camera to every member that displays it. */
        public void frame(Client from, final byte[] data, final int w, final int h, final int fmt, final int bitCount) {
            final long uid = from.user().getId();
            for (Client c : clients()) {
                if (displays(c.user().getId(), uid)) {
                    send(c, Client::videoEvent, e -> e.onVideoData4Render(uid, w, h, fmt, h == 0 ? 0 : (float) w / h, data, bitCount));
                }
            }
        }

        /** The host opens or closes a room-engine member's camera (that engine does it on its thread). */
        public synchronized String userCamera(Client from, long userId, boolean open) {
            Client t = client(userId);
            if (t == null || !(t instanceof Routine)) {
                return "unknown user";
            }
            if (!lead(from)) {
                return "no right";
            }
            if (open) {
                ((Routine) t).videoOpenCamera(null);
            } else {
                ((Routine) t).videoCloseCamera(null);
            }
            return null;
        }

        public synchronized String invite(Client from, long userId, final int type, final boolean isInvite) {
            Client t = client(userId);
            if (t == null) {
                return "unknown user";
            }
            if (!lead(from)) {
                return "no right";
            }
            t.post(() -> t.onInvite(type, isInvite));
            return null;
        }

        /** handle: the sharer's push-mode handle (0: not in push mode). */
        public synchronized String asBegin(Client from, final long handle) {
            final long uid = from.user().getId();
            if (asSharer != 0 && asSharer != uid) {
                return "another member is sharing";
            }
            asSharer = uid;
            asHandle = handle;
            sendAll(null, Client::asEvent, e -> e.onAsBegin(uid));
            if (handle != 0) {
                send(from, Client::asEvent, e -> e.onAsPushModeBegin(handle));
            }
            return null;
        }

        public synchronized String asData(Client from, long handle, final byte[] data, final int w, final int h) {
            if (asSharer != from.user().getId() || handle == 0 || handle != asHandle) {
                return "not sharing";
            }
            sendAll(from, Client::asEvent, e -> e.onAsData(data, w, h));
            return null;
        }

        /** The sharer, or a lead, ends the share. */
        public synchronized String asEnd(Client from) {
            Client sharer = client(asSharer);
            if (sharer == null) {
                return "no share";
            }
            if (sharer != from && !lead(from)) {
                return "no right";
            }
            endAs(sharer);
            return null;
        }

        private void endAs(Client sharer) {
            final long h = asHandle;
            asSharer = 0;
            asHandle = 0;
            if (h != 0) {
                send(sharer, Client::asEvent, e -> e.onAsPushModeEnd(h));
            }
            sendAll(null, Client::asEvent, e -> e.onAsEnd());
        }

        /** Asks the sharer for a key frame; false when nobody shares. */
        public synchronized boolean asForceKey() {
            Client sharer = client(asSharer);
            final long h = asHandle;
            if (sharer != null) {
                send(sharer, Client::asEvent, e -> e.onAsPushModeForceKey(h));
            }
            return sharer != null;
        }

        /** Sets a listed LOD item's state and tells every member; false when it is not listed. */
        private boolean lodSet(String id, final int state) {
            final LiveodItem item = lods.get(id);
            if (item != null) {
                lodStates.put(id, state);
                sendAll(null, Client::lodEvent, e -> lodState(e, item, state));
            }
            return item != null;
        }

        /** Console: starts (and adds, if new) a LOD item. */
        public synchronized void lodStart(final LiveodItem item) {
            if (lods.put(item.getId(), item) == null) {
                sendAll(null, Client::lodEvent, e -> e.onLodResourceAdd(item));
            }
            lodSet(item.getId(), LOD_STARTED);
        }

        /** Console: pauses a LOD item. */
        public synchronized boolean lodPause(String id) {
            return lodSet(id, LOD_PAUSED);
        }

        /** Console: removes a LOD item from the list. */
        public synchronized boolean lodRemove(final String id) {
            lodStates.remove(id);
            if (lods.remove(id) == null) {
                return false;
            }
            sendAll(null, Client::lodEvent, e -> e.onLodResourceRemove(id));
            return true;
        }

        /** A stopped item stays listed, as stopped. */
        public synchronized String lodStop(Client from, String id) {
            if (!lods.containsKey(id)) {
                return "unknown lod";
            }
            if (!lead(from)) {
                return "no right";
            }
            lodSet(id, LOD_STOPPED);
            return null;
        }
    }

    private static final RoomServer INS = new RoomServer();
    private final Map<String, Room> rooms = new HashMap<>();
    private long nextUserId = 1000;

    public static RoomServer get() {
        return INS;
    }

    /** The room with this id, created on first use. */
    public synchronized Room room(String id) {
        Room r = rooms.get(id);
        if (r == null) {
            r = new Room(id);
            rooms.put(id, r);
        }
        return r;
    }

    /** The room if it exists (a viewer may only join an existing room). */
    public synchronized Room find(String id) {
        return rooms.get(id);
    }

    synchronized void remove(Room r) {
        rooms.remove(r.id, r);
    }

    public synchronized long newUserId() {
        return ++nextUserId;
    }

    /** The service's web console: starts a LOD item in a room. */
    public void lodStart(String roomId, LiveodItem item) {
        room(roomId).lodStart(item);
    }

    /** The web console: pauses a room's LOD item; false when it is not listed. */
    public boolean lodPause(String roomId, String id) {
        return room(roomId).lodPause(id);
    }

    /** The web console: removes a room's LOD item; false when it is not listed. */
    public boolean lodRemove(String roomId, String id) {
        return room(roomId).lodRemove(id);
    }

    /** The web console: asks one member of a room for its log; false when no such member. */
    public boolean sendLog(String roomId, final long userId) {
        Room r = find(roomId);
        final Client c = r == null ? null : r.client(userId);
        if (c != null) {
            c.post(() -> c.onSendLog(userId));
        }
        return c != null;
    }

    /** Reports a command's result to its sender, on the sender's engine thread. */
    public static void ret(Client from, final OnTaskRet taskRet, final boolean ok, final String desc) {
        if (taskRet != null) {
            from.post(new Runnable() {
                @Override
                public void run() {
                    taskRet.onTaskRet(ok, 0, desc);
                }
            });
        }
    }
}
