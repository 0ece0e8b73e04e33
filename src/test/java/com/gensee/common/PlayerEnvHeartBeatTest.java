/*
 * Checks the player environment's heartbeat worker. Init must report success from a thread other
 * than the test's. Queued tasks must run one at a time in order, with a high-priority task going
 * first and a failing task not stopping the queue. A task's return value switches the cast
 * heartbeat on and off. Latches with a five-second limit keep every wait bounded.
 */
package com.gensee.common;

import static org.junit.Assert.*;

import com.gensee.heartbeat.IHeartBeat;
import com.gensee.taskret.GSHighPriorityTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlayerEnvHeartBeatTest {

    private static void await(CountDownLatch l) {
        try {
            assertTrue(l.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until every task queued before this one has run. */
    private static void drain(IHeartBeat hb) {
        // Relies on the heartbeat running tasks one at a time in queue order, so this latch task
        // runs only after everything queued earlier.
        CountDownLatch l = new CountDownLatch(1);
        hb.addTask(() -> { l.countDown(); return 0; });
        await(l);
    }

    @Test
    public void heartbeatRunsTasksInOrderAndSwitchesCastBeat() throws Exception {
        CountDownLatch inited = new CountDownLatch(1);
        Thread[] runner = new Thread[1];
        PlayerEnv.init(false, 0, 44100, RuntimeEnvironment.getApplication(), (ret, id, desc) -> {
            runner[0] = ret ? Thread.currentThread() : null;
            inited.countDown();
        });
        await(inited);
        assertNotNull(runner[0]);
        assertNotSame(Thread.currentThread(), runner[0]);
        assertTrue(PlayerEnv.isHBInited());

        IHeartBeat hb = PlayerEnv.getHeartBeat();
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch started = new CountDownLatch(1), gate = new CountDownLatch(1);
        // This task blocks on gate, so the next four are all queued while the worker is busy;
        // without it the order check would race against the worker.
        hb.addTask(() -> { started.countDown(); await(gate); return 0; });
        await(started);
        hb.addTask(() -> { log.add("a"); return 0; });
        hb.addTask(() -> { throw new IllegalStateException("task fails"); });
        hb.addTask(() -> { log.add("b"); return 0; });
        hb.addTask(new GSHighPriorityTask() {
            @Override
            public int doTask() {
                log.add("high");
                return 0;
            }
        });
        gate.countDown();
        drain(hb);
        assertEquals(Arrays.asList("high", "a", "b"), log);

        AtomicInteger beats = new AtomicInteger();
        hb.setCastHBeat(beats::incrementAndGet);
        // Per this test, a task returning 3 starts cast beats and one returning 4 stops them.
        // After the drain, the count must stay flat for 100 ms.
        hb.addTask(() -> 3);
        long end = System.currentTimeMillis() + 5000;
        while (beats.get() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(beats.get() >= 3);
        hb.addTask(() -> 4);
        drain(hb);
        int n = beats.get();
        Thread.sleep(100);
        assertEquals(n, beats.get());
        hb.setCastHBeat(null);
    }
}
