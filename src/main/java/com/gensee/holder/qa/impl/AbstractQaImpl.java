/*
 * Base for Q&A list holders; each subclass decides how an incoming RtQaMsg is stored and shown.
 */
package com.gensee.holder.qa.impl;

import com.gensee.entity.qa.RtQaMsg;

/**
 * 问答列表：由子类保存并显示消息
 */
public abstract class AbstractQaImpl {
    public abstract void addMsg(RtQaMsg msg);
}
