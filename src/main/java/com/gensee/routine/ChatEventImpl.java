/*
 * Receives chat events from the room routine and relays them to a single registered IChatCallBack,
 * and sends outgoing chat messages through the routine. Join confirmation, chat enable and
 * incoming messages are passed to the callback from tasks queued with postPool. Censor notices
 * call the callback directly on the thread that delivers the event. Each incoming message is
 * turned into a ChatMsg, and a sender role of 0 is filled in from UserManager. The send methods
 * check the message first and return false without contacting the routine when it is null or
 * invalid.
 */
package com.gensee.routine;

import com.gensee.callback.IChatCallBack;
import com.gensee.entity.ChatMsg;
import com.gensee.room.AbsModule;
import com.gensee.taskret.OnTaskRet;
import com.gensee.user.UserManager;
import com.gensee.utils.GenseeLog;
import com.gensee.utils.RTLog;

public class ChatEventImpl extends AbsModule implements IRTEvent.IChatEvent {

    private final static String TAG = ChatEventImpl.class.getSimpleName();

    /**
     * Target of the relayed chat events; while it is null, events are only logged or dropped.
     * setChatCallBack can replace it at any time.
     */
    private IChatCallBack chatCallBack;


    public void setChatCallBack(IChatCallBack chatCallBack) {
        this.chatCallBack = chatCallBack;
    }

    @Override
    public void OnChatJoinConfirm(final boolean bRet) {
        RTLog.d(TAG, "OnChatJoinConfirm " + bRet);
        // Copying the field into a final local keeps the null check and the queued call on the
        // same object, even if setChatCallBack changes the field before the task runs.
        final IChatCallBack chatCallBack = this.chatCallBack;
        if (null != chatCallBack) {
            postPool(new Runnable() {
                @Override
                public void run() {
                    chatCallBack.onChatJoinConfirm(bRet);
                }
            });
        }
    }

    @Override
    public void onChatMessage(final long userId, final int role, final String userName,
                              final int msgType, final String msg, final String rich, final String msgId) {
        final IChatCallBack chatCallBack = this.chatCallBack;
        if (chatCallBack != null) {
            postPool(new Runnable() {
                @Override
                public void run() {
                    RTLog.d(TAG, "onChatMessage() called with: userId = " + userId + " userName = " + userName + " msgType = " + msgType + " msg = " + msg + " rich = " + rich);
                    // A role of 0 is treated as unknown, so the role is looked up by user id. It
                    // stays 0 if that user isn't in the user list.
                    int tmpRole = role;
                    if (tmpRole == 0) {
                        UserInfo userInfo = UserManager.getIns().getUserByUserId(userId);
                        if(userInfo != null){
                            tmpRole = userInfo.getRole();
                        }
                    }
                    ChatMsg chatMsg = new ChatMsg();
                    chatMsg.setChatMsgType(msgType);
                    chatMsg.setContent(msg);
                    chatMsg.setRichText(rich);
                    chatMsg.setId(msgId);
                    chatMsg.setSender(userName);
                    chatMsg.setSenderId(userId);
                    chatMsg.setSenderRole(tmpRole);
                    // The timestamp is the local time at which this task builds the message, not a
                    // time carried by the event.
                    chatMsg.setTimeStamp(System.currentTimeMillis());
                    chatCallBack.onChatMessage(chatMsg);
                }
            });
        }
    }


    /**
     * Only logs; this handler and the next two never reach the callback.
     */
    public void OnChatWithPersion(UserInfo userInfo, String msg, String richText) {
        RTLog.d(TAG, "OnChatWithPersion " + userInfo.getName() + " : msg = " + msg + " rich = " + richText);
    }

    public void OnChatWithPanelist(UserInfo userInfo, String msg, String richText) {
        RTLog.d(TAG, "OnChatWithPanelist " + userInfo.getName() + " : " + msg);
    }

    public void OnChatWithPublic(UserInfo userInfo, String msg, String richText) {
        RTLog.d(TAG, "OnChatWithPublic " + userInfo.getName() + " : msg = " + msg + "  rich :" + richText);
    }

    @Override
    public void OnChatMyselfEnable(final boolean enable) {
        RTLog.d(TAG, "OnChatEnable " + enable);
        final IChatCallBack chatCallBack = this.chatCallBack;
        if (null != chatCallBack) {
            postPool(new Runnable() {
                @Override
                public void run() {
                    chatCallBack.onChatEnable(enable);
                }
            });
        }
    }

    @Override
    public void OnChatEmotionIconUpdate(String iconUrl) {
        RTLog.d(TAG, "OnChatEmotionIconUpdate iconUrl = " + iconUrl);
    }

    @Override
    protected String onGetLogTag() {
        return TAG;
    }

    /**
     * Returns false for a null message or one that fails isPubValid. Otherwise it returns the
     * routine's result for the send, and taskRet is passed along for the asynchronous outcome.
     */
    public boolean chatWithPublic(ChatMsg msg, OnTaskRet taskRet) {
        if (msg == null || !msg.isPubValid()) {
            GenseeLog.w(TAG, "chatWithPublic err msg = " + msg);
            return false;
        }
        return getRoutine().chatWithPublic(msg.getContent(), msg.getRichText(), msg.getId(), taskRet);
    }

    public boolean chatWithPanelist(ChatMsg msg, OnTaskRet taskRet) {
        if (msg == null || !msg.isPubValid()) {
            GenseeLog.w(TAG, "chatWithPanelist err msg = " + msg);
            return false;
        }
        return getRoutine().chatWithPanelist(msg.getContent(), msg.getRichText(), msg.getId(), taskRet);
    }

    /**
     * Private chat checks isPriValid instead, and also passes the receiver id taken from the
     * message.
     */
    public boolean chatWithPersion(ChatMsg msg, OnTaskRet taskRet) {
        if (msg == null || !msg.isPriValid()) {
            GenseeLog.w(TAG, "chatWithPublic err msg = " + msg);
            return false;
        }
        return getRoutine().chatWithPersion(msg.getContent(), msg.getRichText(), msg.getReceiverId(), msg.getId(), taskRet);
    }

    @Override
    public void onChatCensor(long userId, String msgId) {
        // Unlike the other relays, this calls the callback synchronously on the thread that
        // delivers the event.
        if (null != chatCallBack) {
            chatCallBack.onChatCensor(userId, msgId);
        }
    }
}
