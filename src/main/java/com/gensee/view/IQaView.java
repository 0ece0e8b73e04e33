/*
 * Q&A view that takes a module handle and is told of reconnection and release.
 */
package com.gensee.view;

import com.gensee.player.IPlayerQA;
import com.gensee.player.OnQaListener;

public interface IQaView extends OnQaListener {
    void setModuleHandle(IPlayerQA handle);

    void onReconnection();

    void release();
}
