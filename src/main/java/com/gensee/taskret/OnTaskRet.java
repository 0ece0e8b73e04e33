/*
 * Callback carrying a success flag, a numeric id and a description text.
 */
package com.gensee.taskret;

/**
 * 命令执行结果回调
 */
public interface OnTaskRet {
    void onTaskRet(boolean ret, int id, String desc);
}
