/*
 * Parses a watcher's login reply. The constructor first lets LiveInfo read the shared session
 * fields, then reads the user, service address, payment, feature-flag and group fields with opt
 * lookups, so absent keys become empty strings, false or 0. Two lists are filled from JSON arrays:
 * idcs becomes PingEntity items, and classGroups becomes one empty ClassGroup per element, so only
 * its length is kept. Only nickName and runStatus can change after construction. The list getters
 * return the internal lists themselves, so callers share them.
 */
package com.gensee.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 观看端登录 web api 的应答 */
public class LoginResEntity extends LiveInfo {
    private long userId;
    private String nickName;
    private String userData;
    private String clientApi;
    private String albServer;
    private String audioCodec;
    private String payNotifyUrl;
    private String redPacketApi;
    private String sensitiveWordUrl;
    private String rewardConfig;
    private String groupCode;
    private String groupName;
    private String masterSubject;
    private boolean aliPay, wxPay, medal, favour, stuChat, httpMode;
    private int scene, runStatus;
    private final List<PingEntity> pingArray = new ArrayList<>();
    private final List<ClassGroup> classGroups = new ArrayList<>();

    public LoginResEntity(JSONObject j) {
        super(j);
        userId = j.optLong("userId");
        nickName = j.optString("nickName");
        userData = j.optString("userData");
        clientApi = j.optString("clientApi");
        albServer = j.optString("albServer");
        audioCodec = j.optString("audioCodec");
        payNotifyUrl = j.optString("payNotifyUrl");
        redPacketApi = j.optString("redPacketApi");
        sensitiveWordUrl = j.optString("sensitiveWordUrl");
        // Unlike the other strings, rewardConfig defaults to null rather than an empty string when
        // the key is missing, so callers must check it for null.
        rewardConfig = j.optString("rewardConfig", null);
        groupCode = j.optString("groupCode");
        groupName = j.optString("groupName");
        masterSubject = j.optString("masterSubject");
        aliPay = j.optBoolean("aliPay");
        wxPay = j.optBoolean("wxPay");
        medal = j.optBoolean("medal");
        favour = j.optBoolean("favour");
        stuChat = j.optBoolean("stuChat");
        httpMode = j.optBoolean("httpMode");
        scene = j.optInt("scene");
        runStatus = j.optInt("runStatus");
        JSONArray a = j.optJSONArray("idcs");
        // The null test sits in the loop condition, so a missing array leaves the list empty.
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // Each IDC entry keeps only its id and name. For example, {"id":"a","name":"b"}
            // becomes PingEntity("a","b").
            pingArray.add(new PingEntity(o.optString("id"), o.optString("name")));
        }
        a = j.optJSONArray("classGroups");
        // Only the array length matters here: three elements give three ClassGroup instances that
        // carry no data.
        for (int i = 0; a != null && i < a.length(); i++) {
            classGroups.add(new ClassGroup());
        }
    }

    public long getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUserData() {
        return userData;
    }

    public String getClientApi() {
        return clientApi;
    }

    public String getAlbServer() {
        return albServer;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public String getPayNotifyUrl() {
        return payNotifyUrl;
    }

    public String getRedPacketApi() {
        return redPacketApi;
    }

    public String getSensitiveWordUrl() {
        return sensitiveWordUrl;
    }

    public String getRewardConfig() {
        return rewardConfig;
    }

    /**
     * True only for a non-empty group code. optString gives an empty string for a missing key, so
     * an absent groupCode reports false.
     */
    public boolean isGroupInfoValid() {
        return groupCode != null && groupCode.length() > 0;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getMasterSubject() {
        return masterSubject;
    }

    public boolean isAliPaySupport() {
        return aliPay;
    }

    public boolean isWxPaySupport() {
        return wxPay;
    }

    public boolean isMedalEnable() {
        return medal;
    }

    public boolean isFavourEnable() {
        return favour;
    }

    public boolean isSiteSutChatEnable() {
        return stuChat;
    }

    public boolean isHttpMode() {
        return httpMode;
    }

    public int getScene() {
        return scene;
    }

    public int getRunStatus() {
        return runStatus;
    }

    public void setRunStatus(int runStatus) {
        this.runStatus = runStatus;
    }

    public List<PingEntity> getPingArray() {
        return pingArray;
    }

    public List<ClassGroup> getClassGroups() {
        return classGroups;
    }
}
