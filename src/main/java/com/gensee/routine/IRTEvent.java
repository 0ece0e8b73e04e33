/*
 * Groups the callback interfaces the engine calls, one nested interface per feature: room, chat,
 * audio, video, doc, vote, As, Lod, Q&A, Hongbao, Ft and medal/praise. Every nested interface
 * except IRoomEvent starts with a join-confirm callback that takes a boolean. A few methods return
 * values to the engine instead of only notifying it. QaEventImpl and MedalPraiseEventImpl
 * implement IQaEvent and IMedalPraiseEvent, and pass each event on to their callbacks.
 */
package com.gensee.routine;

import com.gensee.pdu.AbsAnno;
import com.gensee.pdu.PduDoc;
import com.gensee.pdu.PduPage;

/**
 * 引擎回调：每个功能模块一个接口，由 RTRoom 经 IRoutine.setXxxEvent 交给引擎
 */
public interface IRTEvent {

    /**
     * Room-level events: init, join result with the user's own id and a failover flag, leave,
     * reconnecting, lock, publish and record state, user roster changes, broadcasts, roll call,
     * hands, phone service, settings, upgrade, network reports, lottery, web layout and lesson
     * timer.
     */
    interface IRoomEvent {
        void OnInit(boolean bOk);

        /**
         * myUserId is the id this client was given; svrFailover marks a join that came through a
         * server failover.
         */
        void OnRoomJoin(int result, long myUserId, boolean svrFailover);

        void OnRoomLeave(int reason);

        void OnRoomReconnecting();

        void OnRoomLock(boolean bLocked);

        void OnRoomPublish(State state);

        void OnRoomRecord(State state);

        void OnRoomData(String roomAttr, long roomValue);

        void OnRoomUserJoin(UserInfo user);

        void OnRoomUserUpdate(UserInfo user, int updateFlag);

        void OnRoomUserLeave(long userId);

        void OnRoomBroadcastMsg(String strBoardcastMsg);

        void OnRoomRollcall(int timeout);

        void OnRoomRollcallAck(long userId);

        void OnRoomHandup(long userId, String text);

        void OnRoomHanddown(long userId);

        void OnRoomSendLog();

        void OnRoomPhoneServiceStatus(boolean bAvailable);

        void OnRoomPhoneCallingStatus(String phoneNumber, int reason, int status);

        /**
         * These overloads, split by value type (int, String, byte[]), return results to the engine
         * instead of only notifying it.
         */
        int OnSettingQuery(String attr, int value);

        String OnSettingQuery(String attr);

        boolean OnSettingSet(String attr, int value);

        boolean OnSettingSet(String attr, String value);

        boolean OnSettingSet(String attr, byte[] data);

        void OnUpgradeNotify(String downloadUrl);

        void OnNetworkReport(byte level);

        void OnNetworkBandwidth(int send, int recv);

        void OnLottery(byte type, String userList);

        void OnRoomWebLayoutChange(int layoutType);

        void OnRoomPushUserQuantity2WebChange(boolean enable);

        void OnRoomPushUserList2WebChange(boolean enable);

        void OnLessonTimerPaused(boolean pause);

        void OnLessonTimerStart(long time);
    }

    interface IChatEvent {
        void OnChatJoinConfirm(boolean bRet);

        /**
         * One call carries the sender's id, role and name, the message type, plain and rich text,
         * and a message id that onChatCensor later refers to.
         */
        void onChatMessage(long userId, int role, String userName, int msgType, String msg, String rich, String msgId);

        void OnChatMyselfEnable(boolean enable);

        void OnChatEmotionIconUpdate(String iconUrl);

        void onChatCensor(long userId, String msgId);
    }

    interface IAudioEvent {
        void onAudioJoinConfirm(boolean bRet);

        void onAudioMicOpened();

        void onAudioMicClosed();

        void onAudioSpeakerOpened();

        void onAudioSpeakerClosed();

        void onAudioMicMute(boolean mute);

        void onAudioVadFlag(boolean vad);
    }

    /**
     * Besides notifications, this interface has camera methods with return values: device names,
     * the camera count, and starting or stopping capture at a given size and fps.
     */
    interface IVideoEvent {
        void onVideoJoinConfirm(boolean bRet);

        void onVideoCameraAvailiable(boolean isAvailiable);

        void onVideoCameraOpened();

        void onVideoCameraClosed();

        void onVideoJoin(UserInfo user);

        void onVideoLeave(long userId);

        void onVideoDisplay(UserInfo user);

        void onVideoActived(UserInfo user, boolean bActived);

        void onVideoUndisplay(long userId);

        /**
         * A raw frame for rendering: width and height in pixels, a frame format code, a display
         * ratio, the pixel bytes and a bit count.
         */
        void onVideoData4Render(long userId, int width, int height, int dwFrameFormat, float fDisplayRatio, byte[] pBits, int nBitCount);

        String getDeviceName(int index);

        boolean startCaptureVideo(long sendHandle, String uniq, int width, int height, int fps);

        boolean stopCaptureVideo();

        int getNumberOfCameras();
    }

    /**
     * Doc events are addressed by doc id and page id; PduDoc and PduPage are the types passed for
     * opened documents and ready pages.
     */
    interface IDocEvent {
        void onDocJoinConfirm(boolean bRet);

        void onDocOpened(PduDoc doc);

        void onDocClosed(int docId);

        void onDocGotoPage(int docId, int pageId, int aniStep);

        void onDocGotoAnimation(int docId, int pageId, int step);

