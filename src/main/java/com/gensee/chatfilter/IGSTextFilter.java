/*
 * The result comes back through the listener instead of a return value; SensiviteWordFilter
 * answers it on the same call.
 */
package com.gensee.chatfilter;

/** 聊天文本过滤 */
public interface IGSTextFilter {
    void textFilter(String text, OnGSTextFilterListener callback);
}
