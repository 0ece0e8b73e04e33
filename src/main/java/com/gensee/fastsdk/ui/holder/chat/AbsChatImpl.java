/*
 * Owns a TextView that serves as the chat area. Subclasses report messages through addLine and
 * implement sendPublic. addLine posts the append to the main looper, so callbacks from any thread
 * can use it.
 */
package com.gensee.fastsdk.ui.holder.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * 聊天区：显示消息行，子类负责收发
 */
public abstract class AbsChatImpl {
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    protected final TextView view;

    public AbsChatImpl(Context context) {
        view = new TextView(context);
    }

    public View getView() {
        return view;
    }

    /**
     * 追加一行，任意线程可调用
     */
    protected void addLine(final String line) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each line ends with a newline, so entries stack one per row.
                view.append(line + "\n");
            }
        });
    }

    public abstract boolean sendPublic(String text);
}
