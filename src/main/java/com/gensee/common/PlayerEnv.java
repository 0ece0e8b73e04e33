/*
 * Starts a single GSHeartBeat lazily and runs init as a task on it. The task reports success only
 * when a Context was given, with code 0 and a message listing the parameters.
 */
package com.gensee.common;

import android.content.Context;

import com.gensee.heartbeat.GSHeartBeat;
import com.gensee.heartbeat.IHeartBeat;
import com.gensee.taskret.IGSTask;
import com.gensee.taskret.OnTaskRet;

/**
 * 播放环境：唯一的心跳线程，直播/点播引擎的任务都在其上执行
 */
public class PlayerEnv {
    private static GSHeartBeat heartBeat;

    /** 启动心跳（仅一次），再以任务方式完成初始化，结果回调到 taskRet */
    public static void init(final boolean isVod, final int serviceType, final int sampleRate,
                            final Context context, final OnTaskRet taskRet) {
        getHeartBeat().addTask(new IGSTask() {
            @Override
            public int doTask() {
                // Success here only means a non-null Context was passed.
                boolean ok = context != null;
                if (taskRet != null) {
                    taskRet.onTaskRet(ok, 0, "init isVod = " + isVod + " serviceType = " + serviceType
                            + " sampleRate = " + sampleRate);
                }
                return 0;
            }
        });
    }

    /** 心跳线程（不存在则启动） */
    public static synchronized IHeartBeat getHeartBeat() {
        // synchronized, so concurrent first calls start only one heartbeat; nothing in this class
        // stops or clears it.
        if (heartBeat == null) {
            heartBeat = new GSHeartBeat();
            heartBeat.start();
        }
        return heartBeat;
    }

    public static synchronized boolean isHBInited() {
        // Unlike getHeartBeat, this never starts the heartbeat; it is true only once one exists
        // and its isInited flag is set.
        return heartBeat != null && heartBeat.isInited;
    }
}
