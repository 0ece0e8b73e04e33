/*
 * Runs a host on RtSdk and a viewer on Player in one room against a local WebApiServer, moving on
 * at each step only after the matching callback has arrived. Every callback is a dynamic proxy
 * made by print, which logs each call and queues a "who methodName" string on the shared seen
 * queue. waitFor drains that queue until it finds the expected string, so the steps must run in
 * this order.
 */
import android.content.Context;

import com.gensee.callback.IChatCallBack;
import com.gensee.callback.IQACallback;
import com.gensee.callback.IRoomCallBack;
import com.gensee.entity.ChatMsg;
import com.gensee.entity.InitParam;
import com.gensee.player.OnChatListener;
import com.gensee.player.OnPlayListener;
import com.gensee.player.OnQaListener;
import com.gensee.player.Player;
import com.gensee.room.RtSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.WebApiServer;

/**
 * One short example, run under Robolectric: a host on RtSdk and a viewer on Player meet in one
 * room, chat each way and the viewer asks a question; every callback is printed as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Returned from every onGetContext and passed to viewer.join, so both SDK sides get the same
     * application Context.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every proxy and filled from whatever thread the SDK calls back on, hence a
     * thread-safe queue; entries look like "host onInit".
     */
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        WebApiServer web = new WebApiServer().start();
        // The viewer's InitParam below uses the same number "2001" and join password "pw".
        web.registerWebcast("2001", "Demo class", "pw", "demo-room");

        RtSdk host = new RtSdk();
        host.setChatCallback(print("host", IChatCallBack.class));
        host.setQACallback(print("host", IQACallback.class));
        // The query string names the same room and subject as the registration above, and webapi
        // points the host at the local server; join is only called after onInit has been seen.
        host.initWithParam("", "room=demo-room&name=Teacher&role=host&subject=Demo class&webapi=http://"
                + web.domain(), print("host", IRoomCallBack.class));
        waitFor("host onInit");
        host.join(null);
        waitFor("host onRoomJoin");

        Player viewer = new Player();
        viewer.setOnChatListener(print("viewer", OnChatListener.class));
        viewer.setOnQaListener(print("viewer", OnQaListener.class));
        InitParam param = new InitParam();
        param.setDomain(web.domain());
        param.setNumber("2001");
        param.setJoinPwd("pw");
        param.setNickName("Student");
        viewer.join(app, param, print("viewer", OnPlayListener.class));
        waitFor("viewer onJoin");

        // Each send waits for the other side's receive callback, so the two chat messages and the
        // question cross the room one at a time.
        host.chatWithPublic(chat("Welcome, everyone"), null);
        waitFor("viewer onChatWithPublic");
        viewer.chatToPublic(chat("Thank you, teacher"), null);
        waitFor("host onChatMessage");
        viewer.question(UUID.randomUUID().toString(), "When is the test?");
        waitFor("host onQaQuestion");

        // The viewer leaves first; the host releases only after onRoomLeave confirms the leave.
        viewer.leave();
        viewer.release();
        host.leave(true, null);
        waitFor("host onRoomLeave");
        host.release(null);
        web.stop();
    }

    /**
     * Content and rich text both get the same text and a random id; content is non-empty, so
     * ChatMsg.isPubValid holds.
     */
    private static ChatMsg chat(String text) {
        ChatMsg msg = new ChatMsg();
        msg.setContent(text);
        msg.setRichText(text);
        msg.setId(UUID.randomUUID().toString());
        return msg;
    }

    /** A callback of the given type that prints each call (settings traffic aside). */
    private <T> T print(String who, Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, m, args) -> {
            String name = m.getName();
            // Object methods get answers of their own: equals compares identity, hashCode is 0 and
            // toString returns who.
            if (m.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? 0 : who;
            }
            // Answered with the test's Context rather than null.
            if (name.equals("onGetContext")) {
                return app;
            }
            // onSettingQuery and onSettingSet calls are neither printed nor queued, so waitFor
            // never sees them.
            if (!name.startsWith("onSetting")) {
                System.out.println(who + " " + type.getSimpleName() + "." + name
                        + (args == null ? "()" : Arrays.toString(args)));
                seen.add(who + " " + name);
            }
            // An int method returns its second argument when there is one, else 0;
            // onSettingQuery("key", 5) returns 5, the value it was given. Boolean methods return
            // false, and all others return null, so onSettingQuery(String) gets null.
            Class<?> r = m.getReturnType();
            return r == int.class ? (args != null && args.length > 1 ? args[1] : 0) : r == boolean.class ? false : null;
        }));
    }

    /**
     * Each poll waits up to 10 seconds for the next entry and throws away entries that don't
     * match; it fails only when 10 seconds pass with nothing new, so steady unrelated traffic can
     * make the total wait longer.
     */
    private void waitFor(String call) throws InterruptedException {
        for (String s; (s = seen.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (s.equals(call)) {
                return;
            }
        }
        throw new AssertionError("no " + call);
    }
}
