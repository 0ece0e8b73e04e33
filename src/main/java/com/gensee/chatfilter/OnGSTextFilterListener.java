/*
 * SensiviteWordFilter passes null here when the input text is null.
 */
package com.gensee.chatfilter;

/** 过滤结果 */
public interface OnGSTextFilterListener {
    void onFilter(String result);
}
