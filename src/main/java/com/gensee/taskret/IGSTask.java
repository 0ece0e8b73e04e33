/*
 * Single-method task whose int result is read by the thread that runs it.
 */
package com.gensee.taskret;

/**
 * 心跳线程执行的任务，返回值决定点播/直播心跳的开关
 */
public interface IGSTask {
    int doTask();
}
