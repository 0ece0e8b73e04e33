package com.gensee;

import android.content.Context;

import com.gensee.room.RtSdk;
import com.gensee.taskret.OnTaskRet;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Records the calls made on listener interfaces as {tag + name, args..., thread name}, for a test to await. */
public class Calls {
    private static final long WAIT = 20000;
    private final List<Object[]> log = new CopyOnWriteArrayList<>();

    public <T> T as(Class<T> c) {
        return as(c, "");
    }

    /** A recorder of c: Context answers the app, a setting query its default value, others their type's default. */
    public <T> T as(Class<T> c, String tag) {
        return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 1 : tag + c.getSimpleName();
            }
            Object[] e = new Object[a == null ? 2 : a.length + 2];
            e[0] = tag + m.getName();
            System.arraycopy(a == null ? e : a, 0, e, 1, e.length - 2);
            e[e.length - 1] = Thread.currentThread().getName();
            log.add(e);
            Class<?> r = m.getReturnType();
            if (r == Context.class) {
                return RuntimeEnvironment.getApplication();
            }
            if (a != null && a.length == 2 && r == m.getParameterTypes()[1]) {
                return a[1];
            }
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        }));
    }

    /** Takes the first call of that name whose leading arguments equal args, waiting for it; earlier calls of that name are dropped. */
    public Object[] await(String name, Object... args) throws InterruptedException {
        for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            for (Object[] e : log) {
                boolean ok = e[0].equals(name) && e.length > args.length + 1;
                for (int k = 0; ok && k < args.length; k++) {
                    ok = Objects.equals(e[k + 1], args[k]);
                }
                if (ok) {
                    for (Object[] d : log) { // earlier calls of that name go with it
                        if (d == e) {
                            break;
                        } else if (d[0].equals(name)) {
                            log.remove(d);
                        }
                    }
                    log.remove(e);
                    return e;
                }
            }
        }
        throw new AssertionError("no call of " + name + Arrays.toString(args));
    }

    /** Takes the oldest call within ms, or null. */
    public Object[] next(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (!log.isEmpty()) {
                return log.remove(0);
            }
        }
        return null;
    }

    /** Waits, running the main looper, until c holds. */
    public static void until(BooleanSupplier c) throws InterruptedException {
        for (long end = System.currentTimeMillis() + WAIT; !c.getAsBoolean(); Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met");
            }
        }
    }

    /** Releases the room and waits for it. */
    public static void release(RtSdk sdk) throws InterruptedException {
        Calls r = new Calls();
        sdk.release(r.as(OnTaskRet.class));
        r.await("onTaskRet");
    }
}
