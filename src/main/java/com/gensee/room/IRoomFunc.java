/*
 * Two-method access point for modules: getRoutine returns the engine's IRoutine, and postPool
 * takes a Runnable to run in the background.
 */
package com.gensee.room;

import com.gensee.routine.IRoutine;

/**
 * 模块访问房间的入口：引擎与后台线程
 */
public interface IRoomFunc {
    IRoutine getRoutine();

    void postPool(Runnable r);
}
