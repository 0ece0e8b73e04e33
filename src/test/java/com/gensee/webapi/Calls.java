package com.gensee.webapi;

import android.content.Context;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records the calls made on a listener interface, to await them in a test. */
final class Calls implements InvocationHandler {
    private final BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
    private final Context ctx;

    Calls(Context ctx) {
        this.ctx = ctx;
    }

    <T> T as(Class<T> c) {
        return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c}, this));
    }

    @Override
    public Object invoke(Object p, Method m, Object[] a) {
        if (m.getDeclaringClass() == Object.class) {
            return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : "Calls";
        }
        int n = a == null ? 0 : a.length;
        Object[] e = new Object[n + 2]; // {name, args..., thread name}
        e[0] = m.getName();
        System.arraycopy(a == null ? e : a, 0, e, 1, n);
        e[n + 1] = Thread.currentThread().getName();
        q.add(e);
        Class<?> r = m.getReturnType();
        if (r == Context.class) {
            return ctx;
        }
        if (a != null && a.length == 2 && r == m.getParameterTypes()[1]) {
            return a[1]; // onSettingQuery(key, defValue)
        }
        return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
    }

    /** Waits (pumping the main looper) for the next call of that name; returns {name, args..., thread}. */
    Object[] await(String name) throws InterruptedException {
        for (Object[] e; (e = next(10000)) != null; ) {
            if (e[0].equals(name)) {
                return e;
            }
        }
        throw new AssertionError("no call of " + name);
    }

    /** The next call within ms, or null. */
    Object[] next(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Object[] e = q.poll(20, TimeUnit.MILLISECONDS);
            if (e != null) {
                return e;
            }
        }
        return null;
    }
}
