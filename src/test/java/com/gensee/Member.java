/*
 * Joins a second participant to a room on the Routine engine. Every event interface is routed to
 * one shared Calls recorder under a "tag." prefix, so a test can await the peer's callbacks
 * separately from its own.
 */
package com.gensee;

import com.gensee.routine.IRTEvent;
import com.gensee.routine.Routine;

/** Another member of a room, on the room engine: it records what it gets in calls as "tag.name". */
public class Member extends Routine {
    public final long id;

    public Member(Calls calls, String room, String name, String role, String tag) throws InterruptedException {
        String t = tag + ".";
        createRTRoutine(null, null);
        setRoomEvent(calls.as(IRTEvent.IRoomEvent.class, t));
        setChatEvent(calls.as(IRTEvent.IChatEvent.class, t));
        setVideoEvent(calls.as(IRTEvent.IVideoEvent.class, t));
        setDocEvent(calls.as(IRTEvent.IDocEvent.class, t));
        setAsEvent(calls.as(IRTEvent.IAsEvent.class, t));
        setQaEvent(calls.as(IRTEvent.IQaEvent.class, t));
        initWithParam("room=" + room + "&name=" + name + "&role=" + role, null);
        // Init must report true before join is called, and the id is read only after OnRoomJoin
        // reports 0.
        calls.await(t + "OnInit", true);
        join(null);
        calls.await(t + "OnRoomJoin", 0);
        id = getMyUserInfo().getId();
    }
}
