/*
 * Abstract callback whose onTaskRet hands back a result object together with a description text.
 */
package com.gensee.taskret;

/**
 * 带结果对象的命令回调，如打开文档时返回新建的文档
 */
public abstract class AbsTaskRet {
    public abstract void onTaskRet(Object o, String desc);
}
