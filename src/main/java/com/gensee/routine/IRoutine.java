/*
 * Declares the command interface a room object drives, grouped as lifecycle and wiring, room
 * control, audio and video, chat, votes, Q&A, rewards, file transfer, documents and desktop
 * sharing. Most commands take an OnTaskRet whose onTaskRet(ret, id, desc) reports the outcome
 * later, apart from the boolean or void the call returns at once. The event setters hand in one
 * listener per IRTEvent module. docOpen is the only command that takes an AbsTaskRet, so its
 * completion can carry an object rather than just a flag.
 */
package com.gensee.routine;

import com.gensee.pdu.AbsAnno;
import com.gensee.taskret.AbsTaskRet;
import com.gensee.taskret.OnTaskRet;
import com.gensee.vote.VoteGroup;

/**
 * 房间引擎接口：RTRoom 的每个命令都经过它到达服务器，服务器的应答经 IRTEvent 各模块回调返回
 */
public interface IRoutine {

    // Lifecycle / wiring (RTRoom)
    boolean createRTRoutine(String logDir, OnTaskRet taskRet);
    /**
     * One of three init paths: a launch code here, an ini string in initWithParam, or a web api
     * address with site, live and user ids in initWithWebApi.
     */
    void init(String launchCode, OnTaskRet taskRet);
    void initWithParam(String ini, OnTaskRet taskRet);
    void initWithWebApi(String webApi, long siteId, String liveId, long userId, OnTaskRet taskRet);
    /**
     * Twelve setters follow, each taking a different IRTEvent listener type, starting with the
     * room one here.
     */
    void setRoomEvent(IRTEvent.IRoomEvent roomEvent);
    void setChatEvent(IRTEvent.IChatEvent e);
    void setAuidoEvent(IRTEvent.IAudioEvent e);
    void setVideoEvent(IRTEvent.IVideoEvent e);
    void setDocEvent(IRTEvent.IDocEvent e);
    void setVoteEvent(IRTEvent.IVoteEvent e);
    void setLodEvent(IRTEvent.ILodEvent e);
    void setAsEvent(IRTEvent.IAsEvent e);
    void setQaEvent(IRTEvent.IQaEvent e);
    void setHongbaoEvent(IRTEvent.IHongbaoEvent e);
    void setFtEvent(IRTEvent.IFtEvent e);
    void setMedalPraiseEvent(IRTEvent.IMedalPraiseEvent e);
    boolean join(OnTaskRet taskRet);
    boolean leave(boolean isEnd, OnTaskRet taskRet);
    /**
     * Returns a UserInfo whose role is a bit set read by isHost, isPresenter, IsPanelist and
     * isAssistant.
     */
    UserInfo getMyUserInfo();
    void routineRelease(OnTaskRet taskRet);
    void netChangeEx(OnTaskRet taskRet);
    void setExtraInitParam(ExtraInitParam param);
    void setLogLevel(int level);
    /**
     * Hardware decoding is switched separately for camera video here and for desktop sharing in
     * setAsHardwareDecode.
     */
    void setVideoHardwareDecode(boolean isHardwareDecode);
    void setAsHardwareDecode(boolean isHardwareDecode);
    void setAllowLodWithMic();
    // RTRoom members that RtSdk calls (setDefCreateBlackBoard, responder, class switch)
    void setDefCreateBlackBoard(boolean autoCreate);
    boolean responder(long ownerId, boolean isCache, OnTaskRet taskRet);
    /**
     * Both class switches take no callback, so the boolean they return is the only result the
     * caller gets.
     */
    boolean switchRoomToMainClass();
    boolean switchRoomToSubClass();

