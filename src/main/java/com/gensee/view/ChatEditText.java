/*
 * Chat input box whose getChatText trims the typed text and, if a filter is set, returns the
 * filter's result instead.
 */
package com.gensee.view;

import android.content.Context;
import android.widget.EditText;

/**
 * 聊天输入框；取出的文字先经过敏感词过滤
 */
public class ChatEditText extends EditText {
    private OnSensitiveWordFilter filter;

    public interface OnSensitiveWordFilter {
        String onFilter(String s);
    }

    public ChatEditText(Context context) {
        super(context);
    }

    public void setOnSensitiveWordFilter(OnSensitiveWordFilter filter) {
        this.filter = filter;
    }

    public String getChatText() {
        String s = getText().toString().trim();
        // The filter's return value is used as is, so whatever it returns, including null, reaches
        // the caller.
        return filter == null ? s : filter.onFilter(s);
    }
}
