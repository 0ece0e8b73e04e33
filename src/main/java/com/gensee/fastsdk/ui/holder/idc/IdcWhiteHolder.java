/*
 * A button that steps through PlayerLive's IDC list. Each click moves to the next entry and asks
 * the player to switch, relabelling the button only when the switch succeeds.
 */
package com.gensee.fastsdk.ui.holder.idc;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.gensee.fastsdk.core.PlayerLive;

import java.util.List;

/**
 * 线路切换：点击切到登录时给出的下一条线路
 */
public class IdcWhiteHolder implements View.OnClickListener {
    private final Button button;
    /**
     * Starts at -1, so the first click lands on index 0.
     */
    private int index = -1;

    public static class FastIdc {
        public String name;
        public String id;
    }

    public IdcWhiteHolder(Context context) {
        button = new Button(context);
        button.setText("线路");
        button.setOnClickListener(this);
    }

    public View getView() {
        return button;
    }

    @Override
    public void onClick(View v) {
        List<FastIdc> idcs = PlayerLive.getIns().getIdcList();
        if (idcs == null || idcs.isEmpty()) {
            return;
        }
        // Wraps around: with 3 lines the index goes 0, 1, 2, 0. The index advances even when the
        // switch then fails.
        index = (index + 1) % idcs.size();
        FastIdc idc = idcs.get(index);
        if (PlayerLive.getIns().getmPlayer().setIdcId(idc.id, null)) {
            button.setText(idc.name);
        }
    }
}