    // Room control
    boolean roomHandup(String content, OnTaskRet taskRet);
    boolean roomHanddown(boolean bAll, OnTaskRet taskRet);
    boolean roomRollcall(int duration, OnTaskRet taskRet);
    boolean roomRollcallAck(OnTaskRet taskRet);
    boolean roomSaveRollcallResult(OnTaskRet taskRet);
    boolean roomEjectUser(long userId, boolean isForbidIp, OnTaskRet taskRet);
    /**
     * State in this package converts such bytes both ways: getValue gives 0, 1 or 2, and valueOf
     * maps them back to stopped, running or paused.
     */
    boolean roomPublish(byte state, OnTaskRet taskRet);
    boolean roomRecord(byte state, OnTaskRet taskRet);
    boolean roomPublishTime(OnTaskRet taskRet);
    boolean roomRename(long userId, String newName, String userData, OnTaskRet taskRet);
    boolean roomGrantHost(long userId, OnTaskRet taskRet);
    boolean roomGrantPresentor(long userId, OnTaskRet taskRet);
    boolean roomPushUserQuantity2Web(boolean isPush, OnTaskRet taskRet);
    boolean roomPushUserList2Web(boolean isPush, OnTaskRet taskRet);
    boolean roomNotifyBroadcastMsg(String msg, boolean isNeedCache, OnTaskRet taskRet);
    boolean roomCallPhone(String phoneNumber, OnTaskRet taskRet);
    boolean roomCancelCalling(String phoneNumber, OnTaskRet taskRet);
    /**
     * The two IDC reads answer directly with no callback; only roomIDCSetCurrent, which takes an
     * IDC id string, goes through taskRet.
     */
    IDCInfo[] roomIDCGetList();
    String roomIDCGetCurrent();
    boolean roomIDCSetCurrent(String idcId, OnTaskRet taskRet);
    /**
     * Overloaded on value type: a key can be set with a long here or with a String in the next
     * overload.
     */
    boolean roomSetData(String key, long value, OnTaskRet taskRet);
    boolean roomSetData(String key, String value, OnTaskRet taskRet);
    boolean roomSetWebLayout(int weblayout, OnTaskRet taskRet);
    boolean roomStartLessonTimer(OnTaskRet taskRet);
    boolean roomGetLessonTime(OnTaskRet taskRet);
    boolean pauseLessonTimer(OnTaskRet taskRet);
    boolean resumeLessonTimer(OnTaskRet taskRet);
    boolean isLessonTimerPaused(OnTaskRet taskRet);
    boolean roomGetSvrTime(OnTaskRet taskRet);
    boolean roomClassAlarm(OnTaskRet taskRet);
    boolean roomSetAnnoPri(long userId, OnTaskRet taskRet);
    boolean roomCancelAnnoPri(long userId, OnTaskRet taskRet);
    boolean roomSetPresentor(long userId, OnTaskRet taskRet);
    /**
     * A plain long with no callback, the same id type that roomSetPresentor and the other per-user
     * calls take.
     */
    long roomGetPresentor();
    boolean navigate(String strURL, OnTaskRet taskRet);
    boolean lodStop(String id, OnTaskRet taskRet);

    // Audio / video
    boolean audioOpenMic(OnTaskRet taskRet);
    boolean audioCloseMic(OnTaskRet taskRet);
    boolean audioOpenSpeaker(OnTaskRet taskRet);
    boolean audioCloseSpeaker(OnTaskRet taskRet);
    boolean audioMuteMic(boolean mute, OnTaskRet taskRet);
    boolean audioSetVadFlag(boolean vadflag, OnTaskRet taskRet);
    boolean audioGetVadFlag(OnTaskRet taskRet);
    /**
     * Per-user commands take the target's long user id, the same value UserInfo.getId returns and
     * UserManager keys its map by.
     */
    boolean roomOpenUserAudio(long userId, OnTaskRet taskRet);
    boolean roomCloseUserAudio(long userId, OnTaskRet taskRet);
    boolean roomInvateUserAudio(long userId, boolean cancel, OnTaskRet taskRet);
    boolean videoDisplayVideo(long userId, OnTaskRet taskRet);
    boolean videoUndisplayVideo(long userId, OnTaskRet taskRet);
    boolean videoOpenCamera(OnTaskRet taskRet);
    boolean videoCloseCamera(OnTaskRet taskRet);
    boolean videoActive(long userId, boolean active, OnTaskRet taskRet);
    boolean roomOpenUserVideo(long userId, OnTaskRet taskRet);
    boolean roomCloseUserVideo(long userId, OnTaskRet taskRet);
    boolean roomInvateUserVideo(long userId, boolean cancel, OnTaskRet taskRet);
    boolean roomInvateUserAudioVideo(long userId, boolean bInvite, OnTaskRet taskRet);

