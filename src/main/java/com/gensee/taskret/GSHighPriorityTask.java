package com.gensee.taskret;

/**
 * 此类任务插在队列前面
 */
public abstract class GSHighPriorityTask implements IGSTask {
}
