/*
 * Runs queued tasks on one daemon thread. Each loop calls the base class's doTasks, then either
 * loops again at once or waits up to 10 ms, ending early when addTask notifies.
 */
package com.gensee.heartbeat;

import com.gensee.taskret.IGSTask;

/**
 * 心跳线程：依次执行任务，空闲时短暂等待，并按需驱动点播/直播心跳
 */
public class GSHeartBeat extends AbsHeartBeat implements Runnable {
    private static final long IDLE_WAIT_MS = 10;
    private final Object idle = new Object();
    /**
     * Counts successful adds that have not yet been matched by an extra loop pass; guarded by
     * idle.
     */
    private int pending;

    public void start() {
        Thread t = new Thread(this, "GSHeartBeat");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public boolean addTask(IGSTask task) {
        boolean ret = super.addTask(task);
        synchronized (idle) {
            if (ret) {
                pending++;
            }
            idle.notifyAll();
        }
        return ret;
    }

    @Override
    public void run() {
        setThreadPriority();
        isInited = true;
        while (true) {
            doTasks();
            synchronized (idle) {
                // Example: three adds during one pass leave pending at 3, so the next three passes
                // skip the wait.
                if (pending > 0) {
                    pending--;
                    continue;
                }
                try {
                    idle.wait(IDLE_WAIT_MS);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread and clears isInited.
                    isInited = false;
                    return;
                }
            }
        }
    }
}