    // Chat
    boolean chatWithPublic(String content, String richText, String msgId, OnTaskRet taskRet);
    /**
     * Like chatWithPublic, each chat send carries plain content, a richText form and a msgId
     * supplied by the caller; chatWithPersion adds the receiver's user id.
     */
    boolean chatWithPanelist(String content, String richText, String msgId, OnTaskRet taskRet);
    boolean chatWithPersion(String content, String richText, long receiverId, String msgId, OnTaskRet taskRet);
    boolean chatEnable(long userId, boolean enable, OnTaskRet taskRet);
    /**
     * chatSendCensorMsg addresses a message id here and a user id in the next overload.
     */
    boolean chatSendCensorMsg(String msgId, OnTaskRet taskRet);
    boolean chatSendCensorMsg(long userId, OnTaskRet taskRet);

    // Vote / card / vie-to-answer
    void voteAdd(VoteGroup voteGroup, OnTaskRet taskRet);
    /**
     * The vote calls return void, so taskRet is the only outcome they report; voteAdd and
     * voteSubmit pass a whole VoteGroup, the rest a vote id or url string.
     */
    void voteDel(String voteId, OnTaskRet taskRet);
    void votePublish(String voteId, boolean bForceAnswer, OnTaskRet taskRet);
    void votePublishResult(String voteId, OnTaskRet taskRet);
    void voteSubmit(VoteGroup voteGroup, OnTaskRet taskRet);
    void voteDeadline(String voteId, OnTaskRet taskRet);
    void voteAddThirdUrl(String url, OnTaskRet taskRet);
    /**
     * Item ids go as an int array; cardCurCardOwner and cardCurCardCmdID read the current card
     * directly, with no callback.
     */
    void cardSubmit(int[] itemIds, OnTaskRet taskRet);
    long cardCurCardOwner();
    String cardCurCardCmdID();
    boolean vieToAnswerFirstStart(int durationSec, int delaySec, OnTaskRet taskRet);
    boolean vieToAnswerFirstEnd(OnTaskRet taskRet);
    boolean vieToAnswerFirstSubmit(OnTaskRet taskRet);

    // Q&A
    boolean qaAddQuestion(String question, OnTaskRet taskRet);
    /**
     * Most Q&A calls address a question by the string questId; qaSetState and qaHistoryOff act on
     * the whole module instead.
     */
    boolean qaDeleteQuestion(String questId, OnTaskRet taskRet);
    boolean qaAddSameQuestion(String questId, OnTaskRet taskRet);
    boolean qaVoiceReplyBegin(String questId, OnTaskRet taskRet);
    boolean qaVoiceReplyEnd(String questId, OnTaskRet taskRet);
    boolean qaAddAnswer(String questId, String answer, OnTaskRet taskRet);
    boolean qaPublish(String questId, boolean isPublish, OnTaskRet taskRet);
    boolean qaPush2Panelist(String questId, OnTaskRet taskRet);
    boolean qaAssign2Panelist(String questId, long userId, OnTaskRet taskRet);
    boolean qaSetReplyByVoice(String questId, boolean isReplyByVoice, OnTaskRet taskRet);
    boolean qaNowReplyingByVoice(String questId, boolean isReplyByVoice, OnTaskRet taskRet);
    boolean qaNowReplyingByText(String questId, int duration, OnTaskRet taskRet);
    /**
     * Sets all three switches in one call, so changing one means passing the current values of the
     * other two.
     */
    boolean qaSetState(boolean isAutoPushQuestion, boolean isAutoPublishQuestion, boolean isQAEnable, OnTaskRet taskRet);
    /**
     * Void and without a callback, unlike the other Q&A calls.
     */
    void qaHistoryOff(boolean isOff);

