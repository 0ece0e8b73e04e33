/*
 * A task queue plus two heartbeat slots, one for cast and one for on-demand playback.
 */
package com.gensee.heartbeat;

import com.gensee.taskret.IGSTask;

public interface IHeartBeat {
    boolean addTask(IGSTask task);

    void setCastHBeat(INativeHeartBeat beat);

    void setVodHBeat(INativeHeartBeat beat);
}
