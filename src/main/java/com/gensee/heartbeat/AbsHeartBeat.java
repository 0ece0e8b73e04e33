/*
 * Queues tasks from other threads and runs one per doTasks call, using each task's integer result
 * to switch the VOD and live native heartbeats on or off. addTask puts high-priority tasks at the
 * head and others at the tail, then wakes threads waiting on the shared lock. doTasks polls under
 * that lock, runs the task outside it, updates the flags, then fires each enabled heartbeat whose
 * callback has been set.
 */
package com.gensee.heartbeat;

import com.gensee.taskret.GSHighPriorityTask;
import com.gensee.taskret.IGSTask;
import com.gensee.utils.GenseeLog;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 心跳任务处理，统一处理点播和直播的心跳任务
 */
public abstract class AbsHeartBeat implements IHeartBeat {
    /**
     * Shared between addTask and doTasks and touched only inside synchronized (lock).
     */
    private Queue<IGSTask> tasks = new LinkedList<IGSTask>();
    private INativeHeartBeat mVodHeartbeat, castHearbeat;

    private Object lock = new Object();

    /**
     * These flags persist across doTasks calls, so a heartbeat fires on every call until a task
     * returns the code that turns it off.
     */
    private boolean isVodNeed = false;
    private boolean isCastNeed = false;
    public boolean isInited = false;

    private static final String TAG = "AbsHeartBeat";

    protected void setThreadPriority() {
        // 调节线程优先级
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    }

    /**
     * 取出一个请求处理，并按需触发点播和直播心跳
     */
    protected void doTasks() {

        IGSTask task = null;
        // Stays 0 when the queue is empty or the task throws, which leaves both flags unchanged.
        int ret = 0;

        synchronized (lock)
        {
            if (!tasks.isEmpty()) {
                task = tasks.poll();
            }
        }


        if (null != task) {
            try {
                // Runs outside the lock so addTask callers are not blocked while the task works.
                ret = task.doTask();
            } catch (Throwable e) {
                e.printStackTrace();
                GenseeLog.e(TAG, e.getMessage());
            }
        }

        // 任务返回值决定点播/直播心跳的开关
        switch (ret) {
            // Example: a task returning 1 enables VOD heartbeats and a later one returning 2
            // disables them; 3 and 4 do the same for live.
            case 1:
                isVodNeed = true;
                break;
            case 2:
                isVodNeed = false;
                break;
            case 3:
                isCastNeed = true;
                break;
            case 4:
                isCastNeed = false;
                break;
            default:
                break;

        }

        // A failure here is only logged and does not stop the live heartbeat below.
        if (isVodNeed && null != mVodHeartbeat) {
            try {
                mVodHeartbeat.nativeHeartBeat();
            } catch (Throwable e) {
                GenseeLog.w(TAG, e.getMessage());
            }
        }

        if (isCastNeed && castHearbeat != null) {
            try {
                castHearbeat.nativeHeartBeat();
            } catch (Throwable e) {
                GenseeLog.w(TAG, e.getMessage());
            }
        }

    }

    @Override
    public boolean addTask(IGSTask task) {
        boolean ret = false;
        synchronized (lock) {
            // Inserting at index 0 puts a high-priority task ahead of all queued ones, so several
            // added in turn run newest first.
            if (task instanceof GSHighPriorityTask) {
                ((LinkedList<IGSTask>) tasks).add(0, task);
                ret = true;
            } else {
                ret = tasks.add(task);
            }
            // Wakes any thread waiting on lock for new work.
            lock.notifyAll();
        }
        return ret;
    }

    @Override
    public void setCastHBeat(INativeHeartBeat beat) {
        this.castHearbeat = beat;
    }

    @Override
    public void setVodHBeat(INativeHeartBeat beat) {
        this.mVodHeartbeat = beat;
    }
}
