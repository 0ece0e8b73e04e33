/*
 * Receives red-packet and tip events from the engine and forwards each one to one of two callbacks
 * that are set independently. Packet events go to IHongbaoCallBack and tip events go to
 * ITipInfoCallBack. When the matching callback is null the event is dropped, sometimes after a log
 * line. reward is the only outgoing call: it places a tip order over HTTP through RewardAction.
 * The answer arrives later on that request's background thread and reaches the tip callback as a
 * success flag plus the raw text.
 */
package com.gensee.hongbao;

import com.gensee.callback.IHongbaoCallBack;
import com.gensee.callback.ITipInfoCallBack;
import com.gensee.common.GenseeConfig;
import com.gensee.entity.LoginResEntity;
import com.gensee.entity.Reward;
import com.gensee.net.RewardAction;
import com.gensee.net.StringRes;
import com.gensee.routine.IRTEvent;
import com.gensee.utils.GenseeLog;
import com.gensee.utils.RTLog;

import org.json.JSONObject;

/**
 * 红包与打赏：RTRoom 不给它设置 IRoomFunc，事件在引擎线程上直接转给回调
 */
public class HongbaoEventImpl implements IRTEvent.IHongbaoEvent {
    private static final String TAG = "HongbaoEventImpl";
    /**
     * Receives the join, create, grab, list and balance events.
     */
    private IHongbaoCallBack hongbaoCallBack;
    /**
     * Receives the tip, total and top-list events, and also the result of reward.
     */
    private ITipInfoCallBack tipInfoCallBack;

    public void setHongbaoCallBack(IHongbaoCallBack hongbaoCallBack) {
        this.hongbaoCallBack = hongbaoCallBack;
    }

    public void setOnTipInfoCallBack(ITipInfoCallBack tipInfoCallBack) {
        this.tipInfoCallBack = tipInfoCallBack;
    }

    /** 打赏：经 web 接口下单，应答交给打赏回调 */
    public boolean reward(Reward reward) {
        // The login entity supplies the client api address and the user and webcast fields that
        // RewardAction puts into the order.
        LoginResEntity entity = GenseeConfig.getIns().getLoginResEntity();
        // When either value is missing, this returns false and sends no request. Otherwise the
        // result is RewardAction's, which is also false for a non-positive amount or an empty
        // client api.
        if (reward == null || entity == null) {
            GenseeLog.w(TAG, "reward reward = " + reward + " entity = " + entity);
            return false;
        }
        return new RewardAction().reward(reward, entity, new StringRes() {
            @Override
            public void onRes(String res) {
                RTLog.d(TAG, "reward res = " + res);
                // Starts as false, so an answer that is not JSON or lacks a true "ok" reports
                // failure. Example: {"ok":true} gives true, and the plain text "error" gives
                // false; the raw text is passed along in both cases.
                boolean ok = false;
                try {
                    ok = new JSONObject(res).optBoolean("ok");
                } catch (Exception e) {
                    GenseeLog.w(TAG, "reward res " + e);
                }
                if (tipInfoCallBack != null) {
                    tipInfoCallBack.onRewardResult(ok, res);
                }
            }

            @Override
            public void onConnectError(int errCode, String errInfo) {
                RTLog.d(TAG, "reward err = " + errCode + " " + errInfo);
                if (tipInfoCallBack != null) {
                    // A connection failure reports false, with the error text in place of the
                    // answer body.
                    tipInfoCallBack.onRewardResult(false, errInfo);
                }
            }
        });
    }

    @Override
    public void onHongbaoJoinConfirm(boolean bRet) {
        RTLog.d(TAG, "onHongbaoJoinConfirm " + bRet);
        if (hongbaoCallBack != null) {
            hongbaoCallBack.onHongbaoJoinConfirm(bRet);
        }
    }

    @Override
    public void onHongbaoCreate(String id, long creatorId, String creatorName, int total, int count, boolean fixed,
                                long recvUserId, String comment) {
        RTLog.d(TAG, "onHongbaoCreate " + id + " total = " + total + " count = " + count);
        if (hongbaoCallBack != null) {
            hongbaoCallBack.onHongbaoCreate(id, creatorId, creatorName, total, count, fixed, recvUserId, comment);
        }
    }

    @Override
    public void onHongbaoGrab(String id, int amount) {
        RTLog.d(TAG, "onHongbaoGrab " + id + " amount = " + amount);
        if (hongbaoCallBack != null) {
            hongbaoCallBack.onHongbaoGrab(id, amount);
        }
    }

    @Override
    public void onHongbaoGrabList(String id, String list) {
        // The list arrives as a string and is passed on without parsing.
        if (hongbaoCallBack != null) {
            hongbaoCallBack.onHongbaoGrabList(id, list);
        }
    }

    @Override
    public void onHongbaoList(String list) {
        if (hongbaoCallBack != null) {
            hongbaoCallBack.onHongbaoList(list);
        }
    }

    @Override
    public void onHongbaoSelfGrabList(String list) {
        if (hongbaoCallBack != null) {
            hongbaoCallBack.onHongbaoSelfGrabList(list);
        }
    }

    @Override
    public void onHongbaoBalance(int balance) {
        if (hongbaoCallBack != null) {
            hongbaoCallBack.onHongbaoBalance(balance);
        }
    }

    @Override
    public void onTip(long fromId, String fromName, long toId, String toName, int amount, String comment) {
        RTLog.d(TAG, "onTip " + fromId + " -> " + toId + " amount = " + amount);
        if (tipInfoCallBack != null) {
            tipInfoCallBack.onTip(fromId, fromName, toId, toName, amount, comment);
        }
    }

    @Override
    public void onTipTotalAmount(int total) {
        if (tipInfoCallBack != null) {
            tipInfoCallBack.onTipTotalAmount(total);
        }
    }

    @Override
    public void onTipTopList(String list) {
        if (tipInfoCallBack != null) {
            tipInfoCallBack.onTipTopList(list);
        }
    }
}