    // Lottery / hongbao / tip / praise
    boolean lotteryBegin(String data, OnTaskRet taskRet);
    boolean lotteryEnd(String data, OnTaskRet taskRet);
    boolean lotteryCancel(OnTaskRet taskRet);
    /**
     * Takes an amount, an envelope count and a time limit as ints plus a fixed flag;
     * hongbaoCreateForSomeBody below names one receiver by user id and nick instead of a count.
     */
    boolean hongbaoCreateRandom(int nHongBaoMoney, int nHongbaoCount, int dwTimeLimit, boolean fixed, String comment, OnTaskRet taskRet);
    boolean hongbaoCreateForSomeBody(int nHongBaoMoney, int dwTimeLimit, long llRecvUser, String nick, String comment, OnTaskRet taskRet);
    boolean hongbaoGrab(String id, OnTaskRet taskRet);
    boolean hongbaoQueryGrabList(String id, OnTaskRet taskRet);
    boolean hongbaoQueryList(OnTaskRet taskRet);
    boolean hongbaoQuerySelfGrabList(OnTaskRet taskRet);
    boolean hongbaoQueryBalance(OnTaskRet taskRet);
    boolean tipQueryTotalAmount(OnTaskRet taskRet);
    boolean tipQueryTopList(int maxUserCount, OnTaskRet taskRet);
    /**
     * The four praise calls share a leading means string.
     */
    boolean getPraiseInfo(String means, long userId, OnTaskRet taskRet);
    boolean sendPraise(String means, long toUserId, String toUserName, String comment, OnTaskRet taskRet);
    boolean getPraiseTotal(String means, OnTaskRet taskRet);
    boolean getPraiseRecvList(String means, int maxUser, OnTaskRet taskRet);

    // File transfer
    boolean ftDownloadFile(int id, String filePath, OnTaskRet taskRet);
    /**
     * Uploads name a local path; downloads, cancels and removal name a file by int id.
     */
    boolean ftUploadFile(String filePath, OnTaskRet taskRet);
    boolean ftCancelDownload(int id, OnTaskRet taskRet);
    boolean ftCancelUpload(int id, OnTaskRet taskRet);
    boolean ftRemoveFile(int id, OnTaskRet taskRet);

    // Document
    void docGotoPage(int docId, int pageId, boolean syn, OnTaskRet taskRet);
    /**
     * Page and animation moves return void, so only taskRet reports whether they took effect.
     */
    void docGotoAnimation(int docId, int pageId, int aniStep, boolean syn, OnTaskRet taskRet);
    boolean docAddAnnotation(int docId, int pageId, AbsAnno anno, OnTaskRet taskRet);
    boolean docRemoveAllAnnotation(int docId, int pageId, OnTaskRet taskRet);
    boolean docRemoveAnnotation(int docId, int pageId, AbsAnno anno, OnTaskRet taskRet);
    boolean docNewWhiteboard(String name, boolean createOnce, OnTaskRet taskRet);
    boolean docClose(int docId, boolean bDelOnServer, OnTaskRet taskRet);
    void docOpen(String name, int type, AbsTaskRet taskRet);
    void docTranslateBegin(int docId, OnTaskRet taskRet);
    void docTranslataData(int docId, int i1, int width, int height, int i2, String s1, String s2, String s3, String s4, byte[] data, OnTaskRet taskRet);
    void docTranslateEnd(int docId, boolean ret, OnTaskRet taskRet);
    boolean docRemoteOpen(String filePath, String fileName, OnTaskRet taskRet);

    // Desktop sharing (AS)
    void asBegin(boolean b, OnTaskRet taskRet);
    void asEnd(OnTaskRet taskRet);
    void asPushModeEnable(boolean enable, OnTaskRet taskRet);
    void asPushModeData(byte[] data, int fmt, int width, int height, int nLen, long handle, OnTaskRet taskRet);
    /**
     * Takes no arguments and no callback; its boolean is the whole result.
     */
    boolean asForceKey();
}
