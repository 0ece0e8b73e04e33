/*
 * Holds the settings and callbacks for one live or playback SDK session: whether to publish, and
 * the encode, screen mode and quality codes for publishing. It also covers which panels and
 * buttons the viewer shows, the skin, hard decoding and a start seek position. Most members are
 * plain getter and setter pairs with no range checks, so any int reaches the stored mode and
 * quality fields. setPublish, setHardDecode and setShowChapter return this so they can be chained,
 * while the other setters return nothing. The public context is set from outside and is only used
 * by finishVod, which closes the playback screen through it.
 */
package com.gensee.fastsdk.core;

import android.content.Context;

import com.gensee.fastsdk.entity.GSMoreItem;
import com.gensee.fastsdk.ui.VodActivity;
import com.gensee.media.VODPlayer;
import com.gensee.player.OnPlayListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GSFastConfig implements Serializable {

    /**
     * A fixed serial version keeps the serialized form tied to this value rather than to one
     * computed from the class shape, so compatible changes to the class do not break reading saved
     * instances.
     */
    private static final long serialVersionUID = 3872593310854834269L;

    /**
     * 默认直播一般观看视界: 视频与文档同屏
     */
    public static final int WATCH_SCREEN_MODE_VIDEO_DOC = 0;
    /**
     * 默认直播一般观看视界：竖屏直播间
     */
    public static final int WATCH_SCREEN_MODE_PORTRAIT = 1;
    /**
     * 默认推流时屏幕模式 竖屏
     */
    public static final int PUB_SCREEN_MODE_PORTRAIT = 0;
    /**
     * 默认推流时屏幕模式 横屏
     */
    public static final int PUB_SCREEN_MODE_LANDSCAPE = 1;
    /**
     * 默认推流时视频质量：高画质
     */
    public static final int PUB_QUALITY_HD = 0;
    /**
     * 默认推流时视频质量：低画质
     */
    public static final int PUB_QUALITY_SD = 1;

    /**
     * Because int fields start at 0, a new config reports SKIN_TYPE_NIGHT from getSkinType until
     * setSkinType is called.
     */
    public static final int SKIN_TYPE_NIGHT = 0;

    public static final int SKIN_TYPE_DAY = 1;

    private boolean isPublish = false;
    private boolean isHardEncode = true;
    /**
     * These three start at 0, which matches PUB_SCREEN_MODE_PORTRAIT, PUB_QUALITY_HD and
     * WATCH_SCREEN_MODE_VIDEO_DOC, so portrait HD publishing and video-with-document watching are
     * the defaults.
     */
    private int publishScreenMode;
    private int pubQuality;
    private int watchScreenMode;
    /**
     * Stays null until set; the getter and setter pass the same array reference, so edits made by
     * the caller after setting are seen here too.
     */
    private int[] fixedMoneyArray;
    private boolean isShowDoc = true;
    private boolean isShowChat = true;
    private boolean isShowQa = true;
    private boolean isShowIntro = true;
    private boolean isShowPIP = true;
    private boolean isShowHand = true;
    private boolean isShowRateSwitch = true;
    private boolean isShownetSwitch = true;
    private boolean isShowDanmuBtn = true;
    private boolean isShowCloseVideo = true;
    private boolean isShowCameraSwitch = true;
    private int skinType;
    /**
     * Unlike isHardEncode, which starts true, hard decoding is off unless setHardDecode(true) is
     * called.
     */
    private boolean isHardDecode;
    private boolean isShowChapter = true;
    /**
     * Starts at 0, so playback begins from the start unless a position is set.
     */
    private int seekPosition = 0;

    /**
     * Must hold a VodActivity whenever finishVod runs, because that method casts it without a type
     * check.
     */
    public Context context;
    /**
     * Starts as an empty list, but setExtraGSMoreItems can replace it with null, which is why
     * addExtraMoreItem checks for null.
     */
    private List<GSMoreItem> extraGSMoreItems = new ArrayList<>();
    private onPlayerVoteCommitListener onPlayerVoteCommitListener;
    private VODPlayer.OnVodPlayListener vodPlayListener;
    private OnPlayListener onPlayListener;

    private FastSdkVodStatusListener fastSdkVodStatusListener;

    public onPlayerVoteCommitListener getOnPlayerVoteCommitListener() {
        return onPlayerVoteCommitListener;
    }

    public void setOnPlayerVoteCommitListener(onPlayerVoteCommitListener onPlayerVoteCommitListener) {
        this.onPlayerVoteCommitListener = onPlayerVoteCommitListener;
    }

    /**
     * 自定义更多内容
     */
    public List<GSMoreItem> getExtraGSMoreItems() {
        return extraGSMoreItems;
    }

    /**
     * 设置自定义更多内容
     *
     * @param extraGSMoreItems 更多内容item
     */
    public void setExtraGSMoreItems(List<GSMoreItem> extraGSMoreItems) {
        // Keeps the caller's list itself, not a copy, so later addExtraMoreItem calls append to
        // that same list.
        this.extraGSMoreItems = extraGSMoreItems;
    }

    /**
     * Appends one item, creating a fresh list first if the current one is null; duplicates are not
     * filtered out.
     */
    public void addExtraMoreItem(GSMoreItem gsMoreItem) {
        if (null == extraGSMoreItems) {
            extraGSMoreItems = new ArrayList<>();
        }
        extraGSMoreItems.add(gsMoreItem);
    }

    public int getSkinType() {
        return skinType;
    }

    public void setSkinType(int skinType) {
        this.skinType = skinType;
    }

    public boolean isShowDanmuBtn() {
        return isShowDanmuBtn;
    }

    public void setShowDanmuBtn(boolean showDanmuBtn) {
        isShowDanmuBtn = showDanmuBtn;
    }

    public boolean isShowCloseVideo() {
        return isShowCloseVideo;
    }

    public void setShowCloseVideo(boolean showCloseVideo) {
        isShowCloseVideo = showCloseVideo;
    }

    public boolean isShowCameraSwitch() {
        return isShowCameraSwitch;
    }

    public void setShowCameraSwitch(boolean showCameraSwitch) {
        isShowCameraSwitch = showCameraSwitch;
    }

    public boolean isShowDoc() {
        return isShowDoc;
    }

    public void setShowDoc(boolean showDoc) {
        isShowDoc = showDoc;
    }

    public boolean isShowChat() {
        return isShowChat;
    }

    public void setShowChat(boolean showChat) {
        isShowChat = showChat;
    }

    public boolean isShowQa() {
        return isShowQa;
    }

    public void setShowQa(boolean showQa) {
        isShowQa = showQa;
    }

    public boolean isShowIntro() {
        return isShowIntro;
    }

    public void setShowIntro(boolean showIntro) {
        isShowIntro = showIntro;
    }

    public boolean isShowPIP() {
        return isShowPIP;
    }

    public void setShowPIP(boolean showPIP) {
        isShowPIP = showPIP;
    }

    public boolean isShowHand() {
        return isShowHand;
    }

    public void setShowHand(boolean showHand) {
        isShowHand = showHand;
    }

    public boolean isShowRateSwitch() {
        return isShowRateSwitch;
    }

    public void setShowRateSwitch(boolean showRateSwitch) {
        isShowRateSwitch = showRateSwitch;
    }

    public boolean isShownetSwitch() {
        return isShownetSwitch;
    }

    public void setShownetSwitch(boolean shownetSwitch) {
        isShownetSwitch = shownetSwitch;
    }

    public int getWatchScreenMode() {
        return watchScreenMode;
    }

    public void setWatchScreenMode(int watchScreenMode) {
        this.watchScreenMode = watchScreenMode;
    }

    public int[] getFixedMoneyArray() {
        return fixedMoneyArray;
    }

    public void setFixedMoneyArray(int[] fixedMoneyArray) {
        this.fixedMoneyArray = fixedMoneyArray;
    }

    public int getPubQuality() {
        return pubQuality;
    }

    public void setPubQuality(int pubQuality) {
        this.pubQuality = pubQuality;
    }

    public boolean isHardEncode() {
        return isHardEncode;
    }

    public void setHardEncode(boolean hardEncode) {
        isHardEncode = hardEncode;
    }

    public int getPublishScreenMode() {
        return publishScreenMode;
    }

    public void setPublishScreenMode(int publishScreenMode) {
        this.publishScreenMode = publishScreenMode;
    }

    public boolean isPublish() {
        return isPublish;
    }

    /**
     * Returns this so calls can be chained, for example new
     * GSFastConfig().setPublish(true).setHardDecode(true).
     */
    public GSFastConfig setPublish(boolean isPublish) {
        this.isPublish = isPublish;
        return this;
    }

    public boolean isHardDecode() {
        return isHardDecode;
    }

    public GSFastConfig setHardDecode(boolean hardDecode) {
        isHardDecode = hardDecode;
        return this;
    }

    public boolean isShowChapter() {
        return isShowChapter;
    }

    public GSFastConfig setShowChapter(boolean showChapter) {
        isShowChapter = showChapter;
        return this;
    }

    public FastSdkVodStatusListener getFastSdkVodStatusListener() {
        return fastSdkVodStatusListener;
    }

    public void setFastSdkVodStatusListener(FastSdkVodStatusListener fastSdkVodStatusListener) {
        this.fastSdkVodStatusListener = fastSdkVodStatusListener;
    }

    /**
     * Does nothing when context is null. Otherwise it asks the playback activity to exit and then
     * clears the reference, so a second call is a no-op and the activity is no longer held here.
     */
    public void finishVod() {
        if (null != context) {
            ((VodActivity) context).exitVod();
            context = null;
        }
    }

    public int getSeekPosition() {
        return seekPosition;
    }

    public void setSeekPosition(int seekPosition) {
        this.seekPosition = seekPosition;
    }

    public VODPlayer.OnVodPlayListener getVodPlayListener() {
        return vodPlayListener;
    }

    public void setVodPlayListener(VODPlayer.OnVodPlayListener vodPlayListener) {
        this.vodPlayListener = vodPlayListener;
    }

    public OnPlayListener getOnPlayListener() {
        return onPlayListener;
    }

    public void setOnPlayListener(OnPlayListener onPlayListener) {
        this.onPlayListener = onPlayListener;
    }

    /**
     * Callback set through setFastSdkVodStatusListener to report when playback video starts, when
     * it stops, and when the user leaves the page from the video menu.
     */
    public interface FastSdkVodStatusListener {
        /**
         * 回放播放组件视频开始回调
         */
        void onVodStart();

        /**
         * 回放播放组件视频停止
         */
        void onVodStop();


        /**
         * 回放用户点击视频弹出菜单，退出当前页面
         */
        void onUserExit();
    }

    /**
     * The arguments are passed as a varargs Object array, so their number, order and types are
     * fixed by the code that fires the callback, and the receiver must cast each one.
     */
    public interface onPlayerVoteCommitListener {
        void onPlayerVoteCommit(Object... object);
    }
}