        void onDocSavedOnServer(int docId, boolean bRet, boolean savedByMyself);

        /**
         * Hands over the page object together with its content bytes.
         */
        void onDocPageReady(int docId, PduPage page, byte[] data);

        void onDocReceiveAnno(int docId, int pageId, AbsAnno anno);

        /**
         * Removes an annotation by its long id within the given doc and page.
         */
        void onDocRemoveAnno(int docId, int pageId, long llAnnoId);

        void onDocRename(int docId, String name);

        /**
         * Carries both the old and the new doc/page pair.
         */
        void onPageChanged(int docId, int pageId, int newDocId, int newPageId);
    }

    /**
     * Vote lifecycle: add, delete, publish, result, per-user submit, deadline and third-party URL,
     * plus card submits and the vie-to-answer-first start, submit and end.
     */
    interface IVoteEvent {
        void onVoteJoinConfirm(boolean bRet);

        void onVoteAdd(com.gensee.vote.VoteGroup voteGroup);

        void onVoteDel(String voteId);

        void onVotePublish(com.gensee.vote.VoteGroup voteGroup);

        void onVotePublishResult(com.gensee.vote.VoteGroup voteGroup);

        /** 给投票发起人：userId 提交后的统计 */
        void onVoteSubmit(com.gensee.vote.VoteGroup voteGroup, long userId);

        void onVoteDeadline(String voteId);

        void onVoteAddThirdUrl(String url);

        void onCardSubmit(long userId, int[] itemIds);

        /**
         * durationSec and delaySec are in seconds.
         */
        void onVieToAnswerFirstStart(long ownerId, int durationSec, int delaySec);

        void onVieToAnswerFirstSubmit(long userId);

        void onVieToAnswerFirstEnd();
    }

    /**
     * As events: begin with a user id, end, frames with width and height, two state queries that
     * return booleans, and push-mode events keyed by a handle.
     */
    interface IAsEvent {
        void onAsJoinConfirm(boolean bRet);

        void onAsBegin(long userId);

        void onAsEnd();

        void onAsData(byte[] asDataBuffer, int width, int height);

        boolean isAsPlaying();

        boolean isSelfAsPlaying();

        void onAsPushModeBegin(long handle);

        void onAsPushModeEnd(long handle);

        void onAsPushModeForceKey(long handle);
    }

    /**
     * Lod events: each playback state change carries a LiveodItem, while failures and resource
     * removal give only the id.
     */
    interface ILodEvent {
        void onLodJoinConfirm(boolean bRet);

        void onLodFailed(String id);

        void onLodStart(LiveodItem liveodItem);

        void onLodSkip(LiveodItem liveodItem);

        void onLodPause(LiveodItem liveodItem);

        void onLodStop(LiveodItem liveodItem);

        void onLodPlaying(LiveodItem liveodItem);

        void onLodResourceAdd(LiveodItem item);

        void onLodResourceRemove(String id);
    }

    interface IQaEvent {
        /**
         * Codes passed as the action argument of onQaQuestion, numbered 1 to 10.
         */
        int QA_ADD = 1, QA_DELETE = 2, QA_PUBLISH = 3, QA_PUSH = 4, QA_ASSIGN = 5, QA_SAME = 6,
                QA_VOICE_REPLY = 7, QA_REPLY_BY_VOICE = 8, QA_REPLYING_VOICE = 9, QA_REPLYING_TEXT = 10;

        void onQaJoinConfirm(boolean bRet);

        /** 问题新增或变化：action 为 QA_*，value 为其参数（标志 1/0、分配的用户、相同数、时长） */
        void onQaQuestion(String questId, String question, long ownerId, String ownerName, int time, int action, long value);

        void onQaAnswer(String questId, String answerId, String answer, long ownerId, String ownerName, int time);

        void onQaSetting(boolean isAutoPushQuestion, boolean isAutoPublishQuestion, boolean isQAEnable);
    }

    /**
     * Hongbao events: creation, grabbing and balance, plus tips with their total and top list.
     */
    interface IHongbaoEvent {
        void onHongbaoJoinConfirm(boolean bRet);

        /** 新红包；recvUserId 非 0 时只有该用户可抢 */
        void onHongbaoCreate(String id, long creatorId, String creatorName, int total, int count, boolean fixed, long recvUserId, String comment);

        void onHongbaoGrab(String id, int amount);

        /** 各列表为 JSON 数组 */
        void onHongbaoGrabList(String id, String list);

        void onHongbaoList(String list);

        void onHongbaoSelfGrabList(String list);

        void onHongbaoBalance(int balance);

        void onTip(long fromId, String fromName, long toId, String toName, int amount, String comment);

        void onTipTotalAmount(int total);

        void onTipTopList(String list);
    }

    /**
     * Ft events: file add and remove by int id, and a download result with a local path and a
     * success flag.
     */
    interface IFtEvent {
        void onFtJoinConfirm(boolean bRet);

        void onFtFileAdd(int id, String name, long size, long ownerId);

        void onFtFileRemove(int id);

        void onFtDownload(int id, String filePath, boolean bRet);
    }

    /**
     * Implemented by MedalPraiseEventImpl, which forwards each method to IMedalPraiseCallback.
     */
    interface IMedalPraiseEvent {
        void onMedalPraiseJoinConfirm(boolean bRet);

        void onPraise(String means, long fromId, String fromName, long toId, String toName, String comment);

        void onPraiseInfo(String means, long userId, int count);

        void onPraiseTotal(String means, int total);

        /** JSON 数组 */
        void onPraiseRecvList(String means, String list);
    }
}
